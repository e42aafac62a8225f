/*
 * Stand-in for Google Mobile Ads (an ad service, not served by any registry): the ad events an app
 * may listen to. The stand-in serves no ads, so none is reported.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
