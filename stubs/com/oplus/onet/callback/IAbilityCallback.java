// Stand-in for the ONet SDK's binder callback for device abilities (outside code, not served by a
// registry). The ONet service that would call it is not on this device; the Stub is the binder
// object the client hands to the service.
package com.oplus.onet.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAbilityCallback extends IInterface {
    abstract class Stub extends Binder implements IAbilityCallback {
        private static final String DESCRIPTOR = "com.oplus.onet.callback.IAbilityCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
