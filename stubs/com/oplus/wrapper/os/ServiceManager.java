package com.oplus.wrapper.os;

import android.os.IBinder;

/**
 * Stand-in for the vendor wrapper of the platform's hidden ServiceManager: system services are
 * not reachable from an app here, so no binder is returned.
 */
public final class ServiceManager {
    private ServiceManager() {
    }

    public static IBinder getService(String name) {
        return null;
    }
}
