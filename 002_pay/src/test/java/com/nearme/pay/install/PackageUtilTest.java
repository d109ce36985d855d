/*
 * Checks PackageUtil against Robolectric's shadow package manager: whether a package counts as
 * installed, and the package name and version code read from an archive path. Each test first
 * asserts or registers PackageInfo on the shadow, so every result can come only from that
 * registered data.
 */
package com.nearme.pay.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void installedPackageIsFound() {
		assertFalse(PackageUtil.isApkInstalled(context, "com.nearme.pay"));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.nearme.pay";
		shadowOf(context.getPackageManager()).installPackage(installed);
		assertTrue(PackageUtil.isApkInstalled(context, "com.nearme.pay"));
	}

	@Test
	public void archiveGivesItsPackageAndVersion() throws Exception {
		PackageInfo archive = new PackageInfo();
		archive.applicationInfo = new ApplicationInfo();
		// Only applicationInfo.packageName is set, not archive.packageName, so the name expected
		// below can come only from the applicationInfo.
		archive.applicationInfo.packageName = "com.nearme.pay";
		archive.versionCode = 7;
		shadowOf(context.getPackageManager()).setPackageArchiveInfo("/cache/NearMePay.apk", archive);

		assertEquals("com.nearme.pay", PackageUtil.getPackageName(context, "/cache/NearMePay.apk"));
		assertEquals(7, PackageUtil.getAppVersion(context, "/cache/NearMePay.apk"));
		// A path with no registered archive info must give an empty name and version 1 rather than
		// throw.
		assertEquals("", PackageUtil.getPackageName(context, "/cache/none.apk"));
		assertEquals(1, PackageUtil.getAppVersion(context, "/cache/none.apk"));
	}
}
