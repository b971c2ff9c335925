/*
 * Robolectric tests of NowisAdView, the banner area inside Main: which banners it adds, the stats
 * it reports, when a release on the game page brings up the ad prompt, and what an ad click
 * changes. The prompt is driven by calling the page's touch listener directly. The static start
 * time and click count are cleared before each test because they outlive each Main in the process.
 */
package com.oblevel.game.NowisAdController;

import static com.oblevel.game.Android133djhohosdancepartyc0.MainTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.oblevel.game.Android133djhohosdancepartyc0.Launch;
import com.oblevel.game.Android133djhohosdancepartyc0.Main;
import com.oblevel.game.Android133djhohosdancepartyc0.R;
import com.wooboo.adlib_android.WoobooAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NowisAdViewTest {

	Main main;
	NowisAdView adView;
	WebView webView;

	@Before
	public void firstAdViewOfTheProcess() {
		// Without this reset, one test's start time or ad click would change whether the next test
		// prompts.
		NowisAdView.mInitTime = null;
		NowisAdView.admobClickCount = 0;
	}

	void start() {
		main = Launch.start().get();
		adView = (NowisAdView) main.findViewById(R.id.ad_nowis);
		webView = (WebView) main.findViewById(R.id.webview);
	}

	/** A press at (10,20) released at (30,40): whether the page's listener swallowed the release. */
	boolean tapPage(MotionEvent release) {
		// Calls the listener the page holds instead of dispatching the event, so its return value
		// can be checked.
		View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
		listener.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		return listener.onTouch(webView, release);
	}

	static int rule(View view, int verb) {
		// RelativeLayout keeps one entry per verb: TRUE for a boolean rule, the anchor's id for
		// BELOW, and 0 when the rule is unset.
		return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[verb];
	}

	@Test
	public void adsShowBothBannersAndReportTheAd() {
		start();
		assertEquals(2, adView.getChildCount());
		assertTrue(adView.getChildAt(0) instanceof WoobooAdView);
		assertTrue(adView.getChildAt(1) == adView.mAdmobAdView);
		// The AdMob bar comes second and is pinned to the bottom; it reports its ad on attach,
		// which sends the received_ad stat.
		assertEquals(RelativeLayout.TRUE, rule(adView.mAdmobAdView, RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertTrue(logged("action=received_ad&"));
		// The ad request names admob as the ad id and uses the default channel.
		assertTrue(logged("?game_id=game&ad_id=admob&channel_id=default&region_id="));
	}

	@Test
	public void adsOffShowNoBannerAndNoPrompt() {
		Launch.meta().putBoolean("NOWIS_SHOW_AD", false);
		start();
		// A start time far in the past, so only NOWIS_SHOW_AD false can explain the missing
		// prompt.
		NowisAdView.mInitTime = new Date(0);
		assertEquals(0, adView.getChildCount());
		assertFalse(tapPage(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void releaseOnThePagePromptsOnceTheWaitIsOver() {
		start();
		MotionEvent release = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0);
		// Within the wait the release is not swallowed, but the listener moves it to the press
		// point: (30,40) comes back as (10,20).
		assertFalse(tapPage(release));
		assertEquals(10f, release.getX(), 0f);
		assertEquals(20f, release.getY(), 0f);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Thirty-one seconds ago is past the wait, so this release is swallowed and opens the
		// prompt.
		NowisAdView.mInitTime = new Date(System.currentTimeMillis() - 31000);
		assertTrue(tapPage(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(NowisAdView.strings_en[0], shadowOf(dialog).getTitle());
		assertEquals(NowisAdView.strings_en[1], shadowOf(dialog).getMessage());
		assertTrue(logged("action=prompt_ad&"));
		// Prompting moves the ad area to the bottom and scrolls the page to its end.
		assertEquals(RelativeLayout.TRUE, rule(adView, RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals("javascript:scrollTo(0, document.body.scrollHeight)", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "zh")
	public void promptSpeaksChinese() {
		start();
		NowisAdView.mInitTime = new Date(0);
		// With the zh locale the prompt uses strings_zh; shouldPromptAd shows the dialog as well
		// as returning true.
		assertTrue(adView.shouldPromptAd(main));
		assertEquals(NowisAdView.strings_zh[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void adClickHidesTheBannerAndEndsThePrompts() {
		start();
		adView.mAdmobAdView.performClick();
		assertEquals(View.GONE, adView.mAdmobAdView.getVisibility());
		assertTrue(logged("action=click_ad&"));
		assertEquals("javascript:scrollTo(0, 0)", shadowOf(webView).getLastLoadedUrl());
		assertEquals(R.id.webview, rule(adView, RelativeLayout.BELOW));
		// Even with the wait long over no prompt follows, so one click ends prompting in this
		// process; that is why the setup resets the click count.
		NowisAdView.mInitTime = new Date(0);
		assertFalse(adView.shouldPromptAd(main));
	}
}
