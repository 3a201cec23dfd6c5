package com.velvatra.common.imageloader.application;

import android.graphics.Bitmap;

/**
 * What the list shows for an apk or installed app: its icon, name and version, and the file
 * path it was read from.
 */
public class ApplicationInfoDetail {
    public Bitmap mBitmap;
    public String mApkName;
    public String mApkVersion;
    public String mPath;

    /** Bytes the entry holds in a cache: its icon's pixels. */
    public int getSize() {
        Bitmap bitmap = mBitmap;
        return bitmap == null || bitmap.isRecycled() ? 0 : bitmap.getByteCount();
    }
}
