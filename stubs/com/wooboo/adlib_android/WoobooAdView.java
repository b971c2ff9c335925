// Stand-in for the Wooboo SDK's banner view: no ad service, no network. It shows a plain grey bar
// with a word on it.
package com.wooboo.adlib_android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class WoobooAdView extends TextView {

	/**
	 * Never loads an ad, unlike Wooboo's view, which fetches them.
	 */
	public WoobooAdView(Context context, String publisherId, int backgroundColor, int textColor,
			boolean testing, int refreshSeconds) {
		super(context);
		setText("Wooboo ad");
		setTextColor(textColor);
		setBackgroundColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
		setMinHeight(48);
	}
}
