// Stand-in for the binder callback of the system's index and search (DMP) service (outside code,
// not served by a registry): the service answers an API call with a code, a message and a bundle.
// The service is not on this device, so nothing calls it; the Stub is the binder the client hands
// over.
package com.oplus.dmp.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IApiCallback extends IInterface {
    void onResult(int code, String message, Bundle bundle);

    abstract class Stub extends Binder implements IApiCallback {
        private static final String DESCRIPTOR = "com.oplus.dmp.sdk.IApiCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
