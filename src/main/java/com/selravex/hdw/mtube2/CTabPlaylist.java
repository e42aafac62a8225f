/*
 * Implements the playlist tab, which lists the current album's videos, follows player state and
 * drives the shared control bar. Album choices from the popup menu, the dialogs and deletion all
 * end in ResetVideoList, which copies album items into mIntentItemList and rebuilds the
 * selected-ID list before notifying the adapter. Player events and control buttons read and write
 * the control-bar info held by the CAppData singleton, and the inner helper swaps the button icons
 * to match. Cross-tab state includes mTabMgr.mPlayStartTab, the owner of the playing video and the
 * activity's last-click time. Initialize must run first, because it sets the activity, the tab
 * manager, the callback and the helper.
 */
package com.selravex.hdw.mtube2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selravex.hdw.mtube2.CAppData.CAlbum;
import com.selravex.hdw.mtube2.CAppData.CCtrBarInfo;
import com.selravex.hdw.mtube2.CAppData.CSelectID;
import com.selravex.hdw.mtube2.CAppData.EItemRepeat;
import com.selravex.hdw.mtube2.CYouTubePlayerEvent.IPlayerStateCallback;
import com.selravex.hdw.mtube2.mservice.CVideo;

import java.util.List;

/**
 * The current row is not stored here: it is the control bar's position in CAppData, read and
 * written through GetCurListItemPos and SetCurListItemPos.
 */
public class CTabPlaylist extends CTabBase { // Tab 1

    /**
     * Stays null until the end of Initialize, so the player callbacks test it before use; the
     * tab's own ChangePlayButton does not test it.
     */
    private CControlPanelHelper 			mControllerHelper;

    @Override
    public void Initialize(){
        // These two are assigned before super.Initialize, so they are in place for the base
        // initialization and for every step below.
        mMainActivity = MainActivity.mMainActivity;
        mTabMgr = mMainActivity.mTabMgr;
        super.Initialize();

        // Set after the base call; OnScrollChanged_ListView compares against this value to decide
        // whether to act.
        mTabIndex = CTabMgr.CPLAYLIST_TAB;
        Initialize_Buttons();
        // The callback is registered before the helper exists, which is why each handler checks
        // mControllerHelper for null.
        Initialize_PlayerStateCallback();

        mControllerHelper = new CControlPanelHelper(mMainActivity, this );
    }

    public void Initialize_Buttons(){
    }

    public void Initialize_PlayerStateCallback(){
        // Each handler writes its state into the shared control-bar info, skipping that step when
        // getControlBar returns null, and then updates the play icon. Every handler sets the
        // buffering flag to true, the started and playing handlers included.
        IPlayerStateCallback callback = new IPlayerStateCallback() {
            @Override
            public void OnVideoEnded() {
                // With no selected items there is nothing to advance to, so the end event is
                // dropped.
                int nCount = CAppData.Get().GetSelectedItemCount();
                if( nCount == 0 ) return;

                // mPlayStartTab is the search tab when playback was started there. In that case
                // this tab must not advance the playlist when a video ends.
                if( mTabMgr.mPlayStartTab == CTabMgr.CSEARCH_TAB )
                    return;

                OnPlayNextVideo_AfterEnd();
            }

            @Override
            public void OnVideoStarted() {
                CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
                if( kCBarInfo != null ) {
                    kCBarInfo.SetIsPause(false);
                    kCBarInfo.SetIsPlaying(true);
                    kCBarInfo.SetIsBufferingState(true);
                }
                if( mControllerHelper != null )
                    mControllerHelper.ChangePlayButton(true);
            }

            @Override
            public void OnLoading() {
                CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
                if( kCBarInfo != null )
                    kCBarInfo.SetIsBufferingState(true);
            }

            @Override
            public void OnBuffering() {
                CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
                if( kCBarInfo != null )
                    kCBarInfo.SetIsBufferingState(true);
            }

            @Override
            public void OnStopped() {
                CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
                if( kCBarInfo != null ) {
                    kCBarInfo.SetIsPause(true);
                    kCBarInfo.SetIsPlaying(false);
                    kCBarInfo.SetIsBufferingState(true);
                }

                if( mControllerHelper != null )
                    mControllerHelper.ChangePlayButton(false);
            }

            @Override
            public void OnPaused() {
                CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
                if( kCBarInfo != null ) {
                    // The pause flag is saved in CAppData before it is forced to true, so the
                    // state from before this pause stays available.
                    boolean bPause = kCBarInfo.IsPause();
                    CAppData.Get().SetIsPauseStateBeforePauseKeyDown(bPause);
                    kCBarInfo.SetIsPause(true);
                    kCBarInfo.SetIsBufferingState(true);
                }

                if( mControllerHelper != null )
                    mControllerHelper.ChangePlayButton(false);
            }

            @Override
            public void OnPlaying() {
                CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
                if( kCBarInfo != null ) {
                    kCBarInfo.SetIsPause(false);
                    kCBarInfo.SetIsPlaying(true);
                    kCBarInfo.SetIsBufferingState(true);
                }

                if( mControllerHelper != null )
                    mControllerHelper.ChangePlayButton(true);
            }
        };

        CAppData.Get().mPlayerEvent.SetPlayerStateCallback(callback);
    }

