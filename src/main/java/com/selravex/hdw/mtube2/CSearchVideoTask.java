/*
 * Runs a keyword search off the UI thread through the search tab, then hands any non-null result
 * back to that tab on the UI thread.
 */
package com.selravex.hdw.mtube2;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.services.youtube.model.SearchListResponse;

import java.util.List;

public class CSearchVideoTask extends AsyncTask<String, Void, List<SearchListResponse>>{
    /* The exception thrown by the background search, if any. */
    private Exception exception;

    protected List<SearchListResponse> doInBackground(String... urls) {
        List<SearchListResponse> res = null;

        try {
            String sFindKeyword = urls[0];

            // urls[0] is the keyword; any exception is kept in exception and logged, leaving res
            // null.
            res = MainActivity.mMainActivity.GetSearchTab().SearchByKeyword(sFindKeyword);
        } catch (Exception e) {
            this.exception = e;
            Log.i("[exception]",e.toString());
        }

        return res;
    }

    protected void onPostExecute(List<SearchListResponse> res) {
        // A failed search delivers nothing.
        if(res != null)
            MainActivity.mMainActivity.GetSearchTab().SearchResultInThread(res);
    }
}
