/*
 * Carries one callback, an integer code with a list of DeviceListInfo, from one process to another
 * over Binder. A caller holding the receiver's IBinder assigns it to Proxy.remote and calls
 * onDeviceList. That call writes the interface token, the code and the list into a Parcel and
 * sends it as transaction 6002. On the receiving side, a Stub subclass reads the same fields in
 * the same order in onTransact and runs its own onDeviceList. The call blocks until the reply
 * arrives and rethrows any exception the receiver wrote. Default does nothing and returns no
 * binder.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import model.DeviceListInfo;

public interface IDeviceListCallback extends IInterface {

    /** Writes parcelable lists the way AIDL does: -1 for null, else the size and one entry per element. */
    abstract class ParcelableListHelper {
        /**
         * Delegates to writeTypedList; the flags reach each element's writeToParcel unchanged.
         */
        public static void writeList(Parcel parcel, List list, int flags) {
            writeTypedList(parcel, list, flags);
        }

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
         * Writes a 1 and then the fields for an element, or a lone 0 for a null element, so the
         * reader can rebuild nulls at the same index.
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

    public static class Default implements IDeviceListCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListCallback
        public void onDeviceList(int code, List<DeviceListInfo> list) {
        }
    }

    public static abstract class Stub extends Binder implements IDeviceListCallback {

        public static class Proxy implements IDeviceListCallback {

            /**
             * Binder of the receiving process; assign it before calling onDeviceList, since the
             * proxy uses it directly.
             */
            public IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListCallback
            public void onDeviceList(int code, List<DeviceListInfo> deviceInfos) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Goes first because the Stub's enforceInterface reads it first and rejects a
                    // parcel whose token names another interface.
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListCallback");
                    data.writeInt(code);
                    ParcelableListHelper.writeList(data, deviceInfos, 0);
                    // Flags 0 make the call wait for the reply; 6002 must equal the code tested in
                    // Stub.onTransact.
                    this.remote.transact(6002, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListCallback");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 6002 lies inside the call range, so its token is checked; INTERFACE_TRANSACTION
            // lies outside and skips the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListCallback");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListCallback");
                return true;
            }
            if (code != 6002) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the code and then the list, in the order the proxy wrote them; a -1 count
            // yields a null list.
            onDeviceList(data.readInt(), data.createTypedArrayList(DeviceListInfo.CREATOR));
            reply.writeNoException();
            return true;
        }
    }

    void onDeviceList(int code, List<DeviceListInfo> list) throws RemoteException;
}
