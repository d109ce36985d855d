/*
 * Checks `NetworkManager.urlDownloadToFile` against the local upgrade server stub. A 200 response
 * with Content-Length writes the same bytes to the path and returns true. It also posts progress
 * through the handler, ending at 100. The upgrade answer, which has no Content-Length, and a 404
 * both return false.
 */
package com.nearme.pay.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nearme.pay.stubs.UpgradeServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadNeedsA200WithContentLength() throws Exception {
		File served = folder.newFile("served.apk");
		// 3000 zero bytes make the served file. The size check below requires at least one
		// progress report before the final 100.
		Files.write(served.toPath(), new byte[3000]);
		UpgradeServerStub server = new UpgradeServerStub(served.toPath(), "2").start();
		Context context = RuntimeEnvironment.getApplication();
		NetworkManager manager = new NetworkManager(context);
		String path = new File(folder.getRoot(), "NearMePay.apk").getPath();
		final List<Object> progress = new ArrayList<>();
		try {
			assertTrue(manager.urlDownloadToFile(context, server.fileUrl(), path, new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					progress.add(msg.obj);
				}
			}));
			// Progress is posted to the main looper, so it must be idled before the list is read.
			ShadowLooper.idleMainLooper();
			assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(path).toPath()));
			assertEquals(100, progress.get(progress.size() - 1));
			assertTrue(progress.size() > 1);

			// the upgrade answer comes without a Content-Length; a missing file is a 404
			assertFalse(manager.urlDownloadToFile(context, server.upgradeCheckUrl(), path));
			// Swapping "Upgrade" for a file name the server doesn't have produces the 404 case.
			assertFalse(manager.urlDownloadToFile(context, server.upgradeCheckUrl().replace("Upgrade", "Missing.apk"), path));
		} finally {
			// The server is stopped in `finally`, so it is shut down even when an assertion fails.
			server.stop();
		}
	}
}
