/*
 * Relays the compress observer's dismiss, failure and finish callbacks to the controller's current
 * listener as onStart, onResult and onEnd with operation code 2. Each call is skipped when there
 * is no listener.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.fileoperate.compress.FileCompressObserver

/**
 * 压缩操作观察者：响应压缩开始/结果/结束并回调到 Controller，结束后刷新页面。
 */
internal class CompressObserverImpl(
    private val activity: ComponentActivity,
    private val controller: NormalFileOperateController,
) : FileCompressObserver(activity) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(2)
    }

    override fun onFailed(isClear: Boolean, bean: Any?) {
        controller.getCurrentListener()?.onResult(2, isClear, bean)
        // After a failure result, the view model is put back into selection mode 1. This step is
        // skipped when getViewModel returns null.
        NormalFileOperateController.getViewModel(controller)?.setSelectionMode(1)
        // The page reloads only when the host is a BaseVMActivity; other hosts are left unchanged.
        if (this.activity is BaseVMActivity) {
            this.activity.onRefreshData()
        }
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(2)
    }
}
