// Stand-in for the vendor framework's com.color.inner.os.storage.StorageVolumeWrapper (outside code, read
// by storage.StorageVolumeUtils on older systems): a storage volume's read-only type (1 when it is mounted
// read-only, else 0) and its mount path.
package com.color.inner.os.storage;

import android.os.Environment;
import android.os.storage.StorageVolume;

import java.io.File;

public class StorageVolumeWrapper {
    public static int getReadOnlyType(StorageVolume storageVolume) {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageVolume.getState()) ? 1 : 0;
    }

    public static String getPath(StorageVolume storageVolume) {
        File directory = storageVolume.getDirectory();
        return directory == null ? null : directory.getAbsolutePath();
    }
}
