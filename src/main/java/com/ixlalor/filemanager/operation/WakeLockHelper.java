/*
 * Holds one process-wide partial wake lock in a static field, keeping the CPU running while the
 * screen may turn off. acquireWakeLock creates it on first use; releaseWakeLock releases it and
 * drops the reference, so the next acquire makes a new one.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

public class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock;

    /**
     * Each acquire releases itself after one hour, even if releaseWakeLock is never called.
     */
    private static final long WAKE_LOCK_TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1);

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void acquireWakeLock(Context context) {
        if (wakeLock != null) {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MILLIS);
        } else if ((wakeLock = createWakeLock(context)) != null) {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MILLIS);
        }
    }

    public static PowerManager.WakeLock createWakeLock(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager != null) {
            // Returns null when the power service is unavailable, and acquireWakeLock then does
            // nothing.
            return manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileManager:OperationWakeLock");
        }
        return null;
    }
}
