/*
 * Delivers one string over Binder from a caller to a receiving object. Proxy.onDataReceived writes
 * the interface token and the string, sends transaction 1, and blocks until the receiver answers.
 * Stub.onTransact checks the token, reads the string, calls its own onDataReceived, and writes a
 * no-exception reply. Proxy.remote must be assigned before use. Default ignores the string and
 * returns no binder.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiveData extends IInterface {

    public static class Default implements IReceiveData {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IReceiveData
        public void onDataReceived(String str) {
        }
    }

    public static abstract class Stub extends Binder implements IReceiveData {

        public static class Proxy implements IReceiveData {

            /**
             * Receiver's binder; set it before any call.
             */
            public IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IReceiveData
            public void onDataReceived(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IReceiveData");
                    data.writeString(str);
                    // Code 1 equals IBinder.FIRST_CALL_TRANSACTION, the first code in the range
                    // where the Stub checks the token.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception the Stub side wrote into the reply; on success it only
                    // consumes the empty exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oplus.remotecontrol.remotecontrolsdk.callback.IReceiveData");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 falls in this range, so the token the proxy wrote first is enforced before
            // the string is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.oplus.remotecontrol.remotecontrolsdk.callback.IReceiveData");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.remotecontrol.remotecontrolsdk.callback.IReceiveData");
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // A null string written by the proxy is read back as null.
            onDataReceived(data.readString());
            reply.writeNoException();
            return true;
        }
    }

    void onDataReceived(String str) throws RemoteException;
}
