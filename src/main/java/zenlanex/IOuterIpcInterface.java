/*
 * Declares a one-method Binder interface, exchange, and a Proxy that sends each call to a remote
 * IBinder as transaction 1. The caller's data array and reply Bundle act as in-out arguments:
 * after the call, the Proxy copies the returned bytes into data and may refill reply.
 */
package zenlanex;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IOuterIpcInterface extends IInterface {
    byte[] exchange(String action, String pkg, byte[] data, Bundle reply);

    abstract class Stub extends Binder implements IOuterIpcInterface {
        public static final int resultCode = 0;

        public static final class Proxy implements IOuterIpcInterface {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            final public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final byte[] exchange(String action, String pkg, byte[] data, Bundle reply) {
                try {
                    Parcel request = Parcel.obtain();
                    Parcel response = Parcel.obtain();
                    byte[] result;
                    try {
                        request.writeInterfaceToken("com.oplus.pantaconnect.service.IOuterIpcInterface");
                        request.writeString(action);
                        request.writeString(pkg);
                        request.writeByteArray(data);
                        // A flag of 1 goes before the Bundle's contents to mark the Bundle as
                        // present.
                        request.writeInt(1);
                        reply.writeToParcel(request, 0);

                        if(!this.remote.transact(1, request, response, 0)) {
                            int code = Stub.resultCode;
                        }

                        // Reads must mirror the reply layout. First comes any exception the remote
                        // side wrote, which readException throws here. Then come the result array,
                        // the updated data bytes, and finally a presence flag and the Bundle.
                        response.readException();
                        result = response.createByteArray();
                        response.readByteArray(data);
                        if(response.readInt() != 0) {
                            reply.readFromParcel(response);
                        }
                    }
                    finally {
                        // Both parcels go back to the pool on every path, including thrown
                        // exceptions, so neither may be used afterwards.
                        response.recycle();
                        request.recycle();
                    }

                    return result;
                }
                catch(Throwable e) {
                    // transact can throw the checked RemoteException. rethrow passes it on
                    // unchanged because T is erased at run time.
                    throw rethrow(e);
                }
            }

            // Rethrows any throwable, checked or not, without declaring it.
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
