/*
 * Static helpers for time formatting, random numbers, MD5 hex digests and package or device
 * identifiers, plus shared constants. Duration text such as "PT1H2M3S" becomes milliseconds.
 * Milliseconds become clock text through ConvertSecondToTime, which fills a caller-supplied
 * SMyTime.
 */
package com.selravex.hdw.mtube2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CMyUtil {

    public static final int DMAXCOUNT_SEARCH_ITEM = 200;
    public static final int NONE_ID = -1;
    public static final String PARENT_ACTIVITY_CLASS = "parent_activity_class";

    private static final int MSG_GET_HD_URL = 1;
    private static final int MSG_START_PLAYBACK = 2;
    private static final int MSG_LOAD_HD_URL = 3;
    private static final int MSG_SAVE_HD_URL = 4;


    public static final int MSG_DESTROY_PLAYER = 14;
    public static final int MSG_PAUSE = 15;


    //region Time

    public static class SMyTime{
        public int nHour;
        public int nMinute;
        public int nSec;

        public SMyTime(int h, int m, int s)
        {
            nHour = h;
            nMinute = m;
            nSec = s;
        }

        public SMyTime()
        {
            nHour = 0;
            nMinute = 0;
            nSec = 0;
        }
    }

    /**
     * Scans for digit runs and reads the character after each run as its unit: H adds hours, M
     * adds minutes, and anything else adds seconds, while characters such as P and T are skipped.
     * Example: "PT1H2M3S" gives 3600+120+3 = 3723 seconds, returned as 3723000 ms.
     */
    public static long parsePTDurationToMillis(char[] dStr){
        int d = 0;
        int i = 0;
        while(i < dStr.length){

            if(Character.isDigit(dStr[i])){
                String digitStr = "";

                do{
                    digitStr += (dStr[i]);
                    i++;
                }while(Character.isDigit(dStr[i]));

                Integer digit = Integer.valueOf(digitStr);

                //hour
                if(dStr[i] == 'H'){
                    d += 3600 * (digit.intValue());
                }
                //min
                else if(dStr[i] == 'M'){
                    d += 60 * (digit.intValue());
                }
                //sec
                else
                    d += digit.intValue();
            }

            // Steps past the unit character after a number, or past a single non-digit.
            i++;
        }

        return d * 1000;
    }

    /**
     * Convert the total seconds to hour, min, sec.
     * @param nTotSec total seconds.
     * @param myTime result parameter
     */
    public static void ConvertSecondToTime(long nTotSec, SMyTime myTime){
        // Example: 3725 seconds gives 1 hour with a remainder of 125, so 2 minutes and 5 seconds.
        int nH = (int) (nTotSec / 3600);
        int nHMod = (int) (nTotSec % 3600);
        int nM = nHMod / 60;
        int nS = nHMod % 60;

        myTime.nHour = nH;
        myTime.nMinute = nM;
        myTime.nSec = nS;
    }

    /**
     *
     * @param totMillis mili sec
     * @return time text
     */
    public static String ConvertToTimeText(long totMillis){
        // Sub-second remainders are dropped, so 3725000 ms formats as "01:02:05", 65000 as "01:05"
        // and 5000 as "00:05"; hours appear only when nonzero.
        long timeSecond = totMillis / 1000;
        String timeText = "";

        SMyTime myTime = new SMyTime();
        ConvertSecondToTime(timeSecond, myTime);

        if(myTime.nHour > 0){
            timeText = String.format("%02d:%02d:%02d", myTime.nHour, myTime.nMinute, myTime.nSec);
        }else if(myTime.nMinute > 0){
            timeText =  String.format("%02d:%02d", myTime.nMinute, myTime.nSec);
        }else{
            timeText =  String.format("00:%02d", myTime.nSec);
        }


        return timeText;
    }

    //endregion
    //region Random

    /**
     * argument nMax + offset > 0
     * @param nMax Max value
     * @param offset Offset from zero
     * @return value between (0+offset) ~ (nMax + offset)
     */
    public static int getRandom(int nMax, int offset) {
        int nResult = 0;

        double dRand = Math.random();
        // Math.random is in [0,1), so for a positive nMax the result runs from offset to nMax +
        // offset - 1; nMax 10 with offset 5 gives 5 to 14.
        nResult = (int) (dRand * nMax) + offset;
        return nResult;
    }

    public static int getRandom(int nMax) {
        int nResult = 0;

        double dRand = Math.random();
        // Same truncation with no offset, giving 0 through nMax - 1 for a positive nMax.
        nResult = (int) (dRand * nMax);
        return nResult;
    }

    //endregion

    /**
     * Get Md5 hash string
     * @param s string to convert
     * @return hash value
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String strResult = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on that encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0-255, and the padding loop keeps
                // each byte at two hex digits, giving 32 characters in all.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            strResult = hexString.toString();
            return strResult;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when MD5 is unavailable, in which case the empty string is returned.
        return strResult;
    }

    /**
     *
     * @param context context
     * @return versionString
     */
    public static String getVersionName(Context context) {
        String sVersion = null;
        try {
           PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            sVersion = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.i("Version", "err NameNotFoundException -> " + e.toString());
        }
        // Null when the package lookup fails.
        return sVersion;
    }

    /**
     *
     * @param context activity context
     * @return androidId
     */
    public static String getAndroidId(Context context) {
        final Uri GSERVICES_CONTENT_URI = Uri
                .parse("content://com.google.android.gsf.gservices");
        final String ANDROID_ID = "android_id";
        String aParams[] = { ANDROID_ID };
        // Queries the content provider for the android_id row; the value is read from the second
        // column.
        Cursor c = context.getContentResolver().query(GSERVICES_CONTENT_URI,
                null, null, aParams, null);

        // Returns an empty string when there is no provider or the query yields no row.
        if (c == null)
            return ("");
        try {
            if (!c.moveToFirst() || c.getColumnCount() < 2)
                return ("");

            // The long value is rendered as lowercase hexadecimal, without padding.
            return Long.toHexString(c.getLong(1));
        } finally {
            // Once the query has returned a cursor, finally closes it on every path, including the
            // early empty-string return.
            c.close();
        }
    }
}
