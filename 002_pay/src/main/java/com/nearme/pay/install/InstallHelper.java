/*
 * Makes sure the payment service app is installed. When it is missing, the bundled APK asset is
 * copied to the cache, a non-cancelable progress dialog is shown, and UpgradeHelper asks the
 * server for the current version. If that version equals the bundled copy's and the device check
 * passes, the cached copy is installed; otherwise a newer APK is downloaded on a background thread
 * and accepted only if its signatures match the bundled copy's. The caller's optional Handler gets
 * MSG_INSTALL once the installer is launched, or MSG_ERR after the user closes the error dialog.
 */
package com.nearme.pay.install;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 安装安全支付
 */
public class InstallHelper {
	private Context mContext;

	private final String APK_NAME = "NearMePay.apk";

	private Handler responseHandler;

	private ProgressDialog mProgress = null;

	private AssetManager assetManager;

	/**
	 * One file shared by the asset copy, the download, the version check and the installer intent.
	 */
	private String cachePath;

	public static final int MSG_INSTALL = 1001;
	public static final int MSG_ERR = 1002;

	public InstallHelper(Context context) {
		this.assetManager = context.getAssets();
		this.mContext = context;
		cachePath = mContext.getCacheDir().getAbsolutePath() + "/" + APK_NAME;
	}

	/**
	 * 安装.
	 * 
	 * @return 支付服务是否已安装
	 */
	public boolean installApk() {
		// True means the app is already installed and nothing happens; false means an asynchronous
		// install has begun.
		boolean isApkExist = isApkExist();
		if (!isApkExist) {
			mProgress = showProgress(mContext, null, "\u6b63\u5728\u68c0\u6d4b\u5b89\u5168\u652f\u4ed8\u670d\u52a1\u7248\u672c", true);
			// Copied before the request so the version comparison and the download's signature
			// check have a file to read.
			this.copyAsset(APK_NAME, cachePath);

			UpgradeHelper upgradeHelper = new UpgradeHelper(mContext,
					updateUrlHandler);
			upgradeHelper.doRequest();
		}
		return isApkExist;
	}

	/**
	 * 安装.
	 * 
	 * @param handler 接收安装结果的Handler
	 * @return 支付服务是否已安装
	 */
	public boolean installApk(Handler handler) {
		this.responseHandler = handler;
		return installApk();
	}

	/**
	 * 网络请求是否升级，是否下载
	 */
	private Handler updateUrlHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UpgradeHelper.MSG_OK:
				String response = (String) msg.obj;
				String appVersion = ParameterUtil.getAppVersion(response);
				String assetVersion = String.valueOf(PackageUtil
						.getAppVersion(mContext, cachePath));
				// Both must hold to install the bundled copy without downloading.
				if (appVersion.equals(assetVersion) && isOppo()) {
					Message message = new Message();
					message.obj = cachePath;
					installHandler.sendMessage(message);
				} else {
					String url = ParameterUtil.getDownloadUrl(response);
					Thread thread = new Thread(new DownloadApk(url));
					thread.start();
				}
				break;

			case UpgradeHelper.MSG_ERR:
				closeProgress();
				showErrDialog(mContext);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Lowercases brand, model and manufacturer joined by underscores; true when the text contains
	 * either of two markers and neither of two excluded ones, so text containing "x903" is
	 * rejected even though it contains "x90".
	 */
	private boolean isOppo() {
		String oppoString = android.os.Build.BRAND + "_" + Build.MODEL + "_"
				+ Build.MANUFACTURER;
        if ((oppoString.toLowerCase().contains("oppo") || oppoString.toLowerCase().contains("x90"))
                && !oppoString.toLowerCase().contains("x903")	
                && !oppoString.toLowerCase().contains("t703")) {
            return true;
        } else {
            return false;
        }
	}

	private Handler installHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeProgress();
			// Makes the private cache file world-readable so the system installer, which runs in
			// another process, can open it.
			InstallHelper.chmod("644", cachePath);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + cachePath),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);
			if (responseHandler != null) {
				responseHandler.sendEmptyMessage(MSG_INSTALL);
			}
		}
	};

	/**
	 * Can be called repeatedly: the dialog is nulled after dismissal, and dismissal errors are
	 * only printed.
	 */
	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class DownloadApk implements Runnable {
		private String url;

		public DownloadApk(String url) {
			this.url = url;
		}

		public void run() {
			// Read before downloading because the download overwrites this same file; null when
			// the bundled copy is not a readable archive.
			Signature[] expected = getArchiveSignatures(cachePath);
			NetworkManager networkManager = new NetworkManager(mContext);
			boolean flag = networkManager.urlDownloadToFile(mContext, url,
					cachePath, progressHandler);
			// A successful download is still rejected when there are no reference signatures or
			// they differ from the new archive's.
			if (flag && (expected == null
					|| !Arrays.equals(expected, getArchiveSignatures(cachePath)))) {
				flag = false;
			}
			if (flag) {
				Message message = new Message();
				message.obj = cachePath;
				installHandler.sendMessage(message);
			} else {
				// Failure is routed through updateUrlHandler so the dialog is closed and the error
				// is shown on that handler's thread.
				updateUrlHandler
						.sendEmptyMessage(UpgradeHelper.MSG_ERR);
			}
		}
	}

	private Signature[] getArchiveSignatures(String path) {
		PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(
				path, PackageManager.GET_SIGNATURES);
		return info == null ? null : info.signatures;
	}

	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int progress = (Integer) msg.obj;
			mProgress.setMessage("\u6b63\u5728\u4e0b\u8f7d" + "," + "\u8fdb\u5ea6\uff1a" + progress + "%");
			mProgress.show();
		}
	};

	/**
	 * MSG_ERR reaches the caller only when the user taps the button, not when the dialog appears.
	 */
	private void showErrDialog(Context context) {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(context);
		tDialog.setMessage("\u4e0b\u8f7d\u51fa\u73b0\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
		tDialog.setPositiveButton("\u5173\u95ed", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (responseHandler != null) {
					responseHandler.sendEmptyMessage(MSG_ERR);
				}
			}
		});
		tDialog.show();
	}

	public boolean isApkExist() {
		return PackageUtil.isApkInstalled(mContext,
				BaseParams.APP_PACKAGENAME);
	}

	/**
	 * copy asset文件
	 * 
	 * @param filePath asset中的文件名
	 * @param cachePath 目标文件路径
	 */
	private boolean copyAsset(String filePath, String cachePath) {
		boolean result = false;
		try {
			InputStream in = this.assetManager.open(filePath);
			OutputStream out = new FileOutputStream(cachePath);

			this.copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; closing the streams is left to the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * 修改文件权限
	 * 
	 * @param permission
	 *            权限： 777类似
	 * @param path
	 *            文件路径
	 */
	private static void chmod(String permission, String path) {
		try {
			// Starts chmod as a separate process without waiting for it to finish.
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static ProgressDialog showProgress(Context context,
			CharSequence title, CharSequence message, boolean indeterminate) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
