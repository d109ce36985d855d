/*
 * Tests `InstallHelper.installApk`, which decides whether and how to install the pay app. If
 * com.nearme.pay is installed, it returns true and does nothing. Otherwise it asks the upgrade
 * server and either downloads a newer package or, on an OPPO device with the same version, copies
 * the bundled one into the cache. It then opens the system installer and posts `MSG_INSTALL`.
 * Package files here are plain text: the `ArchivesByContent` shadow maps a file's text to a
 * `PackageInfo`, so each test sets versions and signatures by what it writes. Failures show an
 * error dialog whose positive button posts `MSG_ERR`.
 */
package com.nearme.pay.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nearme.pay.stubs.UpgradeServerStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallHelperTest.ArchivesByContent.class)
public class InstallHelperTest {
	/**
	 * The path is relative to the test run's working directory. `setUp` registers the bundled file
	 * as version 1, signed "aa".
	 */
	private static final Path BUNDLED = Paths.get("../stubs/assets/NearMePay.apk");

	/** Tells a package file's version and signatures by what the file holds, as a device reads them from it. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class ArchivesByContent extends ShadowApplicationPackageManager {
		/**
		 * This static map is shared by all tests and cleared in every `setUp`.
		 */
		static final Map<String, PackageInfo> ARCHIVES = new HashMap<>();

		@Implementation
		@Override
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			try {
				// Reads the whole file as UTF-8 text and looks it up. Unknown text gives null, and
				// so does an unreadable path.
				return ARCHIVES.get(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
			} catch (IOException e) {
				return null;
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<Integer> messages = new ArrayList<>();
	private Activity activity;
	private UpgradeServerStub server;
	private Path served;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArchivesByContent.ARCHIVES.clear();
		// Downloads are accepted only when their signature matches this copy's "aa". The signature
		// and missing-copy tests below show this.
		archive(new String(Files.readAllBytes(BUNDLED), "UTF-8"), 1, "aa");
		served = folder.newFile("served.apk").toPath();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void archive(String content, int versionCode, String signature) {
		PackageInfo info = new PackageInfo();
		info.versionCode = versionCode;
		info.signatures = new Signature[] {new Signature(signature)};
		ArchivesByContent.ARCHIVES.put(content, info);
	}

	/** Serves a package file of its own content, with the given version on the upgrade server. */
	private void serve(String content, String version, String signature) throws Exception {
		Files.write(served, content.getBytes("UTF-8"));
		// The version string sent by the server and the `versionCode` of the served file are the
		// same number.
		archive(content, Integer.parseInt(version), signature);
		server = new UpgradeServerStub(served, version).start();
		BaseParams.CHECKUPGRADEURL = server.upgradeCheckUrl();
	}

	private boolean install() throws InterruptedException {
		// Returns true when nothing needs installing. Otherwise the work goes on in the background
		// and the result is false.
		boolean installed = new InstallHelper(activity).installApk(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		// Waits up to about 5 s for a handler message or a visible error dialog, since the install
		// ends in one of the two.
		for (int i = 0; i < 500 && !installed && messages.isEmpty() && errorDialog() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return installed;
	}

	private static AlertDialog errorDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A `ProgressDialog` is also an `AlertDialog` and is shown during downloads, so only a
		// showing non-progress dialog counts as an error.
		return dialog instanceof ProgressDialog || dialog == null || !dialog.isShowing() ? null : dialog;
	}

	private byte[] cached() throws IOException {
		return Files.readAllBytes(new File(activity.getCacheDir(), "NearMePay.apk").toPath());
	}

	private void assertInstallerOpened() {
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("file://" + activity.getCacheDir().getAbsolutePath() + "/NearMePay.apk",
				installer.getData().toString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(InstallHelper.MSG_INSTALL, (int) messages.get(0));
	}

	@Test
	public void installedPayAppIsLeftAlone() throws Exception {
		serve("newer pay app", "2", "aa");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.nearme.pay";
		shadowOf(activity.getPackageManager()).installPackage(installed);

		assertTrue(install());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// No upgrade request reached the server, because the installed app ends the check early.
		assertNull(server.requestJson);
	}

	@Test
	public void newerVersionIsDownloadedAndOpened() throws Exception {
		serve("newer pay app", "2", "aa");

		assertFalse(install());

		assertInstallerOpened();
		assertArrayEquals("newer pay app".getBytes("UTF-8"), cached());
		// The download's progress dialog is left showing the final percentage, 100%.
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("100%"));
	}

	@Test
	public void sameVersionOnOppoInstallsTheBundledCopy() throws Exception {
		// The server version "1" equals the bundled version 1. On an OPPO brand, the bundled asset
		// is copied to the cache instead of downloading the served file.
		ShadowBuild.setBrand("OPPO");
		serve("same version elsewhere", "1", "aa");

		assertFalse(install());

		assertInstallerOpened();
		assertArrayEquals(Files.readAllBytes(BUNDLED), cached());
	}

	@Test
	public void downloadUncheckedForWantOfTheBundledCopyShowsTheError() throws Exception {
		// With no archive entries, the bundled copy can't be read. The download then can't be
		// checked, so the test expects an error dialog and no installer.
		ArchivesByContent.ARCHIVES.clear(); // the bundled copy can't be read
		serve("newer pay app", "2", "aa");

		assertFalse(install());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotNull(errorDialog());
	}

	@Test
	public void otherSignaturesOrAFailingServerShowTheError() throws Exception {
		// Signature "bb" differs from the bundled "aa", so the download is refused.
		serve("another maker's app", "2", "bb");
		assertFalse(install());
		// Clicking posts the error message, and the looper must run for the handler to receive it.
		errorDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(InstallHelper.MSG_ERR, (int) messages.get(0));
		assertNull(shadowOf(activity).getNextStartedActivity());

		messages.clear();
		// A 500 status from the stub leads to the same error dialog and `MSG_ERR`.
		server.status = 500;
		install();
		errorDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(InstallHelper.MSG_ERR, (int) messages.get(0));
	}
}
