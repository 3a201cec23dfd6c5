/*
 * Entry point for a delete request. It validates the source list, reads the untyped option as an
 * integer delete mode, builds the matching DeleteRequestFactory and returns whatever its
 * createDeleteTask produces. Bad input, a non-Int option or an unknown mode each map to a distinct
 * failed OperationResult instead of an exception.
 */
package com.oplus.fileservice.operate.internal.delete

import android.content.Context
import app.fileops.operate.BaseFileOperate
import app.fileops.operate.FileInfo
import app.fileops.operate.OperateResult
import com.velvatra.common.utils.FileManagerLog
import operate.OperateRequest
import operate.OperationResult

class DeleteFileOperate(private val context: Context) : BaseFileOperate() {

    override fun operate(operateRequest: OperateRequest): OperationResult {
        FileManagerLog.debugWithTag(TAG, "run -> operateRequest = $operateRequest")
        // Null and empty lists both fail here, so deleteFile only receives a non-empty list when
        // it is reached through operate.
        if (operateRequest.sourceFileInfo.isNullOrEmpty()) {
            return OperationResult(false, OperateResult.invalidSourceFileInfo())
        }
        return deleteFile(operateRequest)
    }

    fun deleteFile(operateRequest: OperateRequest): OperationResult {
        val isDeleteForever = operateRequest.option
        FileManagerLog.debugWithTag(TAG, "deleteFile -> isDeleteForever = $isDeleteForever")
        // Any option that is not an Int, including null, is rejected before a mode is chosen.
        if (isDeleteForever !is Int) {
            return OperationResult(false, OperateResult.deleteOptionsInvalid())
        }
        val fileInfoList = operateRequest.sourceFileInfo ?: return OperationResult(false, OperateResult.operateFailure())
        ArrayList<FileInfo>(fileInfoList.size).addAll(fileInfoList)

        val action = createAction(isDeleteForever)
        // A mode outside 1..3 gives a null factory, which is reported as an invalid operation.
        return action?.createDeleteTask(fileInfoList) ?: OperationResult(false, OperateResult.invalidOperation())
    }

    // 1 = delete, 2 = move to recycle bin, 3 = erase
    fun createAction(deleteMode: Int): DeleteRequestFactory? {
        return when (deleteMode) {
            1 -> InternalDelete(context)
            2 -> InternalRecycle(context)
            3 -> InternalErase(context)
            else -> null
        }
    }

    companion object {
        private const val TAG = "DeleteFileOperate"
    }

    override fun onFinished(result: OperationResult) {
        FileManagerLog.debugWithTag(TAG, "afterRun -> result = $result")
    }

    override fun release() {
    }
}
