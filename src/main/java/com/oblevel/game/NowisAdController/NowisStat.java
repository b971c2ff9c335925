/*
 * Gathers device, region, game and version details once and reports named user actions to a
 * statistics server, and returns decoded links for the more-games and about pages. Callers share
 * one instance through getInstance and must call init with a context before sendStat does
 * anything; until then each report is logged and dropped. Each report joins the cached fields with
 * the live Build values and the given action and remark.
 */
package com.oblevel.game.NowisAdController;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NowisStat {
	
	/**
	 * Created lazily on the first getInstance call and then shared by every caller.
	 */
	protected static NowisStat _instance;
	
	Context			mContext;
	String			mGameId; 
	String			mDeviceId;
	String			mRegionId;
	String			mChannelId;
	/**
	 * False until init reads NOWIS_SHOW_AD; sent as the showAd parameter.
	 */
	boolean			mShowAd;
	String			mVersion;
	
	protected NowisStat()
	{
	}
	
	public static NowisStat getInstance()
	{
		if ( _instance == null )
			_instance = new NowisStat();
		return _instance;
	}
	
	public void init(Context context) {
		mContext = context;
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The device id and SIM country are read once here and reused in every report.
		mDeviceId = telephonyManager.getDeviceId();
		mRegionId = telephonyManager.getSimCountryIso();
		mGameId = "";
		mChannelId = "";
	    PackageManager pm = mContext.getPackageManager();
		try {
			Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Without meta-data the defaults stay: empty ids and ads off.
			if (bundle != null) {
				// A missing key gives null, which string joining later turns into the text null in
				// reports.
				mGameId = bundle.getString("NOWIS_GAME_ID");
				mChannelId = bundle.getString("NOWIS_CHANNEL_ID");
				mShowAd = bundle.getBoolean("NOWIS_SHOW_AD");
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		mVersion = getVersionName();				
    }
	
	private String getVersionName()
	{
		String versionName = "";
		try {
			// The package comes from the context, so this is the hosting app's version; a failed
			// lookup leaves the empty string.
			ComponentName comp = new ComponentName(mContext, NowisStat.class);
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			
		}
		return versionName;
	}
	
	private String getPackageName()
	{
		ComponentName comp = new ComponentName(mContext, NowisStat.class);
		return comp.getPackageName();
	}
	
	/**
	 * Action names passed to sendStat and sent as the action parameter.
	 */
	public static String action_launch = "launch";
	public static String action_received_ad = "received_ad";
	public static String action_prompt_ad = "prompt_ad";
	public static String action_start_game = "start_game";
	public static String action_click_ad = "click_ad";
	public static String action_about_us = "about_us";
	public static String action_help = "help";
	public static String action_more_games = "more_games";
	public static String action_exit = "exit";
	public static String action_uninstall = "uninstall";	
	
	// Encoded URLs, decoded with NowisStringEncoder.pop()
	static String mStatUrl = "05151a195c4a5c1a0216071a1200101c43081d441000010d40060106024b1c060a5b5f59565d435b0c0f0a1b090c175b1e150f1d48151b04";
	static String mMoreUrl = "05151a195c4a5c190c13050c124b121a09130100024b101b004e1d0c0717101c5210532709121a0748535e3d03061b515f51221d02";
	static String mAboutUrl = "05151a195c4a5c1a0216071a01041e11430302060116031b194f0d060b"; 
	

	public void sendStat(String action)
	{
		sendStat(action, "");
	}
	
	public void sendStat(String action, String remark)
	{
		// Reports made before init are dropped after a log line, so nothing is queued.
		if ( mContext == null )
		{
			Log.d("Nowis", "NowisStat is not yet initialized");			
		} else {
			String statUrl = NowisStringEncoder.getInstance().pop(mStatUrl);
			String strShowAd = "true";
			
			if ( !mShowAd ) {
				strShowAd = "false";
			}
			
			// Fields are joined as key=value pairs ending in a trailing '&', and the one-argument
			// overload supplies an empty remark; for example action click_ad gives
			// ...&action=click_ad&...&remark=&.
			String params = 
				"game_id=" + mGameId + "&" +
				"device_id=" + mDeviceId + "&" + 
				"region=" + mRegionId + "&" + 
				"channel=" + mChannelId + "&" + 
				"version=" + mVersion + "&" + 
				"action=" + action + "&" +
				"packageName=" + getPackageName() + "&" +
				"showAd=" + strShowAd + "&" +
				"android_os=" + Build.VERSION.RELEASE + "&" +
				"build_model=" + Build.MODEL + "&" +
				"build_board=" + Build.BOARD + "&" + 
				"build_brand=" + Build.BRAND + "&" + 
				"build_CPU_abi=" + Build.CPU_ABI + "&" + 
				"build_device=" + Build.DEVICE + "&" + 
				"build_display=" + Build.DISPLAY + "&" + 
				"remark=" + remark + "&"; 
			
			// Unlike getPublisherId, the parameters are passed as the second argument instead of
			// being appended to the URL.
			new NowisHttpClient().sendHttpRequest(statUrl, params);
		}
	}
	
	public String getMoreUrl() {
		return NowisStringEncoder.getInstance().pop(mMoreUrl);		
	}
	
	public String getAboutUrl() {
		return NowisStringEncoder.getInstance().pop(mAboutUrl);
	}
	
	/**
	 * Needs init first. Returns null for a missing key and "" when the package lookup fails or
	 * the app has no meta-data.
	 */
	public String getResourceBundle(String key) {
	    PackageManager pm = mContext.getPackageManager();
		String result = "";
		try {
			Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (bundle != null)
				result = bundle.getString(key);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
