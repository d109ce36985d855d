/*
 * Downloads a URL to a local file using the client from NetUtility, optionally posting percent
 * progress to a Handler. The result is true only for status 200 with a Content-Length header and a
 * body copied without any exception.
 */
package com.nearme.pay.install;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkManager {

	Proxy mProxy=null;
	
	Context mContext;

	public NetworkManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Same download, with no progress reports.
	 */
	public boolean urlDownloadToFile(Context context, String strurl,
			String path) {
		return urlDownloadToFile(context, strurl, path, null);
	}

	public boolean urlDownloadToFile(Context context, String strurl,
			String path, Handler progressHandler) {
		boolean bRet = false;
		DefaultHttpClient defaultHttpClient = null;
		try {
			defaultHttpClient = NetUtility.createDefaultHttpClient(context);
			HttpGet httpGet = new HttpGet(strurl);
			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				Header[] headers = httpResponse.getHeaders("Content-Length");
				// Without Content-Length nothing is written and the method returns false.
				if (headers.length > 0) {
					int fileLength = Integer.parseInt(headers[0].getValue());
					// Zero becomes -1 so the percent division never divides by zero; progress then
					// comes out negative.
					if (fileLength == 0) {
						fileLength = -1;
					}
					InputStream is = httpResponse.getEntity().getContent();
					File file = new File(path);
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int count = 0;
					int downloaded = 0;
					
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
						downloaded += count;
						if (progressHandler != null) {
							Message msg = new Message();
							// 512 of 2048 bytes gives 25; the 100L keeps the product in long,
							// since downloaded * 100 would overflow int past about 21 MB.
							msg.obj = (int) (downloaded * 100L / fileLength);
							progressHandler.sendMessage(msg);
						}
					}
					fos.close();
					is.close();
					bRet = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// False after any exception; a partly written file is not removed.
		return bRet;

	}

}
