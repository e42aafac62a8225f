package com.selravex.hdw.mtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.hdw.mtube2.mservice.CVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends MTubeTestBase {

    private ListView list() {
        return activity.findViewById(R.id.main_lvItemList);
    }

    private void scrollToEnd() throws InterruptedException {
        ListView lv = list();
        AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
        int n = lv.getAdapter().getCount();
        l.onScroll(lv, n - 5, 5, n);
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        drainTasks();
    }

    @Test
    public void searchListsMatchesWithDurationsAndPagesOnScroll() throws Exception {
        search("piano");
        CTabSearchList tab = activity.GetSearchTab();
        assertEquals(25, list().getAdapter().getCount());
        CVideo first = tab.GetIndexItem(0);
        assertEquals("Piano Lesson 1", first.getTitle());
        assertEquals("04:13", first.getDuration());
        assertEquals(253000, first.mDurationMillis);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = list().getChildAt(0);
        assertEquals("04:13", ((TextView) row.findViewById(R.id.item_txtDuration)).getText().toString());

        scrollToEnd();
        assertEquals(32, list().getAdapter().getCount());
        assertEquals("", tab.GetNextPageToken());
        scrollToEnd();                                   // no token left: nothing more is asked
        assertEquals(32, list().getAdapter().getCount());

        search("  Gui tar ");                            // a new search clears the old rows
        assertEquals(14, list().getAdapter().getCount());
        assertTrue(tab.GetIndexItem(0).getTitle().startsWith("Guitar"));

        search("nosuchvideo");
        assertEquals(0, list().getAdapter().getCount());

        EditText edit = activity.findViewById(R.id.main_editFind);
        edit.setText("piano");
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);  // comes with no key event: no search
        drainTasks();
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void pagingStopsAtTheSearchLimit() throws Exception {
        search("piano");
        CTabSearchList tab = activity.GetSearchTab();
        while (tab.mIntentItemList.size() < CMyUtil.DMAXCOUNT_SEARCH_ITEM)
            tab.mIntentItemList.add(new CVideo("filler", "00:01", "filler"));
        tab.OnScrollChanged_LastItemVisible();
        drainTasks();
        assertEquals(CMyUtil.DMAXCOUNT_SEARCH_ITEM, tab.mIntentItemList.size());
        assertEquals("p25", tab.GetNextPageToken());
    }

    @Test
    public void tappingARowPlaysItAndThePlayButtonPausesAndResumes() throws Exception {
        search("guitar");
        ListView lv = list();
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        CYouTubePlayerEvent player = CAppData.Get().mPlayerEvent;
        String id = activity.GetSearchTab().GetIndexItem(1).getVideoID();
        assertTrue(player.mPlayer.toString().contains("video=" + id));
        assertTrue(player.mPlayer.isPlaying());

        View play = activity.findViewById(R.id.control_btnPlay);
        play.performClick();
        assertFalse(player.mPlayer.isPlaying());
        play.performClick();
        assertTrue(player.mPlayer.isPlaying());
        assertTrue(player.mPlayer.toString().contains("video=" + id));
    }

    @Test
    public void checkedRowsGoIntoAPlaylistOnce() throws Exception {
        search("cooking");
        ListView lv = list();
        ((CheckBox) lv.getChildAt(0).findViewById(R.id.item_chkSelect)).performClick();
        ((CheckBox) lv.getChildAt(2).findViewById(R.id.item_chkSelect)).performClick();

        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.main_btnPlaylistMenu).performClick();
            clickPopupItem(R.id.menu_add_to_album);
            clickPopupItem(CAppData.MYALBUM_IDX);
        }
        CAppData.CAlbum album = CAppData.Get().GetAlbum(CAppData.MYALBUM_IDX);
        assertEquals(2, album.GetItemCount());
        assertEquals(activity.GetSearchTab().GetIndexItem(2).getVideoID(), album.GetIndexItem(1).getVideoID());
        Cursor c = CardDBHelper.GetWritableDatabase().rawQuery(
                "SELECT itemid, videoid FROM albumTBL WHERE itemid <> 0 ORDER BY itemid", null);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals(2, c.getInt(0));
        c.close();

        activity.findViewById(R.id.main_btnPlaylistMenu).performClick();
        clickPopupItem(R.id.menu_add_to_album);
        clickPopupItem(R.id.mi_newplaylist);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.create_new_album),
                ((TextView) dialog.findViewById(R.id.dlg_txttitle)).getText().toString());
    }
}
