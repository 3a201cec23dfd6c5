/*
 * Schedules a main-thread reload 500 ms out, then immediately toasts success or failure from the
 * add result, so the toast shows before the reload runs.
 */
package com.oplus.filebrowser

import android.os.Handler
import android.os.Looper
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ToastUtils

suspend fun addFilesResultCoroutine(result: Int?, fragment: FileBrowserFragment) {
    Handler(Looper.getMainLooper()).postDelayed( {
        fragment.onResumeLoadData()
    } , 500)
    // 200 is the result code of a successful add
    if (result == 200) {
        ToastUtils.show(StringRes.label_add_files_successed)
    } else {
        ToastUtils.show(StringRes.drag_privacy_add_failed)
    }
}
