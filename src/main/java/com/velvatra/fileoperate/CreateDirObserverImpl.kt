/*
 * Maps the create-folder action's dismiss, failure and finish callbacks to onStart, onResult and
 * onEnd with code 14 on the controller's current listener.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import com.velvatra.fileoperate.createdir.CreateDirActionBase

/**
 * 新建文件夹操作观察者：响应新建开始/结果/结束并回调到 Controller。
 */
internal class CreateDirObserverImpl(
    activity: ComponentActivity,
    private val controller: NormalFileOperateController,
) : CreateDirActionBase(activity) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(14)
    }

    /**
     * isClear and bean are passed through unchanged. No page refresh or selection reset happens
     * here.
     */
    override fun onFailed(isClear: Boolean, bean: Any?) {
        controller.getCurrentListener()?.onResult(14, isClear, bean)
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(14)
    }
}
