/*
 * Drives CMVideoService on behalf of MainActivity.mMainActivity, which getActivity returns for
 * every activity call. startVideoPlayback starts the service once and binds to it when not bound,
 * putting a Messenger over messageHandler in both intents so the service can post state back. The
 * ServiceConnection keeps the bound service in mService for releaseMediaPlayer. cleanUpMode
 * cancels notification ID, releases the player, stops the service and clears CAppData's
 * mBgService. MessageHandler finishes the activity on MSG_VIDEO_FINISH.
 */
package com.selravex.hdw.mtube2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.selravex.hdw.mtube2.mservice.CMVideoService;

public class CMPlayerFragment implements Handler.Callback
{
	private static final String LOG_TAG = "CMPlayerFragment";
	/**
	 * Notification id that cleanUpMode cancels.
	 */
	public static int ID = 14;
	private CMVideoService mService;
	public Handler messageHandler = new MessageHandler();
    private boolean mIsBound = false;
	/**
	 * Set after the first startVideoService call and never reset here, so later startVideoPlayback
	 * calls only rebind.
	 */
	private boolean mPlaybackStarted = false;		
	public ServiceConnection mServiceConnection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			if (iBinder != null)
			{
				try
				{
					// A binder that is not a ServiceBinder throws ClassCastException here; it is
					// caught and mService keeps its previous value.
					mService = ((CMVideoService.ServiceBinder) iBinder).getService();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				Log.e(LOG_TAG, "Video service connected!");	
			}
		}

		public void onServiceDisconnected(ComponentName componentName)
		{
			// Cleared so releaseMediaPlayer skips the service after a disconnect.
			mService = null;
			Log.e(LOG_TAG, "Video service disconnected!");	
		}
	};
	

	public void initController()
	{
	}

	public Activity getActivity()
	{
		return MainActivity.mMainActivity;
	}

	public boolean handleMessage(Message msg)
	{
		return false;
	}	

	public void onDestroy()
	{
	}

	// * 주의 : mIsBound 이 변수 작업을 해야 함. ( 이 값이 true 인 경우에만 unbindService 가 호출되어야 정상임. )
	void doBindService()
	{
		if (getActivity() != null)
		{
			if(mServiceConnection != null)
			{
				Intent oIntent = new Intent(getActivity(), CMVideoService.class);
				oIntent.putExtra("MESSENGER", new Messenger(messageHandler));
				getActivity().bindService(oIntent, mServiceConnection,Context.BIND_AUTO_CREATE);
				
				// Set as soon as binding is requested, before onServiceConnected fills mService,
				// so mService can still be null while this is true.
				mIsBound = true;
			}
		}
	}

	void doUnbindService()
	{
		// Guarding on mIsBound keeps unbindService from being called for a connection that was
		// never bound, which the platform rejects with an IllegalArgumentException.
		if (mIsBound)
		{
			getActivity().unbindService(mServiceConnection);
			mIsBound = false;	// mIsBound 는 doBindService() 호출이 되었을 때만 true 가 되고 나머지는 모두 false 여야 함.
		}
	}

	public void startVideoPlayback()
	{
		if (!mPlaybackStarted)
		{
			startVideoService();
			mPlaybackStarted       = true;
		}

		// Checked apart from mPlaybackStarted, so a call after doUnbindService rebinds without
		// starting the service again.
		if (!mIsBound)
		{
			doBindService();
		}
	}

	public void startVideoService()
	{
		Log.e("CMPlayerFragment", "startVideoService() messageHandler="+messageHandler);
		Intent oServiceIntent = new Intent(getActivity(), CMVideoService.class);
		oServiceIntent.putExtra("MESSENGER", new Messenger(messageHandler));
		getActivity().startService(oServiceIntent);
	}

	public final void cleanUpMode()
	{
		NotificationManager oNotiManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		oNotiManager.cancel(ID);
		try
		{
			releaseMediaPlayer();
			// If releasing or stopping throws, the error is only logged and mBgService is left
			// unchanged.
			getActivity().stopService(new Intent(getActivity(), CMVideoService.class));
			CAppData.Get().mBgService = null;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "cleanUpMode error: " + e.getMessage());
		}
	}
	
	public void releaseMediaPlayer()
	{
		Log.e(LOG_TAG, "releaseMediaPlayer mIsBound="+mIsBound+"  mService="+mService);
		// Both checks are needed, because mIsBound turns true at the bind request while mService
		// arrives later in onServiceConnected.
		if (mIsBound && mService != null)
		{
			mService.releaseMediaPlayer();
		}
	}	

	private class OnCompletListener implements MediaPlayer.OnCompletionListener
	{
		public void onCompletion(MediaPlayer mediaPlayer)
		{
		}
	}

	private class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener
	{
		public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
		{
		}
	}

	private class VideoOnPreparedListener implements MediaPlayer.OnPreparedListener
	{
		public void onPrepared(MediaPlayer mediaplayer)
		{
		}
	}

	private class VideoOnErrorListener implements MediaPlayer.OnErrorListener
	{
		private static final int error38 = -38;
		private static final int errorSamsung = Integer.MIN_VALUE;
		
		public boolean onError(MediaPlayer mediaPlayer, final int what, final int extra)
		{
			boolean bErr = true;

			// what and extra both zero is treated as no error and not logged; every case returns
			// true, which tells MediaPlayer the error was handled.
			if (!(what == 0 && extra == 0))
			{
				if(getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							Log.e(LOG_TAG, "error:" + what + ", extra:" + extra);							
						}
					});
				}
			}
			return bErr;
		}
	}
	

	public class MessageHandler extends Handler
	{		
		@Override
		public void handleMessage(Message message)
		{
			// The service's state code travels in arg1 of the message.
			int nState = message.arg1;
			Log.e("FRAGMENT", "handleMessage state " + nState);
			switch(nState) 
			{
			// MSG_VIDEO_FINISH finishes MainActivity; every other state is only logged.
			case CMVideoService.MSG_VIDEO_FINISH:
				((MainActivity) getActivity()).Finish();				
				break;
			}
		}
	}	
}
