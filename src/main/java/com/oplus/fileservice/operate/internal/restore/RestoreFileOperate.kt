/*
 * Restores recycle-bin entries to their original paths in bulk. restoreFiles fetches the stored
 * values for every entry that has a recycle id in one batched query, then restores the entries one
 * by one through RecycleBinManager. Each success is recorded in restoredPaths and queued in
 * RestoreAction, which deletes its database row and rescans its path. operate reports
 * restoredPaths to ActivityCallbacks and flushes the queue in a finally block, so both also happen
 * when restoring stops early or throws.
 */
package com.oplus.fileservice.operate.internal.restore

import app.activity.ActivityCallbacks
import android.content.ContentValues
import android.content.Context
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.recyclebin.operation.action.QueryBatchAction
import app.fileops.operate.BaseFileOperate
import app.fileops.operate.OperateResult
import operate.OperateRequest
import operate.OperationResult
import recycle.bin.RecycleBinManager

internal class RestoreFileOperate(context: Context) : BaseFileOperate() {
  private val restoreAction = RestoreAction(context, columnName = "_id")
  private val restoredPaths = ArrayList<String?>()

  override fun operate(operateRequest: OperateRequest): OperationResult {
    LogUtils.info(LOG_TAG, "run -> operateRequest = $operateRequest")
    var result = OperationResult(false)
    try {
      result = restoreFiles(operateRequest)
    } catch (e: Exception) {
      LogUtils.errorWithTag(LOG_TAG, "run -> restoreFiles has error: ${e.message}")
    } finally {
      Injector.injectFactory<ActivityCallbacks>()?.onSelectionChanged(restoredPaths)
      // On the normal path restoreFiles has already flushed and the buffers are empty. After an
      // early return or an exception, this flush writes out the entries restored so far.
      restoreAction.flushBoth()
    }
    return result
  }

  override fun onFinished(result: OperationResult) {
    LogUtils.debugWithTag(LOG_TAG, "afterRun -> result = $result")
  }

  override fun release() {

  }

  private fun internalRestore(manager: RecycleBinManager, values: ContentValues): Int =
    try {
      // A status of 0 means success, and only then are the origin path and id read from values and
      // queued. A thrown exception maps to -1, which restoreFiles counts as a failure.
      manager.restoreToOriginPath(values).also { code ->
        if (code == 0) {
          val path = values.getAsString("origin_path")
          val id = values.getAsString("_id")
          restoredPaths.add(path)
          restoreAction.addEntry(id, path)
        }
      }
    } catch (e: Exception) {
      LogUtils.warnWithTag(LOG_TAG, "internalRestore error: ${e.message}")
      -1
    }

  @Suppress("LongMethod")
  private fun restoreFiles(operateRequest: OperateRequest): OperationResult {
    val sourceFileInfo = operateRequest.sourceFileInfo
    if (sourceFileInfo.isNullOrEmpty()) return OperationResult(false, OperateResult.invalidSourceFileInfo())

    val total = sourceFileInfo.size
    val query = QueryBatchAction(column = "_id", batchsize = 3000)
    val queryIds = ArrayList<String>()
    sourceFileInfo.forEach {
      val id = it.recycleId
      if (id != null) {
        if (id.isNotEmpty()) {
          query.add(id)
          queryIds.add(id)
        } else {
          LogUtils.debugWithTag(LOG_TAG, "restoreFiles recycleId is null")
        }
      } else {
        LogUtils.debugWithTag(LOG_TAG, "restoreFiles file is not recycle bin file")
      }
    }
    query.flush()
    val valuesById = query.valuesById
    var index = 0
    // Entries with no recycle id start out counted as failed.
    var failedCount = total - queryIds.size
    val manager = RecycleBinManager.getInstance()
    query@ for (id in queryIds) {
      // An id with no row in the query result counts as a failure with status -1.
      val statusCode = valuesById[id]?.let {
        internalRestore(manager, it)
      } ?: -1
      LogUtils.debugWithTag(LOG_TAG, "restoreFiles -> id:$id statusCode: $statusCode")
      when (statusCode) {
        // not enough space
        -2 -> {
          index++
          failedCount++
          val resultCount = failedCount + (queryIds.size - index)
          return OperationResult(false, OperateResult.notEnoughSpace(), "fail count is $resultCount")
        }
        0 -> {
          // do nothing, mainly to prevent failed code
        }
        else -> {
          ++failedCount
          index++
          LogUtils.debugWithTag(LOG_TAG, "restoreFiles -> index: $index ; failedCount: $failedCount")
          continue@query // continue to restore the rest file
        }
      }
      index++
    }
    restoreAction.flushBoth()
    // Every loop path that does not return advances index, so after the loop the remainder is zero
    // and a single failure fails the whole operation.
    return if (failedCount + (queryIds.size - index) > 0) {
      OperationResult(false, OperateResult.operateFailure())
    } else {
      OperationResult(true, OperateResult.ok())
    }
  }

  companion object {
    private const val LOG_TAG = "RestoreFileOperate"
  }
}
