// Stand-in for the accessory framework SDK's binder callback IServiceConnectionCallback, which the framework
// service calls back in the app. The service is not on this device, so nothing calls it; only the
// binder conversion the framework interface uses is here.
package com.heytap.accessory.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IServiceConnectionCallback extends IInterface {
    abstract class Stub extends Binder implements IServiceConnectionCallback {
        private static final String DESCRIPTOR = "com.heytap.accessory.api.IServiceConnectionCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, else a proxy on the binder.
         */
        public static IServiceConnectionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IServiceConnectionCallback) {
                return (IServiceConnectionCallback) local;
            }
            return () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
