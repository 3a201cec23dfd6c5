/*
 * Loads the album list off the main thread through MediaStoreCompat.getAlbumList and keeps the
 * last result in albums. Starting redelivers a non-empty cached list at once, then reloads if
 * content changed or nothing is cached.
 */
package com.oplus.filemanager.category.albumset.ui

import android.content.Context
import app.compat.MediaStoreCompat
import app.filelist.ContentLoader2
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileManagerLog

class AlbumLoader(context: Context) :
    ContentLoader2(context) {
    private var albums: MutableList<FileInfo>? = null

    override fun onStartLoading() {
        if (albums != null && albums!!.size > 0) {
            cacheAndDeliver(albums)
        }
        // An empty cached list counts as missing, so starting with zero albums always reloads.
        if (takeContentChanged() || albums == null || albums?.size == 0) forceLoad()
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun loadInBackground(): MutableList<FileInfo>? {
        return MediaStoreCompat.getAlbumList();
    }

    override fun deliverResult(data: Any?) {
        cacheAndDeliver(data as MutableList<FileInfo>?)
    }

    private fun cacheAndDeliver(data: MutableList<FileInfo>?) {
        // After reset the incoming list is cleared and not cached, so a late result is dropped.
        if (mReset) {
            data?.clear();
            return
        }
        albums = data;
        if (mStarted) super.deliverResult(data)
    }

    override fun forceLoad() {
        try {
            super.forceLoad()
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "forceLoad " + e.message)
        }
    }

    companion object {
        private const val TAG = "AlbumLoader";
    }
}
