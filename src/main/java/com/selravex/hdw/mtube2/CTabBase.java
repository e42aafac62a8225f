package com.selravex.hdw.mtube2;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.selravex.hdw.mtube2.mservice.CVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the search and playlist tabs. Subclasses must set mListView before Initialize,
 * because the scroll listener is attached to it there.
 */
public class CTabBase implements AdapterView.OnItemClickListener{

    public static final String YOUTUBE_INFORMATION = "http://www.youtube.com/watch?v=";

    protected ListView mListView = null;
    protected CMovieListAdapter mMovieListAdapter = null;
    protected boolean mLastitemVisibleFlag = false;	//마지막 아이템이 보이는지 여부

    protected List<CVideo> mIntentItemList;	//ListView에 표시되는 아이템 리스트

    protected MainActivity mMainActivity = null;
    protected CTabMgr mTabMgr = null;
    public int mTabIndex = -1;

    public YouTubePlayer mPlayer = null;

    //재생중인 동영상을 가지고 있는 탭 ID
    protected static int mOwnerOfPlayingVideo;

    // 선택된 리스트 아이템의 타이틀 텍스트 애니메이션
    protected TextView mtxtItemTitle = null;
    protected TextView mtxtDuration = null;

    //재생중인 동영상의 위치를 저장
    public int mItemPosition = CSelItemID.NONE_ID;

    // Next page token. 다음 페이지의 item을 One more 요청할 때 사용
    protected String mNextPageToken = "";

    public void Initialize(){
        Initialize_ListView();
        Initialize_ListViewScroll();
    }

    /**
     * Returns the current video.
     * @return  Current playing video
     */
    public CVideo GetCurVideo(){
        return null;
    }

    /**
     * Return the current item position in child tab
     * @return position of the current item
     */
    public int GetCurListItemPos(){
        return 0;
    }

    /**
     * @param pos set current position
     */
    public void SetCurListItemPos(int pos){

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

    }

    /**
     * Clears marquee selection on the visible rows only, since off-screen rows are recycled views.
     */
    public void ClearListItemSelectedState(){
        int nSize = this.mListView.getChildCount();
        for (int i = 0; i < nSize; i++) {
            View childView = this.mListView.getChildAt(i);
            if(childView != null){
                TextView txtTitle = (TextView)childView.findViewById(R.id.item_txtTitle);
                TextView txtDuration = (TextView)childView.findViewById(R.id.item_txtDuration);
                if(txtTitle != null) {
                    // Assumes any row that has a title also has a duration view.
                    txtDuration.setSelected(false);
                    txtTitle.setSelected(false);
                    txtTitle.setFocusable(false);
                }
            }
        }
    }

    /**
     * Scrolls the title of the selected item as a marquee.
     * position이 -1이면 컨트롤 바에서 재생위치를 가져온다.
     *
     * @param pos 선택 아이템의 인덱스
     */
    public void SetSelectedItemTextAni(int pos){

        if(mMovieListAdapter == null)
            return;

        ClearListItemSelectedState();

        // NONE_ID means use the control bar's playing position; if that is also NONE_ID, any
        // running marquee is stopped.
        if(pos == CSelItemID.NONE_ID){
            //Playing position
            pos = CAppData.Get().getControlBar().GetPosition();
            if(pos == CSelItemID.NONE_ID){
                //If it is 'None' state, then cancel animation and return.
                setTextAnimation(false);
                return;
            }
        }


        View itemView;

        // For off-screen positions this returns a detached view, so the marquee is applied to a
        // view that is not on screen.
        itemView = mMovieListAdapter.getViewByPosition(pos, mListView);
        ChangeSelectItemTextAnimation(itemView);
        NotifyDataSetChanged_Adapter();
    }

    protected void ChangeSelectItemTextAnimation(View view){

        // Stops the previous row's marquee before switching to a new row; a null view only stops
        // it.
        if(mtxtItemTitle != null)
            setTextAnimation(false);

        if(view == null){
            return;
        }

        TextView txtTitle = (TextView)view.findViewById(R.id.item_txtTitle);
        TextView txtDuration = (TextView)view.findViewById(R.id.item_txtDuration);

        if(txtTitle != null) {
            mtxtItemTitle = txtTitle;
            mtxtDuration = txtDuration;

            setTextAnimation(true);
        }
    }

    protected void setTextAnimation(boolean bAni){

        if(mtxtItemTitle != null){
            if(bAni) {
                mtxtDuration.setSelected(true);
                mtxtItemTitle.setSelected(true);
                // -1 makes the marquee repeat without end.
                mtxtItemTitle.setMarqueeRepeatLimit(-1);
                mtxtItemTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            }else{
                mtxtDuration.setSelected(false);
                mtxtItemTitle.setSelected(false);
                mtxtItemTitle.setFocusable(false);
            }
        }
    }

    public void Initialize_ListView(){
        this.mIntentItemList = new ArrayList<>();
    }

