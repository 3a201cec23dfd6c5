/*
 * Restores recycle bin entries to their original locations, given either content uris or recycle
 * bin file items. Each restore looks up the item's row by id in one batch query, asks
 * RecycleBinManager to move it back, and on success buffers the id for deletion from the recycle
 * bin db and the origin path for a media scan. The restore loop stops at the first -2 status and
 * counts every remaining item as failed. The buffers are flushed in doInBackground's finally block
 * whatever the outcome, and onPostExecute then reports the parent directories of restored files
 * and removes the lifecycle observer.
 */
package com.velvatra.recyclebin.operation

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import androidx.activity.ComponentActivity
import app.activity.ActivityCallbacks
import app.compat.MediaScannerCompat
import app.filelist.FileItem2
import buffer.DualBuffer
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.recyclebin.operation.action.QueryBatchAction
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import file.transfer.FileTransferHandler
import java.io.File
import recycle.bin.RecycleBinManager
import recyclebin.RecycleDbOperations
import entity.FileEntity

class RestoreOperation(activity: ComponentActivity, listener: BaseOperation.OperationListener) :
    BaseOperation<Activity?>(activity, listener) {

    /**
     * Parent directories of restored files; the set keeps each directory once, however many files
     * were restored into it.
     */
    private val mParentDirs: HashSet<String?> = HashSet()
    /**
     * Origin path of each successful restore; its size gives the failure count when no result was
     * produced, and the list goes to onSelectionChanged.
     */
    private val mResultPath: ArrayList<String?> = ArrayList()
    /**
     * When set, uris take precedence over mFileBeans in both doInBackground and getFileCount.
     */
    open var mUris: ArrayList<Uri?>? = null
    open var mPaths: ArrayList<String?>? = null
    open var mFileBeans: ArrayList<FileItem2>? = null

    private val fileServiceAction by lazy { Injector.injectFactory<FileTransferHandler>() }

    private val mBatchParams: BatchParams

    init {
        // Registered on the UI thread; onDestroy removes the observer the same way.
        activity.runOnUiThread {
            activity.lifecycle.addObserver(this)
        }
        mBatchParams = BatchParams(mColumnName1 = "_id")
    }

    override fun getResultItems(): ResultLists {
        return ResultLists(mFileBeans)
    }

    override fun onPostExecute(result: OperationResult) {
        super.onPostExecute(result)
        notifyDirsChanged()
        onDestroy()
    }

    /**
     * Accepts one list per operation: a second call, or a null list, returns false. A present list
     * is copied into a new list.
     */
    override fun addFiles(files: ArrayList<FileItem2>?): Boolean {
        if (mFileBeans != null) {
            FileManagerLog.warnWithTag(TAG, "addFiles already add a task")
            return false
        }
        if (files != null) {
            mFileBeans = ArrayList()
            mFileBeans!!.addAll(files)
            return true
        }
        return false
    }

    /**
     * If neither mUris nor mFileBeans is set, result stays null and the fallback result is
     * returned.
     */
    override fun doInBackground(vararg voids: Void?): OperationResult? {
        var result: OperationResult? = null
        FileManagerLog.debugWithTag(TAG, "doInBackground")
        try {
            if (mUris != null) {
                FileManagerLog.debugWithTag(TAG, "doInBackground mUris")
                result = restoreUris()
            } else if (mFileBeans != null) {
                FileManagerLog.debugWithTag(TAG, "doInBackground mFileBeans")
                result = restoreFiles()
            }
        } catch (ex: Exception) {
            FileManagerLog.warnWithTag(TAG, "doInBackground failed: $ex")
        } finally {
            // Runs even after an exception, so items already restored still have their rows
            // deleted and their paths scanned.
            val callbacks = Injector.injectFactory<ActivityCallbacks>()
            callbacks?.onSelectionChanged(mResultPath)
            mBatchParams.flushBoth()
        }
        return if (result != null) {
            result
        } else {
            // Example: 10 uris, 3 restored before an exception gives OperationResult(10, 7, -1).
            val fileCount = getFileCount()
            OperationResult(fileCount, fileCount - mResultPath.size, -1)
        }
    }

    /**
     * Returns the manager's status code, or -1 on any exception, including a null params when the
     * id had no db row.
     */
    fun internalRestore(rbManager: RecycleBinManager?, params: ContentValues?): Int {
        FileManagerLog.debugWithTag(TAG, "internalRestore")
        try {
            val statusCode = rbManager!!.restoreToOriginPath(params!!)
            FileManagerLog.debugWithTag(TAG, "internalRestore statusCode $statusCode")
            if (statusCode == 0) { //success
                val originPath = params.getAsString("origin_path")
                val id = params.getAsString("_id")
                val date = params.getAsLong("recycle_date")
                // The recycle date must be present on success, or the !! throws and the method
                // returns -1.
                recordDuration(2, date!!)
                mResultPath.add(originPath)
                // The id goes to the db-delete buffer and the path to the media-scan buffer; both
                // are flushed together later.
                mBatchParams.addParam(id, originPath)
                addParentDir(originPath)
                val startTime = System.currentTimeMillis()
                val originFile = File(originPath)
                val iSelroNorOptional = Injector.injectFactory<ISelroNor>()
                val addLine = iSelroNorOptional?.let {
                    it.recordOpenDuration(originPath!!, startTime, originFile.lastModified())
                }
                FileManagerLog.debugWithTag(TAG, "Restore addLine = $addLine")
            }
            return statusCode
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "internalRestore error: $e")
        }
        return -1
    }

    /**
     * Checks in order uris, then paths, then file beans; returns 0 when none is set.
     */
    fun getFileCount(): Int {
        if (mUris != null) {
            return mUris!!.size
        } else if (mPaths != null) {
            return mPaths!!.size
        } else if (mFileBeans != null) {
            return mFileBeans!!.size
        }
        return 0
    }

    /**
     * Skipped when no FileTransferHandler was injected, so mParentDirs stays empty and
     * notifyDirsChanged has nothing to report.
     */
    fun addParentDir(path: String?) {
        if (fileServiceAction == null || path == null) {
            return
        }
        // Example: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
        val parentPath = path.trim().substring(0, path.trim().lastIndexOf("/"))
        mParentDirs.add(parentPath)
    }

    override fun onDestroy() {
        val context = contextRef.get()
        context?.runOnUiThread {
            (context as? ComponentActivity)?.lifecycle?.removeObserver(this)
        }
        super.onDestroy()
    }

    /**
     * restore file by data files
     */
    fun restoreFiles(): OperationResult {
        FileManagerLog.debugWithTag(TAG, "restoreFiles")
        if (mFileBeans.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(TAG, "restoreFiles isNullOrEmpty")
            return OperationResult(0, 0, -1)
        }
        var failedCount = 0
        val statusCode = -1
        var index = 0
        val sourceCount: Int = mFileBeans?.size ?: 0
        val queryBatchAction = QueryBatchAction(column = "_id")
        val recycleIds: ArrayList<String?> = arrayListOf()
        // Only FileEntity items with a non-empty recycleId are queued; every other item is left
        // out of recycleIds.
        mFileBeans!!.forEach {
            if (it is FileEntity) {
                val id = it.recycleId
                if (!id.isNullOrEmpty()) {
                    FileManagerLog.debugWithTag(TAG, "restoreFiles -> id = $id")
                    queryBatchAction.add(id)
                    recycleIds.add(id)
                } else {
                    FileManagerLog.debugWithTag(TAG, "restoreFiles recycleId is null")
                }

            } else {
                FileManagerLog.debugWithTag(TAG, "restoreFiles file is not recycle bin file")
            }
        }
        // One flush runs the batch query for all queued ids; an id with no row maps to null, which
        // internalRestore turns into -1.
        queryBatchAction.flush()
        val map = queryBatchAction.valuesById
        // Items with no recycle id and non-FileEntity items are counted as failed before any
        // restore is tried; ids missing from the db fail in the restore loop.
        failedCount += (sourceCount - recycleIds.size)
        val recycleBinManager = RecycleBinManager.getInstance()
        recycleIds.forEach {
            val params = map[it]
            val restoreCode = internalRestore(recycleBinManager, params)
            FileManagerLog.debugWithTag(TAG, "restoreFiles statusCode $restoreCode")
            // Example: one item failed up front, 5 ids, -2 at index 2 gives 1 + 1 + (5 - 3) = 4
            // failed: the earlier failure, this item and the two after it.
            if (restoreCode == -2) {
                FileManagerLog.debugWithTag(TAG, "restoreFiles STATUS_NOT_ENOUGH_SPACE")
                val failedNum = failedCount + 1 + (recycleIds.size - (index + 1))
                return OperationResult(sourceCount, failedNum, restoreCode)
            } else if (restoreCode != 0) {
                failedCount++
                index++
                FileManagerLog.warnWithTag(TAG, "restorePaths  index: $index failedCount: $failedCount")
            } else {
                // Progress uses sourceCount, skipped items included: 2 restored out of 8 reports
                // 25.
                index++
                publishProgress((index.toFloat() / sourceCount * 100).toInt())
            }
        }
        // Flushes before returning; the second flush in doInBackground then finds both buffers
        // empty and does nothing.
        mBatchParams.flushBoth()
        // Once the loop finishes without an early return, index equals recycleIds.size, so this
        // adds zero.
        failedCount += (recycleIds.size - index)
        // statusCode is fixed at -1, so the code is 0 only when nothing failed.
        return OperationResult(
            sourceCount,
            failedCount,
            if (failedCount <= 0) 0 else statusCode,
        )
    }

    /**
     * restore files by Uris
     */
    fun restoreUris(): OperationResult {
        // Same flow as restoreFiles, with ids parsed from the uris instead of read from file
        // items.
        if (mUris.isNullOrEmpty()) {
            return OperationResult(0, 0, -1)
        }
        var failedCount = 0
        val statusCode = -1
        var index = 0
        val sourceCount: Int = mUris?.size ?: 0
        val queryBatchAction = QueryBatchAction(column = "_id")
        val ids = ArrayList<String>()
        mUris!!.forEach {
            try {
                // A non-internal uri is skipped and is not queued, so it ends up in the failed
                // count at the later sourceCount - ids.size step.
                if (!RecycleStore.RecycleUri.isInternalUri(it!!)) {
                    return@forEach
                }
                // -2 marks a failed parse; such a uri is not queued and ends up counted as failed.
                var id: Long = -2
                try {
                    id = ContentUris.parseId(it)
                } catch (ex: Exception) {
                    FileManagerLog.warnWithTag(TAG, "restoreUris  parseId uri failed:")
                }
                if (id == -2L) {
                    return@forEach
                }
                queryBatchAction.add(id.toString())
                ids.add(id.toString())
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(TAG, "restoreUris parseId error: $e uri: $it")
            }
        }
        queryBatchAction.flush()
        val map = queryBatchAction.valuesById
        failedCount += (sourceCount - ids.size)
        val recycleBinManager = RecycleBinManager.getInstance()
        ids.forEach {
            val params = map[it]
            val restoreCode = internalRestore(recycleBinManager, params)
            // A -2 status stops the loop and uses the same failure arithmetic as restoreFiles.
            if (restoreCode == -2) {
                val failedNum = failedCount + 1 + (ids.size - (index + 1))
                return OperationResult(sourceCount, failedNum, restoreCode)
            } else if (restoreCode != 0) {
                failedCount++
                index++
                FileManagerLog.warnWithTag(TAG, "restoreUris  index: $index failedCount: $failedCount")
            } else {
                index++
                publishProgress((index.toFloat() / sourceCount * 100).toInt())
            }
        }
        mBatchParams.flushBoth()
        failedCount += (ids.size - index)
        return OperationResult(
            sourceCount,
            failedCount,
            if (failedCount <= 0) 0 else statusCode,
        )
    }

    /**
     * Hands the collected parent directories to the injected handler; does nothing when the
     * handler is absent.
     */
    fun notifyDirsChanged() {
        fileServiceAction?.removeIds(9, mParentDirs)
    }

    /**
     * Buffers restored recycle ids for deletion from the recycle bin db and restored paths for a media scan.
     */
    internal class BatchParams(
        val mUri: Uri = RecycleStore.RecycleUri.getInternalFileUri(),
        val mColumnName1: String
    ) : DualBuffer<String, String>(100, 100) {

        /**
         * Opened at the start of each delete flush and dropped after commit, so every flush runs
         * in its own transaction.
         */
        private var mHelper: SQLiteOpenHelper? = null
        private var mDb: SQLiteDatabase? = null

        /**
         * Holds one "?" for each id added since the last flush; its count has to match firstItems
         * for the IN clause to bind.
         */
        private val placeholders = StringBuilder()
        /**
         * Returns early when no ids are buffered, which makes repeated flushBoth calls harmless.
         */
        override fun onFlushFirst() {
            val size = firstItems.size
            if (size <= 0) {
                return
            }
            FileManagerLog.debugWithTag(TAG, "flushParams1 delete recycle bin db data $size")
            try {
                if (mDb == null) {
                    mHelper = RecycleDbOperations.createDatabaseHelper(mUri)
                    mDb = RecycleDbOperations.beginTransaction(mHelper?.writableDatabase)
                }

                // Example: three buffered ids give "_id IN (?,?,?)" with the ids as arguments.
                val delction = mColumnName1 + " IN (" + placeholders + ")"
                val args = firstItems.toTypedArray(
                )
                val rowsNum = RecycleDbOperations.delete(
                    mUri,
                    delction,
                    args,
                    mDb,
                    mHelper
                )
                FileManagerLog.debugWithTag(TAG, "flush size: $size rowsNum: $rowsNum")
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(TAG, "flush Failed $e")
            } finally {
                // The placeholders and ids are cleared together, even when the delete throws, so
                // the next batch starts empty and matched.
                placeholders.setLength(0)
                firstItems.clear()
                RecycleDbOperations.commitRecycleOperation(mDb, RecycleStore.RecycleUri.getInternalFileUri())
                mHelper = null
                mDb = null
            }
        }

        /**
         * Sends all buffered origin paths to one media-scan call, then empties the buffer.
         */
        override fun onFlushSecond() {
            if (secondItems.size > 0) {
                FileManagerLog.debugWithTag(TAG, "flushParams2 notify MediaStore update ")
                MediaScannerCompat.sendMultiDirMediaScanner(
                    secondItems,
                    "_recycle_restore"
                )
                secondItems.clear()
            }
        }

        /**
         * Appends a "?" only for a non-empty id, comma-separated after the first, and passes the
         * id and path on to DualBuffer.
         */
        fun addParam(id: String?, path: String?) {
            if (id != null && id.isNotEmpty()) {
                if (placeholders.isNotEmpty()) {
                    placeholders.append(",")
                }
                placeholders.append("?")
            }
            super.add(id, path)
        }
    }

    companion object {
        private const val TAG = "RestoreOperation"
    }
}
