/*
 * Loads file entries for a category list in the background from a media-style content provider,
 * keeping only rows under a fixed set of top-level folders in internal storage. loadInBackground
 * gets an unstable provider client and passes it to loadAllData or loadPartialData, depending on
 * the partialLoad flag. Both methods build the filter with getSelection and the order with
 * buildSortOrder, turn rows into FileItems through fillResults and readItem, then close the cursor
 * and the client. Results go through deliverResult to applyResult, which caches the last result
 * and forwards it only while the loader is started.
 */
package com.oplus.filemanager.categorydfm.dfm

import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import app.filelist.ContentLoader
import app.filelist.ContentLoader2
import app.filelist.FileItem
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.dfm.DfmManager
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File

class DFMUriLoader(context: Context) : ContentLoader2(context) {
    companion object {
        /**
         * readItem reads columns by position 0 to 5, so this order must stay in step with it.
         */
        private val PROJECTION: Array<String> = arrayOf(
            "_id",
            "relative_path",
            "_display_name",
            "_size",
            "date_modified",
            "mime_type"
        )

        /**
         * Each folder becomes one LIKE clause in appendDirFilter, so adding a name here widens the
         * query.
         */
        private val DEFAULT_DIRS = listOf(
            "DCIM",
            "Documents",
            "Download",
            "Movies",
            "Music",
            "Pictures",
            "Recordings"
        )
    }

    /**
     * This and the next three fields are overwritten on every load and hold the values of the most
     * recent query.
     */
    private var uri: Uri? = null

    private var projection: Array<String>? = null

    private var selectionArgs: Array<String>? = null

    private var selection: String? = null

    private var sortOrder: String? = null

    /**
     * Cached result, redelivered by onStartLoading when it is not empty.
     */
    private var lastResult: DFMUriResult? = null

    private var contentObserver: ContentLoader.MediaContentObserver? = null

    /**
     * When true, onStartLoading returns without delivering or loading.
     */
    private var loadPending = false

    /**
     * Set through setPartialLoad; it selects the partial or full path in loadInBackground.
     */
    private var partialLoad = false

    private fun getProjection(): Array<String> {
        return PROJECTION
    }

    /**
     * Gives the folder filter AND the folder-row filter, plus the hidden-path filter when hidden
     * files are not shown, e.g. "(…) AND (format != 12289) AND (_data NOT LIKE '%/.%')".
     */
    private fun getSelection(): String {
        val selectionBuilder = StringBuilder()
        appendDirFilter(selectionBuilder)
        appendHiddenFilter(selectionBuilder)
        return selectionBuilder.toString()
    }

    private fun getSortOrder(): String? {
        return buildSortOrder()
    }

    private fun getUri(): Uri? {
        return Uri.parse("content://com.oplus.dfs.mediaprovider/files")
    }

    /**
     * With internal root R this builds "(_data like 'R/DCIM/%' OR … OR _data like
     * 'R/Recordings/%')". The "/%" suffix matches everything under each folder at any depth, but
     * not a sibling such as R/DCIMX.
     */
    private fun appendDirFilter(selectionBuilder: StringBuilder) {
        val dfmPath = VolumeEnvironment.getInternalSdPath(MyApplication.getContext()) +
                File.separator
        // With 7 folders lastIndex is 6, so " OR " goes after entries 0 to 5 only, and no OR is
        // left dangling before ")".
        val lastIndex = DEFAULT_DIRS.size - 1
        if (selectionBuilder.isNotEmpty()) {
            selectionBuilder.append(" AND ")
        }
        selectionBuilder.append("(")

        DEFAULT_DIRS.forEachIndexed { index, dir ->
            val dirPath = dfmPath + dir
            val path = "$dirPath/%"
            selectionBuilder.append("_data like '$path'")

            if (index < lastIndex) {
                selectionBuilder.append(" OR ")
            }
        }
        selectionBuilder.append(")")
    }

