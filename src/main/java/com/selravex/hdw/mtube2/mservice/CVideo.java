/*
 * Holds one playlist entry's metadata in public fields with getters. Identity is the video id
 * alone, since equals and hashCode compare only mVideoID, so entries sharing an id count as the
 * same in collections even if other fields differ. toString writes selected fields, each followed
 * by MTUBE_DIVIDER.
 */
package com.selravex.hdw.mtube2.mservice;

public class CVideo
{
	/**
	 * Appended after every field in toString, including the last one.
	 */
	public static final String MTUBE_DIVIDER = "%69MT_Sep%69";
	public String mTitle;
	public String mDuration;
	public String mVideoID;
	public String mRtspUrl;
	/**
	 * The no-argument constructor leaves this at the Java default of 0.
	 */
	public long mDurationMillis;
	public int mItemId;
	public boolean mIsChecked;
	public boolean mCanNotBgPlay;
	/**
	 * -1 marks an unset position in both constructors.
	 */
	public int mPosition;
	
	public CVideo () 
	{
		mItemId = 0;
		mTitle = "";
		mDuration = "";
		mVideoID = "";
		mRtspUrl = "";
		mIsChecked = false;
		mCanNotBgPlay = false;
		mPosition = -1;
	}
	
	public CVideo(String title, String duration, String videoID) 
	{
		mTitle = title;
		mDuration = duration;
		mVideoID = videoID;
		mRtspUrl = "";
		mItemId = 0;
		mDurationMillis = 0;
		mIsChecked = false;
		mCanNotBgPlay = false;
		mPosition = -1;
	}
	
	public String getTitle() 
	{
		return mTitle;
	}
	
	public String getDuration() 
	{
		return mDuration;
	}
	
	public String getVideoID() 
	{
		return mVideoID;
	}
	
	public boolean isEnabled() 
	{
		return true;
	}

	public long getDurationMillis() 
	{
		return mDurationMillis;
	}
	
	public boolean isChecked() 
	{
		return mIsChecked;
	}
	
	public int getItemId()
	{
		return mItemId;
	}
	
	public String getmRtspUrl() 
	{
		return mRtspUrl;
	}
	
	public int getPosition() 
	{
		return mPosition;
	}
	
	public void setPosition(int pos)
	{
		 mPosition = pos;
	}
	
	/**
	 * Copies the metadata but sets mItemId to 0 and keeps the constructor's mPosition of -1 and
	 * mCanNotBgPlay of false, so the copy carries no list position.
	 */
	public CVideo clone() 
	{
		CVideo item = new CVideo (mTitle, mDuration, mVideoID);
		item.mItemId = 0;
		item.mDurationMillis = mDurationMillis;
		item.mIsChecked = mIsChecked;
		item.mRtspUrl = mRtspUrl;
		return item;
	}	
	
	public boolean equals(Object object) 
	{
		// A non-CVideo argument throws ClassCastException instead of returning false; hashCode
		// below matches it.
		CVideo kItem = (CVideo)object;
		boolean bRet = false;
		
		if (kItem != null && mVideoID != null && kItem.mVideoID != null) 
		{
			bRet = mVideoID.equals(kItem.mVideoID);
		}
		return bRet;
	}
	
	public int hashCode()
	{
		return mVideoID != null ? mVideoID.hashCode() : 0;
	}
	
	/**
	 * mPosition, mDurationMillis and mCanNotBgPlay are left out. For example, with D as the
	 * divider, id "a", item 3, title "t", duration "1:00", an empty URL and unchecked give
	 * aD3DtD1:00DDfalseD.
	 */
	public String toString() 
	{
		return	mVideoID + MTUBE_DIVIDER +
				String.valueOf(mItemId) + MTUBE_DIVIDER +
				mTitle + MTUBE_DIVIDER +
				mDuration + MTUBE_DIVIDER +
				mRtspUrl + MTUBE_DIVIDER +
				mIsChecked + MTUBE_DIVIDER;
	}
}
