/*
 * Base for the Robolectric tests. Before each test it resets the static state a new process would
 * start with and launches AppActivity through the manifest's launcher intent. It also offers a
 * once-only game server start, a polling wait that runs the main looper, and a check on scripts
 * handed to the engine.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elravik.framework.NativeInvoker;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launches the app from its manifest before each test, as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final File SERVER_ROOT = new File("target/gameserver");
	protected AppActivity activity;

	@Before
	public void launch() {
		NativeAPI.bInited = false; // a new process in the real app
		Cocos2dxJavascriptJavaBridge.scripts.clear();
		NativeInvoker.results.clear();
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup drives the activity through create, start and resume, so AppActivity.onCreate has
		// run before any test.
		activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
	}

	/** The game server stand-in, once for the whole test run. */
	protected static void startServer() throws Exception {
		// A system property marks the server as started, so it starts only once per JVM, even
		// across test classes.
		if (System.getProperty("gameserver.started") == null) {
			SERVER_ROOT.mkdirs();
			gameserver.GameServer.start(SERVER_ROOT);
			System.setProperty("gameserver.started", "true");
		}
	}

	/** Runs the main looper until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			// Idling the main looper runs posted work; without it, results delivered on the main
			// thread would never appear.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static boolean gameGot(String script) {
		return Cocos2dxJavascriptJavaBridge.scripts.contains(script);
	}
}
