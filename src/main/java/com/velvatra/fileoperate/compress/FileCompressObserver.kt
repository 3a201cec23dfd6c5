package com.velvatra.fileoperate.compress

import android.content.Context
import android.view.ContextThemeWrapper
import app.fileaction.BaseFileActionObserver
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ToastUtils

/**
 * The UI side of [FileActionCompress]: its own result codes end the action here (11: the selection
 * is gone, 7: no room at the destination, with the message to show, 6 and 10: the archive could not
 * be made); progress and the final -1000/-1001 go through the base observer.
 */
abstract class FileCompressObserver(context: ContextThemeWrapper) : BaseFileActionObserver(context) {

    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        when (result.first) {
            11 -> ToastUtils.showToast(StringRes.toast_file_not_exist)
            7 -> {
                dismissDialog()
                (result.second as? String)?.let { DialogHelper.createCancelDialog(context, it).show() }
            }
            6, 10 -> dismissDialog()
            else -> return false
        }
        onFinished(false)
        return true
    }
}
