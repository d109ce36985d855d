/*
 * Holds the environment constants, the payment server base URL chosen from EnvConstants.ENV, and
 * the package name of the service app.
 */
package com.nearme.pay.install;

import com.oppo.common.EnvConstants;

public class BaseParams {

    public static final int ENV_RELEASE = 0;
    public static final int ENV_TEST = 1;
    public static final int ENV_DEV = 2;
    public static final int ENV_GAMMA = 3;

	/**
	 * Evaluated once at class load; CHECKUPGRADEURL is built from it, so it must be declared
	 * first.
	 */
	public static final String INSIDEHOST = getHost();
	
	public static String CHECKUPGRADEURL = INSIDEHOST + "Upgrade";
	
	/*
	 * 支付服务应用的包名
	 */
	public static String APP_PACKAGENAME = "com.nearme.pay";
	
	/**
	 * Any unmatched ENV value, exception or NoClassDefFoundError falls back to the release host.
	 */
	private static String getHost(){
		try {
			switch (EnvConstants.ENV) {
			case ENV_RELEASE:
				return "http://release.example/pay/";
			case ENV_TEST:
				return "http://test1.example:8081/pay/";
			case ENV_DEV:
				return "http://dev1.example:8087/pay/";
			case ENV_GAMMA:
				return "http://test2.example/pay/";
			}
		} catch (Exception e) {
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
		return "http://release.example/pay/";
	}
}
