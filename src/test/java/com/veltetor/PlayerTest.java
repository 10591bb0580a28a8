package com.veltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayerTest extends GameHost {

	@Test
	public void startAndRenderLoop() {
		// The activity runs fullscreen, and its view is a child of the layout that the banners are
		// also added to.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(layout(), activity.getView().getParent());

		activity.getView().getRenderer().onSurfaceCreated(GL, null);
		surface(800, 480);
		activity.getView().getRenderer().onDrawFrame(GL);
		controller.pause();
		controller.resume();
		surface(480, 800);
		// A pause destroys the GL context and sends event 0. A resume sends event 1 before the
		// context is restored, then a fresh surface size and a frame follow.
		assertEquals(Arrays.asList("setSurfaceSize 480 800", "loadGame", "initGame", "tickGame",
				"destroyOpenGLContext", "onEvent 0", "onEvent 1",
				"restoreOpenGLContext", "setSurfaceSize 480 800", "tickGame"), calls());
	}

	@Test
	public void nothingIsSentBeforeInitGame() {
		// None of these calls may reach the engine before initGame, so the call log stays empty.
		controller.pause();
		controller.resume();
		activity.onBackPressed();
		assertTrue(calls().isEmpty());
	}

	/**
	 * xy holds x,y pairs, so four floats give two pointers. Each pointer's id equals its index,
	 * and an odd trailing value is ignored.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; ++i) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchInput() {
		startGame();
		activity.getView().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 120));
		activity.getView().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 240));
		activity.getView().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 240));
		// Positions reach the engine as fractions of the 800x480 surface: 400,120 becomes 0.5 and
		// 0.25, and 200,240 becomes 0.25 and 0.5.
		assertEquals(Arrays.asList("onTouchBegan 0 0.5 0.25", "onTouchMoved 0 0.25 0.5", "onTouchEnded 0"), calls());
	}

	@Test
	public void secondPointerIsReportedOnEveryMove() {
		startGame();
		// The pointer index sits in the action's upper bits, so these actions address pointer 1.
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		activity.getView().dispatchTouchEvent(touch(secondDown, 0, 0, 800, 480));
		activity.getView().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 48, 400, 240));
		activity.getView().dispatchTouchEvent(touch(secondUp, 80, 48, 400, 240));
		// A pointer-down or pointer-up reports only the pointer it names, while a move reports
		// every pointer: 80/800 and 48/480 both give 0.1.
		assertEquals(Arrays.asList("onTouchBegan 1 1.0 1.0", "onTouchMoved 0 0.1 0.1", "onTouchMoved 1 0.5 0.5",
				"onTouchEnded 1"), calls());
	}

	@Test
	public void backButtonGoesToTheGameAndDoesNotFinish() {
		startGame();
		activity.onBackPressed();
		// Back becomes engine event 2, and the activity keeps running.
		assertEquals(Arrays.asList("onEvent 2"), calls());
		assertFalse(activity.isFinishing());
	}

	private void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private boolean keyboardShown() {
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	public void softKeyboard() {
		// Each key is sent to script callback 7 while the keyboard is shown: 'a' arrives as its
		// character code 97, and delete arrives as -1.
		bridge.Input_showKeyboard(7);
		assertTrue(keyboardShown());
		press(KeyEvent.KEYCODE_A);
		press(KeyEvent.KEYCODE_DEL);
		assertEquals(Arrays.asList("callScriptFunctionInt 7 97", "callScriptFunctionInt 7 -1"), calls());
	}

	@Test
	public void keysWithNoCharAreDroppedAndHidingStopsRouting() {
		bridge.Input_showKeyboard(7);
		// Shift yields no character, so it is dropped, and callback 0 hides the keyboard and stops
		// routing keys.
		press(KeyEvent.KEYCODE_SHIFT_LEFT);
		bridge.Input_showKeyboard(0);
		press(KeyEvent.KEYCODE_A);
		assertFalse(keyboardShown());
		assertTrue(calls().isEmpty());
	}

	private AlertDialog messageBox(int callback, int buttons) {
		bridge.System_messageBox(callback, "Title", "Message", buttons);
		// The dialog is built on the UI thread, so it exists only after the looper runs.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void messageBox() {
		AlertDialog dialog = messageBox(5, NativeEnum.MSGBOX_OK);
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK reports 0 to the callback, and the dialog closes.
		assertEquals(Arrays.asList("callScriptFunctionInt 5 0"), calls());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void messageBoxCancelAndNoCallback() {
		messageBox(5, NativeEnum.MSGBOX_OKCANCEL).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		messageBox(0, NativeEnum.MSGBOX_OKCANCEL).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cancel reports 1, while callback 0 sends nothing even for OK.
		assertEquals(Arrays.asList("callScriptFunctionInt 5 1"), calls());
	}

	@Test
	public void loggingAndBuildConfig() {
		JniBridge.LOG("one");
		JniBridge.WARNING("two");
		JniBridge.ERROR("three");
		assertEquals(Arrays.asList("nativeLog one", "nativeWarning two", "nativeError three"), calls());
		// The build is treated as release until initBridge gets exactly "DEBUG".
		assertFalse(JniBridge.isDebug());
		bridge.initBridge("RELEASE");
		assertFalse(JniBridge.isDebug());
		bridge.initBridge("DEBUG");
		assertTrue(JniBridge.isDebug());
	}

	@Test
	public void frameFlush() {
		int swaps = EGLContext.swapCount;
		bridge.Render_flush();
		assertEquals(swaps + 1, EGLContext.swapCount);
		// A successful swap sends no warning.
		assertTrue(calls().isEmpty());
	}

	@Test
	public void frameFlushWithoutDisplayOrSurfaceWarns() {
		int swaps = EGLContext.swapCount;
		EGLContext.hasSurface = false;
		// The display is checked before the surface. So, with only the surface missing, the
		// surface warning appears, and once the display is also gone only the display warning
		// appears.
		bridge.Render_flush();
		EGLContext.hasDisplay = false;
		bridge.Render_flush();
		assertEquals(swaps, EGLContext.swapCount);
		assertEquals(Arrays.asList("nativeWarning swapBuffers: No current surface",
				"nativeWarning swapBuffers: No default display"), calls());
	}

	private int rule(int verb) {
		// A rule is nonzero only when the banner's layout params set it.
		return ((RelativeLayout.LayoutParams) childOfType(AdView.class).getLayoutParams()).getRules()[verb];
	}

	@Test
	public void adBanner() throws Exception {
		bridge.AdMob_createBanner("unit", "IAB_MRECT");
		bridge.AdMob_showBanner(NativeEnum.ALIGN_H_CENTER, NativeEnum.ALIGN_V_BOTTOM);
		idle();
		AdView banner = childOfType(AdView.class);
		assertSame(AdSize.IAB_MRECT, banner.getAdSize());
		// A release build adds no test devices to the ad request.
		assertTrue(banner.getLastRequest().getTestDevices().isEmpty());
		assertTrue(rule(RelativeLayout.CENTER_HORIZONTAL) != 0);
		assertTrue(rule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0);
		bridge.AdMob_hideBanner();
		idle();
		assertNull(childOfType(AdView.class));
		// A show that the engine's thread posted is still queued when the activity is destroyed.
		Thread engine = new Thread(() -> bridge.AdMob_showBanner(NativeEnum.ALIGN_H_LEFT, NativeEnum.ALIGN_V_TOP));
		engine.start();
		engine.join();
		// After destroy, the queued show must not add a banner to the dead activity.
		controller.pause().stop().destroy();
		idle();
		assertNull(childOfType(AdView.class));
	}

	@Test
	public void bannerAlignments() {
		bridge.AdMob_createBanner("unit", "BANNER");
		bridge.AdMob_showBanner(NativeEnum.ALIGN_H_LEFT, NativeEnum.ALIGN_V_TOP);
		idle();
		assertTrue(rule(RelativeLayout.ALIGN_PARENT_LEFT) != 0 && rule(RelativeLayout.ALIGN_PARENT_TOP) != 0);
		bridge.AdMob_showBanner(NativeEnum.ALIGN_H_RIGHT, NativeEnum.ALIGN_V_CENTER);
		idle();
		assertTrue(rule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0 && rule(RelativeLayout.CENTER_VERTICAL) != 0);
		// A second show replaces the previous alignment rules instead of adding to them.
		assertEquals(0, rule(RelativeLayout.ALIGN_PARENT_LEFT));
		// The main view and a single banner: reshowing does not add a second AdView.
		assertEquals(2, layout().getChildCount());
	}

	@Test
	public void showBeforeCreateAndUnknownFormatInADebugBuild() {
		bridge.initBridge("DEBUG");
		// A show that comes before create is kept and applied once the banner exists.
		bridge.AdMob_showBanner(NativeEnum.ALIGN_H_LEFT, NativeEnum.ALIGN_V_TOP);
		bridge.AdMob_createBanner("unit", "HUGE");
		idle();
		AdView banner = childOfType(AdView.class);
		assertNotNull(banner);
		// An unknown format falls back to BANNER and logs an error, and a debug build requests
		// emulator test ads.
		assertSame(AdSize.BANNER, banner.getAdSize());
		assertTrue(banner.getLastRequest().getTestDevices().contains(AdRequest.TEST_EMULATOR));
		assertEquals(Arrays.asList("nativeError getAdMobBannerFormat: \"HUGE\" is an invalid banner format"), calls());
	}
}
