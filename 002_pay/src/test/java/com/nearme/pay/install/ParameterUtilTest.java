/*
 * Pins ParameterUtil's JSON handling: mapToJson keeps the map's iteration order and writes a null
 * value as an empty string. The upgrade-answer getters read upgradeUrl and appVersion, and fall
 * back to an empty URL or to version "1" on a missing key, on text that is not JSON, or on null.
 */
package com.nearme.pay.install;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ParameterUtilTest {

	@Test
	public void mapToJsonKeepsOrderAndEmptiesNulls() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("interfaceVersion", "2.0");
		map.put("upgradeUrl", null);
		assertEquals("{\"interfaceVersion\":\"2.0\",\"upgradeUrl\":\"\"}", ParameterUtil.mapToJson(map));
	}

	@Test
	public void upgradeAnswerGivesUrlAndVersion() {
		String answer = "{\"appVersion\":\"3\",\"upgradeUrl\":\"http://127.0.0.1/pay/NearMePay.apk\"}";
		assertEquals("http://127.0.0.1/pay/NearMePay.apk", ParameterUtil.getDownloadUrl(answer));
		assertEquals("3", ParameterUtil.getAppVersion(answer));
		assertEquals("", ParameterUtil.getDownloadUrl("{}"));
		assertEquals("1", ParameterUtil.getAppVersion("not json"));
		assertEquals("1", ParameterUtil.getAppVersion(null));
	}
}
