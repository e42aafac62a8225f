/*
 * Turns the back key into a two-press exit: the first press shows a short guide toast, and a
 * second press within 2000 ms calls CAppData's PressBackKey, finishes the activity and cancels the
 * toast.
 */
package com.selravex.hdw.mtube2;

import android.app.Activity;
import android.widget.Toast;

public class CBackPressHandler {
	public static final int BACK_CLK_COUNT_CLEAR_TIME = 2000;

	private int mBackClickCount = 0;
	private long mCurClickTime = 0;   
	private Activity activity;
	private Toast toast;

	public CBackPressHandler(Activity context) {
		this.activity = context;
	}

	public boolean onBackPressed() {
		// 이전키를 눌린 시간이 2000ms이상이면 0으로 초기화.
		if (System.currentTimeMillis() - mCurClickTime > BACK_CLK_COUNT_CLEAR_TIME)
			mBackClickCount = 0;
		// Every press restarts the 2000 ms window, so presses 1.5 s apart keep counting toward the
		// exit.
		mCurClickTime = System.currentTimeMillis();
		++mBackClickCount;
		if (mBackClickCount == 1 )	showGuide();
		if (mBackClickCount >= 2) {
			CAppData.Get().PressBackKey();
			activity.finish();
			toast.cancel();
		}
		return false;
	}

	public void showGuide() {
		toast = Toast.makeText(activity, R.string.back_btn_click_again_exit, Toast.LENGTH_SHORT);
		toast.show();
	}
}
