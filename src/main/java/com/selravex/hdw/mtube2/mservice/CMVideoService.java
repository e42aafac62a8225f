/*
 * Runs an Android service, both bound and started, that fronts a shared CMPlayer for playback
 * requests from the app and from the notification. onStartCommand registers the service in
 * CAppData, fetches the player, stores the Messenger passed under "MESSENGER", and attaches a
 * screen-off receiver and media player listeners. onBind does the same registration and Messenger
 * capture but does not fetch the player. The Play variants hand off to the player and then post a
 * notification titled from the control bar's current video. sendMessageDestroy and
 * sendMessagePause report to the Messenger holder through arg1 codes, and the play calls need
 * mPlayer already set by onStartCommand.
 */
package com.selravex.hdw.mtube2.mservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.selravex.hdw.mtube2.CAppData;
import com.selravex.hdw.mtube2.MainActivity;

public class CMVideoService extends Service
{
	private final String LOG_TAG = "CMVideoService";
	
	/**
	 * In-process clients cast the IBinder returned by onBind to this class and call getService to
	 * reach the service object directly.
	 */
	public class ServiceBinder extends Binder 
	{
		public CMVideoService getService() 
		{
			
			return CMVideoService.this;
		}
	}
	
	public CMVideoService() 
	{
		super();
	}
	
	private final IBinder mBinder = new ServiceBinder();
	/**
	 * Set by whichever of onBind or onStartCommand last received a "MESSENGER" extra, and null
	 * until then.
	 */
	private Messenger messageHandler;
	/**
	 * Non-null once Initialize_PowerButton has registered it, which stops repeated start commands
	 * from registering a second receiver.
	 */
	public BroadcastReceiver mReceiver = null;
	public CMPlayer mPlayer;
	
	/**
	 * Has no null guard, unlike isPlaying, so it needs mPlayer set by onStartCommand first.
	 */
	public void setCurTrackPosition(int nTrackPosition) 
	{
		mPlayer.setCurPosition(nTrackPosition);
	}
	

	public boolean isPlaying()
	{
		if (mPlayer != null) 
		{
			return mPlayer.isPlaying();
		}
		return false;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
	    Log.e(LOG_TAG, "onBind()");
	    
	    // Fills the global reference only when it is empty, whereas onStartCommand overwrites it
	    // every time.
	    if(CAppData.Get().mBgService == null ) {
	    	CAppData.Get().mBgService = this;
	    }
	
		Bundle bundle = intent.getExtras();
		if (bundle != null) 
		{
			messageHandler = (Messenger) bundle.get("MESSENGER");
			Log.e(LOG_TAG, "onBind() - messageHandler=" + messageHandler);
		}
		
	    return mBinder;
	}
	
	public void onCreate()
	{
		Log.d(LOG_TAG, "onCreate()");		
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy()");	
		// Only the receiver is unregistered and the reference dropped here; the shared CMPlayer
		// instance is not released.
		UnregisterBroadcast();
		mPlayer = null;
		
		super.onDestroy();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		CAppData.Get().mBgService = this;
		
		// Fetched on every start, and the listener setup below works on this player's MediaPlayer,
		// so it must come after this assignment.
		mPlayer = CMPlayer.Get();
		Log.d(LOG_TAG, "onStartCommand()");
		if (mPlayer != null) 
			Log.e(LOG_TAG, "onStartCommand() - starting MediaPlayer");
		
		if (null != intent)
		{
			messageHandler = (Messenger) intent.getExtras().get("MESSENGER");
		    Log.e(LOG_TAG, "onStartCommand() - messageHandler=" + messageHandler);
		}
		
		Initialize_PowerButton();
		Initialize_OnCompletionListener();
		Initialize_OnBufferingUpdateListener();
		Initialize_MediaPlayerOnErrorListener();
		Initialize_OnPreparedListener();
		
       // START_STICKY asks the system to recreate the service after it is killed, and that restart
       // can deliver a null intent, which is why the intent is checked above.
       return START_STICKY;
	}
	
