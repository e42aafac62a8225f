/*
 * Wraps the foreground YouTube player. SetYouTubePlayerView starts initialization with the
 * activity as listener, onInitializationSuccess stores the player and registers this object for
 * its state and playback events, and the PlayVideo, ResumeVideo and PauseVideo methods drive the
 * player. Each driving method does nothing while mPlayer is null. Each player event is forwarded
 * to the single registered IPlayerStateCallback, or dropped when none is set.
 */
package com.selravex.hdw.mtube2;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.selravex.hdw.mtube2.mservice.CVideo;

/**
 * Holds the foreground YouTube player, drives it for CAppData and passes its events on to the
 * playlist tab's callback.
 */
public class CYouTubePlayerEvent implements YouTubePlayer.PlayerStateChangeListener,
		YouTubePlayer.PlaybackEventListener {

	public interface IPlayerStateCallback {
		void OnVideoEnded();
		void OnVideoStarted();
		void OnLoading();
		void OnBuffering();
		void OnStopped();
		void OnPaused();
		void OnPlaying();
	}

	/**
	 * Null until onInitializationSuccess and again after Initialize; CTabSearchList checks it
	 * before use.
	 */
	public YouTubePlayer mPlayer = null;
	private MainActivity mActivity = null;
	private IPlayerStateCallback mCallback = null;

	/** A new activity gets a new player, handed in by onInitializationSuccess. */
	public void Initialize() {
		mPlayer = null;
	}

	public void SetYouTubePlayerView(YouTubePlayerFragment kPlayerView, MainActivity activity) {
		mActivity = activity;
		kPlayerView.initialize(DeveloperKey.DEVELOPER_KEY, activity);
	}

	/**
	 * mActivity must already be set by SetYouTubePlayerView, because it becomes the fullscreen
	 * listener here.
	 */
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		mPlayer = player;
		mPlayer.setPlayerStateChangeListener(this);
		mPlayer.setPlaybackEventListener(this);
		mPlayer.setOnFullscreenListener(mActivity);
	}

	public void SetPlayerStateCallback(IPlayerStateCallback callback) {
		mCallback = callback;
	}

	public void PlayVideo(String videoId) {
		if (mPlayer != null)
			mPlayer.loadVideo(videoId);
	}

	/** bLoad loads the video at the control bar's track time; otherwise the loaded video resumes. */
	public void PlayVideo(String videoId, boolean bLoad) {
		if (mPlayer == null)
			return;
		// mCurTrackTime is in milliseconds, so 7000 starts the loaded video seven seconds in.
		if (bLoad)
			mPlayer.loadVideo(videoId, CAppData.Get().getControlBar().mCurTrackTime);
		else
			mPlayer.play();
	}

	public void ResumeVideo() {
		CVideo kVideo = CAppData.Get().GetCurVideo();
		// Resuming reloads the current video at the saved track time instead of calling play().
		if (mPlayer != null && kVideo != null)
			mPlayer.loadVideo(kVideo.getVideoID(), CAppData.Get().getControlBar().mCurTrackTime);
	}

	public void PauseVideo() {
		if (mPlayer != null)
			mPlayer.pause();
	}

	@Override
	public void onLoading() {
		if (mCallback != null) mCallback.OnLoading();
	}

	@Override
	public void onVideoStarted() {
		if (mCallback != null) mCallback.OnVideoStarted();
	}

	@Override
	public void onVideoEnded() {
		if (mCallback != null) mCallback.OnVideoEnded();
	}

	@Override
	public void onPlaying() {
		if (mCallback != null) mCallback.OnPlaying();
	}

	@Override
	public void onPaused() {
		if (mCallback != null) mCallback.OnPaused();
	}

	@Override
	public void onStopped() {
		if (mCallback != null) mCallback.OnStopped();
	}

	@Override
	public void onBuffering(boolean isBuffering) {
		// The isBuffering flag is dropped, so OnBuffering fires both when buffering starts and
		// when it ends.
		if (mCallback != null) mCallback.OnBuffering();
	}
}
