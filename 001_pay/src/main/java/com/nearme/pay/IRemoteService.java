/*
 * Defines the binder contract for the pay app's service: register or unregister a callback, and
 * pay with a request, which returns a string. `asInterface` returns the local object when the
 * binder lives in this process, and otherwise wraps it in `Proxy`. Each proxy call writes the
 * descriptor token and its arguments into a `Parcel` and transacts with a fixed code. It then
 * rethrows any exception the service reported and always recycles both parcels in `finally`.
 */
package com.nearme.pay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The pay app's service, bound with the action of this interface's name. */
public interface IRemoteService extends IInterface {
    void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

    void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;

    String pay(RequestModel request) throws RemoteException;


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteService {
        /**
         * Serves two purposes: it is the token written at the head of every call, and the key
         * `queryLocalInterface` looks up, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.nearme.pay.IRemoteService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteService interface, generating
         * a proxy if needed.
         */
        public static IRemoteService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteService))) {
                return ((IRemoteService) iin);
            }
            // No local implementation was found, so every call goes through the binder and is
            // marshalled.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void registerCallback(IRemoteServiceCallback callback) throws RemoteException {
                transactCallback(TRANSACTION_registerCallback, callback);
            }

            public void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException {
                transactCallback(TRANSACTION_unregisterCallback, callback);
            }

            private void transactCallback(int code, IRemoteServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of failing here.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows, in this process, an exception the service wrote into the reply, so
                    // a remote failure surfaces as a thrown exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String pay(RequestModel request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag comes first: 1 followed by the request's fields, or 0 alone
                    // for null. The reading side must consume the int before the fields.
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_pay, _data, _reply, 0);
                    _reply.readException();
                    // The result string follows the exception header that `readException` has just
                    // consumed.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * These are the transaction codes the proxy sends, and the receiving side must map the
         * same numbers to the same calls.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_pay = 3;
    }
}
