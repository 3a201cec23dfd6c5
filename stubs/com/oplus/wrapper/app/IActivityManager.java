package com.oplus.wrapper.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the vendor wrapper of the platform's hidden IActivityManager: the configuration
 * it reports is the system's current one.
 */
public interface IActivityManager {
    Configuration getConfiguration() throws RemoteException;

    abstract class Stub {
        public static IActivityManager asInterface(IBinder binder) {
            return () -> new Configuration(Resources.getSystem().getConfiguration());
        }
    }
}
