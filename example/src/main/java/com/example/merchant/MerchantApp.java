/*
 * Drives the SDK's install and pay calls end to end inside a JVM. main copies its arguments into
 * system properties, runs the run test through JUnitCore, and exits 0 only on success. The test
 * wires the loopback server and PayServiceStub into Robolectric, sets the AppInfo fields, then
 * calls installApk and pay with one collecting Handler. After each call printAnswer pumps the main
 * looper, prints and clears what arrived, so each call's output stands alone.
 */
package com.example.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.nearme.pay.AppInfo;
import com.nearme.pay.NearMePay;
import com.nearme.pay.Product;
import com.nearme.pay.RequestModel;
import com.nearme.pay.install.BaseParams;
import com.nearme.pay.install.InstallHelper;
import com.nearme.pay.stubs.PayServiceStub;
import com.nearme.pay.stubs.UpgradeServerStub;

import java.io.File;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: a merchant app that installs the pay app and pays for a product, with Robolectric as its
 * Android host. Arguments: order number, name, description and fee of the product.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantApp {
	/**
	 * Default order number, name, description and fee, in the order the Product constructor takes
	 * them; main overrides them by position.
	 */
	private static final String[] PRODUCT = {"NO-1001", "Coins", "100 gold coins", "600"};

	private final List<Message> messages = new ArrayList<Message>();

	public static void main(String[] args) {
		// Arguments past the fourth are ignored, and missing ones keep their defaults, because run
		// falls back to PRODUCT[i] when a property is unset.
		for (int i = 0; i < args.length && i < PRODUCT.length; i++) {
			System.setProperty("example.product." + i, args[i]);
		}
		Result result = new JUnitCore().run(MerchantApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The host's part: the upgrade server and the pay app are stand-ins from stubs/.
		UpgradeServerStub server = new UpgradeServerStub(Paths.get("../stubs/assets/NearMePay.apk"), "2").start();
		BaseParams.CHECKUPGRADEURL = server.upgradeCheckUrl();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Any bindService with this action and package resolves to the in-process PayServiceStub,
		// so the SDK gets that Binder without a second app.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.nearme.pay.IRemoteService").setPackage(BaseParams.APP_PACKAGENAME),
				new ComponentName(BaseParams.APP_PACKAGENAME, "PayService"), new PayServiceStub());
		// The stand-in package file is no real APK: tell the package manager the version and signature it holds.
		PackageInfo archive = new PackageInfo();
		archive.versionCode = 1;
		archive.signatures = new Signature[] {new Signature("0a")};
		// Registered only for the cache directory's NearMePay.apk, so a file saved under any other
		// path gets no archive info from the shadow.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
				new File(activity.getCacheDir(), "NearMePay.apk").getPath(), archive);

		// The merchant's part.
		AppInfo.RSA_PRIVATE_KEY = Base64.encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP);
		AppInfo.PACKAGENAME = activity.getPackageName();
		AppInfo.PARTNER_ID = "P100";
		AppInfo.NOTIFY_URL = "http://merchant.example/notify";
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the looper recycles the original Message once handleMessage
				// returns.
				messages.add(Message.obtain(msg));
			}
		};

		System.out.println("installApk returned " + new InstallHelper(activity).installApk(handler));
		printAnswer(activity, "install");

		String[] product = new String[PRODUCT.length];
		for (int i = 0; i < product.length; i++) {
			// Reads each field from the property main set, else the PRODUCT default; run started
			// directly by a JUnit runner always uses the defaults.
			product[i] = System.getProperty("example.product." + i, PRODUCT[i]);
		}
		RequestModel request = new RequestModel(activity, new Product(product[0], product[1], product[2], product[3]));
		System.out.println("pay returned " + new NearMePay(activity).pay(request, handler));
		printAnswer(activity, "pay");
		server.stop();
	}

	private void printAnswer(Activity activity, String call) throws InterruptedException {
		// Waits at most about 5 seconds for a first message while idling the main looper, then
		// prints whatever arrived, which may be nothing.
		for (int i = 0; i < 500 && messages.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		for (Message message : messages) {
			System.out.println(call + " message: what=" + message.what + " obj=" + message.obj);
		}
		messages.clear();
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println(call + " started " + started.getAction() + " " + started.toUri(0));
			// The started Intent is read for a RequestModel under the requestInfo extra; a start
			// without it prints only its action and URI.
			RequestModel request = started.getParcelableExtra("requestInfo");
			if (request != null) {
				System.out.println(call + " requestInfo: order " + request.getOrderNo() + ", fee "
						+ request.getProductTotalFee());
			}
		}
	}
}
