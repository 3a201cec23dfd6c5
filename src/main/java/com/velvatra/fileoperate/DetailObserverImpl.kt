/*
 * Forwards file detail observer callbacks to the controller's current listener with code 6. The
 * type argument is only passed on to FileDetailObserver.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import com.velvatra.fileoperate.detail.FileDetailObserver

/**
 * 详情/属性查看观察者：响应属性查看开始/结果/结束并回调到 Controller。
 */
internal class DetailObserverImpl(
    activity: ComponentActivity,
    private val controller: NormalFileOperateController,
    type: Int,
) : FileDetailObserver(activity, type) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(6)
    }

    /**
     * Only forwards the result; nothing on the page is refreshed here.
     */
    override fun onFailed(isClear: Boolean, bean: Any?) {
        controller.getCurrentListener()?.onResult(6, isClear, bean)
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(6)
    }
}
