/*
 * Signs a string's UTF-8 bytes with SHA1withRSA, using a Base64-encoded PKCS#8 private key, and
 * returns the signature as Base64. Any failure, such as undecodable Base64, a key that won't parse
 * or an unknown algorithm, is printed and yields null.
 */
package com.nearme.pay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {
    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    /**
     * @param content 待签名原始串
     * @param privateKey Base64 的 PKCS#8 私钥
     * @return Base64 的签名串，私钥无法读取时返回 null
     */
    public static String sign(String content, String privateKey) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(key);
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the signature on one line with no embedded newlines.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
