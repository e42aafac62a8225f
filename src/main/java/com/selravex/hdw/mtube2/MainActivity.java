/*
 * Runs the main screen of a YouTube player: onCreate builds the app data, player events, search
 * box, menu button, tabs, ads and background player in a fixed order. Search input and popup menu
 * choices are sent on to the search tab or the playlist tab. Album changes are made both to
 * CAppData's in-memory list and to the database. The static mMainActivity field lets other
 * classes, such as CardDBHelper.DumpDB, reach this activity for context and toasts. Lifecycle
 * callbacks pause, resume and destroy the ad, and resume the YouTube video on return from the
 * background.
 */
package com.selravex.hdw.mtube2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.api.services.youtube.model.SearchListResponse;
import com.selravex.hdw.mtube2.ad.CAdMob;
import com.selravex.hdw.mtube2.mservice.CMPlayer;

public class MainActivity extends YouTubeFailureRecoveryActivity
                      implements YouTubePlayer.OnFullscreenListener, View.OnClickListener, View.OnKeyListener,
                      						IconizedMenu.OnMenuItemClickListener
{
	public static final long CAN_CLICK_TIME = 1000;
	public static final int IDA_MENUITEM_NEWPLAYLIST = 99999;
	
	
	public CMPlayerFragment mPlayerFragment;
    public SearchListResponse mSearchListResponse = null;

	public ImageButton mBtnMainMenu = null;
    private EditText mEditFindKeyword = null;
    
    /// 탭..
    public CTabMgr mTabMgr = new CTabMgr();
    public CardDBHelper mDBHelper = null;
    public CBackPressHandler mBackPressHandler = null;
    
	
	/**
	 * Set true only in onInitializationSuccess; onResume resumes the video only once this is true.
	 */
	public boolean mIsLifeYoutubePlayer = false;
	public long mCurClickTime = 0;
	
	CAdMob mAdMob = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	    	
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.activity_main);
       
        // Assigned before any Initialize_ call, so code that uses the static reference during
        // setup finds this activity.
        mMainActivity = this;
        
        Initialize_CheckVersion();
        // CAppData must be initialized before Initialize_TabSelect reads its album count, and
        // mTabMgr.Initialize must run before that method uses the tabs.
        Initialize_DBHelper();
        Initialize_Youtube();
        Initialize_SearchEditBox();
        Initialize_Buttons();
        mTabMgr.Initialize();        
        Initialize_TabSelect();
        Initialize_Ad();
        CMPlayer.Get().Initialize(this);
        mBackPressHandler = new CBackPressHandler(this);
        
        mPlayerFragment = new CMPlayerFragment();
        
        // With no background service, playback starts fresh here. With one, the video is resumed
        // later through onResume and onInitializationSuccess.
        if (CAppData.Get().mBgService == null) {
        	mPlayerFragment.startVideoPlayback();
        }
    }
    
    public void Initialize_CheckVersion() {
    	
    	CCheckVersionTask task = new CCheckVersionTask();
    	task.execute(null, null, null);
    }
    
    /**
     * Shows the quit ad, then cleans up the player fragment while CAppData still exists, then
     * releases CAppData before finishing the activity.
     */
    public void Finish() {
    	
        if (mAdMob != null)
        	mAdMob.DisplayAppQuitAd();        

        if (this.mPlayerFragment != null) {
        	this.mPlayerFragment.cleanUpMode();
        }
        CAppData.releaseInstance();
                
        finish();
    }
    
    protected void onResume() {
    	
		super.onResume();
		
		Log.i("[M_TUBE]", "onResume()....");
		
		// The flag is read before it is cleared on the next step, so the restore ad can only
		// appear when returning from the background.
		if (CAppData.Get().IsBackgroundState() == true && mAdMob != null)
			mAdMob.RandomDisplayBgServiceRestoreAd();
				
		CAppData.Get().SetIsBackgroundState(false);
		
		if (mAdMob != null)
			mAdMob.Resume();
		
		///	Resume playing video. (If video was playing.)
		if (CAppData.Get().mBgService != null && CAppData.Get().IsQuitService() == false && mIsLifeYoutubePlayer == true) {
			CAppData.Get().ResumeYoutubeVideo();
			
			Log.i("[M_TUBE]", "onResume()..(1).");
		}
		else {
			Log.i("[M_TUBE]", "onResume()..(2).");
		}
    }
    
	protected void onUserLeaveHint() {
		
		// Tells CAppData that the user is leaving (for example with the Home key) before the
		// default handling runs.
		CAppData.Get().PressHomeKey();
		super.onUserLeaveHint();
	}
	
    /**
     * The ad is destroyed before the activity's own teardown; onPause likewise pauses it before
     * super.
     */
    public void onDestroy() {
    	
		if (mAdMob != null)
			mAdMob.Destroy();
		
    	super.onDestroy();
    }
    
    public void onPause() {
    	
		if (mAdMob != null)
			mAdMob.Pause();
    	
    	super.onPause();
    }
    
    
    /**
     * Initializes the player events first, then finds the YouTubePlayerFragment with id
     * youtube_view and hands it, together with this activity, to the shared CYouTubePlayerEvent.
     */
    public void Initialize_Youtube() {
    	
    	/// 이벤트를 초기화한다.
    	CYouTubePlayerEvent kPlayerEvent = CAppData.Get().mPlayerEvent;
    	kPlayerEvent.Initialize();
    	
    	/// 플레이어를 초기화한다.
		YouTubePlayerFragment kYouTubePlayerView = (YouTubePlayerFragment) getYouTubePlayerProvider();
		
    	kPlayerEvent.SetYouTubePlayerView(kYouTubePlayerView, this);
    }    

   
    public void Initialize_SearchEditBox() {
    	
		mEditFindKeyword = (EditText) findViewById(R.id.main_editFind);
		mEditFindKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			// Returns true only when a search was started; any other action is left to default
			// handling.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
				
				// A null event is possible for IME actions, so the Enter key check looks at
				// event only when there is one.
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					
					OnClicked_Search();					
					handled = true;
				}
				return handled;
			}
		});
    }
    
	/**
	 * Initializes CAppData with this activity. CAppData holds the mDBHelper that DoDumpDB uses
	 * later.
	 */
	public void Initialize_DBHelper() {
		
	    CAppData.Get().Initialize(this);
	}
	
    public void Initialize_Buttons() {
        
        mBtnMainMenu = (ImageButton) findViewById(R.id.main_btnPlaylistMenu);
        mBtnMainMenu.setOnClickListener(this);
    }
    
	/**
	 * Chooses the opening tab. With no albums nothing changes. With a background service the
	 * current album is shown; otherwise the first album is shown and made current. Example: one
	 * album with zero videos fills the playlist tab, but then switches to the search tab and makes
	 * it the owner of playback.
	 */
	public void Initialize_TabSelect() {

		int nCount = CAppData.Get().GetAlbumCount();
		if (nCount > 0) {
			
			CAppData.CAlbum kAlbum = null;
						
			if (CAppData.Get().mBgService != null)
				kAlbum = CAppData.Get().GetCurAlbum();
			else {
				kAlbum = CAppData.Get().GetFirstAlbum();
				if (kAlbum != null)
					CAppData.Get().SetCurAlbumID(kAlbum.mID);
			}
			
			if (kAlbum != null) {
				mTabMgr.getPlaylistTab().ResetVideoList(kAlbum.mID);
				mTabMgr.mTabHost.setCurrentTab(CTabMgr.CPLAYLIST_TAB);		
				CTabBase.SetOwnerOfPlayingVideo(CTabMgr.CPLAYLIST_TAB);
				mTabMgr.SetTitleText_OfSelectedTab(kAlbum.mTitle);
				mTabMgr.mPlayStartTab = CTabMgr.CPLAYLIST_TAB;
				
				/// 앨범이 있기는 하지만, 아이템이 없다면 처음 탭(검색)으로...
				if (kAlbum.GetItemCount() == 0) {
					CTabBase.SetOwnerOfPlayingVideo(CTabMgr.CSEARCH_TAB);
					mTabMgr.mTabHost.setCurrentTab(CTabMgr.CSEARCH_TAB);
				}
			}
		}
	}
	
	public void Initialize_Ad() {
		
		mAdMob = new CAdMob();
		mAdMob.Initialize(this);
	}
    	

	/**
	 * Touch events reaching the activity are never consumed here.
	 */
	public boolean onTouchEvent(MotionEvent event) {
	    return false; 
	}
	
	/**
	 * CAppData must already hold its mDBHelper, and its DumpDB shows the result as a toast.
	 */
	public void DoDumpDB(String sTargetDBName) {
		CAppData.Get().mDBHelper.DumpDB(sTargetDBName);
	}
	
	/* 
	================================================
		* Utilities
	================================================*/
	
    public CTabSearchList GetSearchTab() {
    	return mTabMgr.getSearchTab();
    }
    
    public CTabPlaylist GetPlaylistTab() {
    	return mTabMgr.getPlaylistTab();
    }
    
    /**
     * Hides the keyboard, clears the previous results, makes the search tab current and its
     * playback owner, then starts the new search.
     */
    public void OnClicked_Search() {
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditFindKeyword.getWindowToken(), 0);
		
		mTabMgr.getSearchTab().ClearSearchInfo();
		CTabBase.SetOwnerOfPlayingVideo(CTabMgr.CSEARCH_TAB);
		mTabMgr.mTabHost.setCurrentTab(CTabMgr.CSEARCH_TAB);
		
		StartSearchByKeyword();
    }
    
    public void StartSearchByKeyword() {
    	
		String strKeyword = mEditFindKeyword.getText().toString();
		// Removes all whitespace, not only at the ends: "lo fi music" becomes "lofimusic".
		strKeyword = strKeyword.replaceAll("\\p{Space}", "");
		
		CSearchVideoTask task = new CSearchVideoTask();
		// The cleaned keyword goes in as the task's first argument; the other two are null.
		task.execute(strKeyword, null, null);
    }

    
    /**
     * Delegates to the search tab; any exception from the request reaches the caller.
     */
    public String RequestVideoInfo_HTTP_GET(String videoId) throws Exception {
    
    	return mTabMgr.getSearchTab().RequestVideoInfo_HTTP_GET(videoId);
    }
    
    /// HTTP 요청 결과(JSON형식)에서 특정 키(KEY)를 이용해서 정보를 파싱해 온다.
    public String ParseVideoInfo_FromJSON(String res, int iIndex) {
    	
    	return mTabMgr.getSearchTab().ParseVideoInfo_FromJSON(res, iIndex);
    }
    
    
	/// 메뉴 ==================================================================================
	public static final int MENUID_ADDTO_ALBUM = 31000;
	public static final int MENUID_ALBUM_LIST = 32000;
	public static final int MENUID_OPTION = 33000;
	
	/**
	 * Set in onCreate; it stays null until then, so callers reaching it before that get null.
	 */
	public static MainActivity mMainActivity = null;
	
	
	// When the player is ready, pass it to the event handler and resume the video.
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		
		// The flag is set before resuming, so later onResume calls may also resume the video.
		mIsLifeYoutubePlayer = true;
		CAppData.Get().mPlayerEvent.onInitializationSuccess(provider, player, wasRestored);
		CAppData.Get().ResumeYoutubeVideo();
	}

  @Override
  protected YouTubePlayer.Provider getYouTubePlayerProvider() {
	
	  return (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_view);    
  }
  
  @Override
  public void onFullscreen(boolean isFullscreen) {
  }
  
  
  /**
   * Only the playlist menu button is handled. It opens the main menu on the search tab and the
   * playlist menu on any other tab.
   */
  public void onClick(View view) {
	
	if(view.getId() == R.id.main_btnPlaylistMenu)
	{
		if(this.mTabMgr.GetCurTabIndex() == CTabMgr.CSEARCH_TAB)
			this.OpenPopupMenu_MainMenu();
		else 
			this.OpenPopupMenu_MainMenu2();
	}
  }   
    
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) 
  {
      int keyCode = event.getKeyCode();

      switch (keyCode) 
      {
      // The sleep key is consumed and never reaches the default dispatch; every other key goes on
      // to super.
      case KeyEvent.KEYCODE_SLEEP:
    	  
    	  return true;
      }	
      
      return super.dispatchKeyEvent(event);
  }
  
  
  /// 메뉴 ============================================================
  public IconizedMenu OpenPopupMenu(View btnView, int menuRes) {
	    
	    // Shows the popup and returns it, so callers can add items afterwards, as
	    // OpenPopupMenu_AddToPlaylist does.
	    IconizedMenu popup = new IconizedMenu(this, btnView);
	    popup.getMenuInflater().inflate(menuRes, popup.getMenu());    	    
	    popup.setOnMenuItemClickListener(this);  	    
	    popup.show();
	    	    
	    return popup;
	  }

	  @Override
	public boolean onMenuItemClick(MenuItem item) {

		int itemId = item.getItemId();
		// The new-playlist item opens the album dialog in create mode (true). Any other id is
		// treated as an album id and passed to the search tab, to add the selected video to that
		// album.
		if(itemId == R.id.mi_newplaylist)
			mTabMgr.getPlaylistTab().OpenCustomDialog_NewAlbum(true);
		else
			mTabMgr.getSearchTab().onMenuItemClick_AddToPlayList(itemId);
		
	    return false;	    
	  }	  
	  
	  
	  /// 메인메뉴 관련 =======================================================================	  
	public void OpenPopupMenu_MainMenu() {
		
		IconizedMenu popup = new IconizedMenu(MainActivity.mMainActivity, mBtnMainMenu);
		popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
		// Uses its own listener, so items here do not go through the activity's onMenuItemClick.
		popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
			    
				int itemId = item.getItemId();
				
				switch (itemId) {
				case R.id.menu_add_to_album: {
					MainActivity.this.OpenPopupMenu_AddToPlaylist();
					break;
				}				
				
				case R.id.mi_album_list: {
					MainActivity.this.mTabMgr.getPlaylistTab().OpenPopupMenu_PlaylistList(MainActivity.this.mBtnMainMenu);
					break;
				}
								
				default:
					break;
				}
				
				return false;
			} 
		});
		  
		popup.show();
	}
	
	public void OpenPopupMenu_MainMenu2() {
		
		IconizedMenu popup = new IconizedMenu(MainActivity.mMainActivity, mBtnMainMenu);
		popup.getMenuInflater().inflate(R.menu.menu_main2, popup.getMenu());
		popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
			    
				// OpenCustomDialog_NewAlbum(true) creates a new album and false edits the current
				// one. Both choices and the delete actions work on the playlist tab's current
				// album.
				CTabPlaylist kTab = MainActivity.this.mTabMgr.getPlaylistTab();
				int itemId = item.getItemId();
				
				switch (itemId) {
				case R.id.mi_newplaylist: {
					kTab.OpenCustomDialog_NewAlbum(true);
					break;
				}

				case R.id.mi_editplaylist: {
					kTab.OpenCustomDialog_NewAlbum(false);
					break;
				}

				case R.id.mi_deleteplaylist: {
					kTab.DeleteCurAlbum();
					break;
				}
				
				case R.id.mi_removeallvideos: {
					kTab.RemoveAllVideosOfCurAlbum();
					break;
				}
				
				case R.id.mi_album_list: {
					// 스마트 탭 목록 팝업메뉴
					MainActivity.this.mTabMgr.getPlaylistTab().OpenPopupMenu_PlaylistList(MainActivity.this.mBtnMainMenu);
					break;
				}
					
				default:
					break;
				}
				
				return false;
			} 
		});
		  
		popup.show();
	}
	
	  
	  /// 팝업메뉴(Add To Playlist) =======================================================================
	  public void OpenPopupMenu_AddToPlaylist() {
		  
		IconizedMenu popup = this.OpenPopupMenu(mBtnMainMenu, R.menu.menu_albumlist);
		Menu menu = popup.getMenu();  
		    				
		// With no albums, one default playlist is created and listed with menu ID MYALBUM_IDX.
		// Otherwise each album's ID becomes its menu item ID, which onMenuItemClick then passes on.
		int nSize = CAppData.Get().mAlbumList.size();
		if (nSize == 0) {
			
			// Creates the album in memory and in the database before the menu item for it is
			// added.
			Add_Album(this.getString(R.string.my_playlist));			
			MenuItem milst_album = menu.add(0, CAppData.MYALBUM_IDX, 0, this.getString(R.string.my_playlist));
			milst_album.setIcon(R.drawable.mi_folder20);		
		}
		else {
			
			for (int i=0; i<nSize; i++) {
				CAppData.CAlbum kAlbum = CAppData.Get().mAlbumList.get(i);
												
				MenuItem milst_album = menu.add(0, kAlbum.mID, 0, kAlbum.mTitle);
				milst_album.setIcon(R.drawable.mi_folder20);
			}
		}
	}	
	  
	  @Override
	  public boolean onKey(View v, int keyCode, KeyEvent event) {
	    return false;
	  }
	  
	  @Override
	  public boolean onKeyUp(int keyCode, KeyEvent event) {
		  return super.onKeyUp(keyCode, event);	  
	  }
	  
	  /**
	   * Back presses go only to CBackPressHandler; super is not called, so the activity finishes
	   * on back only if that handler does so.
	   */
	  public void onBackPressed(){
		mBackPressHandler.onBackPressed();
	  }
	    
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu)
	  {   
		  // Returns true without adding items, so the system options menu stays empty.
		  return true;
	  }
	   
	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
		  
		  // Each time the options menu is prepared, the same tab-dependent popup as onClick is
		  // opened instead.
		  if(this.mTabMgr.GetCurTabIndex() == CTabMgr.CSEARCH_TAB)
			  this.OpenPopupMenu_MainMenu();
		  else 
			  this.OpenPopupMenu_MainMenu2();
		  
		  return true;
	  } 
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  
		  return super.onOptionsItemSelected(item);
	  }
	  
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig); 
	  }
	  
	  public void Add_Album(String sAlbumName) {
		    	
    	// An empty name is ignored. Otherwise the in-memory add returns the new album ID, and that
    	// ID is used for the database insert.
    	if (sAlbumName.compareTo("") != 0) {
    		int nAlbumID = CAppData.Get().Add_Album(sAlbumName);
    		CAppData.Get().InsertAlbumToDB(nAlbumID, sAlbumName);
    		
    		String sMsg = mMainActivity.getString(R.string.has_been_created);     		
    		Toast.makeText(mMainActivity, sMsg, Toast.LENGTH_SHORT).show();
    	}
	  }
	  
	  public void Edit_Album(int iAlbumId, String sAlbumName) {
		
	  	if (sAlbumName.compareTo("") != 0) {
	  		// iAlbumId must name an existing album, since the result is used without a null check.
	  		// The title is changed in memory, in the database and in the tab heading.
	  		CAppData.CAlbum kAlbum = CAppData.Get().GetAlbum(iAlbumId);
	  		kAlbum.mTitle = sAlbumName;
	  		CAppData.Get().UpdateAlbumToDB(iAlbumId, sAlbumName);
    				
			mTabMgr.SetTitleText_OfSelectedTab(kAlbum.mTitle);
			
    		String sMsg = mMainActivity.getString(R.string.has_been_changed);     		
    		Toast.makeText(mMainActivity, sMsg, Toast.LENGTH_LONG).show();
	    }
	  }
	  
	  /**
	   * Returns true only when an album was deleted. Nothing is deleted when no album is current
	   * or when the current album is the first one.
	   */
	  public boolean DeleteCurAlbumData() {
		  
		boolean bSuccess = false;
		    	
    	CAppData.CAlbum kAlbum = CAppData.Get().GetCurAlbum();
    	
    	/// 삭제할 대상 앨범이 없다면..
    	if (kAlbum == null) {
    		String sMsg = mMainActivity.getString(R.string.no_selected_album);     		
    		Toast.makeText(mMainActivity, sMsg, Toast.LENGTH_LONG).show();    		
    	}
    	else {
        	
    		// The first album (MYALBUM_IDX) is protected and is never deleted.
    		if (kAlbum.mID == CAppData.MYALBUM_IDX) {    		
    			
        		String sMsg = mMainActivity.getString(R.string.no_delete_first_album);     		
        		Toast.makeText(mMainActivity, sMsg, Toast.LENGTH_LONG).show();    			
    		}
    		else {
    			// The database rows are removed before the album is dropped from the in-memory
    			// list.
    			CAppData.Get().DeleteAlbumToDB(kAlbum.mID);
    			CAppData.Get().Remove_Album(kAlbum);
    		
    			bSuccess = true;
    		}
    	}
    	
    	return bSuccess;
	  }
	  
	  public void RemoveAllVideosOfCurAlbum() {
		    	
    	CAppData.CAlbum kAlbum = CAppData.Get().GetCurAlbum();

    	if (kAlbum != null) {
			// Clears the videos in the database first, then the in-memory items; the album itself
			// is kept.
			CAppData.Get().DeleteAllVideosToDB(kAlbum.mID);			
			kAlbum.RemoveAll();
    	}
	  }    
	  
	  public void ChangeControllerPlayButton(boolean bPlaying) {
		  
		  // Delegates to the playlist tab, which switches its play button between the playing and
		  // stopped states.
		  this.mTabMgr.getPlaylistTab().ChangePlayButton(bPlaying);
	  }	  
	  
	  public void destroyPlayer() {
	  }
	  
	  
	  /// 팝업 메뉴 관련 ========================================
	protected void setMenuBackground() {

		// The factory intercepts only views named com.android.internal.view.menu.IconMenuItemView.
		// Returning null for every other name, or after an inflate failure, leaves those views to
		// default inflation.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			

			public View onCreateView(String name, Context context, AttributeSet attrs) {
				
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try { 
						final View v = getLayoutInflater().createView(name, null, attrs);
						
						// The Handler is bound to the current thread's looper, so the color and
						// text size are applied after the view has been returned.
						new Handler().post(new Runnable() {
							public void run() {
								v.setBackgroundResource(R.color.gray); // background color
								((TextView) v).setTextColor(Color.WHITE); // text color
								((TextView) v).setTextSize(18);
							}
							});
						
						return v;
					}
					catch (InflateException e) {}
					catch (ClassNotFoundException e) {}
				}
				return null;
			}
		});
	}	  
}
