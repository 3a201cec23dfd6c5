/*
 * Moves a selection of items, given as paths, URIs or FileItem2 entries, into a recycle bin from a
 * background task. doInBackground first checks free space and the recycle directory and expands
 * the selection for tracking. It then opens a database transaction and runs exactly one of
 * recyclePaths, recycleUris or recycleFiles, picking the first input list that is set. Items on
 * internal storage are moved and recorded in the recycle database, while other items are moved by
 * RecycleBinManager alone, and every success is buffered in a batch that is flushed after the
 * commit. If the commit returns -1 or -2, every input is copied to the failed lists and each saved
 * move is reversed; getResultItems exposes those failed lists, and the activity lifecycle observer
 * stays registered until onPostExecute calls onDestroy.
 */
package com.velvatra.recyclebin.operation

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import app.activity.ActivityCallbacks
import app.compat.MediaScannerCompat
import app.compat.StoragePathUtil
import app.filelist.FileItem2
import buffer.BatchBuffer
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore.RecycleUri
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.recyclebin.operation.BaseOperation.OperationListener
import com.velvatra.recyclebin.operation.BaseOperation.OperationResult
import com.velvatra.recyclebin.operation.BaseOperation.ResultLists
import com.oplus.tool.trackinglib.OpType
import java.io.File
import privacy.MediaTrackingClient
import privacy.TrackingEvent
import recycle.bin.RecycleBinManager
import recyclebin.RecycleDbOperations
import recyclebin.RecycleBinUtils

/**
 * useMediaStore is read once, when the batch is first used, to choose between DeleteBatch (removes
 * MediaStore rows) and RestoreBatch (media scan only).
 */
