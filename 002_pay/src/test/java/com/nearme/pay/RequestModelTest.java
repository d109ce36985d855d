/*
 * Checks `RequestModel` built from a context and a product. Package name and app version come from
 * the context, and partner id and notify URL from `AppInfo`. Interface version and pay channel
 * have defaults. The content is signed with the `AppInfo` key, and all twelve fields survive a
 * `Parcel` round trip. Other tests cover the pay channel and signature given through constructor
 * overloads or setters, and refusal when the partner id is blank.
 */
package com.nearme.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestModelTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Product product = new Product("NO1", "Coins", "100 coins", "600");

	@Before
	public void setUp() {
		// `AppInfo` is static and keeps its values between tests, so each test starts from the
		// same key, partner id and notify URL.
		AppInfo.RSA_PRIVATE_KEY = "";
		AppInfo.PARTNER_ID = "P100";
		AppInfo.NOTIFY_URL = "http://merchant.test/notify";
	}

	@Test
	public void requestTakesContextAndAppInfoAndSignsItsContent() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		AppInfo.RSA_PRIVATE_KEY = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT);

		RequestModel request = new RequestModel(context, product);

		// These values are the Robolectric test app's package name and version, read through the
		// context.
		assertEquals("com.nearme.pay.sdktest", request.getPackageName());
		assertEquals("2.1", request.getAppVersion());
		assertEquals("P100", request.getPartnerId());
		assertEquals("http://merchant.test/notify", request.getNotifyUrl());
		// "1.0" is the interface version, and "-1" is the pay channel when none is given.
		assertEquals("1.0", request.getInterfaceVersion());
		assertEquals("-1", request.getPayChannel());
		assertEquals("NO1", request.getProduct().getOrderNo());
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(keys.getPublic());
		// The signed layout matches the other request test. Only appPackage differs, because it
		// now comes from the context.
		verifier.update(("partner_order=\"NO1\"&price=\"600\"&product_desc=\"100 coins\"&productName=\"Coins\"&"
				+ "count=\"1\"&appPackage=\"com.nearme.pay.sdktest\"&partner_code=\"P100\"&"
				+ "notify_url=\"http://merchant.test/notify\"").getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.decode(request.getSign(), Base64.DEFAULT)));

		Parcel parcel = Parcel.obtain();
		request.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		RequestModel copy = RequestModel.CREATOR.createFromParcel(parcel);
		assertEquals(describe(request), describe(copy));
		// Zero bytes left means `CREATOR` reads back exactly what `writeToParcel` wrote.
		assertEquals(0, parcel.dataAvail());
	}

	@Test
	public void payChannelAndSignAreGivenOrSet() {
		// With the key cleared in `setUp`, a two-argument request's signature is an empty string
		// rather than null.
		assertEquals("", new RequestModel(context, product).getSign());
		assertEquals("3", new RequestModel(context, product, "3").getPayChannel());
		// When a signature is passed to the four-argument constructor, it is kept as given instead
		// of being computed.
		RequestModel request = new RequestModel(context, product, "3", "given");
		assertEquals("given", request.getSign());
		request.setPayChannel("4");
		request.setSign("set");
		// The setters overwrite both values after construction.
		assertEquals("4|set", request.getPayChannel() + "|" + request.getSign());
	}

	@Test
	public void requestWithoutPartnerIdIsRefused() {
		// A blank partner id makes the constructor throw `IllegalArgumentException`.
		AppInfo.PARTNER_ID = "";
		try {
			new RequestModel(context, product);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Joins every getter with "|" so one `assertEquals` compares all fields, and a mismatch shows
	 * which one differs.
	 */
	private static String describe(RequestModel r) {
		return r.getOrderNo() + "|" + r.getProductName() + "|" + r.getProductDes() + "|" + r.getProductTotalFee()
				+ "|" + r.getPackageName() + "|" + r.getPartnerId() + "|" + r.getNotifyUrl() + "|"
				+ r.getPartnerAppName() + "|" + r.getSign() + "|" + r.getInterfaceVersion() + "|"
				+ r.getAppVersion() + "|" + r.getPayChannel();
	}
}
