/*
 * Base class for TaskWorker file operations. submit runs the subclass's operate; on a non-null
 * result it stores the result and calls complete, which passes it to onFinished unless cancel ran
 * first, then calls release. A null result returns a failed OperationResult and skips complete.
 */
package app.fileops.operate

import com.velvatra.common.utils.LogUtils
import operate.OperateRequest
import operate.OperationResult
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseFileOperate : TaskWorker {

    private var result: OperationResult? = null

    private var cancelFlag: AtomicBoolean? = AtomicBoolean(false)

    /**
     * Also true when the current thread is interrupted, although complete checks only the flag.
     */
    val isCancelled: Boolean
        get() = cancelFlag?.get() == true || Thread.currentThread().isInterrupted

    override fun submit(operateRequest: OperateRequest): OperationResult {
        return operate(operateRequest)?.also {
            result = it
            complete()
        } ?: OperationResult(false)
    }

    override fun cancel(immediately: Boolean) {
        LogUtils.d(TAG, "cancel -> immediately = $immediately")
        if (cancelFlag != null && !isCancelled) {
            LogUtils.d(TAG, "cancel -> set state to true")
            cancelFlag?.set(true)
            if (immediately) {
                recycle()
            }
        }
    }

    /**
     * 业务执行操作
     */
    abstract fun operate(operateRequest: OperateRequest): OperationResult?

    /**
     * 业务操作完成后的处理
     */
    abstract fun onFinished(operationResult: OperationResult)

    fun complete() {
        // 未被取消时才回调完成结果
        val flag = cancelFlag
        if (flag != null && !flag.get()) {
            // Nulling the flag makes onFinished run at most once and turns every later cancel into
            // a no-op.
            cancelFlag = null
            result?.let { onFinished(it) }
        }
        recycle()
    }


    fun recycle() {
        LogUtils.d(TAG, "internalRecycle")
        doRecycle()
    }

    /**
     * 业务资源清理
     */
    abstract fun release()

    fun doRecycle() {
        LogUtils.d(TAG, "realRecycle")
        release()
    }

    companion object {
        private const val TAG = "BaseFileOperate"
    }
}
