/*
 * Decodes an image file into a mutable Bitmap, creating default options when none are passed and
 * returning null if decoding throws.
 */
package com.velvatra.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapLoader {
    public static final Bitmap decodeBitmap(String path, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        try {
            // Sets inMutable on the caller's own options object.
            enableMutable(options);
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception unused) {
            return null;
        }
    }

    public static final void enableMutable(BitmapFactory.Options options) {
        options.inMutable = true;
    }
}
