/*
 * Checks that a `RequestModel` copies the static `AppInfo` fields, signs a fixed string built from
 * the product and those fields, and comes back whole from a `Parcel`. It also checks that unset
 * `AppInfo` values only print a warning and leave the signature null rather than throwing.
 */
package com.nearme.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestModelTest {

    @Test
    public void requestTakesAppInfoAndSignsItsContent() throws Exception {
        // A fresh key pair is made on every run. `getEncoded()` of an RSA private key is PKCS#8,
        // the form `Rsa.sign` expects after Base64 decoding.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        AppInfo.RSA_PRIVATE_KEY = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT);
        AppInfo.PACKAGENAME = "com.merchant.app";
        AppInfo.PARTNER_ID = "P100";
        AppInfo.NOTIFY_URL = "http://merchant.test/notify";

        RequestModel request = new RequestModel(new Product("NO1", "Coins", "100 coins", "600"));

        assertEquals("com.merchant.app", request.getPackageName());
        assertEquals("P100", request.getPartnerId());
        assertEquals("http://merchant.test/notify", request.getNotifyUrl());
        assertEquals("1", request.getVersion());
        Product product = request.getProduct();
        assertEquals("NO1|Coins|100 coins|600", product.getOrderNo() + "|" + product.getName() + "|"
                + product.getDescribe() + "|" + product.getTotalFee());
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keys.getPublic());
        // This is the exact signed text: quoted key="value" pairs joined by "&" in this order,
        // with count fixed at "1". Changing the order, quoting or any field name makes
        // verification fail.
        verifier.update(("partner_order=\"NO1\"&price=\"600\"&product_desc=\"100 coins\"&productName=\"Coins\"&"
                + "count=\"1\"&appPackage=\"com.merchant.app\"&partner_code=\"P100\"&"
                + "notify_url=\"http://merchant.test/notify\"").getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(request.getSign(), Base64.DEFAULT)));

        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0, or `createFromParcel` would read from the end.
        parcel.setDataPosition(0);
        RequestModel copy = RequestModel.CREATOR.createFromParcel(parcel);
        assertEquals(request.getOrderNo() + request.getProductName() + request.getProductDes()
                + request.getProductTotalFee() + request.getPackageName() + request.getPartnerId()
                + request.getNotifyUrl() + request.getSign(),
                copy.getOrderNo() + copy.getProductName() + copy.getProductDes() + copy.getProductTotalFee()
                + copy.getPackageName() + copy.getPartnerId() + copy.getNotifyUrl() + copy.getSign());
        // No bytes are left over, so `CREATOR` reads exactly the fields `writeToParcel` wrote, in
        // the same order.
        assertEquals(0, parcel.dataAvail());
    }

    @Test
    public void unsetAppInfoWarnsWithoutThrowing() {
        // Blank values are what make the constructor warn; the key also fails to parse, so
        // `getSign` is null.
        AppInfo.RSA_PRIVATE_KEY = "";
        AppInfo.PACKAGENAME = "";
        AppInfo.PARTNER_ID = "";
        // `System.err` is swapped out to capture the warning and restored in `finally`, so later
        // tests print normally even if an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            RequestModel request = new RequestModel(new Product("NO2", "Coins", "d", "1"));
            assertNull(request.getSign());
        } finally {
            System.setErr(err);
        }
        // The check runs after the stream is restored, against the captured bytes.
        assertTrue(printed.toString().contains("You should set AppInfo's Params first!!!"));
    }
}
