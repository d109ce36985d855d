/*
 * Runs UpgradeHelper.doRequest against a loopback UpgradeServerStub and records the message posted
 * to a main-looper Handler as "what obj". setUp starts a fresh server and points the static
 * BaseParams.CHECKUPGRADEURL at it before any request, and tearDown stops it. A 200 answer must
 * give MSG_OK with the body; another status or no listener must give MSG_ERR with a null obj.
 */
package com.nearme.pay.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nearme.pay.stubs.UpgradeServerStub;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
	private final List<String> answers = new ArrayList<>();
	private UpgradeServerStub server;

	@Before
	public void setUp() throws Exception {
		server = new UpgradeServerStub(Paths.get("../stubs/assets/NearMePay.apk"), "3").start();
		BaseParams.CHECKUPGRADEURL = server.upgradeCheckUrl();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String check() throws InterruptedException {
		answers.clear();
		new UpgradeHelper(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what + " " + msg.obj);
			}
		}).doRequest();
		// Polls at most 500 times 10 ms, about 5 seconds, idling the main looper each pass so the
		// posted message gets handled; if none arrives, get(0) throws and the test fails.
		for (int i = 0; i < 500 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return answers.get(0);
	}

	@Test
	public void okAnswerCarriesTheBody() throws Exception {
		assertEquals(UpgradeHelper.MSG_OK + " {\"appVersion\":\"3\",\"upgradeUrl\":\"" + server.fileUrl() + "\"}",
				check());
		assertTrue(server.requestJson, server.requestJson.contains("\"interfaceVersion\":\"2.0\""));
		assertEquals("2.0", server.requestHeaders.getFirst("Ver"));
	}

	@Test
	public void errorStatusOrNoAnswerIsAnError() throws Exception {
		// The stub still sends its JSON body with 300, yet MSG_ERR with a null obj is expected.
		server.status = 300;
		assertEquals(UpgradeHelper.MSG_ERR + " null", check());
		// With the server stopped nothing listens on the port, so the failed connection must also
		// end in MSG_ERR.
		server.stop();
		assertEquals(UpgradeHelper.MSG_ERR + " null", check());
	}
}
