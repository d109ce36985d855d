/*
 * Answers package questions through the system PackageManager. It can report whether a package
 * name is installed on the device, and it can read the package name or version code from an APK
 * file that has not been installed.
 */
package com.nearme.pay.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class PackageUtil {

	public static boolean isApkInstalled(Context ctx, String packageName) {
		boolean installed = false;
		PackageManager packageManager = ctx.getPackageManager();
		try {
			// Flag 0 asks for no extra detail, so the call serves only as an existence test: an
			// unknown name throws NameNotFoundException.
			packageManager.getPackageInfo(packageName, 0);
			installed = true;
		} catch (NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static String getPackageName(Context ctx, String apkPath)
			throws Exception {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		// getPackageArchiveInfo returns null when the file cannot be parsed as a package, and an
		// empty string is returned in that case.
		if (info != null) {
			return info.applicationInfo.packageName;
		} else {
			return "";
		}
	}

	public static int getAppVersion(Context ctx, String apkPath) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			return info.versionCode;
		} else {
			// An unreadable archive is reported as version code 1.
			return 1;
		}
	}

}
