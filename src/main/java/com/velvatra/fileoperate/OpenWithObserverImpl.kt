/*
 * Forwards open-with callbacks to the controller's current listener with code 7. On the failure
 * callback, it also records an open_with operation statistic for the given items, whether or not a
 * listener exists.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.fileoperate.open.OpenCallback

/**
 * 打开方式观察者：响应打开开始/结果/结束并回调到 Controller，操作完成时上报统计。
 */
internal class OpenWithObserverImpl(
    private val activity: ComponentActivity,
    private val controller: NormalFileOperateController,
    private val list: ArrayList<FileItem2>,
) : OpenCallback(activity) {

    override fun onDismissed() {
        controller.getCurrentListener()?.onStart(7)
    }

    override fun onFailed(isClear: Boolean, bean: Any?) {
        controller.getCurrentListener()?.onResult(7, isClear, bean)
        // The file count is the list size as text; for example, three items give "3".
        val fileCount = list.size.toString()
        // The timestamp is taken when the report is made and formatted by CommonUtils with the
        // activity context.
        val time = CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis())
        // The statistic carries the count, the fixed open_with action, the time, an empty string
        // and the full item list.
        OptimizeStatisticsUtil.reportOperation(
            OptimizeStatisticsUtil.OperationInfo(
                fileCount,
                "open_with",
                time,
                "",
                list
            )
        )
    }

    override fun onFinished() {
        controller.getCurrentListener()?.onEnd(7)
    }
}
