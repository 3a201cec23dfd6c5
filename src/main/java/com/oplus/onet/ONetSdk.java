/*
 * Picks, once per process, which backend the SDK uses and caches it in a static field. When the
 * platform service exists and compareVersion against 1020040 is negative, the extended backend is
 * chosen; when it is zero or positive, the standard one is. Without the service, the
 * accessory-framework backend is used. Once set, the choice is never re-evaluated.
 */
package com.oplus.onet;

import android.content.Context;

import env.ContextInitializer;
import app.logging.Logger2;
import platform.PlatformVersionChecker;

public abstract class ONetSdk {
    public static final String TAG = "ONetSdk";
    public static FileOpener instance;

    /**
     * Synchronized on the class so that concurrent first calls settle on one instance.
     */
    public static synchronized FileOpener getInstance() {
        if (instance == null) {
            boolean isServiceExisted = PlatformVersionChecker.isOnetServiceExisted();
            Logger2.debug(TAG, "isONetServiceExisted=" + isServiceExisted);
            if (isServiceExisted) {
                int version = PlatformVersionChecker.compareVersion(1020040);
                if (version < 0) {
                    instance = ONetSdkExtendImpl.ONetSdkExtendImplHolder.INSTANCE;
                } else {
                    instance = ONetSdkImpl.ONetSdkImplHolder.INSTANCE;
                }
            } else {
                instance = OafSdkImpl.OafSdkImplHolder.INSTANCE;
            }
        }
        return instance;
    }

    /**
     * Context setup runs before selection. The inner block re-locks the class monitor the method
     * already holds, which is reentrant.
     */
    public static synchronized FileOpener initAndGetInstance(Context context) {
        FileOpener instance2;
        synchronized (ONetSdk.class) {
            ContextInitializer.init(context);
            instance2 = getInstance();
        }
        return instance2;
    }
}
