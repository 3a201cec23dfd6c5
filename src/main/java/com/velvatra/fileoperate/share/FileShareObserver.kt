/*
 * Turns the failure results of a share action into dialogs or toasts. onChanged reacts only to
 * -1001 results and reads the error code from the second value. It keeps the dialogs it creates,
 * so isDialogShowing can report them together with the base observer's own dialogs.
 */
package com.velvatra.fileoperate.share

import android.app.Dialog
import android.content.Context
import android.view.ContextThemeWrapper
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import app.fileaction.BaseFileActionObserver
import app.guide.ToastHelper

abstract class FileShareObserver(context: ContextThemeWrapper) : BaseFileActionObserver(context) {
    private var emptyFolderDialog: Dialog? = null
    private var beyondCountDialog: Dialog? = null
    private var sizeExceedDialog: Dialog? = null

    /**
     * Always returns false. A first value other than -1001, or a code outside 0 to 5, produces no
     * output at all.
     */
    override fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean {
        // -1001: action failed, the second value is the error code
        if (result.first == -1001) {
            when (result.second) {
                // empty folder
                0 -> {
                    FileManagerLog.warnWithTag(LOG_CLASS_NAME, "onChanged: EMPTY_FOLDER_STATE")
                    emptyFolderDialog = ToastHelper.createDialogWithRes(context, StringRes.toast_send_file_error)
                }

                // too many files
                1 -> {
                    // The message is filled in with MAX_SEND_COUNT, the same limit that SendTask
                    // checks the collected URIs against.
                    beyondCountDialog = ToastHelper.createDialog(
                        context,
                        context.getString(StringRes.toast_send_beyond_count_new, SendTask.MAX_SEND_COUNT)
                    )
                }

                // DRM file
                2 -> {
                    ToastUtils.showToast(StringRes.string_drm_unable_to_send)
                }

                // storage not ready
                5 -> {
                    ToastUtils.showToast(StringRes.share_failed_by_device_disconnect)
                }

                // no app to handle the share
                3 -> {
                    ToastUtils.showToast(StringRes.toast_share_failture)
                }

                // data too large
                4 -> {
                    sizeExceedDialog = ToastHelper.createDialogWithRes(
                        context, StringRes.toast_send_info_size_exceed_limit
                    )
                }
            }
        }

        return false
    }

    override fun isDialogShowing(): Boolean {
        // True if the base observer reports a dialog or any of the three kept dialogs is showing.
        // The toasts for codes 2, 3 and 5 are not tracked, and a dialog that was never created
        // counts as not showing.
        if (super.isDialogShowing() || emptyFolderDialog?.isShowing == true || beyondCountDialog?.isShowing == true || sizeExceedDialog?.isShowing == true) {
            return true
        } else {
            return false
        }
    }

    companion object {
        private val LOG_CLASS_NAME = "FileShareObserver"
    }
}
