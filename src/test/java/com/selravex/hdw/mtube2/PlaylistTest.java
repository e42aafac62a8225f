/*
 * Robolectric tests of the playlist tab and control bar. They cover playlists being created,
 * renamed, switched, deleted and reread from the database, and rows being played, deleted and
 * checked. They check that the next, previous, random and repeat buttons move through the checked
 * rows, that the end of a video follows the repeat mode, and that two back presses finish the app.
 * Helpers fill the first playlist straight through CAppData, drive the playlist menu and its name
 * dialog, and read what plays from the player's toString(), whose video=, at= and playing= fields
 * the assertions match.
 */
package com.selravex.hdw.mtube2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selravex.hdw.mtube2.mservice.CMVideoService;
import com.selravex.hdw.mtube2.mservice.CVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends MTubeTestBase {

    /** Puts videos v0..v(n-1) in the first playlist, as the search tab's menu does, and opens it. */
    private void fillFirstPlaylist(int n) {
        for (int i = 0; i < n; i++) {
            // Durations 00:00, 00:01 and so on are only row text. Every video starts checked,
            // since the control bar skips unchecked rows.
            CVideo v = new CVideo("Song " + i, "00:0" + i, "v" + i);
            v.mIsChecked = true;
            CAppData.Get().Add_MovieListItem(CAppData.MYALBUM_IDX, v);
        }
        activity.GetPlaylistTab().ResetVideoList(CAppData.MYALBUM_IDX);
        // Tab 1 is the playlist tab, and idling lets its list lay out rows before getChildAt is
        // used.
        activity.mTabMgr.mTabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.main_lvItemList2);
    }

    private String playing() {
        return CAppData.Get().mPlayerEvent.mPlayer.toString();
    }

    private void menu(int itemId) {
        activity.findViewById(R.id.main_btnPlaylistMenu).performClick();
        clickPopupItem(itemId);
    }

    private void answerDialog(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.main_edit_playlist_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tabTitle() {
        return ((TextView) activity.mTabMgr.mTabHost.getTabWidget().getChildAt(1)
                .findViewById(android.R.id.title)).getText().toString();
    }

    /**
     * A plain performClick within a second of the last click is ignored, as
     * controlBarMovesThroughTheCheckedRows shows, so this helper resets the click time first.
     */
    private void click(int id) {
        activity.mCurClickTime = 0;            // a second has passed since the last click
        activity.findViewById(id).performClick();
    }

    private int iconOf(int id) {
        // Reads which drawable resource the button shows, so icon changes can be compared with
        // R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playlistsAreCreatedRenamedDeletedAndKeptAcrossRestarts() {
        fillFirstPlaylist(2);
        menu(R.id.mi_newplaylist);
        // An empty name creates nothing: the count stays at the single first playlist.
        answerDialog("");
        assertEquals(1, CAppData.Get().GetAlbumCount());
        menu(R.id.mi_newplaylist);
        answerDialog("Road");
        assertEquals(activity.getString(R.string.has_been_created), ShadowToast.getTextOfLatestToast());
        // Playlists get ids in creation order here: Road is 2 and, later, Gone is 3.
        assertEquals("Road", CAppData.Get().GetAlbum(2).mTitle);

        menu(R.id.mi_editplaylist);             // the first playlist keeps its name
        assertEquals(activity.getString(R.string.no_change_first_album_name), ShadowToast.getTextOfLatestToast());
        menu(R.id.mi_deleteplaylist);
        assertEquals(activity.getString(R.string.no_delete_first_album), ShadowToast.getTextOfLatestToast());

        menu(R.id.mi_album_list);
        // In the album list popup the item id is the playlist id, so item 2 switches to Road.
        clickPopupItem(2);
        assertEquals(2, CAppData.Get().GetCurAlbumID());
        assertEquals("Road", tabTitle());
        menu(R.id.mi_editplaylist);
        answerDialog("Trip");
        assertEquals("Trip", tabTitle());

        menu(R.id.mi_newplaylist);
        answerDialog("Gone");
        menu(R.id.mi_album_list);
        clickPopupItem(3);
        // Deleting the shown playlist falls back to the first one, whose title and two rows return
        // to the tab.
        menu(R.id.mi_deleteplaylist);
        assertNull(CAppData.Get().GetAlbum(3));
        assertEquals(CAppData.MYALBUM_IDX, CAppData.Get().GetCurAlbumID());
        assertEquals("My playlist", tabTitle());
        assertEquals(2, list().getAdapter().getCount());

        // a restart reads playlist.db again
        CAppData.releaseInstance();
        CAppData.Get().Initialize(activity);
        // Two playlists remain after the reread, the first one and Trip, and v0 and v1 keep their
        // order.
        assertEquals(2, CAppData.Get().GetAlbumCount());
        assertEquals("Trip", CAppData.Get().GetAlbum(2).mTitle);
        CAppData.CAlbum first = CAppData.Get().GetAlbum(CAppData.MYALBUM_IDX);
        assertEquals("v0", first.GetIndexItem(0).getVideoID());
        assertEquals("v1", first.GetIndexItem(1).getVideoID());

        activity.GetPlaylistTab().ResetVideoList(CAppData.MYALBUM_IDX);
        CAppData.Get().SetCurAlbumID(CAppData.MYALBUM_IDX);
        // Removing all videos is written to the database too, as the second reread shows, while
        // both playlists stay.
        menu(R.id.mi_removeallvideos);
        assertEquals(0, CAppData.Get().GetAlbum(CAppData.MYALBUM_IDX).GetItemCount());
        CAppData.releaseInstance();
        CAppData.Get().Initialize(activity);
        assertEquals(0, CAppData.Get().GetAlbum(CAppData.MYALBUM_IDX).GetItemCount());
        assertEquals(2, CAppData.Get().GetAlbumCount());
    }

    @Test
    public void playlistRowsPlayDeleteAndLeaveThePlayOrder() {
        fillFirstPlaylist(3);
        // Clicking row 1 plays v1 at once.
        list().performItemClick(list().getChildAt(1), 1, 1);
        assertTrue(playing().contains("video=v1"));

        // Deleting row 0 removes v0 from the album, the adapter and albumTBL, and v1 moves to
        // index 0.
        list().getChildAt(0).findViewById(R.id.item_btnDelete).performClick();
        assertEquals(activity.getString(R.string.has_been_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getCount());
        CAppData.CAlbum album = CAppData.Get().GetAlbum(CAppData.MYALBUM_IDX);
        assertEquals("v1", album.GetIndexItem(0).getVideoID());
        Cursor c = CardDBHelper.GetWritableDatabase().rawQuery(
                "SELECT videoid FROM albumTBL WHERE videoid = ?", new String[] {"v0"});
        assertEquals(0, c.getCount());
        c.close();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is now v1, so next after it must play v2.
        list().performItemClick(list().getChildAt(0), 0, 0);
        click(R.id.control_btnNext);                // the deleted row left the play order
        assertTrue(playing().contains("video=v2"));

        ((CheckBox) list().getChildAt(0).findViewById(R.id.item_chkSelect)).performClick();
        // Clicking a checkbox unchecks that row, leaving 1 of the 2 remaining rows checked.
        assertEquals(1, CAppData.Get().GetCheckedItemCount());
    }

    @Test
    public void controlBarMovesThroughTheCheckedRows() {
        fillFirstPlaylist(0);
        click(R.id.control_btnRandom);                // random in an empty playlist: nothing plays
        click(R.id.control_btnNext);
        click(R.id.control_btnPrv);
        click(R.id.control_btnRandom);
        // With no rows, none of the four buttons starts playback.
        assertFalse(CAppData.Get().mPlayerEvent.mPlayer.isPlaying());
        fillFirstPlaylist(3);
        // Play starts the first checked row and shows the pause icon; the next click pauses and
        // shows play again.
        click(R.id.control_btnPlay);
        assertTrue(playing().contains("video=v0"));
        assertEquals(R.drawable.pause, iconOf(R.id.control_btnPlay));
        click(R.id.control_btnPlay);
        assertFalse(CAppData.Get().mPlayerEvent.mPlayer.isPlaying());
        assertEquals(R.drawable.play, iconOf(R.id.control_btnPlay));
        click(R.id.control_btnPlay);
        // Playing again resumes v0, still at=0 and now playing, instead of moving to another row.
        assertTrue(playing().contains("video=v0 at=0 playing=true"));

        click(R.id.control_btnNext);
        activity.findViewById(R.id.control_btnNext).performClick();   // within a second: ignored
        assertTrue(playing().contains("video=v1"));
        // Two more nexts reach v2 and wrap to v0; previous from v0 wraps back to v2.
        click(R.id.control_btnNext);
        click(R.id.control_btnNext);
        assertTrue(playing().contains("video=v0"));
        click(R.id.control_btnPrv);
        assertTrue(playing().contains("video=v2"));

        // unchecked rows are skipped, and the search wraps past the end
        ((CheckBox) list().getChildAt(1).findViewById(R.id.item_chkSelect)).performClick();
        // With v1 unchecked, next from v2 wraps to v0.
        click(R.id.control_btnNext);
        assertTrue(playing().contains("video=v0"));
        ((CheckBox) list().getChildAt(2).findViewById(R.id.item_chkSelect)).performClick();
        // With only v0 checked, next skips v1 and v2, wraps past the end and stays at position 0.
        click(R.id.control_btnNext);
        assertEquals(0, CAppData.Get().getControlBar().GetPosition());
        assertTrue(playing().contains("video=v0"));

        // Random toggles between the random and random_x icons.
        click(R.id.control_btnRandom);
        assertEquals(R.drawable.random, iconOf(R.id.control_btnRandom));
        click(R.id.control_btnRandom);
        assertEquals(R.drawable.random_x, iconOf(R.id.control_btnRandom));

        // Repeat starts in all-repeat and moves one state per click, through repeat_x and
        // one_repeat, back to all_repeat.
        click(R.id.control_btnRepeat);
        assertEquals(R.drawable.repeat_x, iconOf(R.id.control_btnRepeat));
        click(R.id.control_btnRepeat);
        assertEquals(R.drawable.one_repeat, iconOf(R.id.control_btnRepeat));
        click(R.id.control_btnRepeat);
        assertEquals(R.drawable.all_repeat, iconOf(R.id.control_btnRepeat));
    }

    @Test
    public void theEndOfAVideoPlaysAsRepeatSays() {
        fillFirstPlaylist(3);
        CYouTubePlayerEvent player = CAppData.Get().mPlayerEvent;
        list().performItemClick(list().getChildAt(0), 0, 0);
        player.onVideoEnded();                                  // all-repeat: the next row
        assertTrue(playing().contains("video=v1"));

        CAppData.Get().getControlBar().SetItemRepeat(CAppData.EItemRepeat.eOneRepeat);
        // The 5000 ms track time shows that the one-repeat restart begins from 0 and not from the
        // saved time.
        CAppData.Get().getControlBar().mCurTrackTime = 5000;
        player.onVideoEnded();                                  // one-repeat: the same row from 0
        assertTrue(playing().contains("video=v1 at=0"));

        CAppData.Get().getControlBar().SetItemRepeat(CAppData.EItemRepeat.eNone);
        // before keeps the player's description for comparison after the last case.
        String before = playing();
        player.onVideoEnded();                                  // no repeat: it stops there
        assertTrue(playing().contains("video=v1"));
        // With no repeat, position 1 and v1 stay as they were.
        assertEquals(1, CAppData.Get().getControlBar().GetPosition());

        CAppData.Get().getControlBar().SetItemRepeat(CAppData.EItemRepeat.eAllRepeat);
        // When playback was started from the search tab, the playlist ignores the end of the
        // video, even with all-repeat.
        activity.mTabMgr.mPlayStartTab = 0;                     // a video started from the search tab
        player.onVideoEnded();
        assertEquals(before, playing());
    }

    @Test
    public void backKeyTwiceFinishesTheApp() {
        CAppData data = CAppData.Get();
        activity.onBackPressed();
        // The first back press only shows the press-again toast.
        assertEquals(activity.getString(R.string.back_btn_click_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The second press releases CAppData, so Get() builds a new instance, and CMVideoService
        // is stopped.
        assertNotSame(data, CAppData.Get());
        assertEquals(CMVideoService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
