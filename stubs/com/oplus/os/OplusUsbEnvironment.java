// Stand-in for the vendor platform SDK's com.oplus.os.OplusUsbEnvironment (outside code): the
// storage paths, read here from the platform's own Environment and StorageManager.
package com.oplus.os;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OplusUsbEnvironment {
    public static String getInternalPath(Context context) {
        return getInternalSdDirectory(context).getPath();
    }

    public static File getInternalSdDirectory(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    /** The first removable volume is the SD card; null when there is none. */
    public static String getExternalPath(Context context) {
        List<String> removable = removablePaths(context);
        return removable.isEmpty() ? null : removable.get(0);
    }

    /** Removable volumes after the SD card are USB (OTG) storage. */
    public static List<String> getOtgPath(Context context) {
        List<String> removable = removablePaths(context);
        return removable.size() > 1 ? removable.subList(1, removable.size()) : new ArrayList<>();
    }

    /** The platform has no multi-app storage space. */
    public static String getMultiappSdDirectory() {
        return null;
    }

    private static List<String> removablePaths(Context context) {
        List<String> paths = new ArrayList<>();
        StorageManager manager = context.getSystemService(StorageManager.class);
        if (manager == null) {
            return paths;
        }
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (volume.isRemovable() && dir != null) {
                paths.add(dir.getPath());
            }
        }
        return paths;
    }
}
