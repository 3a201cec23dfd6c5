/*
 * Picks V2 as current when HiddenApiCompat.getSdkLevelCode() is above 1, otherwise V1, and lists
 * every location in declaration order.
 */
package com.ixlalor.filemanager.safebox.storage;

import com.ixlalor.filemanager.util.HiddenApiCompat;

import java.util.Arrays;
import java.util.List;

public final class StorageLocations {

    public static StorageLocation getCurrent() {
        return HiddenApiCompat.getSdkLevelCode() > 1 ? StorageLocation.V2 : StorageLocation.V1;
    }

    public static List<StorageLocation> getAll() {
        return Arrays.asList(StorageLocation.values());
    }

}
