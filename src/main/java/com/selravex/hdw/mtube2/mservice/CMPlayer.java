/*
 * Wraps one shared MediaPlayer that plays CVideo items, either from a stream URL the item already
 * carries or from one looked up on a worker thread. Play and Prepare first cancel any earlier
 * lookup task. They then call the synchronous Play(String) or Prepare(String), or start
 * CTestPlayTask. That task fetches the watch page, extracts the stream list and picks a URL by
 * quality. It then resets and prepares the player itself, and starts it when asked to. The
 * position field is shared, so an offset set through setCurPosition or Play(item, time) is applied
 * by whichever path starts playback. Initialize or setMediaPlayer must run before the forwarding
 * methods, which call the player directly.
 */
package com.selravex.hdw.mtube2.mservice;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import com.selravex.hdw.mtube2.CAppData;
import com.selravex.hdw.mtube2.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class CMPlayer
{
	private static volatile CMPlayer mInstance=null;
	/**
	 * Returns the shared instance, creating a new one on first use or after destroy or
	 * releaseInstance has cleared it.
	 */
	public static CMPlayer Get()
	{
		if(mInstance==null)
		{
			synchronized (CMPlayer.class)
			{
				mInstance= new CMPlayer();
			}
		}
		return mInstance;
	}
	
	/**
	 * Releases the native player and clears the singleton so that the next Get builds a fresh one;
	 * Get must have been called first.
	 */
	public static void releaseInstance()
	{
		mInstance.release();
		mInstance = null;
	}
	
	/**
	 * Passed to the task as text. "1" means prepare only; "0" means prepare, then seek and start.
	 */
	public static final int FALSE = 0;
	public static final int  TRUE = 1;
	
	private MainActivity mActivity = null;
	private MediaPlayer mMediaPlayer = null;
	private ArrayList<CVideo> mList;
	private ArrayList<CVideo> originList; 
	private CTestPlayTask mTask = null;
	private int position = 0;
	/**
	 * Play sets this to false and Prepare sets it to true. The task receives a string copy when it
	 * starts, so later changes do not affect a running lookup.
	 */
	public boolean mIsPrepare = false;

	public boolean isPlaying()
	{
		if(mMediaPlayer != null)
			return mMediaPlayer.isPlaying();
		else
			return false;
	}

	public void stop()
	{
		mMediaPlayer.stop();
	}

	public void release()
	{
		mMediaPlayer.release();
	}

	public void seekTo(int msec)
	{
		mMediaPlayer.seekTo(msec);
	}

	public void start()
	{
		mMediaPlayer.start();
	}

	public void pause()
	{
		mMediaPlayer.pause();
	}

	public void reset()
	{
		mMediaPlayer.reset();
	}

	public int getCurrentPosition()
	{
		return mMediaPlayer.getCurrentPosition();
	}
	
	public void setCurPosition(int pos)
	{
		position = pos;
	}
	
	/**
	 * A null argument makes the instance fall back to a new MediaPlayer, so the field is not left
	 * null here.
	 */
	public void setMediaPlayer(MediaPlayer mp)
	{
		mMediaPlayer = mp;
		if(this.mMediaPlayer == null)
			this.mMediaPlayer = new MediaPlayer();
	}
	
	public void cancelTaskBackground()
	{
		if(mTask != null)
			mTask.cancel(true);
	}

	public MediaPlayer getMediaPlayer()
	{
		return mMediaPlayer;
	}

	public void Initialize(Context context)
	{
		this.mActivity = (MainActivity)context;
		if(this.mMediaPlayer == null)
			this.mMediaPlayer = new MediaPlayer();
	}
	
	/**
	 * Drops every reference without releasing the player, and clears the singleton so that the
	 * next Get starts from scratch.
	 */
	public void destroy()
	{
		this.mMediaPlayer = null;
		this.mActivity = null;
		this.mList = null;
		this.originList = null;
		this.position = 0;
		this.mTask = null;
		mInstance = null;
	}

	/**
	 * Resumes the source that is already set, from the stored position. Any exception, such as one
	 * thrown by an unprepared player, is reported through CAppData's
	 * PrintMessageNotPlayAndNextVideoPlay.
	 */
	public void Play()
	{
		try
		{
			mMediaPlayer.seekTo(position);
			mMediaPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			CAppData.Get().PrintMessageNotPlayAndNextVideoPlay();
		}
	}

	/**
	 * Runs reset, setDataSource and prepare on the calling thread, and prepare blocks until the
	 * source is ready. Only an IOException calls the CAppData message; the other listed exceptions
	 * are only printed.
	 */
	public void Play(String paramUrl)
	{
		mIsPrepare = false;
		try
		{
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(MainActivity.mMainActivity, Uri.parse(paramUrl));
			mMediaPlayer.prepare();
			// A position of zero skips the seek, so playback starts from the beginning.
			if(position != 0)
				seekTo(position);
			mMediaPlayer.start();
		} 
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} 
		catch (SecurityException e)
		{
			e.printStackTrace();
		} 
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			CAppData.Get().PrintMessageNotPlayAndNextVideoPlay();
		}
	}
	
	/**
	 * Treats null, an empty string and the literal text "null" alike as no URL.
	 */
	public boolean IsExistRtspUrl(final CVideo item)
	{
		if(item.mRtspUrl != null && !item.mRtspUrl.isEmpty() && !item.mRtspUrl.equals("null"))
			return true;
		
		return false;
	}

	public boolean Play(final CVideo videoItem, int nTimeTrack)
	{
		position = nTimeTrack;
		return Play(videoItem);
	}
	
	/**
	 * Returns true when playback was started synchronously from the stored URL, and false when a
	 * background lookup was started instead; false does not mean the video failed.
	 */
	public boolean Play(final CVideo videoItem)
	{
		mIsPrepare = false;
		// An earlier lookup task is cancelled, so it no longer drives the shared player.
		cancelTaskBackground();
		if(mTask != null)
			mTask = null;
		
		if(IsExistRtspUrl(videoItem))
		{
			Play(videoItem.mRtspUrl);
			return true;
		}
		else
		{
			mTask = new CTestPlayTask(mActivity);
			// mIsPrepare was just set to false, so the task always receives "0" here and will seek
			// and start once the source is prepared.
			mTask.execute(videoItem.getVideoID(), videoItem.getmRtspUrl(), mIsPrepare ? String.valueOf(CMPlayer.TRUE) : String.valueOf(CMPlayer.FALSE));
			return false;
		}
	}
	
	public void Prepare(final CVideo videoItem)
	{
		mIsPrepare = true;
		// Items already marked with mCanNotBgPlay return at once, without touching the player or
		// any running task.
		if(videoItem.mCanNotBgPlay)
			return;
		
		cancelTaskBackground();
		if(mTask != null)
			mTask = null;
		
		if(videoItem.mRtspUrl != null && !videoItem.mRtspUrl.isEmpty() && !videoItem.mRtspUrl.equals("null"))
		{
			if(!Prepare(videoItem.mRtspUrl))
			{
				// 백그라운드 재생 불가를 기록
				videoItem.mCanNotBgPlay = true;
			}
		}
		else
		{
			mTask = new CTestPlayTask(mActivity);
			// Here the flag is always "1", so the task prepares the source but leaves starting to
			// a later Play().
			mTask.execute(videoItem.getVideoID(), videoItem.getmRtspUrl(), mIsPrepare ? String.valueOf(CMPlayer.TRUE) : String.valueOf(CMPlayer.FALSE));
		}
	}
	
	/**
	 * Returns false if any of the four caught exceptions occurs during reset, setDataSource or
	 * prepare. The player is never started here.
	 */
	public boolean Prepare(String paramUrl)
	{
		boolean bRet = true;
		mIsPrepare = true;
		try
		{
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(MainActivity.mMainActivity, Uri.parse(paramUrl));
			mMediaPlayer.prepare();
		} 
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			bRet = false;
		} 
		catch (SecurityException e)
		{
			e.printStackTrace();
			bRet = false;
		} 
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			bRet = false;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * One entry of the stream list parsed by requestGet. Fields not found stay as empty strings,
	 * and requestGet never fills mExt.
	 */
	class SVideo
	{
		public String mType = "";
		public String mUrl = "";
		public String mItag = "";
		public String mQuality = "";
		public String mExt = "";

		SVideo()
		{
			mType = "";
			mUrl = "";
			mItag = "";
			mQuality = "";
			mExt = "";
		}

		SVideo(String ext, String type, String url)
		{
			mType = type;
			mUrl = url;
			mItag = "";
			mQuality = "";
			mExt = ext;
		}

		SVideo(String ext, String type, String url, String itag, String quality)
		{
			mType = type;
			mUrl = url;
			mItag = itag;
			mQuality = quality;
			mExt = ext;
		}
	};

	/**
	 * Runs the stream lookup and player preparation off the main thread. The params are the video
	 * ID, a known URL (which may be null or "null") and the prepare flag as "0" or "1".
	 */
	private class CTestPlayTask extends AsyncTask<String, Void, Boolean>
	{
		public static final int VIDEO_FORMAT_LOW = 17;
		public static final int VIDEO_FORMAT = 18;
		public static final int VIDEO_FORMAT_MEDIUM = 36;

		public static final String YOUTUBE_INFORMATION = "http://www.youtube.com/watch?v=";

		public static final int DCONNECTION_TIMEOUT = 5000;

		private Context mContext;

		public CTestPlayTask(Context context)
		{
			this.mContext = context;
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean bRet = false;
			String videoId = params[0];
			String kItemUrl = params[1];
			// Integer.parseInt throws for anything but a numeric string, so callers pass the TRUE
			// or FALSE constant as text.
			int isPrepare = Integer.parseInt(params[2]);
			
			String url = "";
			
			if(kItemUrl == null || kItemUrl.isEmpty() || kItemUrl.equals("null"))
				url = getRtsp(videoId);
			else
				url = kItemUrl;
			
			// If the task was cancelled or the lookup gave no URL, the player is left untouched
			// and the task returns false.
			if(!isCancelled() && url != null && !url.isEmpty())
			{
				try
				{
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mContext, Uri.parse(url));
					// The URL is stored in CAppData before prepare, so it is kept even if
					// preparing then fails.
					CAppData.Get().SetCurVideoRtspUrl(url);
					mMediaPlayer.prepare();

					if(isPrepare == CMPlayer.FALSE)
					{
						// Reads the shared position at this moment, so a setCurPosition call made
						// while the page was loading changes where playback begins.
						mMediaPlayer.seekTo(position);
						mMediaPlayer.start();
					}
					
					bRet = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					bRet = false;
				}
			}

			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// AsyncTask skips onPostExecute for a cancelled task. A failure is reported only when
			// the control bar position is not -1.
			if(result == false && CAppData.Get().getControlBar().GetPosition() != -1)
			{
				CAppData.Get().PrintMessageNotPlayAndNextVideoPlay();
			}
		}

		/**
		 * Returns the first "medium" URL, else the first "small" one, else the first entry's URL.
		 * For example, small, medium and hd720 give the medium URL; small and hd720 give small;
		 * hd720 alone gives hd720. Returns an empty string when no list was parsed or the list is
		 * empty.
		 */
		private String getRtsp(String videoId)
		{
			// The system property mtube.watch.url, if set, replaces the default watch-page prefix.
			// The video ID is appended to the prefix as is.
			String sURL = System.getProperty("mtube.watch.url", YOUTUBE_INFORMATION) + videoId;
			String rtsp = "";
			try
			{
				ArrayList<SVideo> kUriList = requestGet(sURL);
				if (kUriList != null)
				{
					if (!kUriList.isEmpty())
					{
						Iterator<SVideo> itor = kUriList.iterator();

						SVideo kVideo = null;

						rtsp = null;

						// prefer medium quality
						while (itor.hasNext())
						{
							kVideo = itor.next();
							if (kVideo.mQuality.equals("medium"))
							{
								rtsp = kVideo.mUrl;
								break;
							}
						}

						// fall back to small quality
						if (rtsp == null)
						{
							itor = kUriList.iterator();
							while (itor.hasNext())
							{
								kVideo = itor.next();
								if (kVideo.mQuality.equals("small"))
								{
									rtsp = kVideo.mUrl;
									break;
								}
							}
						}

						// fall back to the first stream
						if (rtsp == null)
						{
							itor = kUriList.iterator();
							while (itor.hasNext())
							{
								kVideo = itor.next();
								rtsp = kVideo.mUrl;
								break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return rtsp;
		}

		public ArrayList<SVideo> requestGet(String paramString) throws Exception
		{
			BasicHttpParams kBasicHttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(kBasicHttpParams, DCONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(kBasicHttpParams, DCONNECTION_TIMEOUT);
			DefaultHttpClient kHttpClient = new DefaultHttpClient(kBasicHttpParams);
			kHttpClient.getParams().setParameter("http.useragent", "Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B329 Safari/8536.25");

			HttpGet kHttpGet = new HttpGet(paramString);
			HttpResponse kHttpResponse;
			HttpEntity kHttpEntity;
			InputStream kInputStream;
			StringBuilder kBuilder;
			InputStreamReader kInputStreamReader;
			BufferedReader kReader;

			try
			{
				kHttpResponse = kHttpClient.execute(kHttpGet);
				kHttpEntity = kHttpResponse.getEntity();
				kInputStream = kHttpEntity.getContent();

				kInputStreamReader = new InputStreamReader(kInputStream, "UTF-8");
				kReader = new BufferedReader(kInputStreamReader);
				kBuilder = new StringBuilder();

				ArrayList<SVideo> kArrayList = new ArrayList<SVideo>();
				// Each line is appended to the buffer, and the whole buffer is searched again, so
				// the marker and the closing bracket may arrive on different lines. A match at
				// index 0 is rejected because of the < 1 test. At end of stream readLine returns
				// null; if the section is still incomplete, the method returns null.
				while (true)
				{
					String line = kReader.readLine();
					kBuilder.append(line);
					int nStartPos = kBuilder.indexOf("fmt_stream_map\\\": [");
					int nEndPos = kBuilder.indexOf("]", nStartPos);

					if (nStartPos < 1 || nEndPos < 0 || nStartPos >= nEndPos)
					{
						if(line == null)
						{
							return null;
						}
						
						continue;
					}

					String temp = "fmt_stream_map\\\": [";
					
					// Takes the text between the marker and the first ']' after it, then wraps
					// that text in brackets to form a JSON array.
					String sResult = kBuilder.substring(nStartPos + temp.length(), nEndPos);

					sResult.trim();

					sResult = "[" + sResult + "]";

					// Removes the page's escaping in this order: doubled backslashes, then escaped
					// quotes, then escaped slashes. For example, {\"itag\": 18} becomes {"itag":
					// 18}.
					sResult = sResult.replace("\\\\", "\\");
					sResult = sResult.replace("\\\"", "\"");
					sResult = sResult.replace("\\\\/", "/");

					// Checked before the JSON parse, so a cancelled task returns null without
					// building the list.
					if (isCancelled())
						return null;

					JSONArray kJSONArray = new JSONArray(sResult);
					JSONObject kJSONObject;
					Iterator<String> itor;
					String sValue;
					String sKey;

					for (int i = 0; i < kJSONArray.length(); i++)
					{
						kJSONObject = kJSONArray.getJSONObject(i);
						SVideo kVideo = new SVideo();
						itor = kJSONObject.keys();

						// Copies only type, itag, quality and url; other keys are ignored. next is
						// called before hasNext, so an empty object throws, and the outer catch
						// turns that into a null result.
						while (true)
						{
							sKey = itor.next();
							sValue = kJSONObject.getString(sKey);

							if (sKey.equals("type"))
								kVideo.mType = sValue;
							else if (sKey.equals("itag"))
								kVideo.mItag = sValue;
							else if (sKey.equals("quality"))
								kVideo.mQuality = sValue;
							else if (sKey.equals("url"))
								kVideo.mUrl = sValue;

							if (itor.hasNext() == false)
								break;
						}

						kArrayList.add(kVideo);
					}

					// Returns on the first complete match, so only the first stream map on the
					// page is used.
					return kArrayList;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Closes the response stream and the connection with the client.
				kHttpClient.getConnectionManager().shutdown();
			}

			return null;
		}

		protected void onPostExecute(boolean bRet)
		{
			return;
		};
	}
}
