// Stand-in for the GPU's EGL under Robolectric. Android's own EGLContext starts the native EGL
// library when its class loads, which fails here, and Robolectric never instruments javax.*
// classes, so no shadow can reach it: this class takes its place on the test classpath. Its EGL10
// has a current display and surface and counts eglSwapBuffers; a test can take the display or the
// surface away. See README.md.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	public static boolean hasDisplay = true;
	public static boolean hasSurface = true;
	public static int swapCount = 0;

	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGLSurface SURFACE = new EGLSurface() {};

	public static EGL getEGL() {
		return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "eglGetCurrentDisplay":
						return hasDisplay ? DISPLAY : EGL10.EGL_NO_DISPLAY;
					case "eglGetCurrentSurface":
						return hasSurface ? SURFACE : EGL10.EGL_NO_SURFACE;
					case "eglSwapBuffers":
						++swapCount;
						return true;
					default:
						// Unlike EGL, eglMakeCurrent or any call returning boolean throws
						// NullPointerException here.
						return null;
					}
				});
	}

	public abstract GL getGL();
}
