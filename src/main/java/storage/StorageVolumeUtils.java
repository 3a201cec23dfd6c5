/*
 * Static pass-throughs that hand a StorageVolume to StorageVolumeWrapper and return its read-only
 * type or its path, typed only as Object.
 */
package storage;

import android.os.storage.StorageVolume;

import com.color.inner.os.storage.StorageVolumeWrapper;

abstract public class StorageVolumeUtils {
    public static Object readOnlyType(StorageVolume storageVolume) {
        return StorageVolumeWrapper.getReadOnlyType(storageVolume);
    }

    public static Object path(StorageVolume storageVolume) {
        return StorageVolumeWrapper.getPath(storageVolume);
    }
}
