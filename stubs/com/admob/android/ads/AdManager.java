// Stand-in for the AdMob SDK's settings: it keeps the publisher id it is given.
package com.admob.android.ads;

public class AdManager {

	static String	sPublisherId;

	public static void setPublisherId(String publisherId) {
		sPublisherId = publisherId;
	}
}
