/*
 * Forwards decompress callbacks to the controller's current listener with code 3. After the
 * failure callback, it asks a BaseVMActivity host to reload its data.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.LogUtils
import com.velvatra.fileoperate.decompress.FileDecompressObserver

/**
 * 解压缩操作观察者：响应解压开始/结果/结束并回调到 Controller，结束后刷新页面。
 */
internal class DecompressObserverImpl(
    private val activity: ComponentActivity,
    private val controller: NormalFileOperateController,
) : FileDecompressObserver(activity) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(3)
    }

    override fun onFailed(isClear: Boolean, bean: Any?) {
        LogUtils.debugWithTag("BaseFileActionObserver", "onDecompress onActionDone $isClear")
        // The listener is notified before the page refresh starts.
        controller.getCurrentListener()?.onResult(3, isClear, bean)
        // The smart cast works because activity is a private val. Hosts that are not a
        // BaseVMActivity get no refresh.
        if (this.activity is BaseVMActivity) {
            this.activity.onRefreshData()
        }
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(3)
    }
}
