/*
 * Runs one OperateRequest as a FileServiceSupplier keyed by its requestId, which must be set
 * before construction or the !! throws. supply creates a worker for the operate type and submits
 * the request to it. onCancel forwards to that worker, and does nothing if supply has not created
 * it yet.
 */
package app.fileoperate

import android.content.Context
import app.fileops.operate.FileOperateFactory
import app.fileops.operate.TaskWorker
import com.velvatra.common.utils.FileManagerLog
import fileservice.FileServiceSupplier
import operate.OperateRequest
import operate.OperationResult

class OperateTask(
    private val context: Context, private val operateRequest: OperateRequest,
) : FileServiceSupplier(operateRequest.requestId!!, true) {

    private var runner: TaskWorker? = null

    override fun onCancel(interrupt: Boolean) {
        runner?.cancel(interrupt)
    }

    override fun supply(): OperationResult {
        val operateType: Int = operateRequest.operateType
        FileManagerLog.debugWithTag(
            TAG,
            "runInternal -> curr thread = " + Thread.currentThread().name +
                    " operate type = " + operateType
        )
        runner = FileOperateFactory.createOperate(context, operateType)
        // If the factory yields no worker for the type, the result is a plain failure.
        return runner?.submit(operateRequest) ?: OperationResult(false)
    }

    companion object {
        private const val TAG = "OperateTask"
    }
}
