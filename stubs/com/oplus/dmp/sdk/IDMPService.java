// Stand-in for the binder interface of the system's index and search (DMP) service, which is not
// on this device; only the binder conversion its connector uses.
package com.oplus.dmp.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IDMPService extends IInterface {
    String DESCRIPTOR = "com.oplus.dmp.sdk.IDMPService";

    abstract class Stub extends Binder implements IDMPService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, else a proxy on the binder.
         */
        public static IDMPService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDMPService) {
                return (IDMPService) local;
            }
            return () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
