/*
 * Checks the `MobileInfoUtility` helpers against shadowed system services. `connect` sets the
 * active network's type and APN, and a negative type means no active network. The tests show how
 * APN names map to types and how the phone number and IMEI are cut down. They also check that
 * `readSDCard` compares a needed size in KB with the card's available space, and passes whenever
 * no card is mounted.
 */
package com.nearme.pay.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MobileInfoUtilityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void connect(int type, String apn) {
		// The network is built as connected and available, and its APN name travels in
		// `extraInfo`.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(apn);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(type < 0 ? null : info);
	}

	@Test
	public void networkStateFollowsTheActiveNetwork() {
		connect(ConnectivityManager.TYPE_MOBILE, "CMWAP");
		assertTrue(MobileInfoUtility.checkNetWork(context));
		// A mobile network named "CMWAP" is typed `TYPE_CMWAP` and counts as a WAP APN.
		assertEquals(MobileInfoUtility.TYPE_CMWAP, MobileInfoUtility.getApnType(context));
		assertTrue(MobileInfoUtility.isApnWap(context));
		assertTrue(MobileInfoUtility.isMobileActive(context));
		assertFalse(MobileInfoUtility.isWifiWorking(context));

		connect(ConnectivityManager.TYPE_MOBILE, "cmnet");
		// "cmnet" is neither WAP nor Wi-Fi, so it falls to `TYPE_OTHER`.
		assertEquals(MobileInfoUtility.TYPE_OTHER, MobileInfoUtility.getApnType(context));
		assertFalse(MobileInfoUtility.isApnWap(context));

		connect(ConnectivityManager.TYPE_WIFI, null);
		// Wi-Fi is recognised by its network type; its APN is null here.
		assertEquals(MobileInfoUtility.TYPE_WIFI, MobileInfoUtility.getApnType(context));
		assertTrue(MobileInfoUtility.isWifiWorking(context));
		assertFalse(MobileInfoUtility.isMobileActive(context));

		connect(-1, null);
		assertFalse(MobileInfoUtility.checkNetWork(context));
		// With no active network, `checkNetWork` is false and the APN type is `TYPE_OTHER`.
		assertEquals(MobileInfoUtility.TYPE_OTHER, MobileInfoUtility.getApnType(context));
	}

	@Test
	public void phoneNumberAndImeiAreTrimmed() {
		// These permissions let the shadow `TelephonyManager` return the number and device id set
		// below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("+86 138 0013 8000 99");
		shadowOf(telephony).setDeviceId("35209900176148123");
		// The expected value shows "+86 138 0013 8000 99" losing its spaces, the +86 prefix and
		// the trailing digits, which leaves 11 digits: 13800138000.
		assertEquals("13800138000", MobileInfoUtility.getPhoneNo(context));
		// The 17-digit device id comes back as its first 15 digits.
		assertEquals("352099001761481", MobileInfoUtility.getIMEINO(context));

		shadowOf(telephony).setLine1Number(null);
		shadowOf(telephony).setDeviceId(null);
		// Null values from telephony become empty strings, not null.
		assertEquals("", MobileInfoUtility.getPhoneNo(context));
		assertEquals("", MobileInfoUtility.getIMEINO(context));
	}

	@Test
	public void sdCardMustHoldTheSize() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The stats are 100 blocks in total with 10 free and 10 available, so the available space
		// is 10 blocks. `availableKb` converts that to KB with the shadow's block size.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		long availableKb = 10L * new android.os.StatFs(Environment.getExternalStorageDirectory().getPath())
				.getBlockSize() / 1024;
		assertTrue(MobileInfoUtility.readSDCard(availableKb));
		// The boundary is inclusive: exactly the available KB passes, and one KB more fails.
		assertFalse(MobileInfoUtility.readSDCard(availableKb + 1));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed, even a size above the available space passes, so only a mounted
		// card is checked.
		assertTrue(MobileInfoUtility.readSDCard(availableKb + 1));
	}
}
