// Stand-in for the vendor platform SDK's com.oplus.app.IOplusProtectConnection (the callback the
// system's process freezer answers a keep-running request on; outside code that can't be had).
package com.oplus.app;

import android.os.Binder;

public interface IOplusProtectConnection {
    void onError(int code);

    void onSuccess();

    void onTimeout();

    abstract class Stub extends Binder implements IOplusProtectConnection {
    }
}
