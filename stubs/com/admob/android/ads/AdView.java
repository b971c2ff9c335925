// Stand-in for the AdMob SDK's banner view: no ad service, no network. It shows a plain black bar
// with a word on it and has its ad once it is attached to a window.
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	AdListener	mAdListener;
	boolean		mHasAd;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("AdMob ad");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setMinHeight(48);
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public boolean hasAd() {
		return mHasAd;
	}

	/**
	 * Reports an ad on attach without any request, unlike AdMob's view, which fetches one first.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHasAd = true;
		if ( mAdListener != null )
			mAdListener.onReceiveAd(this);
	}
}
