package app.fileops.operate

import operate.OperateRequest
import operate.OperationResult

/** One file operation of the file service (rename, create, copy, cut, delete, restore) run for a request. */
interface FileOperate {
    fun execute(operateRequest: OperateRequest): OperationResult

    fun cancel(immediately: Boolean)
}
