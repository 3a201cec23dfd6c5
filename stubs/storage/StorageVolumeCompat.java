package storage;

import android.os.storage.StorageVolume;

import java.io.File;

/**
 * Stand-in for the vendor compat library's StorageVolume helper: the volume's mount path.
 */
public final class StorageVolumeCompat {
    private StorageVolumeCompat() {
    }

    public static String getPath(StorageVolume storageVolume) {
        File directory = storageVolume.getDirectory();
        return directory == null ? null : directory.getAbsolutePath();
    }
}
