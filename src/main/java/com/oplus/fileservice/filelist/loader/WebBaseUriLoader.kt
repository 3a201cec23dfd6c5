/*
 * Base class for MediaStore-backed loaders that feed a web-facing file list. loadInBackground asks
 * the subclass for the projection, selection arguments, selection and sort order. It then calls
 * prepareQuery, queries the content resolver, turns each row into an item through createFromCursor
 * and passes the list to sortResults. The last delivered list is kept, so onStartLoading can hand
 * it back at once and reload only when content changed or nothing was loaded. A content observer
 * is registered only for URIs from getUris and is removed in onReset.
 */
package com.oplus.fileservice.filelist.loader

import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import app.filelist.ContentLoader
import app.filelist.ContentLoader2
import app.filelist.FileItem2

abstract class WebBaseUriLoader(context: Context) : ContentLoader2(context) {

    /**
     * The last list accepted by deliverItems while not reset; onStartLoading delivers it again.
     */
    private var items: MutableList<FileItem2>? = null
    private var contentObserver: ContentLoader.MediaContentObserver? = null
    private var uri: Uri? = null
    private var uris: Array<Uri>? = null
    private var projection: Array<String>? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var sortOrder: String? = null
    /**
     * Row count of the last cursor, including rows that createFromCursor later skips.
     */
    protected var total = 0

    /*
    Pause state: onStartLoading does not start a load while it is set.
     */
    private var paused: Boolean = false

    abstract fun getUri(): Uri?

    abstract fun getUris(): Array<Uri>?

    abstract fun getProjection(): Array<String>?

    abstract fun getSelection(): String?

    abstract fun getSelectionArgs(): Array<String>?

    abstract fun getSortOrder(): String?

    open fun prepareQuery() {}

    /**
     * Creates an item from the current cursor row, or returns null to skip the row.
     */
    abstract fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2?

    abstract fun sortResults(list: List<FileItem2>): List<FileItem2>

    fun getBaseUri(): Uri? = uri

    /**
     * Only sort type 7 orders by size; every other value, negative ones included, orders by newest
     * modification time.
     */
    fun buildSortOrder(sortType: Int): String {
        if (sortType == 7) {
            return "_size DESC"
        }
        return "date_modified DESC"
    }

    fun setUri(uri: Uri?) {
        this.uri = uri
    }

    fun setSortOrder(sortOrder: String?) {
        this.sortOrder = sortOrder
    }

    /**
     * Cancellation is read from the worker thread's interrupt flag, which isInterrupted leaves
     * set.
     */
    private fun isCancelled(): Boolean {
        val isCancelled: Boolean = Thread.currentThread().isInterrupted
        if (isCancelled) {
            FileManagerLog.debugWithTag(TAG, "loadInBackground interrupted")
        }
        return isCancelled
    }

    /**
     * When uri is null nothing is queried, and the empty list still goes through sortResults. The
     * getters run before prepareQuery, so prepareQuery cannot change this load's query but is done
     * before the first createFromCursor call.
     */
    override fun loadInBackground(): List<FileItem2>? {
        val arrayList = ArrayList<FileItem2>()
        FileManagerLog.debugWithTag(TAG, "loadInBackground()")

        var cursor: Cursor? = null
        try {
            if (uri != null) {
                projection = getProjection()
                selectionArgs = getSelectionArgs()
                selection = getSelection()
                sortOrder = getSortOrder()
                prepareQuery()

                FileManagerLog.debugWithTag(
                    TAG, "loadInBackground() " +
                            "mUri=" + uri + "," +
                            "mProjection=" + projection + "," +
                            "mSelection=" + selection + "," +
                            "mSelectionArgs=" + selectionArgs + "," +
                            "mSortOrder=" + sortOrder)

                cursor = context.contentResolver.query(
                    uri as Uri, projection, selection, selectionArgs, sortOrder)
                // Cancellation is checked before counting and before each row, so an interrupted
                // load returns only the rows gathered so far.
                if (cursor != null && !isCancelled()) {
                    total = cursor.count
                    FileManagerLog.debugWithTag(
                        TAG, "cursor not null , mTotal =$total")

                    while (cursor.moveToNext() && !isCancelled()) {
                        // A failure on one row is logged and that row skipped, so one bad row does
                        // not end the load.
                        try {
                            val item = createFromCursor(cursor, uri)
                            FileManagerLog.debugWithTag(TAG, "item=$item")
                            if (item != null) {
                                arrayList.add(item)
                            }
                        } catch (ex: Exception) {
                            FileManagerLog.info(
                                TAG, "createFromCursor exception")
                        }
                    }
                }
            }

        } catch (ex: Exception) {
            // Errors from the query or the subclass getters are logged; the cursor is closed in
            // finally, and sortResults still runs on whatever was collected.
            FileManagerLog.errorWithTag(TAG, ex.message)
        } finally {
            AndroidCompatUtils.closeQuietly(cursor)
        }

        val sortItems = sortResults(arrayList)
        FileManagerLog.debugWithTag(
            TAG, "loadInBackground() sortItems.size= ${sortItems.size}")
        return sortItems
    }

    /**
     * Replaces uri with getUri, so a base uri set through setUri before this call is what
     * subclasses can return. One shared observer watches every URI from getUris, descendants
     * included, and a failed registration does not stop the rest.
     */
    fun registerObservers() {
        uri = getUri()
        uris = getUris()
        if (uris != null && uris!!.isNotEmpty()) {
            contentObserver = MediaContentObserver()
            for (uri in uris!!) {
                try {
                    context.contentResolver?.registerContentObserver(uri, true, contentObserver!!)
                } catch (ex: Exception) {
                    FileManagerLog.info(TAG, "registerContentObserver failed")
                }
            }
        }
    }

    /**
     * Cached items are delivered first, then a fresh load is forced if content changed, nothing
     * was loaded yet or the last list was empty; a cached list of 3 items with no change is only
     * delivered again.
     */
    override fun onStartLoading() {
        if (paused) {
            return
        }

        val size = items?.size ?: 0
        if (size > 0) {
            deliverItems(items)
        }
        if (takeContentChanged() || items == null || size == 0) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    /**
     * Cancels any running load, then unregisters the observer if one was registered.
     */
    override fun onReset() {
        super.onReset()
        onStopLoading()
        contentObserver?.let {
            try {
                context.contentResolver?.unregisterContentObserver(it)
            } catch (ex: Exception) {
                FileManagerLog.info(
                    TAG, "unregisterContentObserver exception")
            }
        }
    }

    override fun deliverResult(data: Any?) {
        // Results arrive untyped and are treated as a mutable list of items.
        deliverItems((data as MutableList<FileItem2>?))
    }

    /**
     * After reset the data is cleared and dropped instead of cached; otherwise it becomes the
     * cached list and is passed on only while the loader is started.
     */
    fun deliverItems(data: MutableList<FileItem2>?) {
        if (mReset) {
            data?.clear()
            return
        }

        items = data
        if (mStarted) {
            super.deliverResult(data)
        }
    }

    /**
     * Exceptions from starting a load are logged instead of reaching the caller.
     */
    override fun forceLoad() {
        try {
            super.forceLoad()
        } catch (ex: Exception) {
            FileManagerLog.warnWithTag(TAG, "forceLoad ${ex.message}")
        }
    }

    companion object {
        private const val TAG = "WebBaseUriLoader"
    }
}
