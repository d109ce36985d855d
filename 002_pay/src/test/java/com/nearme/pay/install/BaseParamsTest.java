/*
 * Checks that the `BaseParams` URLs follow `EnvConstants.ENV`: with the dev environment, both the
 * base host and the Upgrade URL point at the dev server.
 */
package com.nearme.pay.install;

import static org.junit.Assert.assertEquals;

import com.oppo.common.EnvConstants;

import org.junit.Test;

public class BaseParamsTest {

	@Test
	public void hostFollowsEnvConstants() {
		EnvConstants.ENV = BaseParams.ENV_DEV;
		assertEquals("http://dev1.example:8087/pay/", BaseParams.INSIDEHOST);
		assertEquals("http://dev1.example:8087/pay/Upgrade", BaseParams.CHECKUPGRADEURL);
	}
}
