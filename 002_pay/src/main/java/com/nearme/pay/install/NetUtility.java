/*
 * Returns a new Apache `DefaultHttpClient` with default settings; the context argument is not
 * used.
 */
package com.nearme.pay.install;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

public class NetUtility {

	public static DefaultHttpClient createDefaultHttpClient(Context context) {
		return new DefaultHttpClient();
	}
}
