/*
 * Defines the Binder interface of the cloud disk service and both of its sides. A client gets an
 * ICloudDisk from Stub.asInterface: in the same process that is the service object itself,
 * otherwise a Proxy that packs each call into a Parcel with the interface token and a numeric code
 * from 1 to 7. Stub.onTransact checks the token, unpacks the arguments in the same order, calls
 * the matching method and writes a reply that the Proxy reads back. Callbacks travel as binders
 * and are turned back into ICloudDiskCallback or IFileStatusCallback objects on the service side.
 */
package com.heytap.sdk.clouddisk;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface ICloudDisk extends IInterface{
    void cancelCallback(String name);
    void checkFileStatus(List fileUris, IFileStatusCallback callback);
    List filterExistingFiles(List fileUris);
    FileEntry getFileInfo(List fileUris, String p_id) throws RemoteException;
    Map getMetadataMap(String name);
    void registerCallback(String name, ICloudDiskCallback callback);
    void submitBatch(List batch, String name);

    /**
     * Extended by the service; attaching itself under the descriptor lets queryLocalInterface find
     * it in its own process.
     */
    public abstract class Stub extends Binder implements ICloudDisk{
        /**
         * Returns the fallback held in Proxy.sDefaultImpl, which only Proxy.getFileInfo consults.
         */
        public static ICloudDisk getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            this.attachInterface(this, "com.heytap.sdk.clouddisk.ICloudDisk");
        }

        /**
         * A null binder yields null. When the binder is a local object of this interface it is
         * returned as is, so calls skip marshalling; any other binder is wrapped in a Proxy.
         */
        public static ICloudDisk asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.heytap.sdk.clouddisk.ICloudDisk");
            if (localInterface != null && localInterface instanceof ICloudDisk) {
                return (ICloudDisk)localInterface;
            }
            return new Proxy(binder);
        }

        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override  // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            FileEntry fileEntry;
            Map map;
            // The interface transaction is answered with the descriptor
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDisk");
                        // The callback binder is wrapped with ICloudDiskCallback.Stub.asInterface
                        // so the service can call back into the client.
                        this.registerCallback(data.readString(), ICloudDiskCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case 2: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDisk");
                        this.cancelCallback(data.readString());
                        reply.writeNoException();
                        return true;
                    }
                    case 3: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDisk");
                        // Both the argument and the result are typed FileUriInfo lists, matching
                        // the writeTypedList calls on both ends.
                        List uriInfoListResult = this.filterExistingFiles(data.createTypedArrayList(FileUriInfo.CREATOR));
                        reply.writeNoException();
                        reply.writeTypedList(uriInfoListResult);
                        return true;
                    }
                    case 4: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDisk");
                        this.checkFileStatus(data.createTypedArrayList(FileUriInfo.CREATOR), IFileStatusCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case 5: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDisk");
                        // The batch list is read before the name, the order in which
                        // Proxy.submitBatch writes them.
                        this.submitBatch(data.createTypedArrayList(FileBatch.CREATOR), data.readString());
                        reply.writeNoException();
                        return true;
                    }
                    case 6: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDisk");
                        // The result goes out with writeMap and the Proxy reads it back with
                        // readHashMap, so map values must be types Parcel can write.
                        map = this.getMetadataMap(data.readString());
                        reply.writeNoException();
                        reply.writeMap(map);
                        return true;
                    }
                    case 7: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDisk");
                        // The URI list is read with Uri.CREATOR, so its entries must be Uri
                        // objects written by writeTypedList.
                        fileEntry = this.getFileInfo(data.createTypedArrayList(Uri.CREATOR), data.readString());
                        reply.writeNoException();
                        // A leading 1 or 0 tells the reader whether a FileEntry follows;
                        // Proxy.getFileInfo builds one only when the flag is nonzero, so a null
                        // result arrives as null.
                        if (fileEntry != null) {
                            reply.writeInt(1);
                            fileEntry.writeToParcel(reply, 1);
                            return true;
                        } else {
                            reply.writeInt(0);
                            return true;
                        }
                    }
                }
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("com.heytap.sdk.clouddisk.ICloudDisk");
                return true;
            }
        }

        /**
         * Client side: each method writes its arguments in the order Stub.onTransact reads them
         * and sends them under that method's code.
         */
        public static class Proxy implements ICloudDisk {
            /**
             * Fallback used by getFileInfo when transact reports that the remote did not handle
             * the code.
             */
            public static ICloudDisk sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override  // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Starts a request with the interface token the service checks first.
             */
            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken("com.heytap.sdk.clouddisk.ICloudDisk");
                return data;
            }

            /**
             * Sends one blocking transaction and returns the reply past its exception header; the
             * caller recycles it. A failed transaction is rethrown unchecked, as these methods
             * declare no RemoteException.
             */
            private Parcel call(int code, Parcel data) {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e.rethrowAsRuntimeException();
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(String name, ICloudDiskCallback callback) {
                Parcel data = begin();
                data.writeString(name);
                data.writeStrongInterface(callback);
                // The reply carries only the exception header, so it is recycled as soon as call
                // has checked it.
                call(1, data).recycle();
            }

            @Override
            public void cancelCallback(String name) {
                Parcel data = begin();
                data.writeString(name);
                call(2, data).recycle();
            }

            @Override
            public List filterExistingFiles(List fileUris) {
                Parcel data = begin();
                // Each FileUriInfo is written with its own writeToParcel, so the service rebuilds
                // them through FileUriInfo.CREATOR.
                data.writeTypedList(fileUris);
                Parcel reply = call(3, data);
                try {
                    // The result list is built before the reply is recycled in finally.
                    return reply.createTypedArrayList(FileUriInfo.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void checkFileStatus(List fileUris, IFileStatusCallback callback) {
                Parcel data = begin();
                data.writeTypedList(fileUris);
                // This method returns nothing, so per-file results can only come back through the
                // callback binder.
                data.writeStrongInterface(callback);
                call(4, data).recycle();
            }

            @Override
            public void submitBatch(List batch, String name) {
                Parcel data = begin();
                data.writeTypedList(batch);
                data.writeString(name);
                call(5, data).recycle();
            }

            @Override
            public Map getMetadataMap(String name) {
                Parcel data = begin();
                data.writeString(name);
                Parcel reply = call(6, data);
                try {
                    // Map values are read with the Proxy class loader, and the call yields a
                    // HashMap.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override  // com.heytap.sdk.clouddisk.ICloudDisk
            public FileEntry getFileInfo(List fileUris, String p_id) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.heytap.sdk.clouddisk.ICloudDisk");
                    obtain.writeTypedList(fileUris);
                    obtain.writeString(p_id);
                    FileEntry fileEntry = null;
                    // transact returns false when the remote did not handle the code; only then,
                    // and only with sDefaultImpl set, is the call handed to that fallback,
                    // otherwise the reply is read as usual.
                    if (this.remote.transact(7, obtain, obtain2, 0) || ICloudDisk.Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        if (obtain2.readInt() != 0) {
                            fileEntry = FileEntry.CREATOR.createFromParcel(obtain2);
                        }
                        return fileEntry;
                    }
                    return ICloudDisk.Stub.getDefaultImpl().getFileInfo(fileUris, p_id);
                }
                finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

    }

    /**
     * Its methods do nothing and return null wherever a value is expected, including asBinder.
     */
    public class Default implements ICloudDisk {
        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void cancelCallback(String name) {
        }

        @Override
        public void checkFileStatus(List fileUris, IFileStatusCallback callback) {
        }

        @Override
        public List filterExistingFiles(List fileUris) {
            return null;
        }

        @Override
        public Map getMetadataMap(String name) {
            return null;
        }

        @Override
        public void registerCallback(String name, ICloudDiskCallback callback) {
        }

        @Override
        public void submitBatch(List batch, String name) {
        }

        @Override  // com.heytap.sdk.clouddisk.ICloudDisk
        public FileEntry getFileInfo(List fileUris, String p_id) {
            return null;
        }
    }

}
