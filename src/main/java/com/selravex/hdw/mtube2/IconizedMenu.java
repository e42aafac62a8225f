/*
 * Thin wrapper over a PopupMenu anchored to a view. Callers fill getMenu() or inflate into it, set
 * a listener, then call show(), and clicks reach this class's own OnMenuItemClickListener.
 */
package com.selravex.hdw.mtube2;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Popup menu anchored to a view that shows its items' icons.
 */
public class IconizedMenu {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

	private final PopupMenu mPopup;

	public IconizedMenu(Context context, View anchor) {
		mPopup = new PopupMenu(context, anchor);
		// setForceShowIcon exists only from API 29, so earlier versions keep the platform's
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			mPopup.setForceShowIcon(true);
	}

	public Menu getMenu() {
		return mPopup.getMenu();
	}

	public MenuInflater getMenuInflater() {
		return mPopup.getMenuInflater();
	}

	public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
		mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return listener.onMenuItemClick(item);
			}
		});
	}

	public void show() {
		mPopup.show();
	}
}
