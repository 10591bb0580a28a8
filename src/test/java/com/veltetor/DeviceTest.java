/*
 * Robolectric tests of the bridge's device queries and system actions on an activity launched by
 * GameHost. They cover the model, manufacturer, screen density, language and orientation per
 * display rotation. They also cover how enabled orientations turn into the activity's requested
 * orientation, and how links and mail are opened, including the cases where nothing handles them.
 */
package com.veltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class DeviceTest extends GameHost {

	@Test
	public void deviceInfo() {
		assertEquals(Build.MODEL, bridge.Const_platformName());
		assertEquals(Build.MANUFACTURER, bridge.Const_manufacturerName());
		assertEquals(activity.getResources().getDisplayMetrics().densityDpi, bridge.System_getPlatformScreenPPI());
		assertEquals(Locale.getDefault().getLanguage(), bridge.System_getLocalization());
		// At the default display rotation the bridge is expected to report portrait.
		assertEquals(NativeEnum.DEVICEORIENT_PORTRAIT, bridge.System_getDeviceOrientation());
	}

	@Test
	public void orientationForEachRotationAndEmptyLanguage() {
		int[] orientations = new int[4];
		for (int rotation = 0; rotation < 4; ++rotation) {
			// Each rotation from 0 to 3 is set on the shadow display, and the bridge's value for
			// it is stored at that index.
			shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
			orientations[rotation] = bridge.System_getDeviceOrientation();
		}
		assertArrayEquals(new int[] { 2, 5, 3, 4 }, orientations);

		Locale locale = Locale.getDefault();
		// Locale.ROOT has an empty language, for which the bridge is expected to fall back to
		// "en"; finally restores the default so later tests are not affected.
		Locale.setDefault(Locale.ROOT);
		try {
			assertEquals("en", bridge.System_getLocalization());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Enabled orientations accumulate within the bridge, so each call returns the requested
	 * orientation for everything enabled so far in the test.
	 */
	private int enable(int... orientations) {
		for (int orientation : orientations)
			bridge.System_enableDeviceOrientation(orientation);
		return activity.getRequestedOrientation();
	}

	@Test
	public void allowedOrientations() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, enable(NativeEnum.DEVICEORIENT_PORTRAIT));
	}

	@Test
	public void allowedOrientationsAccumulate() {
		// A single landscape side gives reverse landscape; adding portrait moves to sensor
		// landscape; adding upside-down portrait as well moves to full sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, enable(NativeEnum.DEVICEORIENT_LANDSCAPERIGHT));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, enable(NativeEnum.DEVICEORIENT_PORTRAIT));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, enable(NativeEnum.DEVICEORIENT_PORTRAITUPSIDEDOWN));
	}

	@Test
	public void bothPortraitsGiveSensorPortrait() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, enable(NativeEnum.DEVICEORIENT_PORTRAITUPSIDEDOWN));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, enable(NativeEnum.DEVICEORIENT_PORTRAIT));
	}

	private static final String URL = "http://example.com/page";

	@Test
	public void linksAndMail() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		// Registering a resolver for this view intent makes the URL openable; without one,
		// canOpenURL reports false.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
		assertTrue(bridge.System_canOpenURL(URL));
		bridge.System_openURL(URL);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(URL, started.getDataString());

		bridge.System_mailTo("a@example.com", "Hello", "Body");
		// The send intent is not started directly; it is read from the started intent's
		// EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "a@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void unhandledLinkAndMailWithNulls() {
		assertFalse(bridge.System_canOpenURL(URL));
		// With checkActivities on, starting an activity that nothing resolves throws, and the
		// bridge turns that into a native error call.
		shadowOf(activity.getApplication()).checkActivities(true);
		bridge.System_openURL(URL);
		assertTrue(calls().get(0).startsWith("nativeError System_openURL: failed to open url \"" + URL + "\""));

		shadowOf(activity.getApplication()).checkActivities(false);
		bridge.System_mailTo(null, "Hello", null);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// A null address and a null body add no extras, so the subject is the only key.
		assertEquals(Arrays.asList(Intent.EXTRA_SUBJECT), Arrays.asList(send.getExtras().keySet().toArray()));
	}
}
