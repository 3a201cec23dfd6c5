/*
 * Passes an integer code and a list of FileListInfo over Binder and copies the list back, so the
 * receiver's changes to the entries return to the caller. Proxy.onFileList writes the token, the
 * code and the list as transaction 5002. After readException, it reads the reply's list into the
 * caller's own list object. Stub.onTransact reads the same fields, calls onFileList with a freshly
 * built list, and writes that list into the reply. Proxy.remote must be set first, and each call
 * blocks until the reply arrives. Default does nothing.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import model.FileListInfo;

public interface IFileListInfoCallback extends IInterface {

    /** Writes parcelable lists the way AIDL does: -1 for null, else the size and one entry per element. */
    abstract class ParcelableListHelper {
        public static void writeList(Parcel parcel, List list, int flags) {
            writeTypedList(parcel, list, flags);
        }

        /**
         * A null list writes -1 and an empty one writes 0; neither is followed by any entries.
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
         * Flags are 0 for the outgoing call and 1 for the reply, the value that marks a parcelable
         * written as a return value.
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

    public static class Default implements IFileListInfoCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IFileListInfoCallback
        public void onFileList(int code, List<FileListInfo> list) {
        }
    }

    public static abstract class Stub extends Binder implements IFileListInfoCallback {

        public static class Proxy implements IFileListInfoCallback {

            /**
             * Binder of the receiver; assign it before calling onFileList.
             */
            public IBinder remote;

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.oplus.remotecontrol.remotecontrolsdk.callback.IFileListInfoCallback
            public void onFileList(int code, List<FileListInfo> apkList) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.remotecontrol.remotecontrolsdk.callback.IFileListInfoCallback");
                    data.writeInt(code);
                    ParcelableListHelper.writeList(data, apkList, 0);
                    // Blocking call; 5002 must match the code Stub.onTransact tests.
                    this.remote.transact(5002, data, reply, 0);
                    reply.readException();
                    // Reads the returned entries into apkList itself, so after the call its
                    // contents match what the receiver wrote back.
                    reply.readTypedList(apkList, FileListInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oplus.remotecontrol.remotecontrolsdk.callback.IFileListInfoCallback");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.oplus.remotecontrol.remotecontrolsdk.callback.IFileListInfoCallback");
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.oplus.remotecontrol.remotecontrolsdk.callback.IFileListInfoCallback");
                return true;
            }
            // Codes other than 5002 and the descriptor query go to Binder's default handling.
            if (code != 5002) {
                return super.onTransact(code, data, reply, flags);
            }
            int resultCode = data.readInt();
            // A -1 count from a null list gives a null fileList here, which the reply then sends
            // back as -1.
            ArrayList fileList = data.createTypedArrayList(FileListInfo.CREATOR);
            onFileList(resultCode, fileList);
            reply.writeNoException();
            // Comes after writeNoException because the proxy reads the exception header first and
            // then the list.
            ParcelableListHelper.writeList(reply, fileList, 1);
            return true;
        }
    }

    void onFileList(int code, List<FileListInfo> list) throws RemoteException;
}
