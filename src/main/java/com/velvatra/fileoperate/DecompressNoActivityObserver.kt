/*
 * Reports decompress progress to the controller's current listener with code 3. Unlike
 * DecompressObserverImpl, it never reloads the host page.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import com.velvatra.common.utils.LogUtils
import com.velvatra.fileoperate.decompress.FileDecompressObserver

/**
 * 不刷新页面的解压缩观察者：仅回调到 Controller。
 */
internal class DecompressNoActivityObserver(activity: ComponentActivity, private val controller: NormalFileOperateController) : FileDecompressObserver(activity) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(3)
    }

    override fun onFailed(isClear: Boolean, bean: Any?) {
        // The log is written before the listener call, so the isClear value is recorded even when
        // no listener exists.
        LogUtils.debugWithTag("BaseFileActionObserver", "onDecompress onActionDone $isClear")
        controller.getCurrentListener()?.onResult(3, isClear, bean)
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(3)
    }
}