class RecycleOperation(
    activity: ComponentActivity,
    listener: OperationListener,
    private val useMediaStore: Boolean
) : BaseOperation<Activity>(activity, listener) {
    /**
     * Each input list stays null until its add method runs, and that method creates the input list
     * and its failed partner together. So a failed list is non-null exactly when its input is.
     */
    var files: ArrayList<FileItem2>? = null
    var failedFiles: ArrayList<FileItem2>? = null
    var paths: ArrayList<String>? = null
    var failedPaths: ArrayList<String>? = null
    var uris: ArrayList<Uri>? = null
    var failedUris: ArrayList<Uri>? = null

    init {
        // The observer is registered on the UI thread because androidx Lifecycle requires
        // addObserver to run on the main thread; onDestroy removes it the same way.
        activity.runOnUiThread { registerLifecycle(activity, this) }
    }

    var statusText = ""
    /**
     * Holds the last commitRecycleOperation result. It is reported as the error code only when at
     * least one item failed, otherwise 0 is reported.
     */
    private var errorState: Int = -1
    /**
     * Filled by collectFiles with directories expanded to their file listings. It becomes the file
     * list of the tracking event.
     */
    private val expandedPaths = ArrayList<String>()
    /**
     * Filled by RecycleBinUtils.fillPathList from the inputs, then handed to ActivityCallbacks in
     * doInBackground's finally block.
     */
    private val recordedPaths = ArrayList<String>()
    /**
     * Collects the ContentValues of every internal item whose values were extracted, in processing
     * order. When the commit fails, rollbackDbCommit walks this list to move files back.
     */
    private val rollbackValues = ArrayList<ContentValues>()
    private val batchLazy = lazy {
        // The lazy delegate lets the choice depend on the constructor flag while still fixing one
        // buffer for the whole operation.
        if (useMediaStore) DeleteBatch() else RestoreBatch()
    }
    private val batch by batchLazy

    /**
     * Builds a DELETE tracking event stamped with the current time. The page name is the activity
     * class name, or "default" when the context reference is gone. Each map from the tracking
     * client is sent to statistics under "file_operation". It runs from doInBackground's finally
     * block, so it fires after every attempt that reached the transaction stage.
     */
    fun reportBuriedPoint() {
        val trackingClient = MediaTrackingClient(MyApplication.appContext)
        val context = contextRef.get()
        val path = context?.let { (it as? ComponentActivity)?.javaClass!!.name } ?: "default"
        FileManagerLog.debugWithTag(
            TAG,
            "buriedPointForMedia path = $path"
        )
        val builder = TrackingEvent.TrackingEventBuilder()
        builder.setOpType(OpType.DELETE)
        builder.setTimestamp(System.currentTimeMillis().toString())
        builder.setPageName(path)
        builder.setFilePaths(expandedPaths)
        val maps = trackingClient.getTrackingMaps(builder.build())
        for (map in maps) {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext,
                "file_operation",
                map
            )
        }
    }

    /**
     * Replaces each failed list with the full content of its input, so the caller sees every item
     * as failed. Only inputs that were set are copied, and their failed partners exist because the
     * add methods create them in pairs.
     */
    fun copyPendingToFailed() {
        paths?.let {
            failedPaths?.clear()
            failedPaths?.addAll(it)
        }
        uris?.let {
            failedUris?.clear()
            failedUris?.addAll(it)
        }
        files?.let {
            failedFiles?.clear()
            failedFiles?.addAll(it)
        }
    }

    /**
     * Reverses each saved move with restoreFromValues, from recycle_path back to origin_path. It
     * then sends one media scan covering all origin paths that were present. Every entry must
     * carry both keys, because restoreFromValues asserts them non-null.
     */
    fun rollbackDbCommit(items: ArrayList<ContentValues>, manager: RecycleBinManager) {
        FileManagerLog.debugWithTag(TAG, "dbCommitFailRollback exec")
        val restoredPaths = ArrayList<String>()
        for (item in items) {
            restoreFromValues(item, manager)
            item.getAsString("origin_path")?.let { restoredPaths.add(it) }
        }
        if (restoredPaths.isNotEmpty()) {
            MediaScannerCompat.sendMultiDirMediaScanner(restoredPaths, "_recycle_restore")
        }
    }

    /**
     * Uses the same priority as doInBackground: paths first, then uris, then files. A directory
     * contributes every path from FileUtils2.listFilePaths, and a plain file is kept unless its
     * name starts with ".". For example, paths ["/a/dir", "/a/.x", "/a/b.txt"] yield the listing
     * of /a/dir plus "/a/b.txt".
     */
    fun collectFiles() {
        expandedPaths.clear()
        paths?.let {
            for (path in it) {
                val file = File(path)
                if (file.isDirectory) {
                    expandedPaths.addAll(FileUtils2.listFilePaths(file))
                } else if (!file.name.startsWith(".")) {
                    expandedPaths.add(path)
                }
            }
        } ?: run {
            uris?.let {
                for (uri in it) {
                    val path = uri.path
                    // A URI without a path component cannot be checked on disk, so it is left out
                    // of the tracking list.
                    if (path == null) continue

                    val file = File(path)
                    if (file.isDirectory) {
                        expandedPaths.addAll(FileUtils2.listFilePaths(file))
                    } else if (!file.name.startsWith(".")) {
                        expandedPaths.add(path)
                    }
                }
            } ?: run {
                files?.let {
                    for (item in it) {
                        val path = item.path
                        if (path == null) continue

                        val file = File(path)
                        if (file.isDirectory) {
                            expandedPaths.addAll(FileUtils2.listFilePaths(file))
                        } else if (!item.name!!.startsWith(".")) {
                            expandedPaths.add(path)
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a task only once: a second call while files is set logs a warning, returns false and
     * keeps the first list. A null argument returns false and changes nothing. The items are
     * copied into a new list.
     */
    override fun addFiles(files: ArrayList<FileItem2>?): Boolean {
        if (this.files != null) {
            FileManagerLog.warnWithTag(TAG, "addFiles already add a task")
            return false
        }

        files?.let {
            this.files = ArrayList()
            failedFiles = ArrayList()
            this.files?.addAll(it)
        } ?: return false

        return true
    }

    /**
     * Same single-use rule as addFiles, applied to plain paths and failedPaths.
     */
    override fun addPaths(paths: ArrayList<String>?): Boolean {
        if (this.paths != null) {
            FileManagerLog.warnWithTag(TAG, "addPaths already add a task")
            return false
        }

        paths?.let {
            this.paths = ArrayList()
            failedPaths = ArrayList()
            this.paths?.addAll(it)
        } ?: return false

        return true
    }

    /**
     * Same single-use rule as addFiles, applied to URIs and failedUris.
     */
    override fun addUris(uris: ArrayList<Uri>?): Boolean {
        if (this.uris != null) {
            FileManagerLog.warnWithTag(TAG, "addUris already add a task")
            return false
        }

        uris?.let {
            this.uris = ArrayList()
            failedUris = ArrayList()
            this.uris?.addAll(it)
        } ?: return false

        return true
    }

    private fun registerLifecycle(activity: ComponentActivity, operation: RecycleOperation) {
        activity.lifecycle.addObserver(operation)
    }

    private fun unregisterLifecycle(activity: Activity?, operation: RecycleOperation) {
        // Nothing is removed when the activity is null or not a ComponentActivity.
        val componentActivity = activity as? ComponentActivity ?: return
        componentActivity.lifecycle.removeObserver(operation)
    }

    /**
     * Moves the file from recycle_path back to origin_path and ignores moveFile's return value. It
     * throws if either key is missing.
     */
    fun restoreFromValues(values: ContentValues, manager: RecycleBinManager) {
        val originPath = values.getAsString("origin_path")
        val recyclePath = values.getAsString("recycle_path")

        manager.moveFile(recyclePath!!, originPath!!)
    }

    override fun getResultItems(): ResultLists {
        // The failed lists are handed over as they are, and any of them may be null when its input
        // was never added.
        return RecycleOperation2(failedUris, failedPaths, failedFiles, useMediaStore)
    }

    override fun onPostExecute(result: OperationResult) {
        super.onPostExecute(result)
        FileManagerLog.debugWithTag(TAG, "onPostExecute " + files?.size)
        // onDestroy runs after every post-execute, so the lifecycle observer does not outlive the
        // operation.
        onDestroy()
    }

    /**
     * Buffers file paths and, when flushed, deletes the rows of the external MediaStore Files
     * table whose DATA column matches any buffered path. The delete URI carries the query
     * parameter deletedata=false.
     */
    class DeleteBatch(capacity: Int = 50) : BatchBuffer<String>(capacity) {
        val placeholders: StringBuilder = StringBuilder()
        val resolver: ContentResolver = MyApplication.appContext.contentResolver
        val filesUri = MediaStore.Files.getContentUri("external").buildUpon()
            .appendQueryParameter("deletedata", "false")
            .build()

        fun addPending(pending: String) {
            if (pending.isNotEmpty()) {
                // Builds one "?" per non-empty item, comma-separated. For example, adding
                // "/s/a.jpg" then "/s/b.jpg" gives "?,?", and the selection becomes "_data IN
                // (?,?)" with the two paths as arguments.
                if (placeholders.isNotEmpty()) {
                    placeholders.append(",")
                }
                placeholders.append("?")
            }
            super.add(pending)
        }

        override fun add(item: String) {
            addPending(item)
        }

        /**
         * Besides the base buffer's own use, this is called directly after a successful commit to
         * flush whatever is left. With an empty buffer it does nothing.
         */
        override fun onFull() {
            val size = items.size
            if (size <= 0) {
                return
            }
            try {
                val array = items.toTypedArray()
                val numrows = resolver.delete(
                    filesUri,
                    MediaStore.MediaColumns.DATA + " IN (" + this.placeholders + ")",
                    array
                )
                // After the delete, a media scan is requested for the same paths.
                MediaScannerCompat.sendMultiDirMediaScanner(
                    items,
                    "_recycle_restore"
                )
                FileManagerLog.debugWithTag(TAG, "flush size: $size numrows: $numrows")
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(TAG, "flush Failed $e")
            } finally {
                // The finally block empties both placeholders and items whatever the outcome. A
                // failed delete therefore drops those paths instead of retrying them, and the
                // placeholder count starts again in step with the items.
                placeholders.setLength(0)
                placeholders.clear()
                items.clear()
            }
        }
    }

    class RestoreBatch(capacity: Int = 50) : BatchBuffer<String>(capacity) {
        /**
         * Only requests a media scan for the buffered paths and then clears them; no MediaStore
         * rows are deleted.
         */
        override fun onFull() {
            if (items.size > 0) {
                MediaScannerCompat.sendMultiDirMediaScanner(
                    items,
                    "_recycle_restore"
                )
                items.clear()
            }
        }
    }

    override fun onDestroy() {
        // The reference may already be cleared, in which case nothing is unregistered. When the
        // activity is still there, removal is posted to the UI thread for the same reason as
        // registration.
        contextRef.get()?.let { it.runOnUiThread { unregisterLifecycle(it, this) } }
        super.onDestroy()
    }

    override fun doInBackground(vararg params: Void?): OperationResult {
        val manager = RecycleBinManager.getInstance()
        val availableSize =
            CommonUtils.getAvailableSize(StoragePathUtil.getInternalPath(MyApplication.appContext))
        // itemCount is used as both the total and the failed count on every early exit and on the
        // final fallback.
        val itemCount = countItems()
        // 200 MB
        if (availableSize < 209715200L) {
            FileManagerLog.warnWithTag(TAG, "doInBackground LOW SPACE: " + availableSize)
            // The two early exits below return before any file is moved or any database work
            // starts. They mark all inputs failed and return code -2.
            copyPendingToFailed()
            return OperationResult(itemCount, itemCount, -2)
        }

        if (!manager.ensureRecycleDirectory()) {
            copyPendingToFailed()
            FileManagerLog.warnWithTag(TAG, "doInBackground  ensureRecycleDirectory failed")
            return OperationResult(itemCount, itemCount, -2)
        }

        // The tracking and callback path lists are built before the database opens, so they
        // reflect the request even if recycling fails later.
        collectFiles()
        RecycleBinUtils.fillPathList(recordedPaths, paths, uris, files)
        val helper = RecycleDbOperations.createDatabaseHelper(RecycleUri.internalFileUri)
        // runCatching turns any failure to open the writable database into null, which is then
        // treated like a missing database.
        val database = runCatching { helper?.writableDatabase }.getOrNull()
        if (database == null) {
            FileManagerLog.errorWithTag(TAG, "Database directory does not exist and cannot be created")
            copyPendingToFailed()
            return OperationResult(itemCount, itemCount, -2)
        }
        val transactionDb = RecycleDbOperations.beginTransaction(database)!!
        try {
            var result: OperationResult
            // Only one branch runs, chosen in the order paths, uris, files. Each branch returns
            // from inside try, so the finally block still runs, and the chosen method calls
            // commitRecycleOperation on this same transaction database.
            if (paths != null) {
                result = recyclePaths(
                    manager,
                    transactionDb,
                    helper
                )

                return result
            }

            if (uris != null) {
                result = recycleUris(
                    manager,
                    transactionDb,
                    helper
                )

                return result
            }

            if (files != null) {
                result = recycleFiles(
                    manager,
                    transactionDb,
                    helper
                )

                return result
            }

            // Reached only when no input list was set.
            RecycleDbOperations.endTransaction(transactionDb)
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "doInBackground failed " + e)
        } finally {
            // The callback receiver is optional: when Injector supplies no ActivityCallbacks, the
            // paths are simply not delivered.
            Injector.injectFactory<ActivityCallbacks>()?.setItems(recordedPaths)
            reportBuriedPoint()
        }

        // Reached after an exception or when no input was set. Every counted item is reported
        // failed with code -1.
        return OperationResult(itemCount, itemCount, -1)
    }

    /**
     * Handles a URI outside internal storage. The file is moved by the manager without any
     * database record, and its path is buffered only when the move succeeds. A null path, a
     * refused move or an exception returns false.
     */
    fun recycleUriExternal(manager: RecycleBinManager, uri: Uri): Boolean {
        try {
            val path = uri.path
            if (path == null) return false
            if (manager.moveToRecycleBin(path)) {
                this.batch.add(path)
                return true
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "internalRecycle " + uri + " failed: " + e)
        }
        return false
    }

    /**
     * Path counterpart of recycleUriExternal: success means the manager moved the file, and the
     * path is then buffered.
     */
    fun recyclePathExternal(manager: RecycleBinManager, path: String): Boolean {
        try {
            if (!manager.moveToRecycleBin(path)) {
                return false
            }
            this.batch.add(path)
            return true
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "internalRecycle " + path + " failed: " + e)
            return false
        }
    }

    /**
     * Handles a URI on internal storage. A file that no longer exists counts as recycled, and its
     * path is still buffered so its media entry is handled. Otherwise the values are saved for
     * rollback before insertRecord moves the file and writes the row. A null result triggers a
     * move from recycle_path back to origin_path and a false return.
     */
    fun recycleUriInternal(
        manager: RecycleBinManager,
        uri: Uri,
        database: SQLiteDatabase,
        helper: SQLiteOpenHelper?
    ): Boolean {
        try {
            val path = uri.path ?: return false
            val file = File(path)
            if (!file.exists()) {
                FileManagerLog.debugWithTag(TAG, "internalRecycle FILE NOT EXIST")
                this.batch.add(path)
                return true
            }

            val values = manager.extractContentValuesFromUri(uri) ?: return false
            rollbackValues.add(values)

            val result = insertRecord(values, database, helper)

            if (result != null) {
                this.batch.add(path)
                return true
            }

            val originPath = values.getAsString("origin_path")
            val recyclePath = values.getAsString("recycle_path")
            manager.moveFile(recyclePath!!, originPath!!)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "internalRecycle " + uri + " failed: " + e)
        }

        return false
    }

    /**
     * Path counterpart of recycleUriInternal, with the same order: existence check, values saved
     * for rollback, insertRecord, and a reverse move when no row was returned.
     */
    fun recyclePathInternal(
        manager: RecycleBinManager,
        path: String,
        database: SQLiteDatabase,
        helper: SQLiteOpenHelper?
    ): Boolean {
        try {
            val file = File(path)
            if (!file.exists()) {
                FileManagerLog.debugWithTag(TAG, "internalRecycle FILE NOT EXIST")
                this.batch.add(path)
                return true
            }

            val values = manager.extractContentValues(path) ?: return false
            rollbackValues.add(values)

            val result = insertRecord(values, database, helper)

            if (result != null) {
                this.batch.add(path)
                return true
            }

            val originPath = values.getAsString("origin_path")
            val recyclePath = values.getAsString("recycle_path")
            manager.moveFile(recyclePath!!, originPath!!)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "internalRecycle " + path + " failed: " + e)
        }

        return false
    }

    /**
     * Counts the first list that is set in the order uris, paths, files; the elvis chain stops at
     * the first non-null let result. For example, with only files of 4 items it returns 4, and
     * with no input it returns 0.
     */
    fun countItems(): Int {
        var max = 0

        this.uris?.let {
            max = it.size
        } ?: this.paths?.let {
            max = it.size
        } ?: this.files?.let {
            max = it.size
        }
        return max
    }

    /**
     * Routes each FileItem2 to internal or external recycling by its path. Progress is published
     * as a whole percent: after 3 of 8 items, 3 / 8 * 100 = 37.5, truncated to 37.
     */
    fun recycleFiles(
        manager: RecycleBinManager,
        database: SQLiteDatabase,
        helper: SQLiteOpenHelper?
    ): OperationResult {
        var failedCount = 0
        var progressValue = 0
        var maxValue = 0
        try {
            files?.let {
                maxValue = it.size
                for (info in it) {
                    val path = info.path
                    // A null or empty path is counted as failed and advances the index, but the
                    // item is not added to failedFiles and no progress is published.
                    if (path == null) {
                        failedCount++
                        progressValue++
                        continue
                    } else if (path.isEmpty()) {
                        failedCount++
                        progressValue++
                        continue
                    }

                    if (manager.isInternalPath(path)) {
                        if (!recyclePathInternal(manager, path, database, helper)) {
                            failedFiles?.add(info)
                            failedCount++
                            FileManagerLog.warnWithTag(
                                TAG,
                                "recycleFiles internalRecycle index: $progressValue failedCount: $failedCount"
                            )
                            progressValue++
                            val percent = (progressValue.toFloat() / maxValue * 100).toInt()
                            publishProgress(percent)
                        } else {
                            progressValue++
                            val percent = (progressValue.toFloat() / maxValue * 100).toInt()
                            publishProgress(percent)
                            continue
                        }
                    } else if (!recyclePathExternal(manager, path)) {
                        failedFiles?.add(info)
                        failedCount++
                        progressValue++
                        FileManagerLog.warnWithTag(
                            TAG,
                            "recycleFiles  externalRecycle index: $progressValue failedCount: $failedCount"
                        )
                    } else {
                        progressValue++
                        val percent = (progressValue.toFloat() / maxValue * 100).toInt()
                        publishProgress(percent)
                    }
                }

                // After a full pass, progressValue equals maxValue, so this adds nothing. It only
                // matters if the loop was left early.
                failedCount += maxValue - progressValue
            }
        } catch (e: Throwable) {
            // On a throwable, the item at the current index is recorded as failed, and it and
            // every later item are added to the failed count.
            val info = files?.get(progressValue)
            info?.let { failedFiles?.add(it) }
            failedCount += (maxValue - progressValue)
            FileManagerLog.debugWithTag(TAG, "recycleFiles execution failed")
        }

        val result = RecycleDbOperations.commitRecycleOperation(
            database,
            RecycleUri.internalFileUri
        )
        errorState = result

        // Any commit result other than -1 or -2 counts as success, and the batch is flushed. On -1
        // or -2, every file is reported failed and all saved moves are reversed.
        if (result != -2 && result != -1) {
            batch.onFull()
        } else {
            FileManagerLog.debugWithTag(TAG, "recycleFiles execution failed errorState is $result")
            failedCount = files?.size ?: 0
            copyPendingToFailed()
            rollbackDbCommit(rollbackValues, manager)
        }

        // The commit code is returned only when something failed. For example, 2 failures out of
        // 10 with a commit result of 0 gives OperationResult(10, 2, 0).
        return OperationResult(maxValue, failedCount, if (failedCount > 0) errorState else 0)
    }

    /**
     * Same flow as recycleFiles for plain paths. Here progress is published for every item,
     * whether it succeeded or failed.
     */
    fun recyclePaths(
        manager: RecycleBinManager,
        database: SQLiteDatabase,
        helper: SQLiteOpenHelper?
    ): OperationResult {
        var failedCount = 0
        var progressValue = 0
        var maxValue = 0
        try {
            paths?.let { list ->
                maxValue = list.size
                for (path in list) {
                    if (manager.isInternalPath(path)) {
                        if (!recyclePathInternal(manager, path, database, helper)) {
                            failedPaths?.add(path)
                            failedCount++
                            FileManagerLog.warnWithTag(
                                TAG,
                                "recyclePaths internalRecycle index: $progressValue"
                            )
                        }
                    } else if (!recyclePathExternal(manager, path)) {
                        failedPaths?.add(path)
                        failedCount++
                        FileManagerLog.warnWithTag(
                            TAG,
                            "recyclePaths  externalRecycle index: $progressValue"
                        )
                    }

                    progressValue++
                    val percent = (progressValue.toFloat() / maxValue * 100).toInt()
                    publishProgress(percent)
                }
            }
        } catch (e: Throwable) {
            // The path at the current index is marked failed, but failedCount is left unchanged in
            // this handler.
            paths?.get(progressValue)?.let {
                failedPaths?.add(it)
            }
            FileManagerLog.debugWithTag(TAG, "recyclePaths execution failed")
        }

        val result = RecycleDbOperations.commitRecycleOperation(
            database,
            RecycleUri.internalFileUri
        )
        errorState = result

        // The commit outcome is handled as in recycleFiles: flush on success, otherwise mark every
        // path failed and reverse the saved moves.
        if (result != -2 && result != -1) {
            batch.onFull()
        } else {
            failedCount = paths?.size ?: 0
            copyPendingToFailed()
            rollbackDbCommit(rollbackValues, manager)
        }

        return OperationResult(maxValue, failedCount, if (failedCount > 0) errorState else 0)
    }

    /**
     * Same flow as recyclePaths, except that isInternalUri decides the route, and the external
     * case is tested first.
     */
    fun recycleUris(
        manager: RecycleBinManager,
        database: SQLiteDatabase,
        helper: SQLiteOpenHelper?
    ): OperationResult {
        var failedCount = 0
        var progressValue = 0
        var maxValue = 0
        try {
            uris?.let { list ->
                maxValue = list.size
                for (uri in list) {
                    if (!manager.isInternalUri(uri)) {
                        if (!recycleUriExternal(manager, uri)) {
                            failedCount++
                            failedUris?.add(uri)
                            FileManagerLog.warnWithTag(
                                TAG,
                                "recycleUris  external recycle index: $progressValue"
                            )
                        }
                    } else if (!recycleUriInternal(manager, uri, database, helper)) {
                        failedCount++
                        failedUris?.add(uri)
                        FileManagerLog.warnWithTag(
                            TAG,
                            "recycleUris internal recycle index: $progressValue"
                        )
                    }

                    progressValue++
                    val percent = (progressValue.toFloat() / maxValue * 100).toInt()
                    publishProgress(percent)
                }
            }
        } catch (e: Throwable) {
            // As in recyclePaths, only the URI at the current index is added to the failed list.
            uris?.get(progressValue)?.let {
                failedUris?.add(it)
            }

            FileManagerLog.debugWithTag(TAG, "recycleUris execution failed")
        }

        val result = RecycleDbOperations.commitRecycleOperation(
            database,
            RecycleUri.internalFileUri
        )
        errorState = result

        // Same commit handling as the other two methods, with the URI lists copied on failure.
        if (result != -2 && result != -1) {
            batch.onFull()
        } else {
            failedCount = uris?.size ?: 0
            copyPendingToFailed()
            rollbackDbCommit(rollbackValues, manager)
        }

        return OperationResult(maxValue, failedCount, if (failedCount > 0) errorState else 0)
    }

    companion object {
        private const val TAG = "RecycleOperation"

        /**
         * Moves the file from origin_path to recycle_path, and inserts the row into the recycle
         * table only if the move succeeded and a database was given. It returns the inserted row's
         * Uri, or null. A null result covers a refused move, a missing database, a failed insert
         * and any exception, which is only logged.
         */
        fun insertRecord(
            values: ContentValues,
            database: SQLiteDatabase?,
            helper: SQLiteOpenHelper?
        ): Uri? {
            var result: Uri? = null
            try {
                val manager = RecycleBinManager.getInstance()
                val originPath = values.getAsString("origin_path")
                val recyclePath = values.getAsString("recycle_path")
                // moveFile returns 0 once the file has been moved
                if (manager.moveFile(originPath!!, recyclePath!!) == 0 && database != null) {
                    result = RecycleDbOperations.insert(
                        RecycleUri.internalFileUri,
                        values,
                        database,
                        helper
                    )
                }
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(TAG, "internalStoreInsert error: $e")
            }

            return result
        }
    }
}
