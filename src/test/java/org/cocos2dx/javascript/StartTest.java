/*
 * Checks that launching the app wires its parts together: the application class, crash reporting's
 * app id, NativeAPI and ImageCrop holding the activity, and scripts reaching the engine.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import com.elravik.framework.BuglyApplication;
import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void theManifestStartsTheApplicationAndJoinsTheParts() throws Exception {
		assertTrue(activity.getApplication() instanceof BuglyApplication);
		assertEquals("doormobi-chess", CrashReport.getAppID());
		assertSame(activity, NativeAPI.ctx);
		assertSame(activity, AppActivity.getContext());

		NativeAPI.openPhoto("avatar", "https://127.0.0.1/upload", 1, 2); // ImageCrop holds the activity
		// A pick from the external image store shows that the request went through ImageCrop.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).getNextStartedActivityForResult().intent.getData());

		AppActivity.doJsFunction("cc.vv.Tools.triggerEvent(\"start\")");
		// The test waits, because the script runs on the GL thread and not during the call.
		waitFor(() -> gameGot("cc.vv.Tools.triggerEvent(\"start\")"));
	}
}
