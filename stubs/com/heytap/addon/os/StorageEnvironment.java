// Stand-in for the platform add-on's storage environment (outside code, not served by a registry):
// where the device's internal shared storage is mounted.
package com.heytap.addon.os;

import android.content.Context;
import android.os.Environment;

public final class StorageEnvironment {
    private StorageEnvironment() {
    }

    /** The internal shared storage, the primary external storage directory, e.g. /storage/emulated/0. */
    public static String getInternalSdPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
