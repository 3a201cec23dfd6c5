/*
 * Sends device list add, change and remove notifications over Binder, each carrying only a list of
 * DeviceListInfo. Proxy gives each of the three methods its own transaction code: 2002 for added,
 * 2004 for changed and 2003 for removed. Each proxy call writes the interface token and then the
 * list. Stub.onTransact maps those codes back to the same three methods on the receiving object.
 * Proxy.remote must be set before any call, and each call blocks until the receiver replies,
 * rethrowing an exception it reported. Default ignores every notification and returns no binder.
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

public interface IDeviceListChangeListener extends IInterface {

    /** Writes parcelable lists the way AIDL does: -1 for null, else the size and one entry per element. */
    abstract class ParcelableListHelper {
        /**
         * Forwards to writeTypedList unchanged.
         */
        public static void writeList(Parcel parcel, List list, int flags) {
            writeTypedList(parcel, list, flags);
        }

        /**
         * Example: two devices write 2, then 1 and the first device's fields, then 1 and the
         * second's; an empty list writes just 0, a null list -1.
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
         * The 1/0 marker lets a null entry travel inside the list; the reading side turns a 0 back
         * into a null element.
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

    public static class Default implements IDeviceListChangeListener {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener
        public void onDevicesAdded(List<DeviceListInfo> list) {
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener
        public void onDevicesChanged(List<DeviceListInfo> list) {
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener
        public void onDevicesRemoved(List<DeviceListInfo> list) {
        }
    }

    public static abstract class Stub extends Binder implements IDeviceListChangeListener {

        public static class Proxy implements IDeviceListChangeListener {

            /**
             * Binder the proxy forwards to for all three methods; set it before calling any of
             * them.
             */
            public IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener
            public void onDevicesAdded(List<DeviceListInfo> devices) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener");
                    ParcelableListHelper.writeList(data, devices, 0);
                    // Flags 0 wait for the reply, so readException can surface a failure from the
                    // receiver.
                    this.remote.transact(2002, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both pooled parcels whether the call succeeds
                    // or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener
            public void onDevicesChanged(List<DeviceListInfo> devices) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener");
                    ParcelableListHelper.writeList(data, devices, 0);
                    this.remote.transact(2004, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener
            public void onDevicesRemoved(List<DeviceListInfo> devices) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener");
                    ParcelableListHelper.writeList(data, devices, 0);
                    this.remote.transact(2003, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // All three codes lie in the call range, so the token check runs for them; a
            // mismatched token makes enforceInterface throw before any method runs.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener");
            }
            // Answers the interface descriptor query without reading the data parcel.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.remotecontrol.remotecontrolsdk.callback.IDeviceListChangeListener");
                return true;
            }
            // Each branch reads the list the proxy wrote, calls the matching method, then writes
            // the empty exception header that the proxy's readException consumes.
            if (code == 2002) {
                onDevicesAdded(data.createTypedArrayList(DeviceListInfo.CREATOR));
                reply.writeNoException();
                return true;
            }
            if (code == 2003) {
                onDevicesRemoved(data.createTypedArrayList(DeviceListInfo.CREATOR));
                reply.writeNoException();
                return true;
            }
            // Any code other than 2002, 2003 and 2004 goes to Binder's default handling.
            if (code != 2004) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reached only for 2004; a -1 count written for a null list arrives here as null.
            onDevicesChanged(data.createTypedArrayList(DeviceListInfo.CREATOR));
            reply.writeNoException();
            return true;
        }
    }

    void onDevicesAdded(List<DeviceListInfo> list) throws RemoteException;

    void onDevicesChanged(List<DeviceListInfo> list) throws RemoteException;

    void onDevicesRemoved(List<DeviceListInfo> list) throws RemoteException;
}
