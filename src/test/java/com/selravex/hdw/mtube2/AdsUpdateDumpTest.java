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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdsUpdateDumpTest extends MTubeTestBase {

    @Test
    public void theBannerSitsInItsPlaceThroughTheLifecycle() {
        LinearLayout banner = activity.findViewById(R.id.main_ad_banner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        controller.pause().resume();
        activity.Finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherStoreVersionAsksForTheUpdate() {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());      // the store can't be reached here
        new CCheckVersionTask().onPostExecute(null);
        new CCheckVersionTask().onPostExecute("1.0");              // the manifest's own version
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        new CCheckVersionTask().onPostExecute("2.0");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.use_after_update), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.selravex.hdw.mtube2", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDbDumpCopiesPlaylistDb() throws Exception {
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
        activity.DoDumpDB("no/such/folder/playlist.db");
        assertEquals("DB dump ERROR", ShadowToast.getTextOfLatestToast());
    }
}
