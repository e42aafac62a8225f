/*
 * Sets up three ads for the main activity: a bottom banner placed into a layout container, and two
 * interstitials that are loaded up front and shown later only if their load has finished.
 * Initialize must run first because it stores the activity that each builder method uses. The
 * interstitial builders fall back to the static MainActivity reference when no activity is stored
 * yet. The banner's lifecycle is forwarded through Resume, Pause and Destroy, and load failures
 * are turned into short reason strings by one shared lookup.
 */
package com.selravex.hdw.mtube2.ad;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.selravex.hdw.mtube2.MainActivity;
import com.selravex.hdw.mtube2.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CAdMob
{
	/**
	 * Ad unit IDs for the three placements, each passed to setAdUnitId before that ad's first
	 * load.
	 */
	private static final String AD_UNIT_ID_MAINBOTTOM_BANNER = "ca-app-pub-0000000000000000/1111111111";
	private static final String AD_UNIT_ID_BG_RESTORE_INST = "ca-app-pub-0000000000000000/2222222222";
	private static final String AD_UNIT_ID_APP_QUIT_INST = "ca-app-pub-0000000000000000/3333333333";
	
	private AdView adView;
	public MainActivity mMainActivity = null;
	private InterstitialAd mBgsRestoreAd = null;
	private InterstitialAd mAppQuitAd = null;
	static final String LOG_TAG = "ADMOB";
	
	private String mTestDeviceID;
	
	/**
	 * The activity must be a MainActivity, or the cast throws. The device's ANDROID_ID is hashed
	 * into an uppercase 32-character hex string and kept in mTestDeviceID before the three ads are
	 * built in order.
	 */
	public void Initialize(Activity activity)
	{
		mMainActivity = (MainActivity)activity;
		
		String android_id = Settings.Secure.getString(mMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		mTestDeviceID = md5(android_id).toUpperCase(); 
		
		Initialize_AdMainBottomBanner();
		Initialize_AdBgServiceRestore();
		Initialize_AdAppQuit();
	}
	
	public void Initialize_AdMainBottomBanner()
	{
		adView = new AdView(mMainActivity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID_MAINBOTTOM_BANNER);
		// The content view must hold the main_ad_banner container; otherwise findViewById returns
		// null and addView throws.
		LinearLayout layout = (LinearLayout)mMainActivity.findViewById(R.id.main_ad_banner);		
		layout.addView(adView);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		Initialize_AdViewListener();
	}
	
	public void Initialize_AdViewListener()
	{
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdOpened() {
				Log.d(LOG_TAG,"onAdOpened");
			}

			@Override
			public void onAdClosed() {
				Log.d(LOG_TAG,"onAdClosed");
				super.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				Log.d(LOG_TAG,"onAdLeftApplication");
			}
			

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				String err = GetErrorReason(errorCode);
				if(!err.isEmpty())
				{
					
				}
			}
		});		
	}
	
	public void Initialize_AdBgServiceRestore()
	{
		if(mMainActivity == null)
			mMainActivity = MainActivity.mMainActivity;
		
		mBgsRestoreAd = new InterstitialAd(mMainActivity);
		mBgsRestoreAd.setAdUnitId(AD_UNIT_ID_BG_RESTORE_INST);		
		
		AdRequest adRequest = new AdRequest.Builder().build();
		mBgsRestoreAd.loadAd(adRequest);
		
		Initialize_InterstitialListener(mBgsRestoreAd);
	}
	
	/**
	 * Does nothing while the interstitial is still loading or after its load failed.
	 * Initialize_AdBgServiceRestore must have run first, because mBgsRestoreAd is not checked for
	 * null here.
	 */
	public void DisplayBgServiceRestoreAd()
	{
		if(mBgsRestoreAd.isLoaded())
			mBgsRestoreAd.show();
	}
	
	/**
	 * Both interstitials share this listener, so they log the same events. A failed load logs the
	 * mapped reason, which is empty for any code outside the four handled ones.
	 */
	public void Initialize_InterstitialListener(InterstitialAd kAdView)
	{
		kAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdOpened() {
				Log.d(LOG_TAG,"onAdOpened");
			}

			@Override
			public void onAdClosed() {
				Log.d(LOG_TAG,"onAdClosed");
				super.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				Log.d(LOG_TAG,"onAdLeftApplication");
			}
			

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				String err = GetErrorReason(errorCode);
				Log.d(LOG_TAG,err);
				if(!err.isEmpty())
				{
					
				}
			}
		});		
	}
	
	public void Initialize_AdAppQuit()
	{
		if(mMainActivity == null)
			mMainActivity = MainActivity.mMainActivity;
		
		mAppQuitAd = new InterstitialAd(mMainActivity);
		mAppQuitAd.setAdUnitId(AD_UNIT_ID_APP_QUIT_INST);		
		
		AdRequest adRequest = new AdRequest.Builder().build();
		mAppQuitAd.loadAd(adRequest);
		
		Initialize_InterstitialListener(mAppQuitAd);
	}
	
	public void DisplayAppQuitAd()
	{
		if(mAppQuitAd != null && mAppQuitAd.isLoaded())
			mAppQuitAd.show();
	}

	/**
	 * Resume, Pause and Destroy are forwarded from the activity lifecycle, and each does nothing
	 * before the banner exists.
	 */
	public void Resume()
	{		
		if(adView != null)
			adView.resume();
	}
	
	public void Pause()
	{		
		if(adView != null)
			adView.pause();
	}
	
	public void Destroy()
	{
		if(adView != null)
			adView.destroy();
	}
	
	/**
	 * Maps the four AdRequest error codes to text. Any other code gives an empty string, which
	 * callers test with isEmpty.
	 */
	private String GetErrorReason(int errorCode)
	{
		String errorReason = "";
		switch(errorCode)
		{
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
		break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
		break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
		break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
		break;
		}
		
		return errorReason;
	}
	
	/**
	 * Math.random()*1000000 truncates to 0..999999, and %5000 leaves 0..4999. Only 4001..4999
	 * pass, which is 999 of 5000 values, so about one call in five tries to show the ad. For
	 * example, 0.4321 gives 432100, and %5000 gives 2100, so no ad is shown.
	 */
	public void RandomDisplayBgServiceRestoreAd()
	{
		int nValue = (int)(Math.random() * 1000000)%5000;
		if(nValue > 4000)
			DisplayBgServiceRestoreAd();
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset. Each digest byte is masked to
	 * 0..255 and left-padded to two hex digits, so byte 0x0A gives "0a" rather than "a". Returns
	 * an empty string if MD5 is unavailable; a null argument throws.
	 */
	public static final String md5(final String s) 
	{
		String rv = "";
		
		try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        rv = hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
		
		return rv;
	}
}
