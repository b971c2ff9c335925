/*
 * Shows two banners, Wooboo first and then AdMob, both at the bottom edge, when the app meta-data
 * turns ads on, and decides when to show a dialog asking the user to click the AdMob banner. The
 * constructor reads meta-data, records the start time and loads the ads. The AdMob publisher id
 * comes from a server request whose handler sets it. Click, receive and prompt events are reported
 * through NowisStat, which must already be initialised for them to be sent. Static fields hold the
 * start time, wait time and click count for every instance, so a later view keeps the first view's
 * clock.
 */
package com.oblevel.game.NowisAdController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.wooboo.adlib_android.WoobooAdView;

import java.util.Date;

public class NowisAdView extends RelativeLayout {


	
	/**
	 * Created only when ads are shown and stays null otherwise, which shouldPromptAd checks before
	 * using it.
	 */
	AdView				mAdmobAdView;
	WoobooAdView		mWoobooAdView;
	
	// Encoded values, decoded with NowisStringEncoder.pop()
	String				adMobId = "0c505a0a5107454058505a0c5f504b";
	String				woobooMobId = "0e0008515750161558535b0f5201404c0c070c50575211450e575a0f02544b4d";
	String				getCodeUrl = "05151a195c4a5c031a164008150d1f1114150b0a0e4b101b004e09080b005c1308152f0d250a171143110619";
	
	/**
	 * Static and set once, by the first view built in the process; shouldPromptAd measures the
	 * wait from this moment.
	 */
	static Date			mInitTime = null;
	/**
	 * Counts AdMob clicks across all instances; any nonzero value stops further prompts.
	 */
	static int			admobClickCount = 0;
	/**
	 * The wait in seconds before a prompt is allowed; a nonzero NOWIS_WAIT_TIME overwrites this
	 * static for every view.
	 */
	static int			minWaitTime = 30;
	
	Context				mContext;
	AttributeSet		mAttrs;
	
	/**
	 * Optional hook run after the built-in AdMob click handling; null means no hook.
	 */
	OnClickListener		admobOnClickListener;
	
	/**
	 * These ids index both strings_en and strings_zh, so the two arrays must keep the same order
	 * and length.
	 */
	static int string_id_title = 0;
	static int string_id_message = 1;
	static int string_id_ok = 2;
	
	static String [] strings_en = {
		"Click advertisement to support us",
		"Please click on the black advertisement bar at the bottom of this screen to continue playing. We need your support to produce better games",
		"OK"
	};
	
	static String [] strings_zh = {
		"点击广告，支持我们",
		"请点击屏幕底下的黑色的广告栏继续游戏。你们的支持是给我们开发更多好玩游戏的最好的鼓励！",
		"确定"
	};
	
	public NowisAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mAttrs = attrs;
		
		admobOnClickListener = null;
		
		if ( mInitTime == null )
			mInitTime = new Date();
		
		// Zero means the key is missing or unreadable, so the current wait time is kept.
		if (getBundleWaitTime() != 0 ) {
			minWaitTime = getBundleWaitTime();
		}
		
