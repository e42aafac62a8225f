/*
 * Adapts a list of CVideo items into ListView rows whose layout and event handling depend on the
 * parent tab's index. getView inflates a row once, attaches a CListItemHolder as its tag, and
 * rebinds that holder to whatever item sits at each later position. The holder sends checkbox
 * changes to shared app data on the playlist tab, or to the search tab's selected IDs otherwise,
 * and routes deletes to the parent tab. Initialize must run before the first getView, since
 * getView and the holder both read mParentTab.
 */
package com.selravex.hdw.mtube2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selravex.hdw.mtube2.mservice.CVideo;

import java.util.ArrayList;
import java.util.List;

public class CMovieListAdapter extends ArrayAdapter<CVideo> {
    private CTabBase mParentTab = null;

    // ---------------------------------------------
    final private LayoutInflater inflater;

    /**
     * Holds every row view getView has inflated, in inflation order; recycled views are not added
     * again, so the list only grows.
     */
    private List<View> mItemViewList = new ArrayList<View>();

    public CMovieListAdapter mAdapter = null;

    public CMovieListAdapter(Context context, int textViewResourceId, List<CVideo> objects) {
        super(context, textViewResourceId, objects);

        mAdapter = this;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void Initialize(CTabBase parent){
        mParentTab = parent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView가 null경우 새로 생성
        if (convertView == null) {
            int idRes = R.layout.movie_listitem;
            // Playlist rows use a second layout that also carries the delete button the holder
            // looks up.
            if(mParentTab.mTabIndex == CTabMgr.CPLAYLIST_TAB)
                idRes = R.layout.movie_listitem2;
            convertView = new CListItemHolder().set(this.inflater.inflate(idRes, null));

            mItemViewList.add(convertView);
        }

        // ListView 항목 생성을 위한 값 설정
        CVideo kItem = this.getItem(position);
        CListItemHolder holder = (CListItemHolder) convertView.getTag();
        
        holder.setItem(kItem);
        Log.i("VideoItem", "item id = "+ kItem.getItemId());
        
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    // ListView 항목의 컴포넌트를 정의한 class
    public class CListItemHolder implements CompoundButton.OnCheckedChangeListener
                            ,View.OnClickListener{

        public CheckBox chkSelect = null;
        public TextView txtTitle = null;
        public TextView txtDuration = null;
        public ImageButton btnDelete = null;

        CVideo mItem = null;

        public View set(View v) {

            v.setTag(this);

            this.txtTitle = (TextView) v.findViewById(R.id.item_txtTitle);
            this.txtDuration = (TextView) v.findViewById(R.id.item_txtDuration);

            this.chkSelect = (CheckBox) v.findViewById(R.id.item_chkSelect);
            // The holder itself is the listener, so each check change applies to whichever video
            // setItem last bound.
            this.chkSelect.setOnCheckedChangeListener(this);

            if(mParentTab.mTabIndex == CTabMgr.CPLAYLIST_TAB) {
                this.btnDelete = (ImageButton) v.findViewById(R.id.item_btnDelete);
                this.btnDelete.setOnClickListener(this);
            }

            return v;
        }

        public void setItem(CVideo item) {
            this.mItem = item;

            this.txtTitle.setText(mItem.getTitle());
            this.txtDuration.setText(mItem.getDuration());
            // A focusable widget inside a row keeps ListView from firing its item click, so the
            // checkbox and delete button are made non-focusable.
            this.chkSelect.setFocusable(false);

            this.chkSelect.setChecked(item.isChecked());
            if(mParentTab.mTabIndex == CTabMgr.CPLAYLIST_TAB)
                this.btnDelete.setFocusable(false);
        }

        //Listener for checkbox.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            this.mItem.mIsChecked = isChecked;

            if(mParentTab.mTabIndex == CTabMgr.CPLAYLIST_TAB) {
                // On the playlist tab the checked state is kept in shared app data by item ID;
                // otherwise the parent is cast to the search tab, which tracks selected IDs
                // itself.
                CAppData.Get().SetChecked_SelectedItemID(mItem.getItemId(), isChecked);
            }
            else {
                if(isChecked) {
                    ((CTabSearchList)mParentTab).Add_SelectedItemID(mItem.getItemId());
                }
                else {
                    ((CTabSearchList)mParentTab).Remove_SelectedItemID(mItem.getItemId());
                }
            }

            mAdapter.notifyDataSetChanged();
        }

        //Listener for click event
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.item_btnDelete:
                    // Removal goes by the bound video's item ID, and the parent tab drops it from
                    // its list and album and then refreshes.
                    mParentTab.RemoveListItem(this.mItem.mItemId);
                    Toast.makeText(MainActivity.mMainActivity, R.string.has_been_deleted, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            // No child exists for an off-screen position, so a fresh detached row is built through
            // the list's adapter; with first visible 10 and 5 children the last is 14, so position
            // 20 lands here.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            // In that example, position 12 maps to child index 2, and setSelection moves the
            // list's selection to it before the child is returned.
            listView.setSelection(pos);
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * The index counts rows in inflation order, not list positions; an index out of range gives
     * null.
     */
    public View GetItemView(int pos) {
        if(pos >= 0 && pos < mItemViewList.size())
            return mItemViewList.get(pos);
        return null;
    }

}
