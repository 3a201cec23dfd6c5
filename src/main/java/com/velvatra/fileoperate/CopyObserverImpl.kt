/*
 * Forwards copy observer callbacks to the controller's current listener with operation code 10. On
 * the failure callback, it also hands the target path, the copied items and the isClear flag to
 * the controller's copy-done handling.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import com.velvatra.fileoperate.copy.FileCopyObserver

/**
 * 复制/粘贴操作观察者：响应粘贴开始/结果/结束并回调到 Controller。
 */
internal class CopyObserverImpl(
    private val activity: ComponentActivity,
    private val controller: NormalFileOperateController,
    private val path: String,
    private val list: ArrayList<FileItem2>,
) : FileCopyObserver(activity) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(10)
    }

    override fun onFailed(isClear: Boolean, bean: Any?) {
        controller.getCurrentListener()?.onResult(10, isClear, bean)
        // This call does not go through getCurrentListener, so it runs even when no listener is
        // set.
        controller.doOnCopyActionDone(activity, path, list, isClear)
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(10)
    }
}
