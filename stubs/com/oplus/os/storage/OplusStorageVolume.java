// Stand-in for the vendor platform SDK's com.oplus.os.storage.OplusStorageVolume (outside code):
// the read-only type of a storage volume, 1 when it is mounted read-only, else 0.
package com.oplus.os.storage;

import android.os.Environment;
import android.os.storage.StorageVolume;

public class OplusStorageVolume {
    private final StorageVolume volume;

    public OplusStorageVolume(StorageVolume volume) {
        this.volume = volume;
    }

    public int getOplusReadOnlyType() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(volume.getState()) ? 1 : 0;
    }
}
