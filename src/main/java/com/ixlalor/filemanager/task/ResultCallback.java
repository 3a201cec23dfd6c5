/*
 * Callback that hands over a list of storage volumes along with a string key.
 */
package com.ixlalor.filemanager.task;

import com.ixlalor.filemanager.item.StorageVolume2;

import java.util.List;

public interface ResultCallback {
    void onResult(String key, List<StorageVolume2> volumes);
}
