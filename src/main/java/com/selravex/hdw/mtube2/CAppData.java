/*
 * Holds the app's shared state in one lazily created instance: playlist albums with their videos,
 * mirrored row by row in the SQLite table albumTBL, an ordered selection of item ids to play, and
 * the control-bar playback state. Initialize must run first, because it opens the database,
 * rebuilds the albums from the table and creates the control bar. Playback goes through PlayVideo,
 * which sends a video to the background service or the foreground player event depending on
 * mIsBackgroundState. The key handlers move playback between the two by reading the position,
 * pausing one side and resuming the other there. CCtrBarInfo steps an index through the selection
 * list and skips unchecked entries.
 */
package com.selravex.hdw.mtube2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.selravex.hdw.mtube2.mservice.CMVideoService;
import com.selravex.hdw.mtube2.mservice.CVideo;

import java.util.ArrayList;
import java.util.List;

public class CAppData {
	public static final int  MYALBUM_IDX = 1;
	private static volatile CAppData mInstance = null;
	
	public  List<CAlbum> mAlbumList = new ArrayList<CAlbum>();
	/**
	 * Album whose items PlayItem and SetCurVideoRtspUrl look up; the ids in mSelectedItemIDs refer
	 * to items of this album.
	 */
	protected  int   mCurAlbumID;
	public CardDBHelper mDBHelper = null;
	public CCtrBarInfo mCBarInfo = null;
	public  CMVideoService mBgService = null;
	public  CYouTubePlayerEvent mPlayerEvent = new CYouTubePlayerEvent();
	/**
	 * Ordered play queue of item ids; CCtrBarInfo.mOrderIndex is a position in this list, not an
	 * item id.
	 */
	public  List<CAppData.CSelectID> mSelectedItemIDs = new ArrayList<CSelectID>();
	/**
	 * True routes playback to mBgService, false to mPlayerEvent.
	 */
	public  boolean mIsBackgroundState = false;
	public  boolean mIsQuitService = false;
	private boolean mIsPauseStateBeforePauseKeyDown = false;
	
	/**
	 * When false, the home and screen-off handlers do nothing and the back handler finishes the
	 * activity.
	 */
	public  boolean mIsUseBackgroundService = false;
	
	/**
	 * The first call creates the instance and later calls return it until releaseInstance drops
	 * it.
	 */
	public static CAppData Get() {
		if(mInstance == null) {
			synchronized(CAppData.class) {
				mInstance = new CAppData();
			}
		}
		return mInstance;
	}
	
	/**
	 * Clears the instance's references through onDestroy, so the next Get() builds an empty
	 * instance that needs Initialize again.
	 */
	public static void releaseInstance(){
		mInstance.onDestroy();
		mInstance = null;
	}
	
	private CAppData() {
		
	}
	
	/**
	 * Each part is built only while missing, so a repeated call keeps the albums and control-bar
	 * state already loaded.
	 */
	public void Initialize(Context context) {
		if(mDBHelper == null) {
			Initialize_DBHelper(context);
			// Runs right after the helper is opened, because the album list is rebuilt from the
			// table.
			ResetDBData_AlbumList();
		}

		if(mCBarInfo == null) {
			mCBarInfo = new CCtrBarInfo();
			mCBarInfo.Initialize();
		}
		
		// With an empty table, a default album is made and saved as a header row so it is loaded
		// again on the next start.
		if(mAlbumList.isEmpty()) {
			String sAlbumName = MainActivity.mMainActivity.getString(R.string.my_playlist);
			int nAlbumID = Add_Album(sAlbumName);
			Get().InsertAlbumToDB(nAlbumID, sAlbumName);
		}
	}
	
	public void Initialize_DBHelper(Context context) {
		mDBHelper = new CardDBHelper(context);
		try{
			mDBHelper.Open();
		}
		catch( SQLException e ){
			e.printStackTrace();
		}
	}
	
	public void onDestroy() {
		mBgService   = null;
		mDBHelper = null;
		mAlbumList.clear();
		mPlayerEvent = null;
	    mCBarInfo = null;
	}
	
