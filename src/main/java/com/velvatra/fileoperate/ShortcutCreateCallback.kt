/*
 * Receives the shortcut creation result and moves the toast and listener handling onto the main
 * dispatcher through the stored scope. It then reports a shortcut statistic for the first item.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ShortCutUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 创建快捷方式结果回调：通过 scope 在主线程处理结果并上报统计。
 */
internal class ShortcutCreateCallback(
    private val scope: CoroutineScope,
    private val list: ArrayList<FileItem2>,
    private val activity: ComponentActivity,
    private val controller: NormalFileOperateController,
) : ShortCutUtils.ResultCallback {

    override fun onResult(result: Boolean) {
        LogUtils.debugWithTag("FileOperateController", "createShortCut success $result")
        // launch returns at once, so the statistic below can be sent before the main-thread
        // handling runs. If the scope is already cancelled, the toast and onEnd never happen.
        scope.launch(Dispatchers.Main) {
            ShortcutResultCoroutine(result, controller).invoke()
        }
        // The event is reported for both true and false results, keyed by list[0].dbId, which
        // requires a non-empty list.
        OptimizeStatisticsUtil.reportShortcutEvent(
            0,
            list[0].dbId.toString(),
            OptimizeStatisticsUtil.getOptionPage(activity, "")
        )
    }
}
