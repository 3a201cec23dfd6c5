/*
 * Reads the total size of the data partition through StatFs and keeps it in a static field.
 */
package dmp.util;

import android.os.Environment;
import android.os.StatFs;

public abstract class StorageInfo {
    public static long totalBytesCache = 0;

    /**
     * 获取内部存储空间的总大小
     * @return 内部存储空间的总大小
     */
    public static long getTotalBytes2() {
        // 0 marks the value as not yet read, so a size of 0 is queried again on every call.
        if (0 == totalBytesCache) {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            long totalBytes = statFs.getTotalBytes();
            totalBytesCache = totalBytes;
        }
        return totalBytesCache;
    }
}
