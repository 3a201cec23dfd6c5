/*
 * Stateless fallback worker: submit returns a failed OperationResult and cancel does nothing.
 */
package app.fileops.operate

import operate.OperateRequest
import operate.OperationResult

internal object NoopFileOperate : TaskWorker {
    override fun submit(operateRequest: OperateRequest) = OperationResult(false)
    override fun cancel(enableRor10: Boolean) {}

}
