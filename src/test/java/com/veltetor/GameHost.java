package com.veltetor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veltetor.standin.EngineStandIn;
import com.veltetor.standin.GlStandIn;
import com.veltetor.standin.MarketStandIn;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as Android does, in a fresh process, with the market stand-in registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
	protected static final GL10 GL = GlStandIn.create();
	protected static final String ARCHIVE = "game.dat";

	protected MarketStandIn market;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected JniBridge bridge;

	@Before
	public void setUpHost() throws Exception {
		EGLContext.hasDisplay = EGLContext.hasSurface = true;
		market = MarketStandIn.register(RuntimeEnvironment.getApplication());
		launch();
	}

	/** A new process: the singletons start anew, then the activity is created, started and resumed. */
	protected void launch() throws Exception {
		// The fields are private, so reflection is used. Fresh singletons keep state from an
		// earlier test or launch from leaking in.
		setStatic(JniBridge.class, "s_instance", new JniBridge());
		setStatic(JniBridge.class, "BUILD_CONFIG", "UNDEFINED");
		setStatic(InAppManager.class, "s_instance", new InAppManager());
		// With no key set, purchases are rejected until a test sets one.
		Security.setPublicKey(null);
		// setup() creates, starts, resumes and shows the activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		bridge = JniBridge.getInstance();
		// Work posted during launch runs before the calls are cleared, so tests see only their own
		// calls.
		idle();
		EngineStandIn.calls.clear();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static void idle() {
		// Robolectric's main looper is paused, so posted runnables run only here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The GL thread's part: a new surface of width x height, then one frame. */
	protected void surface(int width, int height) {
		// The test thread plays the GL thread's part here.
		activity.getView().getRenderer().onSurfaceChanged(GL, width, height);
		activity.getView().getRenderer().onDrawFrame(GL);
	}

	/** The game loaded and initialised on an 800x480 surface; the calls so far are forgotten. */
	protected void startGame() {
		surface(800, 480);
		EngineStandIn.calls.clear();
	}

	/** The engine's calls once the posted work has run. */
	protected static List<String> calls() {
		// Runs posted work first, so calls it makes are included.
		idle();
		return EngineStandIn.calls;
	}

	protected ViewGroup layout() {
		// The first child of the content view is the activity's own layout.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected <T extends View> T childOfType(Class<T> type) {
		// Returns the first child of the type, or null when there is none.
		for (int i = 0; i < layout().getChildCount(); ++i)
			if (type.isInstance(layout().getChildAt(i)))
				return type.cast(layout().getChildAt(i));
		return null;
	}
}
