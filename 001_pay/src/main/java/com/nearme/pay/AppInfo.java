/*
 * Holds the merchant settings that RequestModel copies into every payment request and uses to sign
 * it.
 */
package com.nearme.pay;

public class AppInfo {
    //商户应用生成的私钥
    public static String RSA_PRIVATE_KEY = "";

    //商户应用包名
    public static String PACKAGENAME = "";

    //商户应用的PARTNER_ID
    public static String PARTNER_ID = "";

    //支付结果通知地址
    public static String NOTIFY_URL = "";
}
