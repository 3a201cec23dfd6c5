/*
 * Drives the password and verify-loading dialogs of a decompress action from integer result codes,
 * and turns some failure codes into toasts, onFailed calls or an error message. interceptResult is
 * the single entry point. Dialog codes act on passwordDialog and loadingDialog and return false;
 * failure codes return true to consume the result. Subclasses supply showErrorMessage for codes
 * 112 and 113.
 */
package app.preview

import android.content.Context
import android.content.DialogInterface
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import app.fileaction.BaseFileActionObserver
import com.velvatra.common.R
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.decompress.DecompressDialogs
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import com.velvatra.fileoperate.decompress.FileDecompressPasswordDialog

/**
 * 解压缩操作的通用观察者
 */
abstract class PasswordDecompressObserver(context: ContextThemeWrapper) :
    BaseFileActionObserver(context) {

    /**
     * Replaced on each code-3 result. Codes 5, 4 and 16 act on the current instance and do nothing
     * while it is null.
     */
    private var passwordDialog: FileDecompressPasswordDialog? = null
    /**
     * Dismissing it on code 15 keeps the instance in the field, so isDialogShowing checks
     * isShowing rather than null.
     */
    protected var loadingDialog: AlertDialog? = null

    override fun isDialogShowing(): Boolean {
        return if (super.isDialogShowing()) {
            true
        } else (passwordDialog?.isDialogShowing() == true) || (loadingDialog != null && loadingDialog!!.isShowing)
    }

    /**
     * 展示错误提示
     */
    abstract fun showErrorMessage(message: String)

    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        // An existing dialog is dismissed first so two never stack. A payload that is not a
        // PasswordDialogBean leaves the field pointing at the dismissed dialog.
        if (result.first == 3) {
            if (passwordDialog != null) {
                passwordDialog!!.dismissDialog()
            }
            (result.second as? FileDecompressObserver.PasswordDialogBean)?.let {
                passwordDialog = DecompressDialogs.createPasswordDialog(
                    context, it
                )
                passwordDialog?.showDialog()
            }
        } else if (result.first == 5) {
            if (passwordDialog != null) {
                passwordDialog!!.showPasswordIncorrect()
            }
        } else if (result.first == 4) {
            if (passwordDialog != null) {
                passwordDialog!!.dismissDialog()
            }
        } else if (result.first == 16) {
            // A hidden dialog gets showDialog before the last password is filled back in.
            if (passwordDialog != null && passwordDialog!!.isDialogShowing() == false) {
                passwordDialog!!.showDialog()
            }
            if (passwordDialog != null) {
                passwordDialog!!.setPasswordText(result.second as? String)
            }
        } else if (result.first == 14) {
            // Code 14 is acted on only when its payload is a cancel listener, which is handed to
            // the verify-password dialog.
            if (result.second is DialogInterface.OnCancelListener) {
                loadingDialog = DecompressDialogs.createVerifyPasswordDialog(
                    context, result.second as DialogInterface.OnCancelListener
                )
            }
        } else if (result.first == 15) {
            if (loadingDialog != null) {
                loadingDialog!!.dismiss()
            }
        } else if (result.first == 117) {
            // Codes 117, 118, 116 and 114 each show their own toast but all report onFailed with
            // 114. Code 115 reports 115 without a toast.
            ToastUtils.show(
                R.string.toast_file_not_exist
            )
            onFailed(false, 114)
            return true
        } else if (result.first == 118) {
            ToastUtils.show(
                R.string.open_failed_by_device_disconnect
            )
            onFailed(false, 114)
            return true
        } else if (result.first == 116) {
            ToastUtils.show(
                R.string.decompress_file_error
            )
            onFailed(false, 114)
            return true
        } else if (result.first == 114) {
            ToastUtils.show(
                R.string.decompress_file_error
            )
            onFailed(false, 114)
            return true
        } else if (result.first == 115) {
            onFailed(false, 115)
            return true
        } else if (result.first == 113 || result.first == 112) {
            // Code 113 picks the file-count message and 112 the file-size message.
            val message: String =
                if (result.first == 113) context.resources.getString(R.string.rar_file_num_beyond) else context.resources.getString(
                    R.string.rar_file_size_beyond
                )
            showErrorMessage(message)
            return true
        }
        // Dialog codes also reach this line, so they are never reported as consumed.
        return false
    }
}
