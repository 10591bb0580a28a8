// The start: launches MainActivity under Robolectric with the stand-ins for Android's hosts, plays
// the GL thread's part (surface created, changed to 800x480, three frames) and prints the native
// engine's calls. Run with `mvn -q test -Dtest=Launch`. See README.md.
package com.veltetor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veltetor.MainActivity;
import com.veltetor.MainRenderer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		MarketStandIn.register(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();

		// MainView is package-private: its renderer is reached as the GL thread holds it.
		Object view = activity.getView();
		java.lang.reflect.Method getRenderer = view.getClass().getMethod("getRenderer");
		getRenderer.setAccessible(true);
		MainRenderer renderer = (MainRenderer) getRenderer.invoke(view);
		GL10 gl = GlStandIn.create();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		for (int frame = 0; frame < 3; ++frame)
			renderer.onDrawFrame(gl);

		System.out.println("Engine calls:");
		for (String call : EngineStandIn.calls)
			System.out.println("  " + call);
	}
}
