/*
 * Loads album media items off the main thread and caches the last result so it can be handed out
 * again. onStartLoading rereads the album sort settings, redelivers a cached non-empty result, and
 * forces a new load when content changed or nothing usable is cached. loadInBackground converts
 * contentValues through MediaStoreCompat, sorts and indexes the items in preHandleResult, and
 * gives ActivityCallbacks a copy of the list. Every result passes through cacheAndDeliver, which
 * drops it after a reset and hands it on only while the loader is started.
 */
package com.oplus.filemanager.category.album.ui

import app.activity.ActivityCallbacks
import media.AlbumHolder
import media.MediaItem
import android.content.ContentValues
import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import app.compat.MediaStoreCompat
import app.filelist.ContentLoader2
import app.filelist.FileItem2
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory

class AlbumLoader(context: Context, private var contentValues: ContentValues) :
    ContentLoader2(context) {
    private var result: AlbumHolder? = null

    private var pageSize = 20
    private var ascending = true

    companion object {
        private const val TAG = "ImageLoader"
    }

    override fun deliverResult(data: Any?) {
        cacheAndDeliver(data as? AlbumHolder)
    }

    /**
     * Stores the latest holder for onStartLoading to reuse. After a reset the cache is cleared and
     * nothing is delivered, and while stopped the holder is cached but not passed on.
     */
    fun cacheAndDeliver(result: AlbumHolder?) {
        if (mReset) {
            this.result = null
            return
        }

        this.result = result
        if (mStarted) {
            super.deliverResult(result)
        }
    }

    override fun loadInBackground(): AlbumHolder {
        val mediaInfo = MediaStoreCompat.toMediaInfo(contentValues)
        val result = preHandleResult(mediaInfo)
        // The callback gets its own ArrayList, so changes it makes to that list don't reach the
        // returned holder.
        InjectorUtils.injectFactory<ActivityCallbacks>()?.onListUpdated(ArrayList<FileItem2>(result.resultList))
        return result
    }

    /**
     * Sorts a copy of the items, so mediaInfo's list stays as it was, and maps each item's id to
     * the item. If two items share an id, the later one in sorted order holds the map entry, while
     * both stay in the list.
     */
    fun preHandleResult(mediaInfo: AlbumHolder): AlbumHolder {
        val fileCount = mediaInfo.resultList.size
        val displayFiles = mutableListOf<MediaItem>()
        val datas = ArrayList(mediaInfo.resultList)
        val folderMap = hashMapOf<Int, MediaItem>()
        LogUtils.d(TAG, "preHandleAlbumResultBackground data size $fileCount")
        // Sorts the copied list in place
        SortHelper.sortFiles(datas, pageSize, ascending)
        LogUtils.d(TAG, "preHandleAlbumResultBackground after sort add label size " + datas.size)
        displayFiles.addAll(datas)
        displayFiles.forEach {
            folderMap[it.id] = it
        }
        LogUtils.d(
            TAG,
            "preHandleAlbumResultBackground " +
                "result size  ${displayFiles.size}, fileCount =$fileCount"
        )
        return AlbumHolder(displayFiles, folderMap)
    }

    /**
     * Exceptions from the base forceLoad are logged and not rethrown, so a failed start leaves the
     * cached result unchanged.
     */
    override fun forceLoad() {
        try {
            super.forceLoad()
        } catch (e: Exception) {
            LogUtils.w(TAG, "forceLoad ${e.message}")
        }
    }

    /**
     * Overwritten from SortPrefs on the next onStartLoading.
     */
    fun setAscending(ascending: Boolean) {
        this.ascending = ascending
    }

    /**
     * Also overwritten from SortPrefs on the next onStartLoading.
     */
    fun setPageSize(pageSize: Int) {
        this.pageSize = pageSize
    }

    override fun onStartLoading() {
        // The settings are read again on every start, so a changed album sort takes effect on the
        // next load.
        pageSize = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getAlbumKey())
        ascending = SortPrefs.isOrderEnabled(SortRecordModeFactory.getAlbumKey())
        if (result?.resultList?.isNotEmpty() == true) {
            cacheAndDeliver(result)
        }
        // An empty cached list counts as missing, so an empty album is loaded again on every
        // start.
        if (takeContentChanged() || result == null || result?.resultList?.isEmpty() == true) {
            forceLoad()
        }
    }

    /**
     * The cached result is kept, so a later start can redeliver it.
     */
    override fun onStopLoading() {
        cancelLoad()
    }

}
