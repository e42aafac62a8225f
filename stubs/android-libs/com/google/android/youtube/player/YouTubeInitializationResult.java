/*
 * Stand-in for the YouTube Android Player API (not served by any registry): the reason an
 * initialization failed. The stand-in player always initializes, so no reason is ever reported.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
