/*
 * Builds and styles the main activity's two-tab TabHost and owns the search and playlist tab
 * objects. Initialize first sets up the host and its change listener, then creates and initializes
 * both tabs and sets their backgrounds. On each tab change the listener refreshes the newly shown
 * tab and records it as owner of the playing video. It then recolors the titles so only the
 * current one uses the highlight color. Tab indexes 0 and 1 follow the order in which AddTab adds
 * the tabs.
 */
package com.selravex.hdw.mtube2;

import android.os.Build;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class CTabMgr {

    //region Variables
    public static final int CSEARCH_TAB = 0;
    /**
     * Must equal the position of the playlist tab, which InitializeTabHost adds second; the
     * adapter and GetCurTab compare tab indexes against this value.
     */
    public static final int CPLAYLIST_TAB = 1;

    public static final float mTabBtnTextSize = 15f;

    /**
     * ARGB colors are held as long, and the int cast in SetTabTitleTextColor keeps the same 32
     * bits, opaque alpha included.
     */
    public static final long NORMAL_TEXT_COLOR = 0xFFFFFFFF;
    public static final long SELECT_TEXT_COLOR = 0xFFFFD000;

    public MainActivity mMainActivity = null;
    public TabHost mTabHost = null;

    protected CTabSearchList mTabSearch = null;
    protected CTabPlaylist mTabPlaylist = null;

    public int mPlayStartTab = CSEARCH_TAB;

    public CTabSearchList getSearchTab(){return mTabSearch;}
    public CTabPlaylist getPlaylistTab(){return mTabPlaylist;}
    //endregion

    public void Initialize(){

        InitializeTabHost();
        Initialize_TabChangeListener();

        mTabSearch = new CTabSearchList();
        mTabPlaylist = new CTabPlaylist();

        mTabSearch.Initialize();
        mTabPlaylist.Initialize();

        SetTabBackgroundResource(CSEARCH_TAB, R.drawable.tab_selector);
        SetTabBackgroundResource(CPLAYLIST_TAB, R.drawable.tab_selector);
    }

    public void InitializeTabHost(){
        mMainActivity = MainActivity.mMainActivity;

        // Obtain the TabHost
        mTabHost = (TabHost) mMainActivity.findViewById(android.R.id.tabhost);

        // A TabHost found by id must have setup called before tabs can be added to it.
        mTabHost.setup();
        AddTab(mTabHost, "Tab1", R.id.tab1, R.string.tab1);
        AddTab(mTabHost, "Tab2", R.id.tab2, R.string.tab2);

        // The height is applied in pixels to each tab button's layout params.
        SetTabHostHeight(mTabHost, 160);

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        SetTabButtonInfo(mTabHost, tvParams, CSEARCH_TAB, mTabBtnTextSize);
        SetTabButtonInfo(mTabHost, tvParams, CPLAYLIST_TAB, mTabBtnTextSize);

        SetTabTitleTextColor(NORMAL_TEXT_COLOR, SELECT_TEXT_COLOR);
    }

    public void AddTab(TabHost tabHost, String tag, int tabViewId,
                                   int tabBtnTitleId){

        // Each tab shows the view with tabViewId and uses the string resource as its indicator
        // label.
        TabHost.TabSpec spec = tabHost.newTabSpec(tag).setContent(
                tabViewId)
                        // You can also add it using <Drawable>.
                .setIndicator(mMainActivity.getString(tabBtnTitleId));

        tabHost.addTab(spec);
    }

    public void SetTabHostHeight(TabHost tabHost, int nH){

        int nCount = tabHost.getTabWidget().getChildCount();
        for(int i = 0; i < nCount; ++i){
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = nH;
        }
    }

    public void SetTabButtonInfo(TabHost tabHost, LinearLayout.LayoutParams tvParams, int iTabIndex, float fTextSize){

        // Tab buttons are looked up by index, so iTabIndex must match the order in which the tabs
        // were added.
        LinearLayout tabView = (LinearLayout) tabHost.getTabWidget().getChildAt(iTabIndex);

        //Set tab title view
        tabView.setGravity(Gravity.CENTER_VERTICAL);
        // Takes the indicator's second child as the title TextView, which relies on the default
        // indicator layout.
        TextView txtTabTitle = (TextView) tabView.getChildAt(1);
        txtTabTitle.setLayoutParams(tvParams);

        txtTabTitle.setTextAppearance(mMainActivity,
                android.R.style.TextAppearance_Medium);

        txtTabTitle.setPadding(1, 0, 0, 1);
        txtTabTitle.setGravity(Gravity.CENTER);
        txtTabTitle.setTextSize(fTextSize);
    }

    public void Initialize_TabChangeListener(){
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String tabId) {

                // The branch is chosen by the current index, not by tabId.
                int i = mTabHost.getCurrentTab();

                switch (i){
                    case CSEARCH_TAB:
                        mTabSearch.Update();
                        CTabBase.SetOwnerOfPlayingVideo(CSEARCH_TAB);
                        break;
                    case CPLAYLIST_TAB:
                        mTabPlaylist.Update();
                        // Switching to the playlist tab also clears the search tab's selected
                        // items.
                        mTabSearch.Clear_SelecteditemList();
                        CTabBase.SetOwnerOfPlayingVideo(CPLAYLIST_TAB);
                        break;
                }

                SetTabTitleTextColor(NORMAL_TEXT_COLOR, SELECT_TEXT_COLOR);
            }

        });
    }

    public int GetCurTabIndex(){
        return mTabHost.getCurrentTab();
    }

    public CTabBase GetCurTab(){
        int iTabIndex = GetCurTabIndex();
        // Any index other than the playlist tab maps to the search tab.
        return (iTabIndex == CPLAYLIST_TAB ? getPlaylistTab(): getSearchTab());
    }

    public void SetTitleText_OfSelectedTab(String sTitle){
        TextView txtTabTitle = (TextView) mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(android.R.id.title);
        txtTabTitle.setText(sTitle);
    }


    public void SetTabTitleTextColor(long normalColor, long selectColor){
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView txtTabTitle = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if(i == mTabHost.getCurrentTab())
            {
                txtTabTitle.setTextColor((int) selectColor);
            }
            else{
                txtTabTitle.setTextColor((int) normalColor);
            }
        }
    }

    public void SetTabIcon_SelectedTab(int nDrawableRes){
        ImageView image = (ImageView) mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(android.R.id.icon);
        image.setImageDrawable(mMainActivity.getResources().getDrawable(nDrawableRes));
    }

    public void SetTabBackground(int iTabIdx, int nDrawableRes){
        // View.setBackground exists from API 16 on, so on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTabHost.getTabWidget().getChildAt(iTabIdx).setBackground(mMainActivity.getResources().getDrawable(nDrawableRes));
        }
    }

    public void SetTabBackgroundResource(int iTabIdx, int nDrawableRes){
        // Unlike SetTabBackground, this resource-based call has no API level check.
        mTabHost.getTabWidget().getChildAt(iTabIdx).setBackgroundResource(nDrawableRes);
    }
}
