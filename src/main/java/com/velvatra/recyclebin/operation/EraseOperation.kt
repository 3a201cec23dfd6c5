/*
 * Erases recycle bin entries and then cleans up after them. The caller supplies either content
 * uris or FileItem2 items. doInBackground first gathers the paths to report, then erases the
 * entries through RecycleBinManager and queues a delete clause for each erased record. A finally
 * block then flushes those clauses, passes the original paths to label removal and sends a
 * tracking event. The instance registers itself as a lifecycle observer on the UI thread when
 * built, and unregisters when the run posts its result.
 */
package com.velvatra.recyclebin.operation

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.text.TextUtils
import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.recyclebin.operation.action.DoubleParamsDeleteAction
import com.velvatra.recyclebin.operation.action.QueryBatchAction
import com.oplus.tool.trackinglib.MediaType
import com.oplus.tool.trackinglib.OpType
import entity.FileEntity
import app.activity.ActivityCallbacks
import recyclebin.RecycleBinUtils.fillPathList
import java.io.File
import privacy.MediaTrackingClient
import privacy.TrackingEvent
import recycle.bin.RecycleBinManager
import app.helper.VolumeEnvironment

class EraseOperation(
    activity: ComponentActivity, listener: BaseOperation.OperationListener
) : BaseOperation<Activity>(activity, listener) {

    companion object {
        private const val TAG = "EraseOperation"
    }

    /**
     * Inputs set by the caller. Only uris and files choose an erase path. paths is passed to
     * fillPathList and counted by countItems, and records is read only by countItems.
     */
    var uris: ArrayList<Uri>? = null
    var paths: ArrayList<String>? = null
    var records: ArrayList<Any>? = null
    var files: ArrayList<FileItem2>? = null
    /**
     * Rebuilt by collectPaths on each run and sent as the file list of the tracking event.
     */
    private val erasePaths: ArrayList<String> = ArrayList()
    /**
     * Original paths of the records eraseRecord deleted, handed to ActivityCallbacks.submitList
     * once the run ends.
     */
    private val restoredPaths: ArrayList<String?> = ArrayList()
    /**
     * Batches one clause per erased record: its _id, plus either a child-path pattern or null. The
     * erase methods and the finally block in doInBackground flush it with flushBoth.
     */
    private val action: DoubleParamsDeleteAction = DoubleParamsDeleteAction(
        columnName1 = "_id",
        columnName2 = "recycle_path"
    )

    /**
     * Registration is posted to the UI thread. onDestroy removes it the same way, and
     * onPostExecute calls onDestroy, so each run unregisters after posting its result.
     */
    init {
        activity.runOnUiThread {
            activity.lifecycle.addObserver(this)
        }
    }


    /**
     * Reports the erased media files for tracking.
     */
    private fun reportMediaTracking() {
        val client = MediaTrackingClient(MyApplication.appContext)
        LogUtils.debugWithTag(
            TAG,
            "buriedPointForMedia"
        )
        // The single DELETE event carries every collected erase path and is tagged as image media
        // whatever the file types are. Each map the client derives from it is sent as its own
        // file_operation statistics event.
        val builder = TrackingEvent.TrackingEventBuilder()
        builder.setOpType(OpType.DELETE)
        builder.setTimestamp(System.currentTimeMillis().toString())
        builder.setPageName("erase")
        builder.setFilePaths(erasePaths)
        builder.setMediaType(MediaType.MEDIA_TYPE_IMAGE)
        val trackingParams = client.getTrackingMaps(builder.build())
        trackingParams.let {
            for (param in it) {
                StatisticsUtils.statisticsMapEvent(
                    MyApplication.appContext, "file_operation", param
                )
            }

        }
    }

    /**
     * Deletes the labels of the original paths of the erased files.
     */
    fun deleteFileLabelsByPathList() {
        // When no ActivityCallbacks factory is injected, the collected original paths are dropped
        // without any call.
        var activityCallback = Injector.injectFactory<ActivityCallbacks>()
        activityCallback?.let {
            it.submitList(restoredPaths)
        }
    }

    private fun collectPaths() {
        // Cleared first so a repeated run does not report stale paths. When uris is set, files is
        // never read here.
        erasePaths.clear()
        if (uris != null) {
            uris?.forEach { uri ->
                val path = uri.path!!
                val file = File(path)
                // A directory contributes its listed file paths instead of its own. Only plain
                // files are tested for a leading dot. Such a hidden file is left out of the
                // reported paths, but that does not decide its erasure, which eraseUris and
                // eraseFiles handle on their own.
                if (file.isDirectory) {
                    erasePaths.addAll(FileUtils2.listFilePaths(file))
                } else {
                    if (file.name.startsWith(".")) {
                        return@forEach
                    } else {
                        erasePaths.add(path)
                    }
                }
            }
        } else if (files != null) {
            files?.forEach { file ->
                val path = file.path
                if (path != null) {
                    val file1 = File(path)
                    if (file1.isDirectory) {
                        erasePaths.addAll(FileUtils2.listFilePaths(file1))
                    } else {
                        // The hidden-name test uses the item's own name, not the name of the File
                        // built from its path.
                        if (file.name!!.startsWith(".")) {
                            return@forEach
                        } else {
                            erasePaths.add(path)
                        }
                    }
                }
            }
        }
    }

    /**
     * An erase produces no result lists.
     */
    override fun getResultItems(): ResultLists? {
        return null
    }

    override fun onPostExecute(result: OperationResult) {
        super.onPostExecute(result)
        onDestroy()
    }

    /**
     * Add File2 items.
     */
    override fun addFiles(files: ArrayList<FileItem2>?): Boolean {
        // Only the first non-null list is accepted. Copying it keeps later changes to the caller's
        // list out of the run.
        if (this.files != null) {
            LogUtils.warnWithTag(TAG, "addFiles already add a task")
            return false
        }
        if (files != null) {
            this.files = ArrayList(files)
            return true
        }
        return false
    }

    /**
     * Add uris to erase from.
     */
    override fun addUris(uris: ArrayList<Uri>?): Boolean {
        // Same one-time rule as addFiles: a second call or a null list returns false.
        if (this.uris != null) {
            LogUtils.warnWithTag(TAG, "addUris already add a task")
            return false
        }
        if (uris != null) {
            this.uris = ArrayList(uris)
            return true
        }
        return false
    }

    override fun doInBackground(vararg voids: Void): OperationResult? {
        collectPaths()
        fillPathList(erasePaths, paths, uris, files)
        try {
            // uris take precedence over files. With neither set, every counted item is reported as
            // failed.
            return if (uris != null) {
                eraseUris()
            } else if (files != null) {
                eraseFiles()
            } else {
                LogUtils.warnWithTag(
                    TAG, "doInBackground nothing to do"
                )
                val size = countItems()
                OperationResult(size, size, -1)
            }
        } catch (e: Exception) {
            // An exception falls through to the result after the finally block, which marks every
            // counted item as failed. For example, 6 uris give a total of 6 with 6 failures.
            LogUtils.warnWithTag(
                TAG, "doInBackground error: $e"
            )
        } finally {
            // Runs on both success and failure, so label removal receives the original paths of
            // whatever was erased before an error.
            action.flushBoth()
            deleteFileLabelsByPathList()
            reportMediaTracking()
        }
        val size = countItems()
        return OperationResult(size, size, -1)
    }

    fun eraseFiles(): OperationResult {
        val files = files

        if (files == null || files.isEmpty()) {
            LogUtils.warnWithTag(TAG, "eraseFiles file is null or empty")
            return OperationResult(0, 0, -1)
        }

        val size = files.size
        var failedCount = 0

        // Only items whose original path lies under the internal storage root are erased. If that
        // root is unknown, every item is reported as failed.
        val internalPath = VolumeEnvironment.getInternalSdPath(MyApplication.appContext)
        if (TextUtils.isEmpty(internalPath)) {
            LogUtils.warnWithTag(
                TAG, "eraseFiles  getInternalPath failed"
            )
            return OperationResult(size, size, -1)
        }

        val recycleIds = ArrayList<String>()
        val action = QueryBatchAction(
            RecycleStore.RecycleUri.internalFileUri,
            "_id"
        )
        // Rejected items count as failures at once. The rest are queued by recycle id so that one
        // batched query returns their stored rows.
        for (file in files) {
            if (file !is FileEntity) {
                ++failedCount
                LogUtils.warnWithTag(
                    TAG, "eraseFiles file is not recycle bin file"
                )
                continue
            }
            val path = file.originPath ?: file.path
            val recycleId = file.recycleId

            if (path.isNullOrEmpty()) {
                ++failedCount
                LogUtils.warnWithTag(TAG, "eraseFiles path is empty")
                continue
            } else if (!path.startsWith(internalPath!!)) {
                ++failedCount
                LogUtils.warnWithTag(
                    TAG, "eraseFiles external path"
                )
                continue
            }
            if (recycleId.isNullOrEmpty()) {
                ++failedCount
                LogUtils.warnWithTag(TAG, "eraseFiles recycleId is null")
                continue
            } else {
                action.add(recycleId)
                recycleIds.add(recycleId)
            }
        }
        action.flush()
        // valuesById maps each queued id to its row. An id with no row yields null, which makes
        // eraseRecord throw internally and return false.
        val values = action.valuesById
        val bin = RecycleBinManager.getInstance()
        var index = 0
        // Progress divides by the full input size, rejected items included, and advances only on
        // success. Example: 4 files with 1 rejected and 3 erased report 25, 50 and 75, never 100.
        recycleIds.forEachIndexed { i, id ->
            val result = eraseRecord(bin, values[id])
            if (!result) {
                ++failedCount
                index = i + 1
                LogUtils.warnWithTag(
                    TAG,
                    "eraseFiles " + " index: " + index + " failedCount: " + failedCount
                )
            } else {
                index = i + 1
                publishProgress((index.toFloat() / size * 100).toInt())
            }
        }
        // this.action is the shared delete batch; the local action above only queried rows.
        this.action.flushBoth()
        // index equals recycleIds.size once the loop finishes, so this adds only the ids the loop
        // did not reach.
        failedCount += (recycleIds.size - index)
        return OperationResult(
            size, failedCount, if (failedCount <= 0) 0 else -1
        )
    }

    fun eraseUris(): OperationResult {
        val uris = uris
        if (uris == null || uris.isEmpty()) {
            LogUtils.warnWithTag(TAG, "eraseUris file is null or empty")
            return OperationResult(0, 0, -1)
        }

        val size = uris.size
        val recycleIds = ArrayList<String>()
        val action = QueryBatchAction(
            column = "_id"
        )
        for (uri in uris) {
            if (!RecycleStore.RecycleUri.isInternalUri(uri)) {
                LogUtils.warnWithTag(
                    TAG, "deleteRecyleWithUri  parseId uri failed:"
                )
                continue
            }
            // -2 marks that parseId threw. Such uris are skipped and counted only through the
            // skipped total below.
            var id = -2L
            try {
                id = ContentUris.parseId(uri)
            } catch (e: Exception) {
                LogUtils.warnWithTag(
                    TAG, "deleteRecyleWithUri  parseId uri failed:"
                )
            }
            if (id == -2L) {
                continue
            }
            action.add(id.toString())
            recycleIds.add(id.toString())
        }
        action.flush()
        val values = action.valuesById
        // Every uri skipped above as non-internal or unparseable starts as a failure. Example: 5
        // uris with 1 skipped start at 1 before any erase runs.
        var failedCount = size - recycleIds.size
        val bin = RecycleBinManager.getInstance()
        var index = 0
        recycleIds.forEachIndexed { i, id ->
            val result = eraseRecord(bin, values[id])
            if (!result) {
                ++failedCount
                index = i + 1
                LogUtils.warnWithTag(
                    TAG,
                    "eraseUris " + " index: " + index + " failedCount: " + failedCount
                )
            } else {
                index = i + 1
                publishProgress((index.toFloat() / size * 100).toInt())
            }
        }
        this.action.flushBoth()
        failedCount += (recycleIds.size - index)
        return OperationResult(
            size, failedCount, if (failedCount <= 0) 0 else -1
        )
    }

    override fun onDestroy() {
        val activity = contextRef.get()
        activity?.runOnUiThread {
            (activity as? ComponentActivity)?.lifecycle?.removeObserver(this)
        }
        super.onDestroy()
    }

    /**
     * Returns true only when the stored recycle_path was deleted and its recycle_date was read. A
     * null item or bin, a failed delete or any exception gives false.
     */
    fun eraseRecord(bin: RecycleBinManager?, item: ContentValues?): Boolean {
        try {
            val path = item!!.getAsString("recycle_path")
            val originPath = item.getAsString("origin_path")
            // Tested before deleteQuietly, because a path that has been removed no longer reports
            // as a directory.
            val isDirectory = File(path).isDirectory
            val result = bin!!.deleteQuietly(path)
            if (result) {
                val recycleId = item.getAsString("_id")
                if (isDirectory) {
                    // also matches the records of the directory's children
                    val pathMetaCharacter = path + File.separator + "%"
                    action.addClause(recycleId, pathMetaCharacter)
                } else {
                    action.addClause(recycleId, null)
                }
            } else {
                return false
            }

            val date = item.getAsLong("recycle_date")
            // Only records whose file was deleted get this far, so restoredPaths holds the
            // original paths of erased items alone.
            restoredPaths.add(originPath)

            recordDuration(3, date!!)
            return true
        } catch (e: Exception) {
            LogUtils.warnWithTag(
                TAG, "internalRestore error: $e"
            )
        }

        return false
    }

    fun countItems(): Int {
        // Counts the first non-null input in the order uris, paths, records, files. For example,
        // with uris and paths null, 2 records and 5 files, it returns 2.
        return uris?.size ?: paths?.size ?: records?.size ?: files?.size ?: 0

    }
}
