/*
 * Static helpers that read connectivity, telephony and external storage state from system
 * services. getApnType sorts the active connection into the TYPE_ constants, and isApnWap uses
 * those to detect the four WAP access points.
 */
package com.nearme.pay.install;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;

public class MobileInfoUtility {

	/**
	 * Codes returned by getApnType; TYPE_OTHER also covers having no network at all.
	 */
	public static final int TYPE_WIFI = 0X01;
	public static final int TYPE_CMWAP = 0X02;
	public static final int TYPE_3GWAP = 0X03;
	public static final int TYPE_UNIWAP = 0X04;
	public static final int TYPE_CTWAP = 0X05;
	public static final int TYPE_OTHER = 0X06;

	/**
	 * 是否打开Internet
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean checkNetWork(Context ctx) {
		// True whenever the system reports any active network; its connection state is not
		// inspected.
		boolean networkOK = false;

		ConnectivityManager connectMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != connectMgr.getActiveNetworkInfo())
			networkOK = true;

		return networkOK;
	}

	/**
	 * 判断是否用Wap方式连接
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isApnWap(Context ctx) {
		int apnType = MobileInfoUtility.getApnType(ctx);
		if (apnType == TYPE_3GWAP || apnType == TYPE_CMWAP
				|| apnType == TYPE_CTWAP || apnType == TYPE_UNIWAP) {
			return true;
		}
		return false;
	}

	/**
	 * No active network gives TYPE_OTHER; a mobile network is matched by its lowercased APN name,
	 * and Wi-Fi gives TYPE_WIFI.
	 */
	public static int getApnType(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return TYPE_OTHER;
		}

		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
				&& networkInfo.getExtraInfo() != null) {
			String apn = networkInfo.getExtraInfo().toLowerCase();
			if (apn.equals("3gwap")) {
				return TYPE_3GWAP;
			} else if (apn.equals("cmwap")) {
				return TYPE_CMWAP;
			} else if (apn.equals("uniwap")) {
				return TYPE_UNIWAP;
			} else if (apn.equals("ctwap")) {
				return TYPE_CTWAP;
			}
		}
		// A mobile network with no extra info, or with an APN that is none of the four, falls
		// through to TYPE_OTHER here.
		if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
			return TYPE_WIFI;
		}
		return TYPE_OTHER;
	}

	/**
	 * mobile网络是否可用
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isMobileActive(Context ctx) {
		ConnectivityManager connectManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// True only when the active network is mobile; having no active network gives false.
		NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		}

		return false;
	}

	public static boolean isWifiWorking(Context ctx) {
		ConnectivityManager connectManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}

		return false;
	}

	/**
	 * 获取手机号
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getPhoneNo(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Strips spaces and "+86", then keeps at most 11 characters: "+86 123 4567 890123" becomes
		// "1234567890123" and then "12345678901". Returns "" when the number is unavailable.
		String tel = tm.getLine1Number();
		if (null == tel) {
			return "";
		}
		tel = tel.replace(" ", "");
		tel = tel.replace("+86", "");
		if (tel.length() > 11) {
			tel = tel.substring(0, 11);// 取前11位
		}
		return tel;
	}

	/**
	 * 获取imei编号
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getIMEINO(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Returns "" when no id is available, and cuts longer ids down to 15 characters.
		String imei = tm.getDeviceId();
		if (null == imei) {
			return "";
		}
		if (imei.length() > 15) {
			imei = imei.substring(0, 15);
		}
		return imei;
	}

	/**
	 * 读取sdcard空间大小是否可以存下size值
	 */
	public static boolean readSDCard(long size) {
		// size is in KB: with 4096-byte blocks and 500 free blocks, availMem is 500 * 4096 / 1024
		// = 2000, so a size of 2048 gives false. Returns true when storage is not mounted.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			long availMem = availCount * blockSize / 1024;
			if (availMem < size) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

}