    /**
     * Under all-repeat this moves to the next item, and under one-repeat it replays the current
     * one from a zeroed track time. Under any other repeat mode no play call is made, so playback
     * stops after the video ends; the current row is re-highlighted in every case.
     */
    private void OnPlayNextVideo_AfterEnd() {

        CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
        EItemRepeat eRepeat = kCBarInfo.GetItemRepeat();

        if( eRepeat == EItemRepeat.eAllRepeat ) {
            kCBarInfo.PlayNextItem();
        }
        else if( eRepeat == EItemRepeat.eOneRepeat ) {
            // The Previous and Next buttons repeat these same two steps in one-repeat mode.
            kCBarInfo.mCurTrackTime = 0;
            kCBarInfo.ReplayCurItem();
        }

        SetCurItemSelect();
    }

    @Override
    public void Initialize_ListView() {
        super.Initialize_ListView();

        // The adapter is backed by mIntentItemList itself, so methods that change that list must
        // call NotifyDataSetChanged_Adapter afterwards.
        mMovieListAdapter = new CMovieListAdapter( mMainActivity, R.layout.movie_listitem2, mIntentItemList );
        mMovieListAdapter.Initialize(this);

        mListView = ((ListView) mMainActivity.findViewById(R.id.main_lvItemList2));
        mListView.setAdapter(mMovieListAdapter);
        // Single choice mode lets the list keep at most one row checked at a time.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView .setOnItemClickListener(this);
    }

    /**
     * The displayed list is rebuilt from clones of the album's items, and the selected IDs are
     * rebuilt from each item's checked flag. Null entries are skipped, but positions still use the
     * album index. If index 1 is null, list indices 0 and 1 hold items whose positions are 0 and
     * 2.
     */
    public void ResetVideoList( int iAlbumId ) {
        CAlbum kAlbum = CAppData.Get().GetAlbum( iAlbumId );

        mIntentItemList.clear();
        CAppData.Get().Clear_SelecteditemList();

        int nSize = kAlbum.GetItemCount();
        for( int i= 0; i < nSize; i++ ) {
            CVideo kItem = kAlbum.GetIndexItem( i );
            if( kItem == null ) continue;
            // The album's own item also gets its index as position, not just the clone.
            kItem.setPosition(i);

            CVideo newItem = kItem.clone();
            // The item id is copied onto the clone explicitly, so the rebuilt selected IDs match
            // the album's ids.
            newItem.mItemId = kItem.mItemId;
            newItem.setPosition(i);
            mIntentItemList.add( newItem );

            if( kItem.isChecked() )
                CAppData.Get().Add_SelectedItemID( newItem.mItemId );
        }

        NotifyDataSetChanged_Adapter();
    }

    @Override
    public CVideo GetCurVideo() {
        return CAppData.Get().GetCurVideo();
    }

    @Override
    public int GetCurListItemPos() {

        // Falls back to row 0 when there is no control-bar info.
        return (CAppData.Get().getControlBar() != null) ?
                CAppData.Get().getControlBar().GetPosition() : 0;
    }

    @Override
    public void SetCurListItemPos(int pos) {
        if( CAppData.Get().getControlBar() != null )
            CAppData.Get().getControlBar().SetPosition(pos);
     }

