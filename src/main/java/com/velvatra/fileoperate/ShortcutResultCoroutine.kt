/*
 * Shows a success or repeat toast for a shortcut result. On success only, it calls onEnd(19) on
 * the current listener.
 */
package com.velvatra.fileoperate

import com.velvatra.common.StringRes
import com.velvatra.common.utils.ToastUtils

/**
 * 根据创建快捷方式结果显示成功/重复 toast，并在成功时回调 onEnd(19)。
 */
internal class ShortcutResultCoroutine(
    private val success: Boolean,
    private val controller: NormalFileOperateController,
) {

    fun invoke() {
        // This must run on the main thread, as ShortcutCreateCallback launches it on
        // Dispatchers.Main. A false result shows the repeat toast and does not notify the
        // listener.
        if (success) {
            ToastUtils.showToast(StringRes.toast_create_shortcut_success)
            controller.getCurrentListener()?.onEnd(19)
        } else {
            ToastUtils.showToast(StringRes.toast_create_shortcut_repeat)
        }
    }
}
