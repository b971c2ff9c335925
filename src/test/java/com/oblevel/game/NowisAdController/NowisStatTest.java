/*
 * Tests NowisStat's reporting: before init nothing is sent, and after init with the application
 * each stat becomes a query built from manifest meta-data, device fields, the action and an
 * optional remark, read back through the Nowis log. It also checks meta-data lookup and the more
 * and about urls.
 */
package com.oblevel.game.NowisAdController;

import static com.oblevel.game.Android133djhohosdancepartyc0.MainTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblevel.game.Android133djhohosdancepartyc0.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NowisStatTest {

	@Test
	public void sendStatSendsItsParametersOnceInitialized() {
		NowisStat stat = new NowisStat();
		// Before init no request goes out; only the not-initialized message is logged.
		stat.sendStat(NowisStat.action_help);
		assertTrue(logged("NowisStat is not yet initialized"));
		assertFalse(logged("request:"));

		stat.init(RuntimeEnvironment.getApplication());
		stat.sendStat(NowisStat.action_more_games, "menu");
		assertTrue(logged("game_id=game&device_id="));
		// These fields come in this fixed order; showAd is true unless the meta-data says
		// otherwise.
		assertTrue(logged("&channel=default&version=1.0&action=more_games&packageName="
				+ RuntimeEnvironment.getApplication().getPackageName() + "&showAd=true&android_os="));
		assertTrue(logged("&build_display=") && logged("&remark=menu&"));
		// Any meta-data key reads back as a string; a missing key gives null.
		assertEquals("UP", stat.getResourceBundle("NOWIS_KEY_UP"));
		assertNull(stat.getResourceBundle("NOWIS_MISSING"));
		assertEquals(NowisStringEncoder.getInstance().pop(NowisStat.mMoreUrl), stat.getMoreUrl());
		assertEquals(NowisStringEncoder.getInstance().pop(NowisStat.mAboutUrl), stat.getAboutUrl());
	}

	@Test
	public void statsReportAdsOff() {
		// Editing the device's meta-data before init is enough for init to pick up showAd=false.
		Launch.meta().putBoolean("NOWIS_SHOW_AD", false);
		NowisStat stat = new NowisStat();
		stat.init(RuntimeEnvironment.getApplication());
		stat.sendStat(NowisStat.action_exit);
		assertTrue(logged("&showAd=false&android_os="));
	}
}