	public CCtrBarInfo getControlBar() {
		return mCBarInfo;
	}
	
	public void Add_Album(CAlbum item) {
		mAlbumList.add(item);
	}
	
	public int Add_Album(String sAlbumName){
		// The id starts at count + 1 and is bumped past ids in use: with albums 1 and 3, count 2
		// tries 3, finds it taken and returns 4.
		int nCount = GetAlbumCount() + 1;
		int id  = MakeAlbumID(nCount);
		CAlbum kAlbum = new CAlbum(id, sAlbumName);
		Add_Album(kAlbum);
		return id;
	}
	
	public boolean IsSameID(int id) {
		for(CAlbum item : mAlbumList) {
			if(item.mID == id) {
				return true;
			}
		}
		return false;
	}
	
	public int  MakeAlbumID(int id) {
		if(IsSameID(id)) {
			// Recurses upward until it reaches an id that no album holds.
			id = MakeAlbumID(++id);
		}
		return id;
	}
	
	public void Remove_Album(int id) {
		CAlbum kAlbum = GetAlbum(id);
		if(kAlbum != null) {
			Remove_Album(kAlbum);
		}
	}
	
	public void Remove_Album(CAlbum item) {
		mAlbumList.remove(item);
	}
	
	public CAlbum GetCurAlbum() {
		return GetAlbum(mCurAlbumID);
	}
	
	public  CAlbum GetAlbum(int iAlbumId) {
		for(CAlbum album : mAlbumList) {
			if(album.mID == iAlbumId) {
				return album;
			}
		}
		return null;
	}
	
	public CAlbum GetIndexedAlbum(int iLocation) {
		// Takes a list position, unlike GetAlbum, which matches the album id.
		return mAlbumList.get(iLocation);
	}
	
	public void SetCurAlbumID(int id) {
		mCurAlbumID = id;
	}
	
	public int GetCurAlbumID() {
		return mCurAlbumID;
	}
	
	public int GetAlbumCount() {
		return mAlbumList.size();
	}
	
	public CVideo GetCurVideo() {
		if(getControlBar() != null)
			return getControlBar().GetCurVideo();
		return null;
	}
	
	public CAlbum GetFirstAlbum() {
		if(mAlbumList.size() > 0) {
			return mAlbumList.get(0);
		}
		return null;
	}
	
	// Data Base Update 

	
	public void ResetDBData_AlbumList() {
		// Rebuilds the in-memory albums from scratch, so anything added only in memory is lost.
		mAlbumList.clear();
		final SQLiteDatabase db  = CardDBHelper.GetWritableDatabase();
		try{
			// Sorting by albumid then itemid keeps each album's rows together and appends its
			// videos in item-id order.
			Cursor cursor = db.rawQuery("SELECT * FROM albumTBL order by albumid, itemid ASC", null);

			if(cursor.moveToFirst()){
				do{
					int  nAlbumId 
					             = cursor.getInt(1);
					String sAlbumName = cursor.getString(2);
					int nItemId  = cursor.getInt(3);
					String sItemTitle  = cursor.getString(4);
					int nDuration = cursor.getInt(5);
					String sVideoId  = cursor.getString(6);
					String sRtspUrl  = cursor.getString(7);
					
					CAlbum kAlbum = GetAlbum(nAlbumId);
					if(kAlbum == null) {
						kAlbum = new CAlbum(nAlbumId, sAlbumName);
						mAlbumList.add(kAlbum);
					}
					
					// The album header row written by InsertAlbumToDB reads as item id 0 and only
					// creates the album.
					if(nItemId != 0) {
						String sDuration = CMyUtil.ConvertToTimeText(nDuration);
						CVideo kItem = new CVideo(sItemTitle, sDuration, sVideoId);
						kItem.mDurationMillis = nDuration;
						kItem.mItemId = nItemId;
						// Loaded videos enter checked.
						kItem.mIsChecked = true;
						kItem.mRtspUrl   = sRtspUrl;
						kAlbum.Add(kItem, false);
					}
				} while(cursor.moveToNext());		
			}	
			cursor.close();
		}
		catch( Exception e ){
			e.printStackTrace();
		}	
	}
	
