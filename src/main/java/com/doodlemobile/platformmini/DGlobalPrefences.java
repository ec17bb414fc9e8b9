/*
 * Keeps app-wide settings in one private SharedPreferences file, using static fields and methods.
 * Everything depends on mContext, which only the constructor sets, so an instance must be built
 * before any setter or file-reading getter runs. Some getters return values cached by the
 * constructor, while others reread the file on every call. Each setter writes with commit(). The
 * class also tracks a daily bonus streak from Unix timestamps and gives time-zone offsets.
 */
package com.doodlemobile.platformmini;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.TimeZone;

public class DGlobalPrefences {

    private static final String FILE_DM_PREFERENCES = ".dmgames_prefs";

	public static long serverTime;
	/**
	 * Seconds in a day (86400), so the bonus methods treat UnixTime as seconds. HOUR below is in
	 * milliseconds, matching getRawOffset().
	 */
	private static final long DAY = 24 * 60 * 60;
	private static final int HOUR = 60 * 60 * 1000;
	private static Context mContext = null;
	// 保存键
	private static final String KEY_ISFIRSTOPEN = "isfirstopen";
	private static final String KEY_APPVERSIONCODE = "appversioncode";
	public static final String FVtail = "&referrer=utm_source%3DFV_";
	public static final String FStail = "&referrer=utm_source%3DFS_";
	private static final String KEY_APPVERSIONNAME = "appversionname";
	private static final String KEY_CONSUMORDERID = "consumorderid";
	private static final String KEY_FULLSCREENGAME = "fullscreengame";
	private static final String KEY_MOREGAMESCACHETIME = "moregamescachetime";
	private static final String KEY_MOREGAMESSHOULDUPDATE = "moregamesshouldupdate";
	private static final String KEY_MOREGAMESUPDATE = "moregamesupdatetime";
	private static final String KEY_WRITE_EXTERNAL_STORAGE = "writeexternalstorage";
	private static final String KEY_LASTSAVED_LOCALTIME = "lastsavedlocaltime";
	private static final String KEY_LASTSAVED_RUNNINGTIME = "lastsavedrunningtime";
	private static final String KEY_LASTSAVED_SERVERTIME = "lastsavedservertime";
	private static final String KEY_LASTSAVED_NETWORKAVILABLE = "lastsavednetworkavilable";
	/**
	 * The constructor loads the first-open, version and more-games fields from the file.
	 * mConsumOrderId, mbWRITE_EXTERNAL_STORAGE and mFullScreenShowTimes are only refreshed by
	 * their getters.
	 */
	private static boolean mFirstOpen = true;
	private static Integer mAppVersionCode = -1;
	private static String mAppVersionName = null;
	private static String mConsumOrderId = "";
	private static long mMoreGamesCacheTime = -1;
	private static boolean mIsMoreGamesShouldReload = false;
	private static boolean mbWRITE_EXTERNAL_STORAGE = false;
	private static int mFullScreenShowTimes = 0;
	private static String mMoreGamesUpdateTime = null;
	
	public static int GetTimeZoneOffsetSecond() {
		// getRawOffset() leaves out daylight saving, so the result is the standard offset in
		// seconds.
		return TimeZone.getDefault().getRawOffset() / 1000;
	}
	public static int GetTimeZoneOffsetMills () {
		return TimeZone.getDefault().getRawOffset();
	}
	
	public static int GetTimeZone() {
		// Integer division truncates toward zero: +5:30 gives 19800000 / 3600000 = 5, and -3:30
		// gives -3.
		int time_zone = TimeZone.getDefault().getRawOffset() / HOUR;

		System.out.println("time_zone: " + time_zone + "  Unix TimeStamp: "
				+ System.currentTimeMillis());
		return time_zone;
	}
	
	
	private static int bonusCount;
	private static long bonusTime;

	public static void  SetBonusDay(long UnixTime){
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		if(UnixTime==-1)
			return ;
		// Counts whole days from the streak start to UnixTime. A claim counts only when this span
		// is exactly one more than bonusCount. Example: a start on day 100 with count 2 advances
		// on day 103.
		long day = UnixTime / DAY- bonusTime / DAY;
		Log.e("123", "daySpan: "+day);
		// With the same start, day 105 gives a span of 5, which is over 3. The streak then
		// restarts at UnixTime with count 0. Spans at or below count do nothing.
		if(day > bonusCount +1){
			  bonusCount=0;
			  bonusTime= UnixTime;
			  prefs.edit().putInt("BonusCount",bonusCount).commit() ;
			  // The count and time are committed in two separate edits.
			  prefs.edit().putLong("BonusTime",bonusTime).commit() ;
		}		
		else if(day == bonusCount +1) {
			bonusCount++;
			prefs.edit().putInt("BonusCount",bonusCount).commit() ;
		}
		
	  }
	