    /**
     * Each menu entry uses the album's mID as its item id, and the click handler finds the album
     * by comparing against that id.
     */
    public void OpenPopupMenu_PlaylistList( View btnView ) {
        IconizedMenu popup = new IconizedMenu(mMainActivity, btnView);
        Menu menu = popup.getMenu();

        int nSize = CAppData.Get().mAlbumList.size();
        for( int i = 0; i < nSize; i++ ) {
            CAlbum album = CAppData.Get().mAlbumList.get(i);
            menu.add(0, album.mID, Menu.NONE, album.mTitle )
                    .setIcon(R.drawable.mi_folder20);
        }

        popup.show();
        popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int nSize = CAppData.Get().mAlbumList.size();
                for( int i = 0; i < nSize; i++ ) {
                    CAlbum album = CAppData.Get().mAlbumList.get(i);
                    // The break below means only the first album with a matching id is used.
                    if( album.mID != item.getItemId() ) continue;

                    CAppData.Get().SetCurAlbumID(album.mID);
                    CTabPlaylist.this.ResetVideoList(album.mID);
                    CTabPlaylist.this.mTabMgr.mTabHost.setCurrentTab(CTabMgr.CPLAYLIST_TAB);
                    CTabPlaylist.this.mTabMgr.SetTitleText_OfSelectedTab(album.mTitle);

                    // After switching albums, NONE_ID marks that no row is current yet. The
                    // following call clears the highlighted row to match.
                    CAppData.Get().getControlBar().SetPosition(CSelItemID.NONE_ID);

                    SetSelectedItemTextAni(CSelItemID.NONE_ID);
                    break;
                }

                // The click handler returns false whether or not an album matched.
                return false;
            }
        });
    }

    /**
     * Returns null and only shows a toast when asked to rename while the current album is
     * MYALBUM_IDX. Otherwise it returns the dialog built for create or rename mode.
     */
    public Dialog OpenCustomDialog_NewAlbum( boolean isNew ){
        AlertDialog dialog = null;
        // the first album cannot be renamed
        if( isNew == false &&  CAppData.Get().GetCurAlbumID() == CAppData.MYALBUM_IDX ) {
            String sMsg = mMainActivity.getString(R.string.no_change_first_album_name);
            Toast.makeText( mMainActivity, sMsg, Toast.LENGTH_LONG).show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            // A final copy is made so the anonymous Yes listener can read the mode.
            final boolean isCreate = isNew;

            LayoutInflater inflater = mMainActivity.getLayoutInflater();
            final View dlgView = inflater.inflate(R.layout.add_album_dlg, null);

            TextView txtTitle = (TextView) dlgView.findViewById(R.id.dlg_txttitle);
            if (isCreate)  txtTitle.setText(R.string.create_new_album);
            else  txtTitle.setText(R.string.edit_album);

            builder.setView(dlgView);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EditText edit = (EditText) dlgView.findViewById(R.id.main_edit_playlist_name);
                    // The name is read from the field only when Yes is pressed, and it is passed
                    // on exactly as typed.
                    String name = edit.getText().toString();
                    if (isCreate)
                        mMainActivity.Add_Album(name);
                    else {
                        // The album id is read at click time, so the rename goes to whichever
                        // album is current at that moment.
                        int iAlbumId = CAppData.Get().GetCurAlbumID();
                        mMainActivity.Edit_Album(iAlbumId, name);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            dialog = builder.create();
            builder.show();
        }

        return dialog;
    }

    /**
     * If the delete fails, nothing changes. If it succeeds, the tab switches to the first
     * remaining album, and the list is refreshed even when no album is left.
     */
    public void DeleteCurAlbum() {
        boolean bDeleted = mMainActivity.DeleteCurAlbumData();
        if( bDeleted ) {
            CAlbum kAlbum = CAppData.Get().GetFirstAlbum();
            if( kAlbum != null ) {
                mIntentItemList.clear();
                CAppData.Get().SetCurAlbumID(kAlbum.mID);
                ResetVideoList(kAlbum.mID);
                mTabMgr.SetTitleText_OfSelectedTab(kAlbum.mTitle);
            }

            NotifyDataSetChanged_Adapter();
        }
    }

    /**
     * The activity removes the data first, and then the local copy is cleared to match it.
     */
    public void RemoveAllVideosOfCurAlbum() {
        mMainActivity.RemoveAllVideosOfCurAlbum();
        mIntentItemList.clear();
        NotifyDataSetChanged_Adapter();
        String sMsg = mMainActivity.getString(R.string.remove_all_video_in_album);
        Toast.makeText( mMainActivity, sMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnListItemClick(CVideo kMovieItem) {
        super.OnListItemClick(kMovieItem);
        // Marking this tab as the start tab lets OnVideoEnded advance the playlist when the
        // current video finishes.
        mTabMgr.mPlayStartTab = CTabMgr.CPLAYLIST_TAB;
    }

    public void Clear_SelecteditemList() {

        // Rows must be unchecked while the IDs are still listed. If the list were cleared first,
        // SetCheckSelectedItem would find no IDs and leave every row checked.
        SetCheckSelectedItem( false );

        CAppData.Get().Clear_SelecteditemList();
    }

    public void SetCheckSelectedItem( boolean bCheck ){
        List<CSelectID> kSelItemIDs =  CAppData.Get().getSelectedItemIDs();

        for( int i = 0; i < kSelItemIDs.size(); i++ ) {
            CSelectID kID = kSelItemIDs.get(i);

            // Selected IDs with no matching row in the current list are skipped.
            CVideo kItem = GetVideoOfListView( kID.mItemId );
            if( kItem != null )
                kItem.mIsChecked = bCheck;
        }

        NotifyDataSetChanged_Adapter();
    }

    /**
     * This relies on Initialize having created the helper.
     */
    public void ChangePlayButton( boolean bPlaying ){
        mControllerHelper.ChangePlayButton(bPlaying);
    }

    @Override
    public void OnScrollChanged_ListView( AbsListView listView ){
        // Scroll updates are applied only while this instance is the playlist tab.
        if( mTabIndex != CTabMgr.CPLAYLIST_TAB ) return;

        // Re-applies the highlight to the current row after a scroll, so it follows the recycled
        // row views.
        final int iPos = GetCurListItemPos();
        SetSelectedItemTextAni(iPos);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The start tab is set even when the tapped row is already current.
        mTabMgr.mPlayStartTab = CTabMgr.CPLAYLIST_TAB;

        // Tapping the current row again does not restart it; only a different position plays.
        if( GetCurListItemPos() != position ) {
            CVideo kMovieItem = mIntentItemList.get(position);
            // Rows are fetched from mIntentItemList by position, so position must index that list.
            if (kMovieItem == null) return;

            SetCurListItemPos(position);
            // Ownership moves to this tab. The search tab's position and highlight are then reset
            // so that only one list shows a current row.
            CTabBase.SetOwnerOfPlayingVideo( CTabMgr.CPLAYLIST_TAB );

            mTabMgr.getSearchTab().SetCurListItemPos(CSelItemID.NONE_ID);
            mTabMgr.getSearchTab().ClearListItemSelectedState();

            // Playback starts first, and then the tapped view gets the selected-text animation.
            CAppData.Get().PlayVideo(kMovieItem);
            ChangeSelectItemTextAnimation( view );
        }
    }

    /**
     * Binds the five control buttons found in the activity layout and routes their clicks to this
     * tab or to the search tab, depending on which tab owns the playing video.
     */
    public class CControlPanelHelper implements View.OnClickListener {
        public ImageButton 				mBtnPlay;			// Play Button
        public ImageButton 				mBtnPrev;			// Prev
        public ImageButton 				mBtnNext;			// Next
        public ImageButton 				mBtnRandom;
        public ImageButton 				mBtnRepeat;

        CTabPlaylist                    mTabPlaylist;

        /**
         * The context must be a MainActivity and pTab a CTabPlaylist, or the casts throw
         * ClassCastException.
         */
        public CControlPanelHelper(Context context, CTabBase pTab ){

            MainActivity activity = (MainActivity) context;
            mTabPlaylist = (CTabPlaylist) pTab;

            mBtnPlay =     (ImageButton) activity.findViewById(R.id.control_btnPlay);
            mBtnPrev =     (ImageButton) activity.findViewById(R.id.control_btnPrv);
            mBtnNext =     (ImageButton) activity.findViewById(R.id.control_btnNext);
            mBtnRandom=    (ImageButton) activity.findViewById(R.id.control_btnRandom);
            mBtnRepeat=    (ImageButton) activity.findViewById(R.id.control_btnRepeat);

            mBtnPlay.setOnClickListener(this);
            mBtnPrev.setOnClickListener(this);
            mBtnNext.setOnClickListener(this);
            mBtnRandom.setOnClickListener(this);
            mBtnRepeat.setOnClickListener(this);
        }

        public void Initialize(){
        }

        @Override
        public void onClick(View v) {

            // the search tab owns the playing video: only the play button is handled there
            if( GetOwnerOfPlayingVideo() == CTabMgr.CSEARCH_TAB ){
                if( v.getId() == R.id.control_btnPlay )
                    mTabMgr.getSearchTab().OnBnClicked_Play();
            }
            else {
                // ignore clicks that come within one second of the last one
                long appTime = System.currentTimeMillis();
                // Clicks less than CAN_CLICK_TIME ms after the last accepted one only re-highlight
                // the current row. The timestamp is not updated, so rapid repeated taps never
                // extend the window.
                if( appTime - mMainActivity.mCurClickTime < MainActivity.CAN_CLICK_TIME ){
                    SetCurItemSelect();
                    return;
                }

                mMainActivity.mCurClickTime = appTime;

                // Buttons are told apart by view id, and an id not listed here is ignored after
                // the timestamp update.
                switch (v.getId()) {
                    case R.id.control_btnPlay:
                        OnBnClicked_Play();
                        break;
                    case R.id.control_btnPrv:
                        OnBnClicked_Previous();
                        break;
                    case R.id.control_btnNext:
                        OnBnClicked_Next();
                        break;
                    case R.id.control_btnRandom:
                        OnBnClicked_Random();
                        break;
                    case R.id.control_btnRepeat:
                        OnBnClicked_Repeat();
                        break;
                }
            }
        }

        public void ChangePlayButton( boolean bPlaying ){

            if( bPlaying ) {
                mBtnPlay.setImageResource(R.drawable.pause);
            }
            else {
                mBtnPlay.setImageResource(R.drawable.play);
            }
        }

        /**
         * The pause flag is read before it is toggled. For example, if isPause is true,
         * PlayCurItem runs, the flag becomes false, bPlaying is true and the pause icon is shown.
         * If there is no control-bar info, the click has no effect.
         */
        private void OnBnClicked_Play() {

            CCtrBarInfo kBarInfo = CAppData.Get().getControlBar();
            if( kBarInfo != null ) {
                boolean isPause = kBarInfo.IsPause();

                if( isPause ) {
                    kBarInfo.PlayCurItem();
                }
                else {
                    kBarInfo.PauseItem();
                }

                kBarInfo.SetIsPause(!isPause);

                boolean bPlaying = (kBarInfo.IsPause()) ?
                        false : true;

                ChangePlayButton( bPlaying );
                SetCurItemSelect();
            }
        }

        /**
         * All-repeat and the other non-one-repeat modes both call PlayPrevItem; only one-repeat
         * replays the current item from zero.
         */
        private void OnBnClicked_Previous() {
            CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
            EItemRepeat eRepeat = kCBarInfo.GetItemRepeat();
            if( eRepeat == EItemRepeat.eAllRepeat ) {
                kCBarInfo.PlayPrevItem();
            }
            else if( eRepeat == EItemRepeat.eOneRepeat ) {
                kCBarInfo.mCurTrackTime = 0;
                kCBarInfo.ReplayCurItem();
            }
            else {
                kCBarInfo.PlayPrevItem();
            }
            SetCurItemSelect();
        }

        /**
         * Unlike the end-of-video path, Next advances even when repeat is off.
         */
        private void OnBnClicked_Next() {
            CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();

            EItemRepeat eRepeat = kCBarInfo.GetItemRepeat();
            if( eRepeat == EItemRepeat.eAllRepeat ) {
                kCBarInfo.PlayNextItem();
            }
            else if( eRepeat == EItemRepeat.eOneRepeat ) {
                kCBarInfo.mCurTrackTime = 0;
                kCBarInfo.ReplayCurItem();
            }
            else {
                kCBarInfo.PlayNextItem();
            }

            SetCurItemSelect();
        }

        /**
         * The icon follows the value read back after SetRandomPlay rather than a flag kept here,
         * so it always reflects the control bar's state.
         */
        private void OnBnClicked_Random() {
            CAppData.Get().getControlBar().SetRandomPlay();
            boolean bRandom = CAppData.Get().getControlBar().IsRandomPlay();

            if (bRandom)
                mBtnRandom.setImageResource(R.drawable.random);
            else
                mBtnRandom.setImageResource(R.drawable.random_x);
        }

        /**
         * The icon is chosen from the repeat state read back after SetRepeatPlay: all-repeat, then
         * one-repeat, with any other mode shown as repeat off.
         */
        private void OnBnClicked_Repeat() {
            CAppData.Get().getControlBar().SetRepeatPlay();

            CCtrBarInfo kCBarInfo = CAppData.Get().getControlBar();
            if (kCBarInfo.isAllItemRepeat() )
                mBtnRepeat.setImageResource(R.drawable.all_repeat);
            else if (kCBarInfo.isOneItemRepeat())
                mBtnRepeat.setImageResource(R.drawable.one_repeat);
            else
                mBtnRepeat.setImageResource(R.drawable.repeat_x);
        }
    }

}