    //Listview Scroll
    public void Initialize_ListViewScroll() {

        this.mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            /**
             * Marks whether the last item of the list is visible.
             */
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                //firstVisibleItem : 첫번째 보이는 아이템의 위치값
                //visibleItemCount : 보여지는 아이템의 개수
                //totalItemCount : 총 아이템의 개수 (안보이는 아이템 포함)

                mLastitemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= mIntentItemList.size());
            }

            /**
             * 스크롤이 맨 아래로 갔을때의 처리를 위해 스크롤의 변화를 체크하는 리스너의 onScrollStateChanged() 함수를 구현한다.
             *
             * @param view view
             * @param scrollState state
             */
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

                if (scrollState == SCROLL_STATE_IDLE) {
                    OnScrollChanged_ListView(view);
                }

                // Fires once scrolling stops with the last row in view, which subclasses use to
                // load the next page.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastitemVisibleFlag) {
                    OnScrollChanged_LastItemVisible();
                }
            }
        });
    }

    public void OnScrollChanged_ListView(AbsListView view){

    }

    public void OnScrollChanged_LastItemVisible(){
    }

    //리스트 아이템을 클릭하는 함수
    public void OnListItemClick(CVideo kMovieItem)
    {
        CAppData.Get().PlayVideo(kMovieItem);
    }

    public void SetCurItemSelect(){
        int pos = GetCurListItemPos();
        // When the position is off-screen, MoveSelPosition_InListView posts the scroll and the
        // highlight is skipped; it is applied only when the row is already visible.
        if(pos != CSelItemID.NONE_ID){
            if(!MoveSelPosition_InListView(pos))
            {
                mListView.setSelection(pos);
                SetSelectedItemTextAni(pos);
            }
        }
    }

    public void Update(){}

    public CVideo GetIndexItem(int iIndex){
        return this.mIntentItemList.get(iIndex);
    }


    public CVideo GetVideoOfListView(int itemId){
        for(int i=0; i<mIntentItemList.size(); i++){
            CVideo video = mIntentItemList.get(i);
            if(video.getItemId() == itemId)
                return video;
        }
        return null;
    }

    public void NotifyDataSetChanged_Adapter(){
        this.mMovieListAdapter.notifyDataSetChanged();
    }

    public String GetNextPageToken(){

        return mNextPageToken;
    }

    public void SetNextPageToken(String value){

        mNextPageToken = value;
    }

    /**
     * A missing id leaves videoId empty but still asks CAppData to remove the item from the
     * current album.
     */
    public void RemoveListItem(int iItemId){
        String videoId = "";

        for(int i = 0; i < mIntentItemList.size(); i++){
            CVideo kItem = mIntentItemList.get(i);

            if(kItem.mItemId == iItemId){
                videoId = kItem.getVideoID();
                mIntentItemList.remove(kItem);
                // The play order follows the rows, so the row leaves it too.
                CAppData.Get().getSelectedItemIDs().remove(CAppData.Get().Find_SelectedItemID(iItemId));
                if(i < GetCurListItemPos()) SetCurListItemPos(GetCurListItemPos() - 1);

                break;
            }
        }

        CAppData.CAlbum kCurAlbum = CAppData.Get().GetCurAlbum();
        CAppData.Get().Remove_MovieListItem(kCurAlbum.mID, iItemId, videoId);

        // Clears the stored marquee views, because the removed row's views may be reused for other
        // items.
        ChangeSelectItemTextAnimation(null);

        NotifyDataSetChanged_Adapter();
    }

    //region MoveSelPosition_InListView

    /**
     * First visible position
     * @return first visible position
     */
    public int GetFirstVisiblePosition(){

        return this.mListView.getFirstVisiblePosition();
    }

    public int GetLastVisiblePosition(){

        return this.mListView.getLastVisiblePosition();
    }

    public int GetLastVisiblePosition(int nFirst){

        return nFirst + this.mListView.getChildCount() - 1;
    }

    /**
     *
     * @param pos position to move
     * @return true if the position was out of view and a scroll to it was posted
     */
    public boolean MoveSelPosition_InListView(int pos){
        int nFirst = GetFirstVisiblePosition();
        int nLast = GetLastVisiblePosition();

        boolean bVisible = false;
        if(pos >= nFirst && pos <= nLast){
            //in list
            bVisible = true;
        }else
            bVisible = false;


        if(!bVisible){
            final int position = pos;
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Puts the list in touch mode first so setSelection scrolls without drawing a
                    // focus highlight.
                    mListView.requestFocusFromTouch();
                    mListView.setSelection(position);
                }
            });
        }

        return !bVisible;
    }
    //endregion

    public class CSelItemID{
        public final static int NONE_ID = -1;

        public long nID;

        public CSelItemID(long id)
        {
            nID = id;
        }

        public CSelItemID()
        {
            nID = 0;
        }
    }

    /**
     *
     * @return tab index
     */
    public static int GetOwnerOfPlayingVideo() {
        return mOwnerOfPlayingVideo;
    }

    /**
     *
     * @param nTab Owner of playing video
     */
    public static void SetOwnerOfPlayingVideo(int nTab) {
        CTabBase.mOwnerOfPlayingVideo = nTab;
    }
}
