/*
 * Defines the Binder callback through which checkFileStatus results reach the client: a list of
 * FileUploadStatus entries, or the name of a failed batch. Proxy sends code 1 for status updates
 * and code 2 for batch errors. Stub.onTransact maps those codes back to the same methods after
 * checking the interface token.
 */
package com.heytap.sdk.clouddisk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IFileStatusCallback extends IInterface {
    void onBatchError(String name);
    void onFileStatusUpdate(List uploadStatusList);

    /**
     * Implemented by the client and passed to ICloudDisk.checkFileStatus, whose Proxy sends its
     * binder to the service.
     */
    public abstract class Stub extends Binder implements IFileStatusCallback{
        public Stub() {
            this.attachInterface(this, "com.heytap.sdk.clouddisk.IFileStatusCallback");
        }

        /**
         * Null gives null; a local object of this interface is returned directly, and any other
         * binder gets a Proxy.
         */
        public static IFileStatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.heytap.sdk.clouddisk.IFileStatusCallback");
            if (localInterface != null && localInterface instanceof IFileStatusCallback) {
                return (IFileStatusCallback)localInterface;
            }
            return new Proxy(binder);
        }

        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Nested tests take the place of a switch: code 1 goes to onFileStatusUpdate, code 2 to
         * onBatchError, and any other code, for example 3, to Binder's default handling.
         */
        @Override  // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface transaction is answered with the descriptor
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != 1) {
                    if (code != 2) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    // The token is enforced before the name is read, so a parcel for another
                    // interface fails here.
                    data.enforceInterface("com.heytap.sdk.clouddisk.IFileStatusCallback");
                    this.onBatchError(data.readString());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface("com.heytap.sdk.clouddisk.IFileStatusCallback");
                // The list is rebuilt with FileUploadStatus.CREATOR, matching the writeTypedList
                // in Proxy.onFileStatusUpdate.
                this.onFileStatusUpdate(data.createTypedArrayList(FileUploadStatus.CREATOR));
                reply.writeNoException();
                return true;
            } else {
                reply.writeString("com.heytap.sdk.clouddisk.IFileStatusCallback");
                return true;
            }
        }

        /**
         * Service-side sender; both methods wait until the client's Stub has returned, since
         * transact is called with flags 0.
         */
        public static class Proxy implements IFileStatusCallback {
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
                data.writeInterfaceToken("com.heytap.sdk.clouddisk.IFileStatusCallback");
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
            public void onFileStatusUpdate(List uploadStatusList) {
                Parcel data = begin();
                // Each entry is written with FileUploadStatus.writeToParcel, so the field order
                // there defines what the client reads.
                data.writeTypedList(uploadStatusList);
                call(1, data).recycle();
            }

            @Override
            public void onBatchError(String name) {
                Parcel data = begin();
                data.writeString(name);
                // The reply carries only the exception header and is recycled once call has read
                // it.
                call(2, data).recycle();
            }
        }

    }

    /**
     * Both callbacks are no-ops and asBinder returns null.
     */
    public class Default implements IFileStatusCallback {
        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onBatchError(String name) {
        }

        @Override
        public void onFileStatusUpdate(List uploadStatusList) {
        }
    }

}
