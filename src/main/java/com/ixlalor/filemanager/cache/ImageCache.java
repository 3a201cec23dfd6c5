/*
 * Keeps decoded bitmaps in memory by Uri in an LRU cache capped at a quarter of the maximum heap,
 * with both the cap and each entry measured in kilobytes.
 */
package com.ixlalor.filemanager.cache;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;

public class ImageCache {
    private static ImageCache sInstance;

    private LruCache<Uri, Bitmap> mMemoryCache;

    private ImageCache() {
        initCache();
    }

    private void initCache() {
        // Example: a 256 MB heap limit gives 262144 KB, so cacheSize is 65536 KB. sizeOf also
        // reports kilobytes, so the units match.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        mMemoryCache = new LruCache<Uri, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Uri key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    public synchronized void addBitmap(Uri key, Bitmap bitmap) {
        // An existing entry wins, and a new bitmap for a key already cached is dropped. The get
        // also marks that entry as most recently used.
        if (getBitmap(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public synchronized Bitmap getBitmap(Uri key) {
        return mMemoryCache.get(key);
    }

    public synchronized void clear() {
        mMemoryCache.evictAll();
    }

    /**
     * Evicts least recently used entries until the total is at most half its current size, for
     * example from 40000 KB down to 20000 KB or less.
     */
    public void trimToHalfSize() {
        mMemoryCache.trimToSize(mMemoryCache.size() / 2);
    }
}
