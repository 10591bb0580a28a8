// Stand-in for the native engine library "gameplayer", which is not part of this project: a
// Robolectric shadow of JniBridge that records each native call it receives, in order, and prints
// it. It runs no game. See README.md.
package com.veltetor.standin;

import com.veltetor.JniBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(JniBridge.class)
public class EngineStandIn {
	/** Each native call: its name and its arguments, separated by single spaces. */
	public static final List<String> calls = new ArrayList<String>();

	private static void record(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
			line.append(' ').append(arg);
		synchronized (calls) {
			calls.add(line.toString());
		}
		System.out.println(line);
	}

	@Implementation protected void loadGame() { record("loadGame"); }
	@Implementation protected void initGame() { record("initGame"); }
	@Implementation protected void tickGame() { record("tickGame"); }
	@Implementation protected void destroyOpenGLContext() { record("destroyOpenGLContext"); }
	@Implementation protected void restoreOpenGLContext() { record("restoreOpenGLContext"); }
	@Implementation protected void setSurfaceSize(int width, int height) { record("setSurfaceSize", width, height); }
	@Implementation protected void onTouchBegan(int touchId, float x, float y) { record("onTouchBegan", touchId, x, y); }
	@Implementation protected void onTouchMoved(int touchId, float x, float y) { record("onTouchMoved", touchId, x, y); }
	@Implementation protected void onTouchEnded(int touchId) { record("onTouchEnded", touchId); }
	@Implementation protected void onEvent(int eventId) { record("onEvent", eventId); }
	@Implementation protected void callScriptFunctionString(int callbackId, String dataId) { record("callScriptFunctionString", callbackId, dataId); }
	@Implementation protected void callScriptFunctionInt(int callbackId, int value) { record("callScriptFunctionInt", callbackId, value); }
	@Implementation protected void callScriptFunctionBool(int callbackId, boolean value) { record("callScriptFunctionBool", callbackId, value); }
	@Implementation protected void nativeLog(String msg) { record("nativeLog", msg); }
	@Implementation protected void nativeWarning(String msg) { record("nativeWarning", msg); }
	@Implementation protected void nativeError(String msg) { record("nativeError", msg); }
}
