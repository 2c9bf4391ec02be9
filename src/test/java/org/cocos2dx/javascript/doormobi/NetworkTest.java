/*
 * Robolectric tests of the network parts against a local game server. They cover image download
 * with its one-day cache, file and avatar upload, the package download with progress, cancel and
 * install, and HTTP and HTTPS posts. Files the server should hand out are first written under
 * SERVER_ROOT. Each test waits for a listener or a script event before checking.
 */
package org.cocos2dx.javascript.doormobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads, uploads, the avatar and the package update, against the game server stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real PNGs
public class NetworkTest extends AppTestBase {
	private static final String HTTP = "http://127.0.0.1:18080/";
	private static final String UPLOAD = "https://127.0.0.1:18443/upload";

	@Before
	public void folders() throws Exception {
		startServer();
		// The storage is reported as mounted before createFile makes the working folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NativeAPI.createFile();
	}

	private static byte[] serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Random bytes, so a stale copy can't match the new one by chance.
		new Random().nextBytes(data);
		File file = new File(SERVER_ROOT, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	private static class Result implements IFilePullListener {
		/**
		 * Stays null until the download reports back, which is what pull waits for.
		 */
		Integer result;
		String file;

		@Override
		public void onDownloadResult(int result, String file) {
			this.result = result;
			this.file = file;
		}
	}

	private Result pull(String url) throws Exception {
		Result r = new Result();
		new FilePull().pull(activity, url, r);
		waitFor(() -> r.result != null);
		return r;
	}

	/** Whether this process still holds the file open. */
	private static boolean isOpen(File file) throws Exception {
		// Lists this process's open descriptors under Linux's /proc; a match means the download
		// left its file open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void imageDownloadWithADaysCache() throws Exception {
		byte[] first = serve("img/pull.png", 20000);
		Result r = pull(HTTP + "img/pull.png");
		assertEquals(0, (int) r.result);
		// The image is saved in the image folder under the last name in the URL's path.
		assertEquals(Const.QPPPNGDIR + "pull.png", r.file);
		assertArrayEquals(first, Files.readAllBytes(new File(r.file).toPath()));
		assertFalse(isOpen(new File(r.file)));

		byte[] second = serve("img/pull.png", 30000);
		r = pull(HTTP + "img/pull.png"); // younger than a day: the copy
		// Still the first bytes, even though the server now has others.
		assertArrayEquals(first, Files.readAllBytes(new File(r.file).toPath()));

		// Setting the time back 25 hours passes the one-day limit.
		new File(r.file).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		r = pull(HTTP + "img/pull.png"); // a day old: fetched again
		assertEquals(0, (int) r.result);
		assertArrayEquals(second, Files.readAllBytes(new File(r.file).toPath()));

		assertEquals(-1, (int) pull(HTTP + "img/missing.png").result); // 404
	}

	@Test
	public void uploadFile() throws Exception {
		byte[] png = serve("up.png", 5000);
		Files.write(new File(Const.QPPPNGDIR, "up.png").toPath(), png);
		// ImageType and UserID name the upload: user 5, type 2 and up.png give 5_2_up.png.
		NativeAPI.ImageType = 2;
		NativeAPI.UserID = 5;
		NativeAPI.uploadFile(UPLOAD, "up.png");
		waitFor(() -> gameGot("cc.vv.Tools.triggerEvent(\"uploadFileSuccess\", \"" + HTTP + "uploads/5_2_up.png\")"));
		// The server kept the exact bytes that were sent.
		assertArrayEquals(png, Files.readAllBytes(new File(SERVER_ROOT, "uploads/5_2_up.png").toPath()));

		Cocos2dxJavascriptJavaBridge.scripts.clear();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NativeAPI.uploadFile(UPLOAD, "up.png"); // fails: the game is told nothing
		// Runs any posted work before checking that no event came.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
	}

	private Uri picture(int size, boolean noise) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		// Seeded noise barely compresses: 600 by 600 pixels at 4 bytes each is about 1.44 MB raw,
		// so the PNG stays over 1 MB. Without noise the image stays small.
		for (int x = 0; noise && x < size; x++) {
			for (int y = 0; y < size; y++) {
				bitmap.setPixel(x, y, random.nextInt());
			}
		}
		File file = new File(activity.getCacheDir(), "picked" + size + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	private void pick(int resultCode, Intent data) {
		// Type 1 and user 9, so the upload is named 9_1_avatar.png.
		NativeAPI.openPhoto("avatar", UPLOAD, 1, 9);
		// openPhoto starts a gallery pick for a result, and the given result is fed back as the
		// gallery's answer.
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(activity).receiveResult(gallery, resultCode, data);
	}

	@Test
	public void avatarIsSavedAsPngAndUploaded() throws Exception {
		// A cancelled pick, or one with no image, saves nothing.
		pick(Activity.RESULT_CANCELED, null);
		pick(Activity.RESULT_OK, new Intent());
		String saved = Const.QPPPNGDIR + "avatar.png";
		assertFalse(new File(saved).exists());

		pick(Activity.RESULT_OK, new Intent().setData(picture(600, true))); // over 1 MB
		assertEquals("所选图片超过大小限制，请重新选择!", ShadowToast.getTextOfLatestToast());

		pick(Activity.RESULT_OK, new Intent().setData(picture(64, false)));
		waitFor(() -> gameGot("cc.vv.Tools.triggerEvent(\"uploadFileSuccess\", \"" + HTTP + "uploads/9_1_avatar.png\")"));
		// The saved path is sent first, then the upload result, and nothing else.
		assertEquals("cc.vv.Tools.triggerEvent(\"openPhotoSuccess\", \"" + saved + "\")", Cocos2dxJavascriptJavaBridge.scripts.get(0));
		assertEquals(2, Cocos2dxJavascriptJavaBridge.scripts.size());
		// The uploaded bytes are the same as the saved PNG's.
		assertArrayEquals(Files.readAllBytes(new File(saved).toPath()),
				Files.readAllBytes(new File(SERVER_ROOT, "uploads/9_1_avatar.png").toPath()));
	}

	@Test
	public void packageUpdate() throws Exception {
		byte[] apk = serve("pkg/game.apk", 300000);
		AppActivity.downloadPkg(apk.length, HTTP + "pkg/game.apk");
		waitFor(() -> gameGot("cc.vv.Tools.triggerEvent(\"downloadPkgSuccess\")"));
		// Progress reaches 100 and includes small steps such as 2.
		assertTrue(gameGot("cc.vv.Tools.triggerEvent(\"downloadPkgProgress\", 100)"));
		assertTrue(gameGot("cc.vv.Tools.triggerEvent(\"downloadPkgProgress\", 2)"));
		File saved = new File(Const.QPPKGDIR, "game.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

		Cocos2dxJavascriptJavaBridge.scripts.clear();
		AppActivity.downloadPkg(apk.length, HTTP + "pkg/game.apk"); // already there
		waitFor(() -> gameGot("cc.vv.Tools.triggerEvent(\"downloadPkgSuccess\")"));
		// A file that is already there is reported as done at once, with no progress events.
		assertEquals(1, Cocos2dxJavascriptJavaBridge.scripts.size());

		AppActivity.downloadPkg(100, HTTP + "pkg/missing.apk");
		// A missing file ends in downloadPkgFailure.
		waitFor(() -> gameGot("cc.vv.Tools.triggerEvent(\"downloadPkgFailure\")"));

		Cocos2dxJavascriptJavaBridge.scripts.clear();
		serve("pkg/big.apk", 4000000);
		AppActivity.downloadPkg(4000000, HTTP + "pkg/big.apk");
		// Cancelled while the 4000000-byte download is meant to be running.
		AppActivity.cancelDownload();
		waitFor(() -> gameGot("cc.vv.Tools.triggerEvent(\"downloadPkgFailure\")"));
		// A cancelled download leaves no partial file behind.
		assertFalse(new File(Const.QPPKGDIR, "big.apk").exists());

		AppActivity.installPkg("game.apk");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package is offered through the app's FileProvider with read access granted, not as a
		// file path.
		assertEquals("content://org.doormobi.chess.fileProvider/doormobi/game.apk", install.getData().toString());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	/**
	 * Collects the body from onHttpReceive; done marks either kind of end, and ok marks only
	 * success.
	 */
	private static class Reply implements QpIHttpListener {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean done;
		boolean ok;

		@Override
		public void onHttpSuccess() {
			done = ok = true;
		}

		@Override
		public void onHttpError(int code) {
			done = true;
		}

		@Override
		public void onHttpReceive(byte[] data) {
			body.write(data, 0, data.length);
		}
	}

	@Test
	public void postsOverHttpAndHttpsWithTheClientCertificate() throws Exception {
		Reply plain = new Reply();
		new QpHttp(plain).postData(activity, HTTP + "post", "room=8888".getBytes());
		waitFor(() -> plain.done);
		assertTrue(plain.ok);
		// The server echoes the posted body.
		assertEquals("room=8888", plain.body.toString());

		Reply secure = new Reply();
		new QpHttp(secure).postHttpsData(activity, "https://127.0.0.1:18443/post", "room=8888".getBytes());
		waitFor(() -> secure.done);
		assertTrue(secure.ok);
		// The server prefixes the client certificate's subject, which shows the certificate was
		// sent.
		assertEquals("CN=client: room=8888", secure.body.toString());

		Reply otherHost = new Reply(); // a host that the server's certificate does not name
		new QpHttp(otherHost).postHttpsData(activity, "https://localhost:18443/post", "room=8888".getBytes());
		waitFor(() -> otherHost.done);
		// The test expects host names to be checked against the server certificate.
		assertFalse(otherHost.ok);
	}
}
