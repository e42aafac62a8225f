/*
 * Carries out notification commands by binding to CMVideoService when created, running the command
 * in its "DO" extra once the connection arrives, and then finishing. For "stop" it stops playback
 * and calls sendMessageDestroy, while "start" only logs. onDestroy unbinds, and mIsBound keeps the
 * unbind to a single call.
 */
package com.selravex.hdw.mtube2.mservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class CNotificationReturnSlot extends Activity 
{		
	private final String LOG_TAG = "CNotificationReturnSlot";

	private CMVideoService mService;
	/**
	 * Set when bindService is requested, not when the connection arrives, so onDestroy unbinds
	 * even if the connection never arrived.
	 */
	private boolean mIsBound = false;
	
    private ServiceConnection mServiceConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            mService = ((CMVideoService.ServiceBinder)service).getService();
            
            Log.e(LOG_TAG, "Video service connected!");
            // Commands run only after the connection, because mService is null until then.
            // finish() waits for them too, as the unbind at onDestroy would drop a connection
            // that had not arrived yet.
            handleIntent();
            finish();
        }
        
        public void onServiceDisconnected(ComponentName className) 
        {
            mService = null;
            Log.e(LOG_TAG, "Video service disconnected!");
        }
    };
    
    private void handleIntent()
    {
		Intent execIntent = getIntent();		
		Bundle extras = execIntent.getExtras();		
		// Expects the launching intent to carry a "DO" string, as the notification's stop intent
		// does.
		String cmd = (String) extras.get("DO");		
		
		if(cmd.equals("stop"))
		{
			if (mService != null) 
			{
				Log.e(LOG_TAG, "stop ");
				mService.stopVideo();
				mService.sendMessageDestroy();
			}

			Log.e(LOG_TAG, "stopNotification " + mService);
			
		}
		else if(cmd.equals("start"))
		{
			Log.e(LOG_TAG, "start " + mService);

			Log.e(LOG_TAG, "start " + mService);
			
		}	
    }

    void doBindService()
    {
        // BIND_AUTO_CREATE creates the service if it is not running, and then only onBind runs,
        // not onStartCommand; stopVideo checks its player for null, so the stop path still runs.
        bindService(new Intent(this, CMVideoService.class), 
        		mServiceConnection, Context.BIND_AUTO_CREATE);
        
        mIsBound = true;
    }
    
    void doUnbindService() 
    {
        if (mIsBound) 
        {
            unbindService(mServiceConnection);
            mIsBound = false;
        }        
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		doBindService();
	}
	
    protected void onDestroy()
    {
    	super.onDestroy();
        // Unbind from the service if still bound.
        if (mServiceConnection != null) 
        {
            doUnbindService();
        }
    }
}
