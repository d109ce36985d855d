/*
 * Robolectric tests of `NearMePay` where the request takes a context and a pay channel. The
 * shadowed bind setup matches the other pay test: `route` picks the binder, the handler collects
 * answers, and `answer()` parses each one as JSON. Here a failed bind throws `ServiceException`
 * instead of returning false. A binder that throws still leads to a JSON answer with an empty
 * order number.
 */
package com.nearme.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.nearme.pay.stubs.PayServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NearMePayTest {
	private final List<Object> answers = new ArrayList<>();
	private Activity activity;
	private Handler handler;
	private RequestModel request;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.obj);
			}
		};
		AppInfo.PARTNER_ID = "P100";
		// The third argument is the pay channel. Package name and app version come from the
		// context, not from `AppInfo`.
		request = new RequestModel(activity, new Product("NO8", "Coins", "100 coins", "600"), "2");
	}

	@Test
	public void payAnswersFromTheServiceAfterItsPayScreen() throws Exception {
		route("PayService", new PayServiceStub());
		NearMePay nearMePay = new NearMePay(activity);

		assertTrue(nearMePay.pay(request, handler));
		// A second call while the first answer is still pending returns false.
		assertFalse(nearMePay.pay(request, handler));
		JSONObject answer = answer();
		assertEquals("NO8", answer.getString("partner_order"));
		assertEquals("600", answer.getString("product_totle_fee"));
		assertEquals("fail", answer.getString("pay_result"));
		Intent payScreen = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.nearme.pay", PayServiceStub.PAY_ACTIVITY), payScreen.getComponent());
		RequestModel shown = payScreen.getParcelableExtra("requestInfo");
		// The shown request carries the test app's package name and version from the context, and
		// the channel "2" given at construction.
		assertEquals("NO8|600|com.nearme.pay.sdktest|2.1|2", shown.getOrderNo() + "|" + shown.getProductTotalFee()
				+ "|" + shown.getPackageName() + "|" + shown.getAppVersion() + "|" + shown.getPayChannel());
	}

	@Test
	public void failedBindOrPayLeavesTheNextPayFree() throws Exception {
		ShadowApplication application = shadowOf(activity.getApplication());
		application.setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
		// Binding to this component fails, and `assertBindFails` expects `pay` to throw
		// `ServiceException`.
		application.declareComponentUnbindable(route("Gone", new Binder()));
		NearMePay nearMePay = new NearMePay(activity);
		assertBindFails(nearMePay);

		route("Dead", new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				throw new DeadObjectException();
			}
		});
		assertTrue(nearMePay.pay(request, handler));
		// Every transaction on the dead binder throws, yet `pay` returns true. The handler still
		// gets a JSON answer, with an empty partner_order.
		assertEquals("", answer().getString("partner_order"));

		ComponentName payService = route("PayService", new PayServiceStub());
		assertTrue(nearMePay.pay(request, handler));
		assertEquals("NO8", answer().getString("partner_order"));
		application.declareComponentUnbindable(payService);
		// The previous payment bound successfully, but the next one binds again, so it now throws.
		assertBindFails(nearMePay); // binds again for each payment
	}

	private void assertBindFails(NearMePay nearMePay) {
		// `fail()` throws `AssertionError`, which the catch below does not take, so a `pay` that
		// returns normally fails the test.
		try {
			nearMePay.pay(request, handler);
			fail();
		} catch (ServiceException expected) {
		}
	}

	private ComponentName route(String service, IBinder binder) {
		ComponentName component = new ComponentName("com.nearme.pay", service);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.nearme.pay.IRemoteService").setPackage("com.nearme.pay"), component, binder);
		return component;
	}

	/**
	 * Runs the main looper for up to about 5 s until the handler has stored an answer, then parses
	 * the oldest one as JSON.
	 */
	private JSONObject answer() throws Exception {
		for (int i = 0; i < 500 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return new JSONObject((String) answers.remove(0));
	}
}
