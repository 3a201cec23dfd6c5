/*
 * Starts shortcut creation for the first selected item. The result is handed to a
 * ShortcutCreateCallback that carries the given scope.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import com.velvatra.common.utils.ShortCutUtils
import kotlinx.coroutines.CoroutineScope

/**
 * 触发创建快捷方式，回调中经 scope 调度到主线程处理结果并上报。
 */
internal class CreateShortcutCoroutine(
    private val activity: ComponentActivity,
    private val list: ArrayList<FileItem2>,
    private val controller: NormalFileOperateController,
) {

    fun invoke(scope: CoroutineScope) {
        // The list must be non-empty: only list[0] is used, and an empty list throws
        // IndexOutOfBoundsException before createShortCut is reached.
        ShortCutUtils.createShortCut(
            activity,
            list[0],
            ShortcutCreateCallback(scope, list, activity, controller)
        )
    }
}
