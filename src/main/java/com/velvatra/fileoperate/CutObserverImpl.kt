/*
 * Forwards cut observer callbacks to the controller's current listener with operation code 11. On
 * the failure callback, it also passes the target path, the moved items and the isClear flag to
 * the cut-done handling.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import com.velvatra.fileoperate.cut.FileCutObserver

/**
 * 剪切/粘贴操作观察者：响应剪切开始/结果/结束并回调到 Controller。
 */
internal class CutObserverImpl(
    private val activity: ComponentActivity,
    private val controller: NormalFileOperateController,
    private val path: String,
    private val list: ArrayList<FileItem2>,
) : FileCutObserver(activity) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(11)
    }

    override fun onFailed(isClear: Boolean, bean: Any?) {
        controller.getCurrentListener()?.onResult(11, isClear, bean)
        // Unlike the copy observer, this handling is called on NormalFileOperateController itself
        // rather than on the held controller instance. It also runs when no listener is set.
        NormalFileOperateController.doOnCutActionDone(activity, path, list, isClear)
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(11)
    }
}
