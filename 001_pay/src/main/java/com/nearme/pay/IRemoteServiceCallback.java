/*
 * Defines a Binder callback through which the remote payment service asks the client app to open
 * an activity, written in the form an AIDL interface takes. Stub is the receiving side: onTransact
 * checks the interface token, reads two strings and an optional RequestModel, and calls the
 * subclass's startActivity. Proxy is the sending side: it writes the same fields in the same order
 * and transacts one-way, so the caller does not wait and no reply is read. Proxy's write order
 * must match Stub's read order, and both sides share the same transaction code.
 */
package com.nearme.pay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface{
    void startActivity(String packageName, String className, RequestModel request) throws RemoteException;


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteServiceCallback {
        private static final String DESCRIPTOR = "com.nearme.pay.IRemoteServiceCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
            // when caller and stub are in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteServiceCallback interface, generating
         * a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local object is returned as is and skips marshalling; a binder from another
            // process gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteServiceCallback))) {
                return ((IRemoteServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query so a remote caller can check which
                    // interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_startActivity: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    RequestModel requestModel;
                    // A leading int says whether a RequestModel follows: 0 means null, so nothing
                    // more is read.
                    if (0 != data.readInt()) {
                        requestModel = RequestModel.CREATOR.createFromParcel(data);
                    }
                    else {
                        requestModel = null;
                    }
                    this.startActivity(_arg0,_arg1, requestModel);
                    // Nothing is written to reply, matching the one-way call made by Proxy.
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void startActivity(String packageName, String className, RequestModel request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(className);
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply parcel makes transact return without waiting
                    // for startActivity to run.
                    mRemote.transact(TRANSACTION_startActivity, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    // The parcel is returned to the pool even when transact throws.
                    _data.recycle();
                }
            }

        }

        /**
         * Equal to IBinder.FIRST_CALL_TRANSACTION; Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_startActivity = 1;

    }

}
