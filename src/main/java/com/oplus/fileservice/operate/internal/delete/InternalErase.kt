/*
 * Permanently erases recycle-bin entries on internal storage. createDeleteTask keeps only entries
 * that have a recycle id and a data path under the internal root. It looks their records up in one
 * batched query by _id and passes each found record to eraseRecord. eraseRecord deletes the
 * recycled file and queues row deletions in recycleOperator, which flushBoth applies after the
 * loop. The origin paths of erased records are then submitted to ActivityCallbacks.
 */
package com.oplus.fileservice.operate.internal.delete

import android.content.ContentValues
import android.content.Context
import app.activity.ActivityCallbacks
import app.fileops.operate.FileInfo
import app.fileops.operate.OperateResult
import app.helper.VolumeEnvironment
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.recyclebin.operation.action.DoubleParamsDeleteAction
import com.velvatra.recyclebin.operation.action.QueryBatchAction
import operate.OperationResult
import recycle.bin.RecycleBinManager
import java.io.File

class InternalErase(private val context: Context) : DeleteRequestFactory {

    /**
     * Queues delete clauses over _id and recycle_path. Nothing reaches the store until flushBoth.
     */
    private val recycleOperator = DoubleParamsDeleteAction(columnName1 = "_id", columnName2 = "recycle_path")
    /**
     * Collects origin_path of every record eraseRecord succeeds on, and is submitted after each
     * task.
     */
    private val originPaths = ArrayList<String?>()

    override fun createDeleteTask(fileInfos: List<FileInfo>?): OperationResult {
        LogUtils.d(TAG, "delete -> fileInfos = $fileInfos")
        fileInfos ?: return OperationResult(false, OperateResult.invalidSourceFileInfo())
        if (fileInfos.isEmpty()) {
            return OperationResult(false, OperateResult.invalidSourceFileInfo())
        }
        val internalRoot =
            VolumeEnvironment.getInternalSdPath(context.applicationContext)
        // An empty internal root fails the task with no error code, before any query runs.
        if (internalRoot.isEmpty()) {
            return OperationResult(false)
        }
        val queryBatchAction = QueryBatchAction(
            RecycleStore.RecycleUri.getInternalFileUri(),
            "_id"
        )
        val ids = ArrayList<String>()
        // totalCount counts rejected entries plus failed erasures. An id with no row in the query
        // result is caught by ids.size - finishedCount: two ids with one row found give 0 + 1 > 0,
        // a failure.
        var totalCount = 0
        var finishedCount = 0
        fileInfos.forEach {
            LogUtils.d(TAG, "delete -> recycleId = ${it.recycleId}")
            if (it.recycleId.isNullOrEmpty()) {
                totalCount++
            } else {
                if (it.data.isNullOrEmpty() || it.recycleId.isNullOrEmpty()) {
                    totalCount++
                } else if (it.data?.startsWith(internalRoot) == false) {
                    totalCount++
                } else {
                    ids.add(it.recycleId!!)
                    queryBatchAction.add(it.recycleId!!)
                }
            }
        }
        // Runs the pending batch so valuesById holds the rows for the added ids.
        queryBatchAction.flush()
        val resultMap = queryBatchAction.valuesById
        val manager = RecycleBinManager.getInstance()
        LogUtils.d(TAG, "delete -> ids = $ids")
        ids.forEach {
            val values = resultMap[it]
            if (values != null) {
                if (!eraseRecord(manager, values)) {
                    totalCount++
                }
                finishedCount++
            }
        }
        recycleOperator.flushBoth()

        Injector.injectFactory<ActivityCallbacks>()?.submitList(originPaths)
        return if (totalCount + (ids.size - finishedCount) > 0) {
            OperationResult(false, OperateResult.operateFailure())
        } else {
            OperationResult(true, OperateResult.ok())
        }
    }

    private fun eraseRecord(manager: RecycleBinManager, values: ContentValues): Boolean {
        try {
            val recyclePath = values.getAsString("recycle_path")
            val originPath = values.getAsString("origin_path")
            val file = File(recyclePath)
            // Read before deleting, since afterwards the path no longer exists and isDirectory
            // would report false.
            val isDirectory = file.isDirectory
            if (manager.deleteQuietly(recyclePath)) {
                val id = values.getAsString("_id")
                if (isDirectory) {
                    // For a directory, the second clause value is recycle_path plus separator plus
                    // '%', the SQL LIKE wildcard, covering paths beneath it. A plain file passes
                    // null for that value.
                    val childPattern = recyclePath + File.separator + "%"
                    recycleOperator.addClause(
                        id,
                        childPattern
                    )
                } else {
                    recycleOperator.addClause(id, null)
                }
                originPaths.add(originPath)
                return true
            }
        } catch (e: Exception) {
            // Exceptions are logged and return false, so the record counts as a failed erasure.
            LogUtils.e(TAG, "internalInnerErase -> error = ${e.message}")
        }
        return false
    }

    companion object {
        private const val TAG = "InternalErase"
    }
}
