package com.velvatra.fileoperate.rename

import android.content.Context
import android.view.ContextThemeWrapper
import app.fileaction.BaseFileActionObserver
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ToastUtils

/**
 * Observes a rename or new-folder action: shows its name dialog (code 0), tells an empty name (3),
 * a missing file (9) or a lost remote device (11), and closes the dialog once the action is done.
 */
abstract class RenameActionBase(context: ContextThemeWrapper) : BaseFileActionObserver(context) {

    private var request: SourceFile.RenameDialog? = null

    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        return handleResult(context, Pair(result.first ?: 0, result.second ?: Unit))
    }

    open fun handleResult(context: Context, result: Pair<Any, Any>): Boolean {
        when (result.first) {
            0 -> {
                val renameRequest = result.second as? SourceFile.RenameDialog ?: return true
                request = renameRequest
                FileRenameDialog(context, renameRequest).show()
                dialog = renameRequest.shownDialog?.dialog
                return true
            }
            3 -> {
                request?.shownDialog?.showNoticeOnView(context.getString(StringRes.file_name_null))
                return true
            }
            9 -> {
                ToastUtils.showToast(StringRes.toast_file_not_exist)
                return true
            }
            11 -> {
                ToastUtils.showToast(StringRes.open_failed_by_device_disconnect)
                return true
            }
            -1000 -> request?.dismiss()
            -1001 -> {
                request?.dismiss()
                ToastUtils.showToast(StringRes.toast_rename_folder_error)
            }
        }
        return super.interceptResult(context, result)
    }
}

/** The rename observer under the name its callers use. */
typealias FileRenameObserver = RenameActionBase
