/*
 * Builds and posts the playback notification inside its constructor, so creating an instance is
 * the whole operation, and popupNotification discards the object. The notification uses a custom
 * layout showing the message and an optional thumbnail, opens MainActivity when tapped, and wires
 * a stop button to CNotificationReturnSlot with a "DO" extra of "stop". A null message posts
 * nothing, and any exception while building is printed and swallowed.
 */
package com.selravex.hdw.mtube2.mservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.selravex.hdw.mtube2.MainActivity;
import com.selravex.hdw.mtube2.R;

public class CNotificationPlayer extends Notification
{
	/**
	 * A fixed notification id, so every post replaces the one already shown.
	 */
	public static  int ID = 14;
	private Context parent;
	private RemoteViews remoteView;
	private NotificationCompat.Builder nBuilder;
	private NotificationManager nManager;
	public CNotificationPlayer(Context context, String strMsg, Bitmap mThumbnailBitmap)
	{		
		if (strMsg != null) 
		{
			try 
			{
				parent = context;
				Intent onClickIntent = new Intent(parent, MainActivity.class);
			    // NEW_TASK allows starting the activity from a context that is not an activity,
			    // and SINGLE_TOP reuses an existing top MainActivity instead of stacking another.
			    onClickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts
				// and refreshes its extras.
				PendingIntent kPendingIntent = PendingIntent.getActivity(parent,
				            0, onClickIntent,PendingIntent.FLAG_UPDATE_CURRENT);

				nBuilder = new NotificationCompat.Builder(parent);
					
				nBuilder.setContentTitle("M.Tube");
				nBuilder.setTicker(strMsg);
				nBuilder.setAutoCancel(true);
				nBuilder.setSmallIcon(R.drawable.ic_launcher);
				nBuilder.setContentIntent(kPendingIntent);
				// Ongoing keeps the user from swiping the notification away, while auto-cancel
				// still clears it when its content is tapped.
				nBuilder.setOngoing(true);
				nBuilder.setWhen(System.currentTimeMillis());

				remoteView = new RemoteViews(parent.getPackageName(),R.layout.notification); 

				Log.e("NOTIFICATION", "bitmap=" + mThumbnailBitmap);
				if (mThumbnailBitmap != null) 
				{
					remoteView.setImageViewBitmap(R.id.notify_icon, mThumbnailBitmap);
				}
				
				if (strMsg != null) 
				{
					remoteView.setTextViewText(R.id.notify_msg, strMsg);
				}
				nBuilder.setContent(remoteView);
				setListeners(remoteView);
				nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.notify(ID, nBuilder.build());
			}
			catch (Exception e) 
			{				
				e.printStackTrace();
			}
		}
	}
	
	public void setListeners(RemoteViews view){
		
		// stop button
		Intent stop = new Intent(parent,CNotificationReturnSlot.class);				
		stop.putExtra("DO", "stop");
		// The stop button launches CNotificationReturnSlot as an activity, which then binds to the
		// service to carry out the "stop" command.
		PendingIntent kStopPendingIntent = PendingIntent.getActivity(parent, 1, stop, 0);
		view.setOnClickPendingIntent(R.id.notify_btnStop, kStopPendingIntent); 	
	}
}