	/**
	 * Does the same day arithmetic as SetBonusDay but stores nothing. It returns 0 for a broken
	 * streak and -1 when the next day is not yet due or UnixTime is -1.
	 */
	public static int GetBonusDayCount(long UnixTime){
		if(UnixTime==-1)
			return -1;
		long day = UnixTime / DAY- bonusTime / DAY;		
		int count = bonusCount;
		if(day > count +1){			
			return 0;
		}		
		else if(day == count +1) {
			count++;
			
		}else{
			return -1;
		}
		// Example: count 6 on its due day gives 7 % 7 = 0, the same value as a broken streak.
		return count % 7;		
	  }
	
	
	public static int GetBonusAlreadyGet(){
		// Returns the raw stored count, not reduced modulo 7.
		return bonusCount;
		
	}
	
	
	
	
	public DGlobalPrefences(Context context) {		
		if(context==null)
		{
			// Fails fast here, since every static accessor relies on mContext.
			throw new RuntimeException("SharedPreferences init failed: context can't be null");
		}
		mContext = context;
		
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		mFirstOpen = prefs.getBoolean(KEY_ISFIRSTOPEN, true);
		// Stores false for the next launch; mFirstOpen keeps this launch's answer.
		if(isFirstOpen()){
			prefs.edit().putBoolean(KEY_ISFIRSTOPEN, false).commit();
		}
		mAppVersionCode = prefs.getInt(KEY_APPVERSIONCODE, -1);
		mAppVersionName = prefs.getString(KEY_APPVERSIONNAME, null);
		mMoreGamesCacheTime = prefs.getLong(KEY_MOREGAMESCACHETIME, -1);
		mIsMoreGamesShouldReload = prefs
				.getBoolean(KEY_MOREGAMESSHOULDUPDATE, false);
		mMoreGamesUpdateTime = prefs.getString(KEY_MOREGAMESUPDATE, null);
		// With bonusTime 0, the first SetBonusDay sees a span of UnixTime / DAY. For any time two
		// or more days after the epoch, this resets the streak and records that time.
		bonusCount = prefs.getInt("BonusCount", 0);
		bonusTime = prefs.getLong("BonusTime", 0);
		// Each new instance reloads the static state and sets serverTime back to 0.
		serverTime =0;
	}

	public static boolean getPermission_WRITE_EXTERNAL_STORAGE() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		// Reads the file on each call and refreshes the cached field as it does so.
		return mbWRITE_EXTERNAL_STORAGE = prefs.getBoolean(
				KEY_WRITE_EXTERNAL_STORAGE, false);
	}

	public static void setPermission_WRITE_EXTERNAL_STORAGE(boolean isgranted) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		// Only the file is written; the cached field catches up on the next get.
		prefs.edit().putBoolean(KEY_WRITE_EXTERNAL_STORAGE, isgranted)
				.commit();
	}

	public static boolean isFirstOpen() {		
		return mFirstOpen;
	}

	public static void setIsFirstOpen(boolean isFirst) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		mFirstOpen = isFirst;
		prefs.edit().putBoolean(KEY_ISFIRSTOPEN, mFirstOpen).commit();
	}

	public static int getAppVersionCode() {	
		
		return mAppVersionCode;
	}

	public static void setAppVersionCode(int appVersonCode) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		mAppVersionCode = appVersonCode;
		prefs.edit().putInt(KEY_APPVERSIONCODE, mAppVersionCode)
				.commit();
	}

	public static String getAppVersionName() {		
		
		return mAppVersionName;
	}

	public static void setAppVersionName(String versionname) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		mAppVersionName = versionname;
		prefs.edit().putString(KEY_APPVERSIONNAME, mAppVersionName)
				.commit();
	}

	public static String getConsumOrderId() {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		// The default here is null, even though the field starts as "". The setter below writes
		// only the file.
		mConsumOrderId = prefs.getString(KEY_CONSUMORDERID, null);
		return mConsumOrderId;
	}

	public static void setConsumOrderId(String consumOrderId) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		prefs.edit().putString(KEY_CONSUMORDERID, consumOrderId).commit();
	}

	public static int getFullScreenShowTimes(String webSite) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		// The webSite string is itself the key, stored in the same file as the fixed keys, with 0
		// as the default.
		mFullScreenShowTimes = prefs.getInt(webSite, 0);
		return mFullScreenShowTimes;
	}

	public static void setFullScreenShowTimes(String webSite, int showTimes) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		prefs.edit().putInt(webSite, showTimes).commit();
	}

	public static long getMoreGamesCacheTime() {
		return mMoreGamesCacheTime;
	}

	public static void setMoreGamesCacheTime(long time) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		mMoreGamesCacheTime = time;
		prefs.edit().putLong(KEY_MOREGAMESCACHETIME, mMoreGamesCacheTime)
				.commit();
	}

	public static boolean getMoreGamesReload() {
		return mIsMoreGamesShouldReload;
	}

	public static void setMoreGamesReload(boolean shouldUpdate) {
		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		// Written to the file first, then to the cache that getMoreGamesReload() returns.
		prefs.edit().putBoolean(KEY_MOREGAMESSHOULDUPDATE, shouldUpdate)
				.commit();
		mIsMoreGamesShouldReload = shouldUpdate;
	}

	public static String getMoreGamesUpdateTime() {
		return mMoreGamesUpdateTime;
	}

	public static void setMoreGamesUpdateTime(String time) {

		SharedPreferences prefs = mContext.getSharedPreferences(
				FILE_DM_PREFERENCES, Context.MODE_PRIVATE);
		prefs.edit().putString(KEY_MOREGAMESUPDATE, time)
				.commit();
		mMoreGamesUpdateTime = time;
	}
}
