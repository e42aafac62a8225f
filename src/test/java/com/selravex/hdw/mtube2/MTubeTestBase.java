package com.selravex.hdw.mtube2;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.selravex.hdw.mtube2.mservice.CMPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.ThreadPoolExecutor;

import ytapi.YouTubeDataApiServer;

/** Starts MainActivity as the launcher would, with the YouTube Data API replacement up. */
public abstract class MTubeTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Started before the activity, which calls the API while it starts up.
        YouTubeDataApiServer.start();
        // a device always has an ANDROID_ID; Robolectric's host leaves it unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d3c0a9e1f2b4c67");
        // setup runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the start-up tasks finish before any test begins.
        drainTasks();
    }

    @After
    public void resetSingletons() {
        CAppData.Get();
        CAppData.releaseInstance();
        CMPlayer.Get().destroy();
        // Cleared so the next test's tab initialization picks up its own activity.
        MainActivity.mMainActivity = null;
    }

    /** Types a keyword in the search box and sends it with the keyboard's search action. */
    protected void search(String keyword) throws InterruptedException {
        EditText edit = activity.findViewById(R.id.main_editFind);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        drainTasks();
    }

    /** Clicks the item of the popup menu that was shown last. */
    protected static void clickPopupItem(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly, because the shown popup can't be clicked.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks running in the background and delivers their results. */
    protected static void drainTasks() throws InterruptedException {
        // The cast exposes the active count and the queue, which tell when the background work is
        // done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops waiting after 20 seconds even if tasks are still running.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Idling the main looper delivers finished tasks' results, which may queue new tasks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        // One last pass delivers the results of tasks that finished during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
