package com.selravex.hdw.mtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravex.hdw.mtube2.mservice.CMVideoService;
import com.selravex.hdw.mtube2.mservice.CVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MTubeTestBase {

    @Test
    public void startShowsTheMainScreenWithTheDefaultPlaylist() {
        assertNotNull(activity.findViewById(R.id.main_editFind));
        assertNotNull(activity.findViewById(R.id.main_btnPlaylistMenu));
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.youtube_view));
        assertNotNull(activity.findViewById(R.id.control_btnPlay));
        assertEquals(2, activity.mTabMgr.mTabHost.getTabWidget().getTabCount());
        TextView tab1 = (TextView) ((LinearLayout) activity.mTabMgr.mTabHost.getTabWidget().getChildAt(0)).getChildAt(1);
        assertEquals("Search", tab1.getText().toString());
        LinearLayout banner = activity.findViewById(R.id.main_ad_banner);
        assertEquals(1, banner.getChildCount());

        // the default playlist is empty, so the search tab opens
        assertEquals(0, activity.mTabMgr.GetCurTabIndex());
        Cursor c = CardDBHelper.GetWritableDatabase().rawQuery("SELECT albumid, albumName FROM albumTBL", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals("My playlist", c.getString(1));
        c.close();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(CMVideoService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

        // with videos in the first playlist, the next start opens the playlist tab on it
        CAppData.Get().Add_MovieListItem(CAppData.MYALBUM_IDX, new CVideo("Song", "00:01", "v0"));
        activity.Finish();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, again.mTabMgr.GetCurTabIndex());
        assertEquals(1, again.GetPlaylistTab().mIntentItemList.size());
        assertEquals("My playlist", ((TextView) again.mTabMgr.mTabHost.getTabWidget().getChildAt(1)
                .findViewById(android.R.id.title)).getText().toString());
    }
}
