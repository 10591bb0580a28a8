// Part of the stand-in for the GPU's EGL under Robolectric (see javax.microedition.khronos.egl.
// EGLContext beside it): EGL10's constants build one of these, and Android's own starts the native
// GL library, which fails here. This one holds its handle and no GL. See README.md.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
