/*
 * Carries a list of RemoteThumbnailInfo from a caller to a receiving object over Binder.
 * Proxy.onThumbnailList writes the interface token and the list as transaction 7002 and waits for
 * the reply. Stub.onTransact checks the token, rebuilds the list with RemoteThumbnailInfo.CREATOR
 * and hands it to the subclass's onThumbnailList. The reply holds only the exception header.
 * Proxy.remote must be set before a call, and Default discards the list and returns no binder.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import model.RemoteThumbnailInfo;

public interface IThumbnailListCallback extends IInterface {

    /** Writes parcelable lists the way AIDL does: -1 for null, else the size and one entry per element. */
    abstract class ParcelableListHelper {
        public static void writeList(Parcel parcel, List list, int flags) {
            writeTypedList(parcel, list, flags);
        }

        /**
         * Example: three thumbnails write 3, then a 1 marker and the fields for each entry; every
         * element must be Parcelable for the cast to succeed.
         */
        public static void writeTypedList(Parcel parcel, List list, int flags) {
            if (list == null) {
                parcel.writeInt(-1);
            } else {
                int size = list.size();
                parcel.writeInt(size);
                for (int index = 0; index < size; index++) {
                    writeTypedObject(parcel, (Parcelable) list.get(index), flags);
                }
            }
        }

        /**
         * A null entry costs a single 0 int, and the reader turns it back into a null element at
         * the same index.
         */
        public static void writeTypedObject(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    public static class Default implements IThumbnailListCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IThumbnailListCallback
        public void onThumbnailList(List<RemoteThumbnailInfo> list) {
        }
    }

    public static abstract class Stub extends Binder implements IThumbnailListCallback {

        public static class Proxy implements IThumbnailListCallback {

            /**
             * Binder of the receiver; assign it before calling onThumbnailList.
             */
            public IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IThumbnailListCallback
            public void onThumbnailList(List<RemoteThumbnailInfo> remoteThumbnailInfos) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IThumbnailListCallback");
                    // Flags 0: entries are written as plain arguments, not as return values.
                    ParcelableListHelper.writeList(data, remoteThumbnailInfos, 0);
                    // Blocking call; 7002 must match the code Stub.onTransact accepts.
                    this.remote.transact(7002, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally, so the pooled parcels come back even if transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oplus.remotecontrol.remotecontrolsdk.callback.IThumbnailListCallback");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 7002 falls within the call range, so a parcel whose token names another
            // interface is rejected here.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.oplus.remotecontrol.remotecontrolsdk.callback.IThumbnailListCallback");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.remotecontrol.remotecontrolsdk.callback.IThumbnailListCallback");
                return true;
            }
            if (code != 7002) {
                return super.onTransact(code, data, reply, flags);
            }
            // A -1 count arrives as a null list, and a 0 count as an empty list.
            onThumbnailList(data.createTypedArrayList(RemoteThumbnailInfo.CREATOR));
            reply.writeNoException();
            return true;
        }
    }

    void onThumbnailList(List<RemoteThumbnailInfo> list) throws RemoteException;
}
