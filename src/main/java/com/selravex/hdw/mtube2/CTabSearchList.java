/*
 * Runs the search tab: a keyword search against the YouTube Data API fills mIntentItemList one
 * page of SEARCH_PAGE_SIZE results at a time, and the list view shows that list through
 * CMovieListAdapter. SearchByKeyword does the network work, which is one search request and then
 * one videos request for the page's durations. SearchResultInThread turns the page into CVideo
 * rows, keeps the next-page token and refreshes the adapter, and scrolling to the last row asks
 * for the following page with that token. Rows checked for a playlist are tracked by item id in
 * mSelectedItemIDs, and a row click makes this tab the owner of playback.
 */
package com.selravex.hdw.mtube2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.selravex.hdw.mtube2.mservice.CVideo;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CTabSearchList extends CTabBase { // Tab 0

    public static final long SEARCH_PAGE_SIZE = 25;
    /**
     * Extra key under which each SearchResult carries its ISO 8601 duration string from
     * SearchByKeyword to SearchResultInThread.
     */
    private static final String KEY_DURATION = "mtube_duration";

    // Checked rows, by item id
    private List<Integer> mSelectedItemIDs = new ArrayList<Integer>();
    /**
     * Last item id handed out. SearchResultInThread pre-increments it, so the first row gets 1,
     * and ClearSearchInfo leaves it alone, so ids from a new search continue past earlier ones.
     */
    private int mLastItemId = 0;

    /** Root URL of the YouTube Data API; the system property mtube.api.root replaces the default. */
    private static String GetApiRoot() {
        // The root must end with a slash, since RequestVideoInfo_HTTP_GET appends its path to it
        // directly.
        return System.getProperty("mtube.api.root", YouTube.DEFAULT_ROOT_URL);
    }

    @Override
    public void Initialize(){
        mMainActivity = MainActivity.mMainActivity;
        mTabMgr = mMainActivity.mTabMgr;
        super.Initialize();

        mTabIndex = CTabMgr.CSEARCH_TAB;
    }

    @Override
    public void Initialize_ListView() {
        super.Initialize_ListView();

        // The adapter wraps mIntentItemList itself, so rows appended by SearchResultInThread
        // appear once NotifyDataSetChanged_Adapter runs.
        mMovieListAdapter = new CMovieListAdapter( mMainActivity, R.layout.movie_listitem, mIntentItemList );
        mMovieListAdapter.Initialize(this);

        mListView = ((ListView) mMainActivity.findViewById(R.id.main_lvItemList));
        mListView.setAdapter(mMovieListAdapter);
        // Single choice lets only one row be the selected one; rows checked for a playlist are
        // tracked apart in mSelectedItemIDs.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
    }

    public void Add_SelectedItemID( int itemId ) {
        // The contains check keeps an id from being listed twice, so a row is added to a playlist
        // once per menu action.
        if( !mSelectedItemIDs.contains(itemId) )
            mSelectedItemIDs.add(itemId);
    }

    public void Remove_SelectedItemID( int itemId ) {
        // Boxing to Integer picks List.remove(Object), which removes the id itself; remove(int)
        // would remove by position instead.
        mSelectedItemIDs.remove(Integer.valueOf(itemId));
    }

    public void Clear_SelecteditemList() {
        // Each checked row's CVideo is unchecked before the ids are dropped, and ids whose row is
        // no longer found are skipped.
        for( int itemId : mSelectedItemIDs ) {
            CVideo kItem = GetVideoOfListView(itemId);
            if( kItem != null )
                kItem.mIsChecked = false;
        }
        mSelectedItemIDs.clear();
        NotifyDataSetChanged_Adapter();
    }

    /**
     * Emptying the token makes the next SearchByKeyword start at the first page.
     */
    public void ClearSearchInfo() {
        mIntentItemList.clear();
        mNextPageToken = "";
        mSelectedItemIDs.clear();
        NotifyDataSetChanged_Adapter();
    }

    /**
     * Runs on CSearchVideoTask's background thread: one page of the keyword search, then the
     * durations of its videos, kept on each result for SearchResultInThread.
     */
    public List<SearchListResponse> SearchByKeyword( String keyword ) throws Exception {
        // The null request initializer adds nothing to requests; the key is set on each request
        // instead.
        YouTube youtube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setApplicationName("MTube")
                .setRootUrl(GetApiRoot())
                .build();

        YouTube.Search.List search = youtube.search().list(Arrays.asList("id", "snippet"));
        search.setKey(DeveloperKey.DEVELOPER_KEY);
        search.setQ(keyword);
        search.setType(Arrays.asList("video"));
        search.setMaxResults(SEARCH_PAGE_SIZE);
        // An empty token asks for the first page; otherwise the request continues where the
        // previous page ended.
        if( !mNextPageToken.isEmpty() )
            search.setPageToken(mNextPageToken);

        SearchListResponse response = search.execute();
        List<SearchResult> items = response.getItems();

        // The page's ids are joined with commas, so a, b and c become "a,b,c" and one videos
        // request fetches every duration of the page instead of one request per result.
        StringBuilder ids = new StringBuilder();
        for( SearchResult item : items ) {
            if( ids.length() > 0 ) ids.append(',');
            ids.append(item.getId().getVideoId());
        }
        // An empty page skips the second request; otherwise result i gets the duration of item i
        // of the videos answer, or "" when that item has none.
        if( !items.isEmpty() ) {
            String res = RequestVideoInfo_HTTP_GET(ids.toString());
            for( int i = 0; i < items.size(); i++ )
                items.get(i).set(KEY_DURATION, ParseVideoInfo_FromJSON(res, i));
        }

        List<SearchListResponse> list = new ArrayList<SearchListResponse>();
        list.add(response);
        return list;
    }

    /** GET of youtube/v3/videos?part=contentDetails for a comma-separated list of video ids. */
    public String RequestVideoInfo_HTTP_GET( String videoIds ) throws Exception {
        // The comma list is URL-encoded, so "a,b" travels as a%2Cb.
        URL url = new URL(GetApiRoot() + "youtube/v3/videos?part=contentDetails&id="
                + URLEncoder.encode(videoIds, "UTF-8") + "&key=" + DeveloperKey.DEVELOPER_KEY);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        StringBuilder res = new StringBuilder();
        try {
            // getInputStream throws on an HTTP error status, so a failed request ends
            // SearchByKeyword with an exception instead of returning an error body.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while( (line = reader.readLine()) != null )
                res.append(line);
            reader.close();
        }
        finally {
            // The finally block releases the connection whether or not reading succeeded.
            conn.disconnect();
        }
        return res.toString();
    }

    /** Item iIndex's contentDetails.duration, or "" when the answer has none. */
    public String ParseVideoInfo_FromJSON( String res, int iIndex ) {
        // The whole answer is parsed again for each index. Bad JSON, a missing key or a short
        // items array lands in the catch, so index 2 of a two-item answer gives "".
        try {
            return new JSONObject(res).getJSONArray("items").getJSONObject(iIndex)
                    .getJSONObject("contentDetails").getString("duration");
        }
        catch( Exception e ) {
            return "";
        }
    }

    public void SearchResultInThread( List<SearchListResponse> res ) {
        for( SearchListResponse page : res ) {
            for( SearchResult item : page.getItems() ) {
                // The duration string becomes milliseconds and then row text; for example PT4M13S
                // gives 253000 and "04:13".
                long nDuration = CMyUtil.parsePTDurationToMillis(((String) item.get(KEY_DURATION)).toCharArray());

                CVideo kVideo = new CVideo(item.getSnippet().getTitle(), CMyUtil.ConvertToTimeText(nDuration),
                        item.getId().getVideoId());
                kVideo.mDurationMillis = nDuration;
                // Pre-increment hands out ids 1, 2, 3 and so on across all pages. These are the
                // ids that mSelectedItemIDs and GetVideoOfListView work with.
                kVideo.mItemId = ++mLastItemId;
                mIntentItemList.add(kVideo);
            }
            // The token kept is the last page's. A missing token becomes "", which stops
            // OnScrollChanged_LastItemVisible from asking for more.
            mNextPageToken = (page.getNextPageToken() == null) ? "" : page.getNextPageToken();
        }
        NotifyDataSetChanged_Adapter();
    }

    @Override
    public void OnScrollChanged_LastItemVisible() {
        // More is asked for only while a next-page token exists and the list holds fewer than
        // CMyUtil.DMAXCOUNT_SEARCH_ITEM rows.
        if( !mNextPageToken.isEmpty() && mIntentItemList.size() < CMyUtil.DMAXCOUNT_SEARCH_ITEM )
            mMainActivity.StartSearchByKeyword();
    }

    @Override
    public CVideo GetCurVideo() {
        // The bounds check returns null for a negative position, and for a position past the end
        // after ClearSearchInfo emptied the list.
        if( mItemPosition >= 0 && mItemPosition < mIntentItemList.size() )
            return mIntentItemList.get(mItemPosition);
        return null;
    }

    @Override
    public int GetCurListItemPos() {
        return mItemPosition;
    }

    @Override
    public void SetCurListItemPos( int pos ) {
        mItemPosition = pos;
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        CVideo kMovieItem = mIntentItemList.get(position);

        // Playback now belongs to this tab, so the playlist tab's position and highlight go.
        mTabMgr.mPlayStartTab = CTabMgr.CSEARCH_TAB;
        SetCurListItemPos(position);
        CTabBase.SetOwnerOfPlayingVideo(CTabMgr.CSEARCH_TAB);
        mTabMgr.getPlaylistTab().SetCurListItemPos(CSelItemID.NONE_ID);
        mTabMgr.getPlaylistTab().ClearListItemSelectedState();

        OnListItemClick(kMovieItem);
        ChangeSelectItemTextAnimation(view);
    }

    /** The control bar's play button while this tab owns playback: pause or resume. */
    public void OnBnClicked_Play() {
        // Nothing happens when there is no current row or the player doesn't exist yet. Otherwise
        // the button pauses through the control bar, or plays the current row through CAppData.
        CVideo kVideo = GetCurVideo();
        CYouTubePlayerEvent kPlayerEvent = CAppData.Get().mPlayerEvent;
        if( kVideo == null || kPlayerEvent.mPlayer == null )
            return;

        if( kPlayerEvent.mPlayer.isPlaying() )
            CAppData.Get().getControlBar().PauseItem();
        else
            CAppData.Get().PlayVideo(kVideo, false);
    }

    public void onMenuItemClick_AddToPlayList( int iAlbumId ) {
        // Only rows still found by id are added. If the target playlist is the one on show, it is
        // then rebuilt so the new rows appear at once.
        for( int itemId : mSelectedItemIDs ) {
            CVideo kItem = GetVideoOfListView(itemId);
            if( kItem != null )
                CAppData.Get().Add_MovieListItem(iAlbumId, kItem);
        }

        if( iAlbumId == CAppData.Get().GetCurAlbumID() )
            mTabMgr.getPlaylistTab().ResetVideoList(iAlbumId);

        Toast.makeText(mMainActivity, R.string.has_been_added, Toast.LENGTH_SHORT).show();
    }
}
