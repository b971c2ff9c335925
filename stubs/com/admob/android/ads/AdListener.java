// Stand-in for the AdMob SDK's listener: the callbacks that the app overrides.
package com.admob.android.ads;

public interface AdListener {
	void onReceiveAd(AdView adView);
	void onFailedToReceiveAd(AdView adView);
	void onReceiveRefreshedAd(AdView adView);
	void onFailedToReceiveRefreshedAd(AdView adView);
}
