package com.velvatra.recyclebin.operation

/**
 * Receives the outcome of a recycle-bin operation; flag names the operation (2 restore, 6 delete
 * or recycle).
 */
interface OperationCallback {
    fun onOperationResult(flag: Int, result: BaseOperation.OperationResult)
}
