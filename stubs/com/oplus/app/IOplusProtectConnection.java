// Stand-in for the vendor framework's IOplusProtectConnection (outside code, not served by a registry):
// the binder callback the freeze service answers a keep-running request on. Only the members called.
package com.oplus.app;

import android.os.Binder;
import android.os.IInterface;

public interface IOplusProtectConnection extends IInterface {
    void onError(int code);

    void onSuccess();

    void onTimeout();

    abstract class Stub extends Binder implements IOplusProtectConnection {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
