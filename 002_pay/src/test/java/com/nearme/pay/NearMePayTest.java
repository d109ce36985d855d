package com.nearme.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nearme.pay.stubs.PayServiceStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		request = new RequestModel(activity, new Product("NO8", "Coins", "100 coins", "600"), "2");
	}

	@Test
	public void payAnswersFromTheServiceAfterItsPayScreen() throws Exception {
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.nearme.pay.IRemoteService").setPackage("com.nearme.pay"),
				new ComponentName("com.nearme.pay", "PayService"), new PayServiceStub());
		NearMePay nearMePay = new NearMePay(activity);

		assertTrue(nearMePay.pay(request, handler));
		assertFalse(nearMePay.pay(request, handler));
		for (int i = 0; i < 500 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}

		JSONObject answer = new JSONObject((String) answers.get(0));
		assertEquals("NO8", answer.getString("partner_order"));
		assertEquals("600", answer.getString("product_totle_fee"));
		assertEquals("fail", answer.getString("pay_result"));
		Intent payScreen = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.nearme.pay", PayServiceStub.PAY_ACTIVITY), payScreen.getComponent());
		RequestModel shown = payScreen.getParcelableExtra("requestInfo");
		assertEquals("NO8|600|com.nearme.pay.sdktest|2.1|2", shown.getOrderNo() + "|" + shown.getProductTotalFee()
				+ "|" + shown.getPackageName() + "|" + shown.getAppVersion() + "|" + shown.getPayChannel());
	}

	@Test
	public void unboundServiceThrows() {
		shadowOf(activity.getApplication()).declareActionUnbindable("com.nearme.pay.IRemoteService");
		try {
			new NearMePay(activity).pay(request, handler);
			fail();
		} catch (ServiceException expected) {
		}
	}
}
