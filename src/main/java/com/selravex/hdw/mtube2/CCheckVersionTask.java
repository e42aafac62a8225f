/*
 * Compares the installed version name with the version shown on the app's store page.
 * doInBackground fetches the page with jsoup off the main thread through VersionCheck2.
 * onPostExecute then runs on the main thread, reads the installed versionName for
 * MainActivity.mMainActivity and, if the strings differ, shows a non-cancelable dialog. That
 * dialog's button opens the store page and finishes the activity. VersionCheck1 queries a market
 * session instead and is not reached from doInBackground.
 */
package com.selravex.hdw.mtube2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CCheckVersionTask extends AsyncTask<String, Integer, String>
{
	public static final String GS_URL_ID = "https://play.google.com/store/apps/details?id=com.selravex.hdw.mtube2";
	
	public AlertDialog.Builder mDialogBuilder = null;

	@Override
	protected String doInBackground(String... arg0)
	{
		return VersionCheck2();
	}

	public String VersionCheck2()
	{
		// The system property mtube.store.url overrides the page address; without it the constant
		// store URL is used.
		String sUrl = System.getProperty("mtube.store.url", GS_URL_ID);
		String sVersion = null;
		try
		{
			// Starts empty rather than null, so a page fetched without a matching element yields
			// an empty string, kept apart from the null that marks a failed fetch.
			sVersion = "";
			Document oDoc = Jsoup.connect(sUrl).get();
			Elements oEleVersion = oDoc.select(".content");
			for (Element e : oEleVersion)
			{
				// Among elements with class content, the one whose itemprop is softwareVersion
				// holds the version text; if several match, the last one wins.
				if (e.attr("itemprop").equals("softwareVersion"))
					sVersion = e.text();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			sVersion = null;
		}
		return sVersion;
	}

	protected void onPostExecute(String result)
	{
		// A null result means the check failed and an empty one that the page shows no version,
		// so no dialog is shown.
		if (result != null && !result.isEmpty())
		{
			PackageInfo pInfo = null;
			mDialogBuilder = new AlertDialog.Builder(MainActivity.mMainActivity);
			final MainActivity oActivity = MainActivity.mMainActivity;
			try
			{
				pInfo = oActivity.getPackageManager().getPackageInfo(oActivity.getPackageName(), 0);
			} 
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			String sMyVersion = pInfo.versionName;
			String sStoreVersion = result;
			// Any textual difference shows the dialog, not only an older install: 1.2 installed
			// against 1.10 on the store, or the reverse, both trigger it.
			if(!sMyVersion.equals(sStoreVersion))
			{				
				mDialogBuilder.setMessage(R.string.use_after_update);
				// The back key cannot dismiss the dialog, so the update button is its only way
				// out.
				mDialogBuilder.setCancelable(false);
				mDialogBuilder.setPositiveButton(R.string.update_shortcut, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						Intent oGotoMarket = new Intent(Intent.ACTION_VIEW);
						oGotoMarket.setData(Uri.parse(CCheckVersionTask.GS_URL_ID));
						MainActivity.mMainActivity.startActivity(oGotoMarket);					
						// The activity is closed right after the store view is started.
						MainActivity.mMainActivity.Finish();
					}
				});
				AlertDialog oAlertDialog = mDialogBuilder.create();
				oAlertDialog.setTitle(R.string.information);
				oAlertDialog.show();								
			}
			super.onPostExecute(result);
		} 
	}

	@SuppressWarnings("unused")
	public boolean VersionCheck1()
	{
		try
		{
			String sVerName = CMyUtil.getVersionName(MainActivity.mMainActivity);
			String sAndroidId = CMyUtil.getAndroidId(MainActivity.mMainActivity);

			// Create the Market Session and specify the context
			MarketSession oSession = new MarketSession();
			oSession.login("google mail id", "password");
			oSession.getContext().setAndroidId(sAndroidId);

			// Specify the query you're running. You can limit the number of results
			String sQuery = "com.selravex.hdw.mtube";
			
			// Asks for up to 10 results starting at index 0, with extended info, for the package
			// query.
			long dStartIndex=0;
			int  nRet = 10;
			boolean bExtInfo = true;
			Market.AppsRequest appsRequest = Market.AppsRequest.newBuilder()
					.setQuery(sQuery)
					.setStartIndex(dStartIndex)
					.setEntriesCount(nRet)
					.setWithExtendedInfo(bExtInfo)
					.build();			
			
			oSession.append(appsRequest, new MarketSession.Callback<Market.AppsResponse>()
			{
				@Override
				public void onResult(Market.ResponseContext context, Market.AppsResponse response)
				{
					int nCount = response.getAppCount();
					for(int nIdx=0; nIdx < nCount; ++nIdx)
					{
					}
				}
			});
			
			oSession.flush();			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// True only means the session flushed without an exception; the response content is not
		// checked.
		return true;
	}

}
