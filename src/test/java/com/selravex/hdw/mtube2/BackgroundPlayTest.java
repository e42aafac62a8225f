/*
 * Robolectric tests of background playback. A playlist row plays in the foreground player, and
 * leaving the app by the home key or screen off hands the video to CMVideoService at the control
 * bar's track time. A notification then offers a stop button that ends both the service and the
 * app. Each test starts the service by hand through runService and registers stream URLs with
 * ShadowMediaPlayer so the service can prepare them. Other cases cover the back key, a searched
 * video whose stream URL is looked up and saved, a lookup overtaken by a newer pick, and a video
 * with no stream that gets skipped.
 */
package com.selravex.hdw.mtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.hdw.mtube2.mservice.CMPlayer;
import com.selravex.hdw.mtube2.mservice.CMVideoService;
import com.selravex.hdw.mtube2.mservice.CNotificationReturnSlot;
import com.selravex.hdw.mtube2.mservice.CVideo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ytapi.YouTubeDataApiServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayTest extends MTubeTestBase {
    private CMVideoService service;
    private IBinder binder;

    /** Plays the host's part: starts the service with the recorded intent and binds it back. */
    private void runService() {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, as a first start
        // would.
        service = Robolectric.buildService(CMVideoService.class, started).create().startCommand(0, 1).get();
        binder = service.onBind(started);
        ComponentName name = new ComponentName(activity, CMVideoService.class);
        activity.mPlayerFragment.mServiceConnection.onServiceConnected(name, binder);
        // Registering the binder makes any later bindService for this component connect to the
        // same service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(name, binder);
    }

    /** Playlist videos as the DB keeps them; a non-null url is an rtsp stream the MediaPlayer knows. */
    private void playlist(String... urls) {
        // Video i is titled Night Drive i with id bgi. A null entry leaves mRtspUrl unset, so that
        // video's stream has to be looked up.
        for (int i = 0; i < urls.length; i++) {
            CVideo v = new CVideo("Night Drive " + i, "01:00", "bg" + i);
            v.mIsChecked = true;
            if (urls[i] != null) {
                v.mRtspUrl = urls[i];
                // MediaInfo(60000, 0) gives the stream a 60-second duration and no preparation
                // delay, so the shadow MediaPlayer can prepare it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(urls[i])),
                        new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
            CAppData.Get().Add_MovieListItem(CAppData.MYALBUM_IDX, v);
        }
        activity.GetPlaylistTab().ResetVideoList(CAppData.MYALBUM_IDX);
        activity.mTabMgr.mTabHost.setCurrentTab(1);
        // Background playback is switched on and the service bound before the play click. The 7000
        // ms track time is where the first test expects the service to continue.
        CAppData.Get().mIsUseBackgroundService = true;
        runService();
        CAppData.Get().getControlBar().mCurTrackTime = 7000;
        activity.findViewById(R.id.control_btnPlay).performClick();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 14 is the notification shown after handover; null means it was cancelled.
        return shadowOf(nm).getNotification(14);
    }

    @Test
    public void homeKeyHandsTheVideoToTheServiceAndTheNotificationStopEndsTheApp() throws Exception {
        playlist("rtsp://media.invalid/bg0");
        // userLeaving is the home-key path, and idling the looper lets the handover finish.
        controller.userLeaving();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CAppData.Get().mPlayerEvent.mPlayer.isPlaying());
        assertTrue(service.isPlaying());
        // The service continues from the 7000 ms set in playlist, not from the start.
        assertTrue(CMPlayer.Get().getCurrentPosition() >= 7000);

        // The notification's RemoteViews are inflated into a real view so its stop button can be
        // clicked.
        View shown = notification().contentView.apply(activity, new FrameLayout(activity));
        assertEquals("Night Drive 0", ((TextView) shown.findViewById(R.id.notify_msg)).getText().toString());
        shown.findViewById(R.id.notify_btnStop).performClick();
        // The stop button starts CNotificationReturnSlot with DO=stop, and creating that activity
        // is what stops the service, finishes both activities and removes the notification.
        Intent stop = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(CNotificationReturnSlot.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop", stop.getStringExtra("DO"));

        ActivityController<CNotificationReturnSlot> slot = Robolectric.buildActivity(CNotificationReturnSlot.class, stop).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        assertTrue(activity.isFinishing());
        assertTrue(slot.get().isFinishing());
        assertNull(notification());
    }

    @Test
    public void screenOffHandsOverAndComingBackResumesTheForegroundPlayer() throws Exception {
        playlist("rtsp://media.invalid/bg0");
        // A screen-off broadcast hands over like the home key. Pause and resume then bring bg0
        // back to the foreground player and stop the service.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertNotNull(notification());

        controller.pause().resume();
        assertFalse(service.isPlaying());
        assertTrue(CAppData.Get().mPlayerEvent.mPlayer.isPlaying());
        assertTrue(CAppData.Get().mPlayerEvent.mPlayer.toString().contains("video=bg0"));
    }

    @Test
    public void backKeyWithNothingPlayingStopsTheServiceAndTheApp() {
        CAppData.Get().mIsUseBackgroundService = true;
        runService();
        // The first back press only warns; the second finishes the app and, with nothing playing,
        // also stops the service.
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(CMVideoService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aSearchedVideoPlaysInTheBackgroundFromItsWatchPageStream() throws Exception {
        search("hiking");
        ListView found = activity.findViewById(R.id.main_lvItemList);
        ((CheckBox) found.getChildAt(0).findViewById(R.id.item_chkSelect)).performClick();
        // The checked first result is added to the first playlist through the playlist menu's
        // add-to-album item.
        activity.findViewById(R.id.main_btnPlaylistMenu).performClick();
        clickPopupItem(R.id.menu_add_to_album);
        clickPopupItem(CAppData.MYALBUM_IDX);
        String id = activity.GetSearchTab().GetIndexItem(0).getVideoID();
        // The assertion below expects the medium 3gp stream under the video's id, so that URL is
        // registered with the shadow player.
        String medium = "rtsp://stream.invalid/" + id + "/medium.3gp";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(medium)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        activity.mTabMgr.mTabHost.setCurrentTab(1);
        CAppData.Get().mIsUseBackgroundService = true;
        runService();
        ListView rows = activity.findViewById(R.id.main_lvItemList2);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        controller.userLeaving();
        drainTasks();
        assertTrue(service.isPlaying());
        // The URL found is stored in the rtspurl column of the video's albumTBL row.
        Cursor c = CardDBHelper.GetWritableDatabase().rawQuery(
                "SELECT rtspurl FROM albumTBL WHERE videoid = ?", new String[] {id});
        assertTrue(c.moveToFirst());
        assertEquals(medium, c.getString(0));
        c.close();
    }

    @Test
    public void aVideoPickedWhileAnotherIsLookedUpKeepsThePlayer() throws Exception {
        String watch = System.getProperty(YouTubeDataApiServer.WATCH_PROPERTY);
        String other = "rtsp://stream.invalid/v001pia/medium.3gp";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(other)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Backlog 1 on the loopback address. WATCH_PROPERTY points at this socket, so bg0's stream
        // lookup connects here and waits.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            slow.setSoTimeout(10000);                    // a watch page that answers when told
            System.setProperty(YouTubeDataApiServer.WATCH_PROPERTY, "http://127.0.0.1:" + slow.getLocalPort() + "/watch?v=");
            playlist(null, "rtsp://media.invalid/bg1");
            controller.userLeaving();
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket lookup = slow.accept()) {        // bg0's stream is being looked up
                // While bg0's request is held open, the player moves on to bg1. Only afterwards is
                // that request answered, with the page of another video, v001pia, fetched from the
                // watch address saved in watch.
                CAppData.Get().getControlBar().PlayNextItem();
                byte[] page = new URL(watch + "v001pia").openStream().readAllBytes();
                // An HTTP/1.0 reply without Content-Length ends when the socket closes at the end
                // of the try block.
                lookup.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                lookup.getOutputStream().write(page);
            }
            drainTasks();
        } finally {
            // The property is restored even when the test fails, so later tests use the usual
            // watch address.
            System.setProperty(YouTubeDataApiServer.WATCH_PROPERTY, watch);
        }
        // The late answer must not replace bg1: the media player's data source is still bg1's
        // stream.
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(activity, Uri.parse("rtsp://media.invalid/bg1")),
                shadowOf(CMPlayer.Get().getMediaPlayer()).getDataSource());
    }

    @Test
    public void aVideoWithoutAUrlThatCantBeHadIsSkippedToTheNext() throws Exception {
        playlist(null, "rtsp://media.invalid/bg1");         // bg0 isn't in the catalog: no stream list
        controller.userLeaving();
        drainTasks();
        // The skip shows a toast and moves the control bar to position 1, whose stream plays.
        assertEquals(activity.getString(R.string.not_play_and_play_next_video), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CAppData.Get().getControlBar().GetPosition());
        assertTrue(service.isPlaying());
    }
}