		loadAds();
	}

	public void setAdmobOnClickListener(OnClickListener l)
	{
		admobOnClickListener = l;
	}
	
	private void loadAds()
	{
		// Unless NOWIS_SHOW_AD is true, no banner is added and both ad fields stay null.
		if ( getBundleShowAd() == true )
		{
			// Wooboo is added first, so AdMob, added later at the same bottom edge, draws above
			// it.
			addWoobooAdView();
			addAdmobAdView();
		}
	}
	
	private void addAdmobAdView()
	{
		mAdmobAdView = new AdView(mContext, mAttrs);	
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT 
                );
		
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mAdmobAdView.setLayoutParams(lp);
		addView(mAdmobAdView);
		
		mAdmobAdView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hiding the AdMob banner after a click uncovers the Wooboo banner laid out
				// beneath it.
				mAdmobAdView.setVisibility(View.GONE);
				NowisStat.getInstance().sendStat(NowisStat.action_click_ad);
				
				admobClickCount ++;
				
				if ( admobOnClickListener != null )
					admobOnClickListener.onClick(v);
			}
		});
		
		mAdmobAdView.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveRefreshedAd(AdView adView) {
			}
			
			@Override
			public void onReceiveAd(AdView adView) {
				NowisStat.getInstance().sendStat(NowisStat.action_received_ad);
			}
			
			@Override
			public void onFailedToReceiveRefreshedAd(AdView adView) {
			}
			
			@Override
			public void onFailedToReceiveAd(AdView adView) {
			}
		});
		
		// The handler acts only on responses starting with ad_code and takes the text after the
		// first '='; for example ad_code=abc sets abc, while ad_code= yields an empty id and falls
		// back to the decoded built-in one.
		getPublisherId(getBundleAdPublisher(), getBundleChannelId(), new NowisResponseHandler()
		{
			@Override
			public void handle(String data) {
				Log.d("Nowis", data);
				if (data.startsWith("ad_code")) {
					// Fall back to the built-in publisher id when the server sends none
					String publisher_id = data.substring(data.indexOf('=') + 1);
					if (publisher_id == null || publisher_id.length() == 0){
						publisher_id = NowisStringEncoder.getInstance().pop(adMobId);
					}
					AdManager.setPublisherId(publisher_id);
				}
			}
		});
	}
	
	private void addWoobooAdView()
	{
		String pub_id = NowisStringEncoder.getInstance().pop(woobooMobId);
		mWoobooAdView = new WoobooAdView(mContext,
				pub_id, 0, Color.WHITE, false, 30);
		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT 
                );
		
		// Same bottom rule as the AdMob banner, so the two banners overlap instead of stacking.
		lp.addRule(ALIGN_PARENT_BOTTOM);
		mWoobooAdView.setLayoutParams(lp);
		addView(mWoobooAdView);
		return;	
	}
	
	private void getPublisherId (String ad_id, String channel_id, NowisResponseHandler responseHandler) {

		String game_id = getBundleGameId();
		NowisHttpClient httpClient = new NowisHttpClient();
		
		httpClient.setResponseHandler(responseHandler);
		
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The region is the SIM's ISO country code.
		String region_id = telephonyManager.getSimCountryIso();
		// The query is appended to the decoded base URL, so the body argument is left empty.
		String url = NowisStringEncoder.getInstance().pop(getCodeUrl) + "?" + 
				"game_id=" + game_id + "&" +
				"ad_id=" + ad_id + "&" + 
				"channel_id=" + channel_id + "&" + 
				"region_id=" + region_id;
		
		httpClient.sendHttpRequest(url, "");
			
		return ;
	}
	
	public boolean shouldPromptAd(Activity act)
	{
		// A prompt needs prompts enabled, an AdMob banner that holds an ad, no AdMob click yet,
		// and at least minWaitTime seconds since mInitTime.
		if ( getBundleShowPrompt() == false || mAdmobAdView == null )
			return false;
		
		if ( mAdmobAdView.hasAd() == false ) {
			return false;
		}
		
		if ( admobClickCount!= 0 ) {
			return false;
		}
		
		Date now = new Date();
		if (mInitTime == null )
			return false;
		
		// Seconds become milliseconds; with the default of 30 a prompt is refused at 29000 ms
		// elapsed and allowed at 30000 ms.
		if ( now.getTime() - mInitTime.getTime() < (minWaitTime * 1000))
			return false;
		
		// The dialog is shown before the stat is sent, and true tells the caller that a prompt
		// appeared.
		showAdPrompt(act);
		NowisStat.getInstance().sendStat(NowisStat.action_prompt_ad);
		return true;
	}
	
	/**
	 * The getBundle readers fall back to false, 0 or "" when the package lookup fails or the app
	 * has no meta-data. A missing key gives false, 0 or null.
	 */
	private boolean getBundleShowPrompt() {
		PackageManager pm = mContext.getPackageManager();
		Boolean result = false;
		try {
			Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (bundle != null)
				result =  bundle.getBoolean("NOWIS_SHOW_PROMPT");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private boolean getBundleShowAd() {
		PackageManager pm = mContext.getPackageManager();
		Boolean result = false;
		try {
				Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
				if (bundle != null)
					result =  bundle.getBoolean("NOWIS_SHOW_AD");
		} catch (NameNotFoundException e) {
				e.printStackTrace();
		}
		return result;
	}
	
	private int getBundleWaitTime() {
		PackageManager pm = mContext.getPackageManager();
		int result = 0;
		try {
			Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (bundle != null)
				result = bundle.getInt("NOWIS_WAIT_TIME");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private String getBundleGameId() {
		PackageManager pm = mContext.getPackageManager();
		String result = "";
		try {
			Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (bundle != null)
				result = bundle.getString("NOWIS_GAME_ID");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private String getBundleAdPublisher() {
		PackageManager pm = mContext.getPackageManager();
		String result = "";
		try {
				Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
				if (bundle != null)
					result =  bundle.getString("NOWIS_AD_PUBLISHER");
		} catch (NameNotFoundException e) {
				e.printStackTrace();
		}
		
		return result;
	}
	
	private String getBundleChannelId() {
		PackageManager pm = mContext.getPackageManager();
		String result = "";
		try {
				Bundle bundle = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
				if (bundle != null)
					result =  bundle.getString("NOWIS_CHANNEL_ID");
		} catch (NameNotFoundException e) {
				e.printStackTrace();
		}
		
		return result;
	}
	
	private void showAdPrompt(Activity act)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(act);
		// The dialog is not cancelable, so only the OK button, which does nothing else, closes it.
		alt_bld.setMessage(getString(string_id_message))
		       .setCancelable(false)
		       .setPositiveButton(getString(string_id_ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = alt_bld.create();
		alert.setTitle(getString(string_id_title));
		alert.show();
	}
	
	private String getString(int id)
	{
		
		// Only the language is compared, so zh_CN and zh_TW both get the Chinese texts and every
		// other locale gets English.
		String lang = mContext.getResources().getConfiguration().locale.getLanguage();
		Log.d("Nowis", lang);
		// An id past the last index, such as 3, gives an empty string.
		if ( id > strings_en.length-1)
			return "";
		else
			return (lang.compareTo("zh")==0)?strings_zh[id]:strings_en[id];
	}
}
