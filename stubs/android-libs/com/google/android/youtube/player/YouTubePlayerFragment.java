/*
 * Stand-in for the YouTube Android Player API (not served by any registry). The fragment shows a
 * plain dark area instead of a video and hands its listener a player at once. The player renders
 * nothing and its clock does not run: it keeps the loaded video id, the position and whether it
 * plays, and reports loading, start, playing, paused and stopped to the app's listeners. The end of
 * a video is reported by whoever plays the player's part, through the listener the app registered.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private final Player mPlayer = new Player();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(24, 24, 24));
        return view;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, mPlayer, false);
    }

    private static class Player implements YouTubePlayer {
        private String mVideoId = null;
        private int mTimeMillis = 0;
        private boolean mPlaying = false;
        private PlayerStateChangeListener mStateListener = null;
        private PlaybackEventListener mPlaybackListener = null;

        @Override
        public void loadVideo(String videoId) {
            loadVideo(videoId, 0);
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            if (mPlaying) {
                mPlaying = false;
                if (mPlaybackListener != null) mPlaybackListener.onStopped();
            }
            mVideoId = videoId;
            mTimeMillis = timeMillis;
            if (mStateListener != null) {
                mStateListener.onLoading();
                mStateListener.onVideoStarted();
            }
            play();
        }

        @Override
        public void play() {
            if (mVideoId == null || mPlaying) return;
            mPlaying = true;
            if (mPlaybackListener != null) mPlaybackListener.onPlaying();
        }

        @Override
        public void pause() {
            if (!mPlaying) return;
            mPlaying = false;
            if (mPlaybackListener != null) mPlaybackListener.onPaused();
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        @Override
        public int getCurrentTimeMillis() {
            return mTimeMillis;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mStateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
        }

        @Override
        public String toString() {
            return "video=" + mVideoId + " at=" + mTimeMillis + " playing=" + mPlaying;
        }
    }
}
