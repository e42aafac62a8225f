package com.selravex.hdw.mtube2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import ytapi.YouTubeDataApiServer;

@RunWith(RobolectricTestRunner.class)
public class AdsUpdateDumpTest extends MTubeTestBase {

    @Test
    public void theBannerSitsInItsPlaceThroughTheLifecycle() {
        LinearLayout banner = activity.findViewById(R.id.main_ad_banner);
        // The ad view must be the banner's first child.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        controller.pause().resume();
        activity.Finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherPublishedVersionAsksForTheUpdate() throws Exception {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());      // the store publishes 1.0, the manifest's version

        // Saved so the finally block can restore it for later tests.
        String store = System.getProperty(YouTubeDataApiServer.STORE_PROPERTY);
        int silentPort;
        // The port is freed before use, so nothing listens on it and the version check's
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            silentPort = socket.getLocalPort();
        }
        try {
            System.setProperty(YouTubeDataApiServer.STORE_PROPERTY, "http://127.0.0.1:" + silentPort + "/");
            activity.Initialize_CheckVersion();
            drainTasks();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());  // the store can't be reached

            System.setProperty(YouTubeDataApiServer.STORE_PROPERTY, store + ".unlisted");
            activity.Initialize_CheckVersion();
            drainTasks();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());  // its page shows no version

            System.setProperty(YouTubeDataApiServer.STORE_PROPERTY, store);
            // 1.1 differs from the manifest's 1.0, so this check should raise the dialog.
            YouTubeDataApiServer.publish("com.selravex.hdw.mtube2", "1.1");
            activity.Initialize_CheckVersion();
            drainTasks();
        } finally {
            // Restored even on failure, so other tests still see 1.0 published.
            System.setProperty(YouTubeDataApiServer.STORE_PROPERTY, store);
            YouTubeDataApiServer.publish("com.selravex.hdw.mtube2", "1.0");
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.use_after_update), shadowOf(dialog).getMessage().toString());
        // Not cancelable: the dialog can only be left through the update button.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The button opens the store page and finishes the app.
        assertEquals(CCheckVersionTask.GS_URL_ID, market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDbDumpCopiesPlaylistDb() throws Exception {
        // DoDumpDB writes the given name under /mnt/sdcard, so the folder has to exist first.
        new File("/mnt/sdcard").mkdirs();
        File copy = new File("/mnt/sdcard/mtube_dump_test.db");
        try {
            activity.DoDumpDB(copy.getName());
            assertEquals("DB dump OK", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("playlist.db").toPath()),
                    Files.readAllBytes(copy.toPath()));
        } finally {
            copy.delete();
        }
        // A path into folders that don't exist has to end in the error toast.
        activity.DoDumpDB("no/such/folder/playlist.db");
        assertEquals("DB dump ERROR", ShadowToast.getTextOfLatestToast());
    }
}
