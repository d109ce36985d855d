/*
 * Sends one upgrade-check POST off the main thread and reports the outcome to the caller's
 * Handler. On success it sends a Message with what set to MSG_OK and the response text in obj;
 * otherwise it sends MSG_ERR. doRequest builds an anonymous ClientTask whose body is a
 * Base64-encoded JSON map. The task posts in doInBackground, keeps the decoded reply in
 * responseBody, then onPostExecute checks the status on the main thread and calls onFinished.
 */
package com.nearme.pay.install;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpgradeHelper {
	public static final int MSG_OK = 10001;
	public static final int MSG_ERR = 10002;
	private String interfaceVersion = "2.0";
	private Handler mHandler;
	private HttpUriRequest mLastOp;
	private Context mContext;

	public UpgradeHelper(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void doRequest() {

		ClientTask task = new ClientTask() {

			@Override
			public String getRequestBody() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("interfaceVersion", interfaceVersion);
				params.put("appVersion", "1");
				params.put("upgradeUrl", "");
				params.put("isUpgrade", "");
				String body = "";
				try {
					body = ParameterUtil.mapToJson(params);
					// If mapToJson throws, body stays empty and the POST is sent without an
					// entity.
					body = Base64.encodeToString(body.getBytes(), Base64.DEFAULT);
				} catch (Exception e1) {
				}
				return body;
			}

			@Override
			public void onFinished(HttpResponse response) throws Exception {
				// The literal text "null" from the server is treated as an error as well.
				if (responseBody != null
						&& !responseBody.equalsIgnoreCase("null")) {
					Message msg = new Message();
					msg.obj = responseBody;
					msg.what = MSG_OK;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(MSG_ERR);
				}
			}
		};
		task.execute();
	}

	public class ClientTask extends AsyncTask<Void, Void, HttpResponse> {

		private DefaultHttpClient mClient;
		/**
		 * Written on the background thread before doInBackground returns, and read in onFinished
		 * after AsyncTask delivers the result to the main thread.
		 */
		public String responseBody = null;

		@Override
		public HttpResponse doInBackground(Void... arg0) {
			mClient = NetUtility.createDefaultHttpClient(mContext);
			try {
				String body = getRequestBody();
				boolean hasRequestBody = (!TextUtils.isEmpty(body));
				mLastOp = new HttpPost(BaseParams.CHECKUPGRADEURL);
				mLastOp.addHeader("Ver", interfaceVersion);
				mLastOp.addHeader("language", Locale.getDefault().getLanguage()
						+ "_" + Locale.getDefault().getCountry());
				mLastOp.addHeader("model", Build.MODEL);
				mLastOp.addHeader("manufacturer", Build.MANUFACTURER + "_"
						+ Build.BRAND);
				if (hasRequestBody) {
					StringEntity entity = new StringEntity(body, "UTF-8");
					entity.setContentType("application/json;charset=UTF-8");
					((HttpPost) mLastOp).setEntity(entity);
				}
				try {
					// Any failure here, or while building the request, makes doInBackground return
					// null, which onPostExecute reports as MSG_ERR.
					HttpResponse response = mClient.execute(mLastOp);
					responseBody = getResponseBodyAsString(response.getEntity());
					return response;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
			}
			return null;
		}

		public String getRequestBody() {
			return null;
		}

		@Override
		public void onPostExecute(HttpResponse response) {
			try {
				if (response == null) {
					mHandler.sendEmptyMessage(MSG_ERR);
				} else {
					int code = response.getStatusLine().getStatusCode();
					// Only status codes below 300 reach onFinished, so redirects and error codes
					// are reported as MSG_ERR.
					if (code >= 300) {
						mHandler.sendEmptyMessage(MSG_ERR);
					} else {
						onFinished(response);
					}
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(MSG_ERR);
			} finally {
				// Runs on every path, including exceptions thrown by onFinished, so the client
				// created in doInBackground always has its connections shut down.
				mClient.getConnectionManager().shutdown();
			}
		}

		public void onFinished(HttpResponse response) throws Exception {

		}

		byte[] getResponseBody(HttpEntity entity) {
			try {
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				InputStream instream = entity.getContent();
				int count = 0;
				// count starts at 0, so the first write is empty. The loop then copies chunks of
				// up to 2048 bytes until read returns -1 at end of stream.
				while (count != -1) {
					outstream.write(buffer, 0, count);
					count = instream.read(buffer);
				}
				return outstream.toByteArray();
			} catch (Exception e) {
				return null;
			}
		}

		String getResponseBodyAsString(HttpEntity entity) {
			return getUTF8String(getResponseBody(entity));
		}

		private String getUTF8String(byte[] bs) {
			try {
				return new String(bs, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}
	}
}
