package com.velvatra.recyclebin.operation

/**
 * Told when the user cancels a recycle-bin confirmation dialog.
 */
interface OperationCancelListener {
    fun onCancel()
}

typealias CancelableOperationListener = OperationCancelListener