    /**
     * getSelection calls this after appendDirFilter, so the leading " AND " is always added there.
     */
    private fun appendHiddenFilter(sel: StringBuilder) {
        if (sel.isNotEmpty()) {
            sel.append(" AND ")
        }
        // 12289 is the MTP "association" (folder) format
        sel.append("(format != 12289)")

        val hiddenShown = FileDisplayHelper.isHiddenFilesShown()
        if (!hiddenShown) {
            // Drops any path with a segment starting with a dot, e.g. "R/Pictures/.thumbs/a.jpg".
            sel.append(" AND ").append("(_data NOT LIKE '%/.%')")
        }
    }

    /**
     * Routed through applyResult so that the reset and started checks apply to every delivery.
     */
    override fun deliverResult(data: Any?) {
        applyResult(data as DFMUriResult?)
    }

    /**
     * An exception thrown while starting the load is logged instead of reaching the caller.
     */
    override fun forceLoad() {
        try {
            super.forceLoad()
        } catch (e: Throwable) {
            FileManagerLog.errorWithTag("DFMUriLoader", "forceLoad ${e.message}")
        }
    }

    /**
     * Returns null when relative_path or _display_name is null or empty. The path is their plain
     * concatenation, so relative_path must already end with a separator. date_modified comes in
     * seconds and is scaled to milliseconds, e.g. 1000 becomes 1000000.
     */
    fun readItem(cursor: Cursor): FileItem? {
        val id = cursor.getInt(0)
        val relativePath = cursor.getString(1)
        val name = cursor.getString(2)
        if (relativePath.isNullOrEmpty() || name.isNullOrEmpty()) {
            return null
        }
        val path = relativePath + name
        val size = cursor.getLong(3)
        val dateModified = cursor.getLong(4) * 1000
        val mimeType = cursor.getString(5) ?: ""
        val fileItem = FileItem(
            id = id,
            path = path,
            name = name,
            mimetype = mimeType,
            size = size,
            dateModified = dateModified
        )
        // A zero provider date falls back to the file's own time from disk, and to 0 when that
        // gives null.
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag("DFMUriLoader", "dateModified is 0")
            fileItem.dateModified = FileTimeUtil.getFileTimeMillis(fileItem.path) ?: 0L
        }
        return fileItem
    }

    /**
     * After a reset, incoming data is emptied and dropped: the map always, and the list only if it
     * is an ArrayList. Otherwise the result is cached in lastResult even while stopped, so
     * onStartLoading can redeliver it later.
     */
    fun applyResult(data: DFMUriResult?) {
        if (mReset) {
            if (data != null) {
                (data.resultList as? ArrayList)?.clear()
                data.resultMap.clear()
            }
            return
        }
        lastResult = data
        if (mStarted) {
            super.deliverResult(data)
        }
    }

    /**
     * Truncates dbId to Int. Items with equal keys overwrite each other in the map, but each one
     * stays in the list.
     */
    fun mapKey(item: FileItem): Int {
        return item.dbId.toInt()
    }

    /**
     * A null cursor leaves both collections unchanged. Rows that readItem rejects or that throw
     * are skipped, and list order follows the cursor's sort order.
     */
    fun fillResults(
        cursor: Cursor?,
        itemMap: HashMap<Int, FileItem>,
        items: ArrayList<FileItem>
    ) {
        cursor?.let {
            while (it.moveToNext()) {
                try {
                    val mediaItem = readItem(it)
                    if (mediaItem != null) {
                        itemMap[mapKey(mediaItem)] = mediaItem
                        items.add(mediaItem)
                    }
                } catch (e: Throwable) {
                    // a broken row is skipped
                }
            }
        }
    }

    /**
     * Maps the stored mode for the default category key to a SQL order, e.g. mode 7 with
     * descending set gives "_size DESC" and mode 9 gives "date_modified …". Any other mode gives
     * null, which leaves the order to the provider.
     */
    fun buildSortOrder(): String? {
        val key = SortRecordModeFactory.getDefaultCategoryKey()
        val isDesc = SortPrefs.isOrderEnabled(key)
        val sort = SortPrefs.getRecordSortMode(MyApplication.getContext(), key)
        FileManagerLog.debugWithTag("DFMUriLoader", "getOrderWithType sort $sort isDesc $isDesc")

        return when (sort) {
            7 -> {
                if (isDesc) {
                    "_size DESC"
                } else {
                    "_size ASC"
                }
            }

            9 -> {
                if (isDesc) {
                    "date_modified DESC"
                } else {
                    "date_modified ASC"
                }
            }

            else -> {
                null
            }
        }
    }

    /**
     * Runs one query with no row limit. queryCount stays -1 when the cursor is null or the query
     * throws, and after an exception the rows gathered so far are still returned. Both flags are
     * always false here. The client is closed before returning, so it cannot be reused.
     */
    fun loadAllData(client: ContentProviderClient): DFMUriResult? {
        val resultList = ArrayList<FileItem>()
        val resultMap = HashMap<Int, FileItem>()
        var cursor: Cursor? = null
        uri = getUri()
        FileManagerLog.debugWithTag("DFMUriLoader", "loadAllData uri $uri")
        uri ?: return null
        var queryCount = -1
        try {
            projection = getProjection()
            selection = getSelection()
            sortOrder = getSortOrder()
            val queryArgs = Bundle().apply {
                putString(
                    ContentResolver.QUERY_ARG_SQL_SELECTION,
                    selection
                )

                putStringArray(
                    ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    selectionArgs
                )


                sortOrder?.let {
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                        it
                    )
                }
            }
            val queryAllSpinTime = StorageUtils.measureTime {
                cursor = client.query(uri!!, projection, queryArgs, null)
            }

            FileManagerLog.debugWithTag(
                "DFMUriLoader",
                "loadAllData query all data ${cursor?.count} time $queryAllSpinTime ms"
            )
            if (cursor != null) {
                queryCount = cursor!!.count
            }
            val getAllDataSpinTime = StorageUtils.measureTime {
                fillResults(cursor, resultMap, resultList)
            }
            FileManagerLog.debugWithTag(
                "DFMUriLoader",
                "loadAllData query all get data time $getAllDataSpinTime ms"
            )
        } catch (e: Throwable) {
            FileManagerLog.errorWithTag(
                "DFMUriLoader",
                "loadAllData ${e.message}"
            )
        }
        cursor?.let {
            AndroidCompatUtils.closeQuietly(it)
        }
        AndroidCompatUtils.closeQuietly(client)
        return DFMUriResult(resultList, resultMap, false, queryCount, false)
    }

    /**
     * Stops any running load, then unregisters the observer if one is set; an unregister failure
     * is only logged.
     */
    override fun onReset() {
        super.onReset()

        onStopLoading()
        contentObserver?.let {
            try {
                context.contentResolver?.unregisterContentObserver(it)
            } catch (e: Throwable) {
                FileManagerLog.errorWithTag(
                    "DFMUriLoader",
                    "unregisterContentObserver exception"
                )
            }
        }
    }

    /**
     * Shows cached rows at once. It reloads when the content changed, when nothing is cached, or
     * when the cache is empty, e.g. a cached empty list always triggers a new load.
     */
    override fun onStartLoading() {
        if (loadPending) return
        val size = lastResult?.resultList?.size ?: 0
        if (size > 0) {
            applyResult(lastResult)
        }
        if (takeContentChanged() || lastResult == null || size == 0) {
            forceLoad()
        }
    }

    /**
     * Cancels the running background load.
     */
    override fun onStopLoading() {
        cancelLoad()
    }

    /**
     * Returns null when the service is unavailable or no client is available. Otherwise the client
     * goes to a load method, which closes it.
     */
    override fun loadInBackground(): DFMUriResult? {
        if (!DfmManager.isDfmAvailable()) {
            return null
        }
        uri = getUri() ?: return null
        val contentResolver = context.contentResolver
        val client = contentResolver.acquireUnstableContentProviderClient(uri!!)
        if (client == null) {
            FileManagerLog.errorWithTag("DFMUriLoader", "loadInBackground() client is null")
            return null
        }
        return if (partialLoad) {
            loadPartialData(client)
        } else {
            loadAllData(client)
        }
    }

    /**
     * First counts the matching rows with an _id-only query, then fetches at most 1000 full rows.
     * Sort and filter are the same as in loadAllData.
     */
    fun loadPartialData(client: ContentProviderClient): DFMUriResult? {
        val resultList = ArrayList<FileItem>()
        val resultMap = HashMap<Int, FileItem>()
        var cursor: Cursor? = null
        uri = getUri()
        FileManagerLog.debugWithTag("DFMUriLoader", "loadPartialData uri $uri ")
        uri ?: return null
        var partialData = false
        var queryCount = -1
        try {
            projection = arrayOf(
                "_id"
            )
            selection = getSelection()
            val queryCountTime = StorageUtils.measureTime {
                cursor =client.query(uri!!, projection, selection, null, null)
            }
            // A null count cursor gives a count of 0, not -1.
            queryCount = cursor?.count ?: 0
            // Closed here because the cursor variable is reassigned by the second query.
            cursor?.close()
            FileManagerLog.debugWithTag(
                "DFMUriLoader",
                "loadPartialData query item count $queryCount time $queryCountTime ms"
            )

            projection = getProjection()
            selection = getSelection()
            sortOrder = getSortOrder()
            val queryArgs = Bundle().apply {
                putString(
                    ContentResolver.QUERY_ARG_SQL_SELECTION,
                    selection
                )
                putStringArray(
                    ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                    selectionArgs
                )
                putInt(
                    ContentResolver.QUERY_ARG_LIMIT,
                    1000
                )
                sortOrder?.let {
                    putString(
                        ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                        it
                    )
                }
            }
            val queryPartTime = StorageUtils.measureTime {
                cursor = client.query(uri!!, projection, queryArgs, null)
            }
            // E.g. 2500 matches with 1000 returned gives true. 800 matches, or exactly 1000, gives
            // false.
            partialData = queryCount > 1000 && queryCount != cursor?.count
            FileManagerLog.debugWithTag(
                "DFMUriLoader",
                "loadPartialData query partial data ${cursor?.count} time $queryPartTime ms"
            )
            val getPartialDataTime = StorageUtils.measureTime {
                fillResults(cursor, resultMap, resultList)
            }
            FileManagerLog.debugWithTag(
                "DFMUriLoader",
                "loadPartialData get partial data time $getPartialDataTime ms"
            )
        } catch (e: Throwable) {
            FileManagerLog.errorWithTag(
                "DFMUriLoader",
                "loadPartialData ${e.message}"
            )
        }

        cursor?.let {
            AndroidCompatUtils.closeQuietly(it)
        }
        // The client is closed here as well, so every load needs a newly acquired client.
        AndroidCompatUtils.closeQuietly(client)

        // Positional mapping: the fields partialData and loadAgain both receive true when rows
        // were cut off by the 1000-row limit.
        return DFMUriResult(
            resultList,
            resultMap,
            partialData,
            queryCount,
            partialData
        )
    }

    /**
     * loadInBackground reads this flag, so it must be set before the load starts to take effect.
     */
    fun setPartialLoad(partialLoad: Boolean) {
        this.partialLoad = partialLoad
    }

    /**
     * totalCount is -1 when the full query failed or gave no cursor. loadAgain equals partialData
     * on the partial path and is false on the full path.
     */
    data class DFMUriResult(
        val resultList: List<FileItem>,
        val resultMap: HashMap<Int, FileItem>,
        val partialData: Boolean,
        val totalCount: Int,
        val loadAgain: Boolean
    )
}
