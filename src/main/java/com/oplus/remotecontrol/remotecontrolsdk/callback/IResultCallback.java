/*
 * Sends a result made of two strings and an optional Bundle over Binder, and returns the Bundle so
 * the receiver can change it for the caller. Proxy.onResult writes the token, code, cmd and the
 * Bundle behind a presence marker as transaction 4002. After readException, if the reply's marker
 * is nonzero, it reloads the caller's Bundle from the reply. Stub.onTransact reads the same
 * fields, passing a null Bundle when the marker was 0, calls onResult, and writes the Bundle back
 * the same way. Proxy.remote must be set first; Default ignores everything.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultCallback extends IInterface {

    /** Reads and writes nullable parcelables the way AIDL does, with a 0/1 presence marker. */
    abstract class ParcelableHelper {
        /**
         * Both wrappers only delegate, so reads and writes use the same 0/1 marker layout.
         */
        public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }

        public static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            writeTypedObject(parcel, parcelable, flags);
        }

        /**
         * Reads the marker first: 0 yields null without touching the creator, and any other value
         * builds the object from the fields that follow.
         */
        public static Object readTypedObject(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        public static void writeTypedObject(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    public static class Default implements IResultCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IResultCallback
        public void onResult(String code, String cmd, Bundle bundle) {
        }
    }

    public static abstract class Stub extends Binder implements IResultCallback {

        public static class Proxy implements IResultCallback {

            /**
             * Receiving binder; assign it before calling onResult.
             */
            public IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IResultCallback
            public void onResult(String code, String cmd, Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IResultCallback");
                    // Strings go first in this order because the Stub reads code, then cmd, then
                    // the Bundle.
                    data.writeString(code);
                    data.writeString(cmd);
                    ParcelableHelper.writeParcelable(data, bundle, 0);
                    // Blocking call; 4002 must match the code the Stub checks.
                    this.remote.transact(4002, data, reply, 0);
                    reply.readException();
                    // The Stub side writes 1 here only when it has a non-null Bundle to return;
                    // with 0, the caller's Bundle is left as it was.
                    if (reply.readInt() != 0) {
                        bundle.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oplus.remotecontrol.remotecontrolsdk.callback.IResultCallback");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.oplus.remotecontrol.remotecontrolsdk.callback.IResultCallback");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.remotecontrol.remotecontrolsdk.callback.IResultCallback");
                return true;
            }
            if (code != 4002) {
                return super.onTransact(code, data, reply, flags);
            }
            String resultCode = data.readString();
            String cmd = data.readString();
            // Null when the proxy sent a 0 marker, so onResult has to accept a null Bundle.
            Bundle bundle = (Bundle) ParcelableHelper.readParcelable(data, Bundle.CREATOR);
            onResult(resultCode, cmd, bundle);
            reply.writeNoException();
            // Flag 1 marks a return value; the Bundle goes after the exception header, where the
            // proxy looks for its marker.
            ParcelableHelper.writeParcelable(reply, bundle, 1);
            return true;
        }
    }

    void onResult(String code, String cmd, Bundle bundle) throws RemoteException;
}
