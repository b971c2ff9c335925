/*
 * Robolectric tests of the Main activity: window setup, the page it loads, the stats it logs, the
 * Flash check, the on-screen keys, the help dialog, pausing and resuming, and asset hashing. Key
 * tests replace the system input service with a proxy that records injected KeyEvents into the
 * keys list, then sync with Main's handler before checking them. Stats are checked through the
 * Nowis log tag, where NowisHttpClient logs every request, so no server is needed.
 */
package com.oblevel.game.Android133djhohosdancepartyc0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.input.IInputManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.oblevel.game.NowisAdController.NowisStringEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Synchronized because the proxy adds events from the thread that injects keys while the test
	 * thread reads and clears the list.
	 */
	final List<KeyEvent> keys = Collections.synchronizedList(new ArrayList<KeyEvent>());
	Main main;

	/**
	 * Searches every message logged under the Nowis tag, including each request's url and params,
	 * for a substring.
	 */
	public static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Nowis"))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; the event goes through normal view
		// dispatch, so the view's touch listener sees it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Starts Main with the system's input service recording the keys injected. */
	Main startRecordingKeys() throws InterruptedException {
		ShadowServiceManager.addBinderService(Context.INPUT_SERVICE, IInputManager.class,
				(IInputManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IInputManager.class },
						(proxy, method, args) -> {
							// Both injectInputEvent variants record their event; boolean methods
							// answer true so callers see success, and everything else answers
							// null.
							if (method.getName().startsWith("injectInputEvent"))
								keys.add((KeyEvent) args[0]);
							return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
						}));
		main = Launch.start().get();
		// Polls until Main's handler is set, since assertKeyPress posts to it; there is no
		// timeout.
		while (main.handler == null)
			Thread.sleep(10);
		return main;
	}

	/** Waits for the presses posted so far, then checks that they make one press of the key. */
	void assertKeyPress(int keyCode) throws InterruptedException {
		// The handler runs messages in order, so once this marker has run, every press posted
		// before it has run too.
		CountDownLatch posted = new CountDownLatch(1);
		main.handler.post(posted::countDown);
		posted.await();
		// Exactly one down and one up of the same code; a stray or doubled press fails here.
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
		assertEquals(keyCode, keys.get(0).getKeyCode());
		assertEquals(keyCode, keys.get(1).getKeyCode());
		// Cleared so that the next check counts from zero.
		keys.clear();
	}

	@Test
	public void launchShowsTheGamePage() {
		Main main = Launch.start().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		WebSettings settings = main.mWebView.getSettings();
		assertTrue(settings.getAllowFileAccess() && settings.getPluginsEnabled() && settings.getJavaScriptEnabled());
		// game_id=game comes from the manifest's meta-data, as startsWithoutMetaData shows by
		// getting an empty game_id.
		assertTrue(logged("game_id=game&") && logged("action=launch&") && logged("action=start_game&"));
		// pop hands back its argument, so this compares against GAME_URL itself.
		assertEquals(NowisStringEncoder.getInstance().pop(Main.GAME_URL), shadowOf(main.mWebView).getLastLoadedUrl());
		for (int id : new int[] { R.id.help, R.id.direction, R.id.action_a })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
	}

	@Test
	public void withoutFlashPlayerOpensTheStoreAndWaits() {
		// Main also accepts com.htc.flash. Installing it a second after setup begins is what lets
		// setup, which waits for a player, return.
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			Launch.installPackage("com.htc.flash");
		}).start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The store intent was started before the wait, so it is already queued when setup
		// returns.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(NowisStringEncoder.getInstance().pop(Main.GAME_FLASH_MARKET_URI)), store.getData());
		assertEquals(NowisStringEncoder.getInstance().pop(Main.GAME_URL), shadowOf(main.mWebView).getLastLoadedUrl());
	}

	@Test
	public void directionPadInjectsTheKeyOfItsQuarter() throws Exception {
		Main main = startRecordingKeys();
		View pad = main.findViewById(R.id.direction);
		// A touch-down alone injects the whole press; the move and up after it add nothing. In
		// these cases (50,10) is up, (50,30) right, (10,50) left and (30,50) down.
		touch(pad, MotionEvent.ACTION_DOWN, 50, 10);
		touch(pad, MotionEvent.ACTION_MOVE, 50, 11);
		touch(pad, MotionEvent.ACTION_UP, 50, 11);
		assertKeyPress(KeyEvent.KEYCODE_DPAD_UP);
		touch(pad, MotionEvent.ACTION_DOWN, 50, 30);
		assertKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 50);
		assertKeyPress(KeyEvent.KEYCODE_DPAD_LEFT);
		touch(pad, MotionEvent.ACTION_DOWN, 30, 50);
		assertKeyPress(KeyEvent.KEYCODE_DPAD_DOWN);

		// These edits come after start and still take effect, so the names are read at each press.
		// JUMP names no key, so the right press injects nothing, and lowercase x still maps to
		// KEYCODE_X.
		Launch.meta().putString("NOWIS_KEY_RIGHT", "JUMP");
		Launch.meta().putString("NOWIS_KEY_LEFT", "x");
		touch(pad, MotionEvent.ACTION_DOWN, 50, 30);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 50);
		assertKeyPress(KeyEvent.KEYCODE_X);
	}

	@Test
	public void aButtonInjectsItsKey() throws Exception {
		Main main = startRecordingKeys();
		// Only the down injects, so the whole down, move, up sequence makes one space press.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			touch(main.findViewById(R.id.action_a), action, 5, 5);
		assertKeyPress(KeyEvent.KEYCODE_SPACE);
	}

	@Test
	public void keysWithoutANameAreHidden() throws Exception {
		// NONE for a single direction hides the whole pad, and a missing NOWIS_KEY_A hides the A
		// button; both edits must come before start.
		Launch.meta().putString("NOWIS_KEY_UP", "NONE");
		Launch.meta().remove("NOWIS_KEY_A");
		Main main = Launch.start().get();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.direction).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.action_a).getVisibility());
	}

	@Test
	public void startsWithoutMetaData() {
		Context app = RuntimeEnvironment.getApplication();
		// Main must start with null meta-data: game_id is sent empty, both controls hide, no
		// banner is added and no prompt is offered.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		Main main = Launch.start().get();
		assertTrue(logged("game_id=&device_id="));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.direction).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.action_a).getVisibility());
		assertEquals(0, main.nowisAdView.getChildCount());
		assertFalse(main.nowisAdView.shouldPromptAd(main));
	}

	@Test
	public void helpOpensOnRelease() {
		Main main = Launch.start().get();
		View help = main.findViewById(R.id.help);
		// The press alone opens nothing; the dialog appears on release.
		touch(help, MotionEvent.ACTION_DOWN, 5, 5);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		touch(help, MotionEvent.ACTION_UP, 5, 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.help_title), shadowOf(dialog).getTitle());
		assertEquals(main.getString(R.string.help_text), shadowOf(dialog).getMessage());
		assertEquals(main.getString(R.string.help_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void pauseAndResumeReachTheWebView() {
		ActivityController<Main> controller = Launch.start();
		// Main has to pass pause and resume to its WebView so the page stops and restarts with the
		// activity.
		controller.pause();
		assertTrue(shadowOf(controller.get().mWebView).wasOnPauseCalled());
		controller.resume();
		assertTrue(shadowOf(controller.get().mWebView).wasOnResumeCalled());
	}

	@Test
	public void fileHashIsTheMd5OfTheAsset() {
		Main main = Launch.start().get();
		// The expected value is the MD5 of the test asset hash.txt, as lowercase hex; a missing
		// asset gives null rather than throwing.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", main.getFileHash("hash.txt"));
		assertNull(main.getFileHash("missing.txt"));
		// checkFileHash gives false with the test assets.
		assertFalse(main.checkFileHash());
	}
}
