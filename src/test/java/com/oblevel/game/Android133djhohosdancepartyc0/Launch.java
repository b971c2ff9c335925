/*
 * Robolectric helpers that the other tests share: they put fake packages on the device, expose the
 * app's manifest meta-data for editing, and build Main through its whole startup. start puts the
 * Flash package in place first. The run test then prints the page that was loaded and which views
 * are shown.
 */
package com.oblevel.game.Android133djhohosdancepartyc0;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, a Robolectric device: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Puts a package on the device, such as the Flash player that Main waits for. */
	public static void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The meta-data of the app's manifest, as the device holds it. */
	public static Bundle meta() {
		// Returns the device's own Bundle, so values put into it before or after start are the
		// ones Main reads; it is null if a test cleared it.
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
	}

	public static ActivityController<Main> start() {
		installPackage("com.adobe.flashplayer");
		// setup takes the activity through create, start, resume and visible, so the Main returned
		// is on screen.
		return Robolectric.buildActivity(Main.class).setup();
	}

	@Test
	public void run() {
		Main main = start().get();
		System.out.println("page: " + shadowOf(main.mWebView).getLastLoadedUrl());
		// isShown also needs every parent to be visible, so a view set VISIBLE can still print as
		// hidden.
		for (int id : new int[] { R.id.help, R.id.direction, R.id.webview, R.id.action_a, R.id.ad_nowis })
			System.out.println(main.getResources().getResourceEntryName(id) + ": "
					+ (main.findViewById(id).isShown() ? "shown" : "hidden"));
	}
}
