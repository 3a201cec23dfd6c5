/*
 * Process-wide bitmap cache keyed by uri. It evicts the least recently used entries once their
 * total size passes an eighth of the heap limit, and every access locks the singleton.
 */
package com.ixlalor.filemanager.selection;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;

public class BitmapCache {
    private static BitmapCache instance;
    private LruCache<Uri, Bitmap> lruCache;

    private BitmapCache() {
        createCache();
    }

    synchronized public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        return instance;
    }

    private void createCache() {
        // The budget is in kilobytes, matching sizeOf: with a 256 MB heap limit, 262144 KB / 8 =
        // 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        lruCache = new LruCache<Uri, Bitmap>(maxMemory) {

            @Override
            protected int sizeOf(Uri key, Bitmap value) {
                // Example: a 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes and counts as 3906.
                return value.getByteCount() / 1024;
            }
        };
    }

    synchronized public Bitmap get(Uri uri) {
        return lruCache == null ? null : lruCache.get(uri);
    }

    synchronized public void clear() {
        if (lruCache != null) {
            lruCache.evictAll();
        }
    }

    synchronized public void put(Uri uri, Bitmap bitmap) {
        lruCache.put(uri, bitmap);
    }

    synchronized public void remove(Uri uri) {
        if (lruCache != null) {
            lruCache.remove(uri);
        }
    }
}
