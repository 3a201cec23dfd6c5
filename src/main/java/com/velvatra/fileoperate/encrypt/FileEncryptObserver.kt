package com.velvatra.fileoperate.encrypt

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import app.fileaction.BaseFileActionObserver
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.ToastUtils
import dialog.EncryptDialog

/**
 * The UI side of [FileActionEncrypt]: asks before the files go into the private safe (-4, with a
 * [PrivacyDialogBean]), tells how many files failed (-1001 with the count) and ends the action when
 * the safe can't take them (-2); progress and the final result go through the base observer.
 */
abstract class FileEncryptObserver(context: ContextThemeWrapper) : BaseFileActionObserver(context) {

    /** What the reminder dialog needs: how many files are to be encrypted and who hears the answer. */
    class PrivacyDialogBean(val fileCount: Int, val listener: EncryptDialog.OnClickListener)

    private var privacyDialog: AlertDialog? = null

    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        when (result.first) {
            -4 -> {
                val bean = result.second as? PrivacyDialogBean ?: return true
                privacyDialog?.dismiss()
                val title = context.resources.getQuantityString(
                    StringResIds.file_encrypt_dialog_title, bean.fileCount, bean.fileCount
                )
                privacyDialog = EncryptDialog(context, title, context.getString(StringRes.confirm), bean.listener).show()
                return true
            }

            -1001 -> {
                val failedCount = result.second as? Int
                if (failedCount != null && failedCount > 0) {
                    ToastUtils.showToastText(
                        context.resources.getQuantityString(StringResIds.file_encrypt_failed_toast, failedCount, failedCount)
                    )
                }
            }

            -2 -> {
                dismissDialog()
                onFinished(false)
                return true
            }
        }
        return false
    }

    override fun recycle() {
        privacyDialog?.dismiss()
        privacyDialog = null
        super.recycle()
    }
}
