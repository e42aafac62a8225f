package com.selravex.hdw.mtube2;

import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the player screen: tells the user when the YouTube player could not be initialized.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity
		implements YouTubePlayer.OnInitializedListener {

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// The message includes the failure reason's name; nothing is retried.
		String sMsg = getString(R.string.player_error, errorReason.toString());
		Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each subclass supplies the view or fragment that holds its player.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