	public void Initialize_OnCompletionListener(){
		if(mPlayer != null && mPlayer.getMediaPlayer()!= null)
			mPlayer.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
				
				// In background, move on to the next item of the play list
				if(mp.getCurrentPosition() != 0){
					// Only acts when the player reports a nonzero position at completion.
					CAppData app = CAppData.Get();
					if(app.IsBackgroundState()){
						// Skips advancing when the control bar position is -1, the same value
						// CVideo uses for an unset position.
						if(CAppData.Get().getControlBar().GetPosition() != -1)
							CAppData.Get().getControlBar().PlayNextItem();
					}
				}
				}
				
			}); 
	}
	
	public void Initialize_OnBufferingUpdateListener(){
		if(mPlayer != null && mPlayer.getMediaPlayer() != null)
			mPlayer.getMediaPlayer().setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				public void onBufferingUpdate(MediaPlayer mp, int percent) {
				}
			});
	}
	
	public void Initialize_MediaPlayerOnErrorListener(){
		if(mPlayer != null && mPlayer.getMediaPlayer() != null)
			mPlayer. getMediaPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {

				// Returning false tells MediaPlayer the error was not handled, so it goes on to
				// call the completion listener set above.
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;
				}
			});
	}
	
	public void Initialize_OnPreparedListener(){
		if(mPlayer != null && mPlayer.getMediaPlayer() != null)
			mPlayer. getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{

				public void onPrepared(MediaPlayer mp) {
				}
			});
	}
	
	/**
	 * Screen-off broadcasts reach only receivers registered at runtime, so the receiver is
	 * registered here with the service as context rather than declared in the manifest.
	 */
	public void Initialize_PowerButton(){
		 if(mReceiver == null) {
			 	mReceiver = new CScreenReceiver();
			    IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			    registerReceiver(mReceiver, offFilter);
		 }
	}
	
	public class CScreenReceiver extends BroadcastReceiver 
	{
	 	@Override
	    public void onReceive(Context context, Intent intent)
	    {
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
	        {
	        	CAppData.Get().PressScreenOffKey();
	        }
	    }
	}
	
	public void UnregisterBroadcast() {
		if(mReceiver != null)
    		unregisterReceiver(mReceiver);
	}
	
	public void pauseVideo()
	{
		if (mPlayer != null) 
		{
			Log.d(LOG_TAG, "pauseVideo()");
			mPlayer.pause();
			// Stores the paused position in the player; resumeVideo later overwrites it with its
			// own argument.
			mPlayer.setCurPosition(mPlayer.getCurrentPosition());
		}
	}
	
	public void Play() 
	{
		mPlayer.Play();
		// The title is read from the control bar's current video, so the control bar must already
		// point at the video being played.
		popupNotification(MainActivity.mMainActivity, CAppData.Get().getControlBar().GetCurVideo().getTitle(), null);
		
	}
	
	public void Play(CVideo video)
	{
		mPlayer.Play(video);
		popupNotification(MainActivity.mMainActivity, CAppData.Get().getControlBar().GetCurVideo().getTitle(), null);
		
	}
	
	public void Play(String videoId)
	{
		mPlayer.Play(videoId);
		popupNotification(MainActivity.mMainActivity, CAppData.Get().getControlBar().GetCurVideo().getTitle(), null);
	}

	/**
	 * Sets the stored position, then starts CAppData's current video only if nothing is playing;
	 * if playback is running, only the position changes. For example, resumeVideo(30000) while
	 * paused calls Play with that current video.
	 */
	public void resumeVideo(int nTrackPost)
	{
		Log.d(LOG_TAG, "resumeVideo()");
		CVideo video = CAppData.Get().GetCurVideo();
		if (mPlayer != null) 
		{
			mPlayer.setCurPosition(nTrackPost);
			if (!mPlayer.isPlaying()) 
			{
				Play(video);
			}
		}
	}
	
	/**
	 * Marks the service as quitting, then asks the Messenger owner to finish with
	 * MSG_VIDEO_FINISH, or finishes MainActivity directly when no Messenger was supplied.
	 */
	public void sendMessageDestroy()
	{
		Message message = Message.obtain();
		message.arg1 = CMVideoService.MSG_VIDEO_FINISH;
		
		Log.e(LOG_TAG, "sendMessageDestroy messageHandler=" + messageHandler);
		Log.e(LOG_TAG, "sendMessageDestroy message=" + message);
		try 
		{
			CAppData.Get().SetisQuitService(true);
			if (messageHandler != null)
			{
				messageHandler.send(message);
			}
			else
			{
				MainActivity.mMainActivity.Finish();
			}
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Values placed in Message.arg1 for the handler behind messageHandler.
	 */
	public static final int MSG_VIDEO_FINISH = 14;
	public static final int MSG_VIDEO_PAUSE = 15;
	/**
	 * Unlike sendMessageDestroy there is no fallback path, so messageHandler must already be set.
	 */
	public void sendMessagePause()
	{
		Message message = Message.obtain();
		message.arg1 = CMVideoService.MSG_VIDEO_PAUSE;
		
		Log.e(LOG_TAG, "sendMessageDestroy messageHandler=" + messageHandler);
		Log.e(LOG_TAG, "sendMessageDestroy message=" + message);
		try 
		{
			messageHandler.send(message);
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
	} 
	
	public void PlayVideo(CVideo video, int time) 
	{
		mPlayer.Play(video, time);
		popupNotification(MainActivity.mMainActivity, CAppData.Get().getControlBar().GetCurVideo().getTitle(), null);
	}
	
	public void stopVideo()
	{
		Log.e(LOG_TAG, "stopVideo()");
		if (mPlayer != null) 
		{
			mPlayer.stop();
		}
	}
	
	/**
	 * Stops playback and then releases the shared player instance, leaving mPlayer unchanged.
	 */
	public void releaseMediaPlayer()
	{
		Log.e(LOG_TAG, "releaseMediaPlayer()");
		if (mPlayer != null)
		{
			mPlayer.stop();
			CMPlayer.releaseInstance();
		}
	}
	
	/**
	 * Each call builds a new CNotificationPlayer, whose constructor posts at once under a fixed
	 * id, so it replaces the previous playback notification rather than adding another.
	 */
	public void popupNotification(Context parent, String strMsg, Bitmap mThumbnailBitmap)
	{
		Log.i("BgService", "popupNotification()");
		new CNotificationPlayer(parent, strMsg, mThumbnailBitmap);
	}
}