	public void InsertAlbumToDB(int nAlbumID, String sAlbumName){
		final String sAlbumID  = String.format("%d", nAlbumID);
		// Writes the album header row: album id and name, with every item column NULL.
		mDBHelper.insert(
				"INSERT INTO albumTBL VALUES ( NULL, " 
				+ sAlbumID + ", "
				+ quoteSql(sAlbumName) + " "
				+ ", null, null, null, null, null );"); 		
	}

	private static String quoteSql(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any inner quote;
		// String.valueOf turns a null into the text "null".
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public void UpdateAlbumToDB(int   iAlbumId, String sAlbumName){
		final String sAlbumID  = String.format("%d", iAlbumId );
		// Every row of the album stores the album name, so this renames the header row and all
		// item rows.
		mDBHelper.update(" UPDATE albumTBL SET albumName = " + quoteSql(sAlbumName) + " "
						+  "WHERE albumid = " + sAlbumID + ";");
	}
	
	public void DeleteAlbumToDB(int   iAlbumID){
		String sAlbumID  = String.format("%d", iAlbumID );
		// Removes the header row and every item row of the album.
		mDBHelper.delete("DELETE FROM albumTBL WHERE albumid = " + sAlbumID + ";");
	}
	
	public void DeleteAllVideosToDB(int   iAlbumID) {
		String sAlbumID  = String.format("%d", iAlbumID );
		// Keeps the header row, whose NULL item id does not satisfy itemid <> 0, so the emptied
		// album still loads.
		mDBHelper.delete("DELETE FROM albumTBL WHERE albumid = " + sAlbumID + " AND itemid <> 0 ;");
	}
	
	public void UpdateMovieItemRtspUrlToDB(int iAlbumId, CVideo kItem) {
		final String sAlbumID  = String.format("%d", iAlbumId );
		// Updates every row of the album holding this video id, not only one item.
		mDBHelper.update(" UPDATE albumTBL SET rtspurl = " + quoteSql(kItem.mRtspUrl) + " "
				+  "WHERE albumid = " + sAlbumID + " AND "
				+ "videoid= " + quoteSql(kItem.mVideoID) + ";");
	}
	
	public void InsertMovieItemToDB(int iAlbumId, CVideo kItem){
		final CAlbum kAlbum = GetAlbum(iAlbumId);
		final String sAlbumID  = String.format("%d", iAlbumId );
		final String sItemIdx    = String.format("%d", kItem.mItemId );
		
		final String sDuration  = String.format("%d", kItem.mDurationMillis );
		// The value order matches the column reads in ResetDBData_AlbumList; the album title is
		// repeated in each item row.
		mDBHelper.insert(
				"INSERT INTO albumTBL VALUES ( NULL, " 
				+ sAlbumID + ", "
				+ quoteSql(kAlbum.mTitle) + " , "
				+ sItemIdx + ", "
				+ quoteSql(kItem.mTitle) + ", "
				+ sDuration + ", "
				+ quoteSql(kItem.mVideoID) + ", " 
				+ quoteSql(kItem.mRtspUrl) + "  );");
	}
	

	public void Add_MovieListItem(int iAlbumId, CVideo kItem) {
		// The row is written only when Add returns a new copy, so a video already in the album is
		// not stored twice.
		CVideo newItem =  GetAlbum(iAlbumId).Add(kItem, true);
		if(newItem != null) {
			InsertMovieItemToDB(iAlbumId, newItem);
		}
	}
	
	public void Remove_MovieListItem(int iAlbumId, int iItemId, String videoId) {
		CAlbum kAlbum = GetAlbum(iAlbumId);
		String sAlbumID  = String.format("%d", kAlbum.mID );
		// Deletes every row of that video in the album, matching CAlbum.Remove, which drops every
		// in-memory copy.
		mDBHelper.delete("DELETE FROM albumTBL WHERE albumid = "
					+ sAlbumID + " AND videoid = " + quoteSql(videoId) + ";");
			
		kAlbum.Remove(videoId);
		// Renumbers positions so they stay 0..n-1: removing the middle of three items leaves
		// positions 0 and 1.
		kAlbum.ResetPosition();
	}
	
	public void PopupNotification(String sMsg) {
		if(mBgService != null) {
			mBgService.popupNotification(MainActivity.mMainActivity, sMsg, null);
		}
	}
	
	 ///// SelectedItemIDs ////////////////////////////////////
	public List<CSelectID> getSelectedItemIDs() {
		return mSelectedItemIDs;
	}
	
	public int GetSelectedItemCount() {
		return mSelectedItemIDs.size();
	}
	
	public void   Add_SelectedItemID(int itemId) {
		CSelectID id = Find_SelectedItemID(itemId);
		// An id already queued is ignored; a new one enters checked.
		if(id == null) {
			mSelectedItemIDs.add(new CSelectID(itemId, true));
		}
	}
	
	public void SetChecked_SelectedItemID(int itemId, boolean isChecked) {
		for(CSelectID id:mSelectedItemIDs) {
			if(id.mItemId == itemId) {
				id.mChecked = isChecked;
				break;
			}
		}
	}
	
	public void Clear_SelecteditemList() {
		mSelectedItemIDs.clear();
		// Position -1 means no queue entry is current.
		getControlBar().SetPosition(-1);
	}
	
	
	public CSelectID  Find_SelectedItemID(int itemId) {
		for(int i = 0; i < mSelectedItemIDs.size(); ++i) {
			CSelectID id = mSelectedItemIDs.get(i);
			if(id.mItemId == itemId) {
				return id;
			}
		}
		
		return null;
	}
	
	 ///Play Item ////////////////////////////////////
	public void PlayVideo(CVideo kMovieItem) {
		// The current video is set before dispatch so GetCurVideo already reports it while it
		// starts.
		getControlBar().SetCurVideo(kMovieItem);
		if(mIsBackgroundState) {
			// The service starts from the track time saved in the control bar.
			mBgService.PlayVideo(kMovieItem, getControlBar().mCurTrackTime);
		}
		else {
			mPlayerEvent.PlayVideo(kMovieItem.getVideoID());
		}
	}
	
	public CVideo PlayVideo(CVideo kMovieItem, boolean bLoad) {
		getControlBar().SetCurVideo(kMovieItem);
		if(mIsBackgroundState) {
			mBgService.PlayVideo(kMovieItem, getControlBar().mCurTrackTime);
		}
		else {
			// bLoad is passed on only in the foreground; the service path ignores it.
			mPlayerEvent.PlayVideo(kMovieItem.getVideoID(), bLoad);
		}
		return kMovieItem;
	}
	
	public void ResumeYoutubeVideo() {
		// Acts only while the service is playing; otherwise playback stays where it is.
		if(mBgService != null &&  mBgService.mPlayer != null && mBgService.isPlaying()) {
			// The position is saved in the control bar before the service player is paused and
			// stopped.
			getControlBar().mCurTrackTime = mBgService.mPlayer.getCurrentPosition();
			mBgService.pauseVideo();					
			mBgService.stopVideo();

			mPlayerEvent.ResumeVideo();
		}
	}
	
	public void  PrintMessageNotPlayAndNextVideoPlay() {
		// Outside the search tab the failure is reported and the next queue entry plays; from the
		// search tab only a message is shown.
		if(getControlBar() != null && CTabBase.GetOwnerOfPlayingVideo() != CTabMgr.CSEARCH_TAB) {
			Toast.makeText(MainActivity.mMainActivity, R.string.not_play_and_play_next_video, Toast.LENGTH_LONG).show();
			getControlBar().PlayNextItem();
		}
		else {
			Toast.makeText(MainActivity.mMainActivity, R.string.not_play_in_background_service, Toast.LENGTH_LONG).show();
		}
	}
	
	public void PressHomeKey() {
		if(mIsUseBackgroundService 
			&& mPlayerEvent != null &&  mPlayerEvent.mPlayer != null) {
			// Only a playing foreground video is moved to the service; otherwise only the
			// notification is shown.
			if(mPlayerEvent.mPlayer.isPlaying()) {
				int nPosition = mPlayerEvent.mPlayer.getCurrentTimeMillis();
				mPlayerEvent.mPlayer.pause();
				
				SetIsBackgroundState(true);
				
				CVideo kVideo = GetCurVideo();
				if(kVideo != null) {
					// A video flagged mCanNotBgPlay is not resumed in the service; the next item
					// is tried instead.
					if(kVideo.mCanNotBgPlay == false)
						mBgService.resumeVideo(nPosition);
					else {
						PrintMessageNotPlayAndNextVideoPlay();
					}
				}
			}
			else {
				mBgService.popupNotification(MainActivity.mMainActivity, "MTube Player", null);
			}
		}	
	}
	
	public void PressScreenOffKey() {
		if(mIsUseBackgroundService) {
			if(mIsBackgroundState == false) { 
				// Moves playback to the service only if the video was not already paused before
				// the pause key went down.
				if(IsPauseStateBeforePauseKeyDown() == false) {
					int nPosition = mPlayerEvent.mPlayer.getCurrentTimeMillis();
					mPlayerEvent.mPlayer.pause();
					
					SetIsBackgroundState(true);
					
					// Without a current video there is nothing to resume, so only the notification
					// appears.
					if(Get().GetCurVideo() == null) {
						mBgService.popupNotification(MainActivity.mMainActivity, "MTube Player", null);
					}
					else {
						mBgService.resumeVideo(nPosition);
					}
				}
			}
			else {
				// Already in the background: the service resumes from its own player's position.
				int nPosition = mBgService.mPlayer.getCurrentPosition();
				mBgService.resumeVideo(nPosition);
			}
		}
	}
	
	public void PressBackKey() {
		if(mIsUseBackgroundService == false) {
			MainActivity.mMainActivity.Finish();
		}
		else {
			// A playing video continues in the service; a stopped one makes the service stop and
			// be told to shut down.
			if(mPlayerEvent.mPlayer.isPlaying()) {
				int nPosition = mPlayerEvent.mPlayer.getCurrentTimeMillis();
				mPlayerEvent.mPlayer.pause();
				
				SetIsBackgroundState(true);
				mBgService.resumeVideo(nPosition);
			}
			else {
				if(mBgService != null) {
					mBgService.stopVideo();
					mBgService.sendMessageDestroy();
				}
			}
		}
	}
	
	public void SetIsBackgroundState(boolean isBackgroundState) {
	    mIsBackgroundState = isBackgroundState;
	}

	public boolean IsBackgroundState() {
		return mIsBackgroundState;
	}
	
	public void SetCurVideoRtspUrl(String url) {
		// The URL is stored under the current album id, so mCurAlbumID must match the album of the
		// current video.
		int iAlbumId = GetCurAlbumID();
		CVideo video = getControlBar().GetCurVideo();
		video.mRtspUrl = url;
		UpdateMovieItemRtspUrlToDB(iAlbumId, video);
	}
	
	public class CAlbum {
		public int mID;
		public String mTitle;
		/**
		 * Each video's position follows its index here once Add or ResetPosition sets it.
		 */
		private List<CVideo> mItemList = new ArrayList<CVideo>();
		
		public CAlbum(int id, String title) {
			mID = id;
			mTitle = title;
		}
		
		public int GetItemCount() {
			return mItemList.size();
		}
		
		public CVideo GetIndexItem(int iIndex) {
			return mItemList.get(iIndex);
		}
		
		public CVideo GetItem(int itemId) {
			for(CVideo item : mItemList) {
				if(item.mItemId == itemId) {
					return item;
				}
			}
			return null;
		}
		
		/**
		 * bNew adds a copy under a new item id, one above the highest (0 marks the album's DB
		 * header row), and returns it, or null when the album already holds that video. Otherwise
		 * the item is added as loaded from the DB.
		 */
		public CVideo Add(CVideo kItem, boolean bNew) {
			if(!bNew) {
				mItemList.add(kItem);
				return kItem;
			}
			if(mItemList.contains(kItem)) {
				return null;
			}
			// The new id is one above the highest: ids 1, 2 and 5 give 6, and an empty album gives
			// 1.
			int nMaxId = 0;
			for(CVideo item : mItemList) {
				nMaxId = Math.max(nMaxId, item.mItemId);
			}
			CVideo newItem = kItem.clone();
			newItem.mItemId = nMaxId + 1;
			// The position is the list size before appending, so the copy lands at its own index.
			newItem.setPosition(mItemList.size());
			mItemList.add(newItem);
			return newItem;
		}
		
		public void Remove(String videoId) {
			// Walks backwards so a removal does not shift entries still to be visited; every match
			// is removed.
			for(int i = mItemList.size() - 1; i >= 0; --i) {
				if(mItemList.get(i).getVideoID().equals(videoId)) {
					mItemList.remove(i);
				}
			}
		}
		
		public void RemoveAll() {
			mItemList.clear();
		}
		
		public void ResetPosition() {
			for(int i = 0; i < mItemList.size(); ++i) {
				mItemList.get(i).setPosition(i);
			}
		}
	}
	
	/**
	 * A queue entry; unchecked entries stay in the queue but next and previous navigation skips
	 * them.
	 */
	public class CSelectID {
		int   mItemId;
		boolean mChecked;
		
		public CSelectID(int id, boolean check) {
			mChecked = check;
			mItemId  = id;
		}
		
		public CSelectID() {
			mChecked = true;
			mItemId  = -1;
		}
	}
	
	public class CCtrBarInfo {
		/**
		 * Position in mSelectedItemIDs, -1 when none is current.
		 */
		protected  int  mOrderIndex = -1;
		protected  boolean mIsRandomPlay, mIsPlaying, mIsPause, mIsBuffering;
		protected EItemRepeat meItemRepeat;
		protected CVideo mCurVideo = null;
		
		public int mCurTrackTime = 0;
		
		public void Initialize() {
			mIsRandomPlay = false;
			mIsPlaying = false;
			// A fresh control bar is paused, not random, and repeats the whole queue.
			mIsPause = true;
			SetItemRepeat(EItemRepeat.eAllRepeat);
			mOrderIndex = -1;
			mCurTrackTime = 0;
			mIsBuffering = false;
			mCurVideo    = null;
		}
		
		public boolean ToggleRandomPlayFlag() {
			mIsRandomPlay = !mIsRandomPlay;
			return mIsRandomPlay;
		}
		
		public void SetIsBufferingState(boolean bBuffering) {
			mIsBuffering = bBuffering;
		}
		
		public boolean IsBufferingState() {
			return mIsBuffering;
		}
			
		public boolean IsRandomPlay() {
			return mIsRandomPlay;
		}
		
		public void SetIsRandomPlay(boolean bRandom) {
			mIsRandomPlay = bRandom;
		}
			
		public boolean isAllItemRepeat() {
			return meItemRepeat == EItemRepeat.eAllRepeat;
		}
		
		public boolean isOneItemRepeat() {
			return meItemRepeat == EItemRepeat.eOneRepeat;
		}
		
		public void SetItemRepeat(EItemRepeat eRepeat) {
			meItemRepeat = eRepeat;
		}
		
		public EItemRepeat GetItemRepeat() {
			return meItemRepeat;
		}
		
		public void MoveNextItemRepeat() {
			// Each call advances none, then one, then all, then back to none.
			if(meItemRepeat == EItemRepeat.eNone) {
				meItemRepeat = EItemRepeat.eOneRepeat;
			}
			else if(meItemRepeat == EItemRepeat.eOneRepeat) {
				meItemRepeat = EItemRepeat.eAllRepeat;
			}
			else if(meItemRepeat == EItemRepeat.eAllRepeat) {
				meItemRepeat = EItemRepeat.eNone;
			}
		}
		
		public boolean IsPlaying() {
			return mIsPlaying;
		}
		
		public boolean IsPause() {
			return mIsPause;
		}
				
		public void SetIsPlaying(boolean bPlay) {
			mIsPlaying = bPlay;
		}
		
		public void SetIsPause(boolean bPause) {
			mIsPause = bPause;
		}
				
		public int GetPosition() {
			return mOrderIndex;
		}
			
		public void SetPosition(int pos) {
			mOrderIndex = pos;
		}
		
		public void ReplayCurItem() {
			// Restarts the current entry from time 0 and forces a load.
			if(mOrderIndex >= 0 && mOrderIndex < GetSelectedItemCount()) {
				getControlBar().mCurTrackTime = 0;
				PlayItem(mOrderIndex, true);
			}
		}
		
		public void PlayCurItem() {
			int nCount = Get().GetSelectedItemCount();
			if(nCount != 0) {
				// The index is clamped into the queue: with 3 entries, 5 becomes 2 and -1 becomes
				// 0.
				if(mOrderIndex >= nCount) mOrderIndex = nCount - 1;
				if(mOrderIndex < 0)       mOrderIndex = 0;
						
				boolean bVideoLoad = 
					getControlBar().IsPlaying() ? false : true;
				PlayItem(mOrderIndex, bVideoLoad);
			}
		}
		
		public void PauseItem() {
			// The track time is captured before pausing so a later resume can start there.
			SetCurVideoTrackTime();
			if(Get().mPlayerEvent != null)
				Get().mPlayerEvent.PauseVideo();
		}
		
		public void PlayNextItem() {
			int nCount = Get().GetSelectedItemCount();
			CCtrBarInfo kCBarInfo = Get().getControlBar();
			
			// Random mode takes its index from CMyUtil.getRandom and does not skip unchecked
			// entries.
			if(kCBarInfo.IsRandomPlay()) {
				mOrderIndex = CMyUtil.getRandom(nCount);
			}
			else {
				++mOrderIndex;
				// Past the last entry wraps to the first: with 3 entries, index 2 becomes 3, then
				// 0.
				if(mOrderIndex >= nCount) mOrderIndex = 0;
				
				// With nothing checked the position is cleared and nothing plays; the search below
				// needs at least one checked entry.
				if(GetCheckedItemCount() == 0) {
					mOrderIndex = -1;
					return;
				}
				else {
					mOrderIndex = FindCheckedToNextItemIndex(mOrderIndex);
				}
			}

			kCBarInfo.mCurTrackTime = 0;
			// A negative index plays nothing.
			if(mOrderIndex >= 0) {
				PlayItem(mOrderIndex, true);
			}
		}
		
		public void PlayPrevItem() {
			int nCount = Get().GetSelectedItemCount();
			CCtrBarInfo kCBarInfo = Get().getControlBar();
			
			// In one-item repeat the index is left as is, so the current entry replays from 0.
			if(kCBarInfo.isOneItemRepeat() == false) {
				if(kCBarInfo.IsRandomPlay()) {
					mOrderIndex = CMyUtil.getRandom(nCount);
				}
				else {
					--mOrderIndex;
					// Stepping back from index 0 wraps to the last item. With nCount 5 that is 4.
					if(mOrderIndex < 0) mOrderIndex = nCount - 1;
					
					if(GetCheckedItemCount() == 0) {
						mOrderIndex = -1;
						return;
					}
					else {
						mOrderIndex = FindCheckedToPrevItemIndex(mOrderIndex);
					}
				}
			}
			
			kCBarInfo.mCurTrackTime = 0;
			PlayItem(mOrderIndex, true);
		}
		
		public CVideo PlayItem(int iOrderIndex, boolean bVideoLoad) {
			CVideo video = null;
			
			List<CAppData.CSelectID> kSelItemIDs = 
					CAppData.this.getSelectedItemIDs();
			// An index outside the selection list (-1, or a random pick in an empty one) plays
			// nothing.
			if(kSelItemIDs != null && iOrderIndex >= 0 && iOrderIndex < kSelItemIDs.size()) {
				CAppData.CSelectID id = kSelItemIDs.get(iOrderIndex);
				if(id != null) {
					// The queue holds item ids, so each entry is looked up in the current album;
					// an id not found there plays nothing.
					CAlbum kAlbum = CAppData.this.GetCurAlbum();
					CVideo item     = kAlbum.GetItem(id.mItemId);
					if(item != null) {
						video = CAppData.this.PlayVideo(item, bVideoLoad);
					}
				}
			}
			
			return video;
		}
		
		public void SetRandomPlay() {
			ToggleRandomPlayFlag();
		}
				
		public void SetRepeatPlay() {
			MoveNextItemRepeat();
		}
		
		/**
		 * If reading the foreground player's position fails, its reference is dropped so later
		 * reads skip it.
		 */
		public void SetCurVideoTrackTime() {
			try {
				// The position is read from whichever player is active, per mIsBackgroundState.
				if(mIsBackgroundState) {
					mCurTrackTime = mBgService.mPlayer.getCurrentPosition();
				}
				else {
					if(mPlayerEvent.mPlayer != null)
						mCurTrackTime = mPlayerEvent.mPlayer.getCurrentTimeMillis();
				}
			} catch( Exception e ) {
				e.printStackTrace();
				if(!mIsBackgroundState)
					mPlayerEvent.mPlayer   = null;
			}
		}
		
		public int GetCurVideoTrackTime() {
			return mCurTrackTime;
		}
		
		public CVideo GetCurVideo() {
			return mCurVideo;
		}
		
		public void SetCurVideo(CVideo video) {
			mCurVideo = video;
		}
		
	}
	
	public enum EItemRepeat {
		eNone,
		eOneRepeat, 
		eAllRepeat,
	}
	
	public boolean IsQuitService() {
		return mIsQuitService;
	}
	
	public void SetisQuitService(boolean bQuit) {
		mIsQuitService = bQuit;
	}
	
	public int  FindCheckedToNextItemIndex(int iPos) {
		// iPos must be a valid index; the search returns the first checked entry at or after it,
		// wrapping. With checks F,T,F and iPos 2, it tries 2, wraps to 0, then returns 1.
		if(mSelectedItemIDs.size() == 0) {
			return -1;
		}
		
		CSelectID kID = mSelectedItemIDs.get(iPos);
		if(kID.mChecked) {
			return iPos;
		}
		
		// The forward search wraps from the last entry to index 0, like the backward one, so it
		// also relies on callers checking that GetCheckedItemCount() is non-zero first.
		int iNextIdx = iPos + 1;
		if(iNextIdx >= mSelectedItemIDs.size()) iNextIdx = 0;
		
		return FindCheckedToNextItemIndex(iNextIdx);
	}
	
	public int  FindCheckedToPrevItemIndex(int iPos) {
		if(mSelectedItemIDs.size() == 0) {
			return -1;
		}
	
		// Searches backwards with the same wrap: with checks T,F,F and iPos 2, it tries 2, then 1,
		// then returns 0.
		CSelectID kID = mSelectedItemIDs.get(iPos);
		
		if(kID.mChecked == false) {
			int iPrevIdx = iPos - 1;
			if(iPrevIdx < 0) iPrevIdx = mSelectedItemIDs.size() - 1;
			
			return FindCheckedToPrevItemIndex(iPrevIdx);
		}
		
		return iPos;
	}
	
	/**
	 * Callers test this before either search, which would otherwise recurse forever when no entry
	 * is checked.
	 */
	public int GetCheckedItemCount() {
		int iCount = 0;
		for(int i = 0; i < mSelectedItemIDs.size(); ++i) {
			CSelectID kID = mSelectedItemIDs.get(i);
			if(kID.mChecked) {
				++iCount;
			}
		}
		
		return iCount;
	}

	/**
	 * Read by PressScreenOffKey to leave a video paused by the user in the foreground.
	 */
	public void SetIsPauseStateBeforePauseKeyDown(boolean bPause) {
		mIsPauseStateBeforePauseKeyDown = bPause;
	}
	
	public boolean IsPauseStateBeforePauseKeyDown() {
		return 	mIsPauseStateBeforePauseKeyDown;
	}
}
