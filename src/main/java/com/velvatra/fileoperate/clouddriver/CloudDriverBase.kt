/*
 * Shows a toast for share results that carry code -1001 and always returns false, so the result is
 * never reported as handled.
 */
package com.velvatra.fileoperate.clouddriver

import android.content.Context
import android.view.ContextThemeWrapper
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.share.FileShareObserver

abstract class CloudDriverBase(context: ContextThemeWrapper) : FileShareObserver(context) {

    companion object {}

    override fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean {
        // Only code -1001 produces a toast: a second value of 1 gives the over-count message with
        // 99, 0 gives the upload error, and any other value shows nothing.
        if (result.first == -1001) {
            when (result.second) {
                1 -> ToastUtils.showToast(context.getString(StringRes.toast_upload_beyond_count_new, 99))
                0 -> ToastUtils.showToastRes(StringRes.toast_upload_file_error)
            }
        }
        return false
    }
}
