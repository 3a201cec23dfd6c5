/*
 * Defines the Binder interface through which the cloud disk service reports events to a client
 * registered with ICloudDisk.registerCallback. Proxy methods pack each event under a code from 1
 * to 5, and Stub.onTransact unpacks it in the same order before calling the matching method. URIs
 * are sent as a 1 or 0 presence flag followed by the Uri data, so a null URI survives the trip.
 */
package com.heytap.sdk.clouddisk;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICloudDiskCallback extends IInterface {
    void onFileChanged(Uri fileUri, String p_id);
    void onFileCompleted(Uri fileUri);
    void onFileRemoved(Uri fileUri);
    void onProgress(Uri fileUri, double progress);
    void onStatusChanged(boolean isSuccess, int status);

    /**
     * Implemented by the client; attaching under the descriptor lets asInterface return it
     * directly when the service runs in the same process.
     */
    public abstract class Stub extends Binder implements ICloudDiskCallback{
        public Stub() {
            this.attachInterface(this, "com.heytap.sdk.clouddisk.ICloudDiskCallback");
        }

        /**
         * Null gives null, a local object of this interface is returned as is, and any other
         * binder is wrapped in a Proxy.
         */
        public static ICloudDiskCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.heytap.sdk.clouddisk.ICloudDiskCallback");
            if (localInterface != null && localInterface instanceof ICloudDiskCallback) {
                return (ICloudDiskCallback)localInterface;
            }
            return new Proxy(binder);
        }

        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override  // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface transaction is answered with the descriptor
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDiskCallback");
                        // Java evaluates arguments left to right, so the first readInt is the
                        // success flag and the second is the status; any nonzero flag counts as
                        // true.
                        this.onStatusChanged(data.readInt() != 0, data.readInt());
                        reply.writeNoException();
                        return true;
                    }
                    case 2: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDiskCallback");
                        // A flag of 0 means no Uri was written and nothing more is read for it;
                        // otherwise the Uri is built from the bytes that follow.
                        Uri fileUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                        // The progress double comes after the Uri data, so it must be read second.
                        this.onProgress(fileUri, data.readDouble());
                        reply.writeNoException();
                        return true;
                    }
                    case 3: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDiskCallback");
                        Uri fileUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                        this.onFileRemoved(fileUri);
                        reply.writeNoException();
                        return true;
                    }
                    case 4: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDiskCallback");
                        Uri fileUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                        // The string follows the Uri, matching Proxy.onFileChanged.
                        this.onFileChanged(fileUri, data.readString());
                        reply.writeNoException();
                        return true;
                    }
                    case 5: {
                        data.enforceInterface("com.heytap.sdk.clouddisk.ICloudDiskCallback");
                        Uri fileUri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                        this.onFileCompleted(fileUri);
                        reply.writeNoException();
                        return true;
                    }
                }
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("com.heytap.sdk.clouddisk.ICloudDiskCallback");
                return true;
            }
        }

        /**
         * Callback client used on the service side; each method writes its arguments in the order
         * onTransact reads them and waits for the reply, since transact is called with flags 0.
         */
        public static class Proxy implements ICloudDiskCallback {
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
                data.writeInterfaceToken("com.heytap.sdk.clouddisk.ICloudDiskCallback");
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

            /**
             * Writes the presence flag the Stub checks: for null it writes only 0, otherwise 1 and
             * then the Uri, so both sides stay aligned.
             */
            private static void writeUri(Parcel data, Uri fileUri) {
                if (fileUri != null) {
                    data.writeInt(1);
                    fileUri.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public void onStatusChanged(boolean isSuccess, int status) {
                Parcel data = begin();
                // The boolean travels as 1 or 0, and the Stub turns any nonzero value back into
                // true.
                data.writeInt(isSuccess ? 1 : 0);
                data.writeInt(status);
                // call checks the exception header, and the reply is then recycled because it
                // carries nothing else.
                call(1, data).recycle();
            }

            @Override
            public void onProgress(Uri fileUri, double progress) {
                Parcel data = begin();
                writeUri(data, fileUri);
                // Written after the Uri to match the read order in onTransact case 2.
                data.writeDouble(progress);
                call(2, data).recycle();
            }

            @Override
            public void onFileRemoved(Uri fileUri) {
                Parcel data = begin();
                writeUri(data, fileUri);
                call(3, data).recycle();
            }

            @Override
            public void onFileChanged(Uri fileUri, String p_id) {
                Parcel data = begin();
                writeUri(data, fileUri);
                data.writeString(p_id);
                call(4, data).recycle();
            }

            @Override
            public void onFileCompleted(Uri fileUri) {
                Parcel data = begin();
                writeUri(data, fileUri);
                call(5, data).recycle();
            }
        }

    }

    /**
     * Does nothing in every method and returns null from asBinder.
     */
    public class Default implements ICloudDiskCallback {
        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onFileChanged(Uri fileUri, String p_id) {
        }

        @Override
        public void onFileCompleted(Uri fileUri) {
        }

        @Override
        public void onFileRemoved(Uri fileUri) {
        }

        @Override
        public void onProgress(Uri fileUri, double progress) {
        }

        @Override
        public void onStatusChanged(boolean isSuccess, int status) {
        }
    }

}
