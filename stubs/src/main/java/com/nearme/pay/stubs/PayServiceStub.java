/*
 * Stand-in for the pay app's service (bound with action com.nearme.pay.IRemoteService). The pay app is a
 * billing service and is not rebuilt: this Binder only answers the SDK's transactions as a service in
 * another process would, and every payment comes back unpaid ("pay_result":"fail").
 */
package com.nearme.pay.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PayServiceStub extends Binder {
	public static final String PACKAGE_NAME = "com.nearme.pay";
	public static final String PAY_ACTIVITY = "com.nearme.pay.stubs.PayActivity";

	private static final String DESCRIPTOR = "com.nearme.pay.IRemoteService";
	private static final String CALLBACK_DESCRIPTOR = "com.nearme.pay.IRemoteServiceCallback";
	private static final int REGISTER_CALLBACK = 1;
	private static final int UNREGISTER_CALLBACK = 2;
	private static final int PAY = 3;
	private static final int CALLBACK_START_ACTIVITY = 1;

	private IBinder callback;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code < REGISTER_CALLBACK || code > PAY) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(DESCRIPTOR);
		if (code == REGISTER_CALLBACK) {
			callback = data.readStrongBinder();
		} else if (code == UNREGISTER_CALLBACK) {
			if (data.readStrongBinder() == callback) {
				callback = null;
			}
		}
		reply.writeNoException();
		if (code == PAY) {
			reply.writeString(pay(data));
		}
		return true;
	}

	/** Reads the request (10 strings in 001's layout, 12 in 002's), shows the pay screen and answers. */
	private String pay(Parcel data) throws RemoteException {
		List<String> request = new ArrayList<String>();
		if (data.readInt() != 0) {
			while (data.dataAvail() > 0) {
				request.add(data.readString());
			}
		}
		if (callback != null) {
			Parcel call = Parcel.obtain();
			try {
				call.writeInterfaceToken(CALLBACK_DESCRIPTOR);
				call.writeString(PACKAGE_NAME);
				call.writeString(PAY_ACTIVITY);
				call.writeInt(1);
				for (String value : request) {
					call.writeString(value);
				}
				callback.transact(CALLBACK_START_ACTIVITY, call, null, FLAG_ONEWAY);
			} finally {
				call.recycle();
			}
		}
		return result(request);
	}

	private static String result(List<String> request) {
		String[] keys = {"partner_order", "product_name", "product_describe", "product_totle_fee",
				"packageName", "partner_id", "notify_url", null, "sign"};
		JSONObject result = new JSONObject();
		try {
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] != null) {
					result.put(keys[i], i < request.size() && request.get(i) != null ? request.get(i) : "");
				}
			}
			result.put("product_count", "1");
			result.put("pay_status", "");
			result.put("pay_result", "fail");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return result.toString();
	}
}
