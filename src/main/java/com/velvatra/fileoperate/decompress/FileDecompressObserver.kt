/*
 * Turns the result pairs of a decompress action into UI. The first element picks a branch, and the
 * second carries that branch's payload: a password dialog bean, a cancel listener, a needed-space
 * string or an output path. The class holds a password dialog, a verification progress dialog and
 * a no-space dialog, and opens, replaces or dismisses each one as results arrive.
 */
package com.velvatra.fileoperate.decompress

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.StringRes
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.base.BaseFileNameDialog
import app.fileaction.BaseFileActionObserver
import app.filebrowser.FileBrowserLauncher
import lifecycle.ActivityStack

abstract class FileDecompressObserver(
    @SuppressLint("StaticFieldLeak") context: ContextThemeWrapper
) : BaseFileActionObserver(context) {

    /**
     * When true, a success result from an Activity with a String payload shows nothing at all. In
     * every other success case the toast still appears.
     */
    var suppressSuccessTip = false

    // 密码输入对话框
    private var passwordDialog: FileDecompressPasswordDialog? = null

    // 进度对话框
    private var progressDialog: AlertDialog? = null

    // 空间不足对话框
    private var noSpaceDialog: AlertDialog? = null

    /**
     * Branches that fall out of the when end at the final return true. Codes 8, 10 and 13 call
     * onFinished(false) and return true, while -1001, -1000 and unknown codes return false.
     */
    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        when (result.first) {
            3 -> {
                passwordDialog?.dismissDialog()
                if (result.second is PasswordDialogBean) {
                    passwordDialog = DecompressDialogs.createPasswordDialog(
                        context, result.second as PasswordDialogBean
                    )
                    // showDialog() is what builds and shows the new dialog. The old one is
                    // dismissed first so only one stays open.
                    passwordDialog?.showDialog()
                }
            }

            5 -> {
                passwordDialog?.showPasswordIncorrect()
            }

            4 -> {
                passwordDialog?.dismissDialog()
            }

            // Reuses the existing password dialog: it is shown again only if hidden, then filled
            // with the payload. A non-String payload sets null text, and nothing happens when no
            // password dialog exists yet.
            16 -> {
                passwordDialog?.let {
                    if (it.isDialogShowing() == false) {
                        it.showDialog()
                    }
                    it.setPasswordText(result.second as? String)
                }
            }

            // The verification dialog is kept in progressDialog so that result 15 and recycle()
            // can dismiss it. A payload that is not a cancel listener leaves the previous dialog
            // in place.
            14 -> {
                if (result.second is DialogInterface.OnCancelListener) {
                    progressDialog = DecompressDialogs.createVerifyPasswordDialog(
                        context, result.second as DialogInterface.OnCancelListener
                    )
                }
            }

            15 -> {
                progressDialog?.dismiss()
            }

            12 -> {
                ToastUtils.showToast(StringRes.toast_file_not_exist)
            }

            11 -> {
                dismissDialog()
            }

            // Open dialogs are dismissed before the no-space dialog appears. A non-String payload
            // skips that dialog but still finishes the action as failed.
            8 -> {
                dismissDialog()
                if (result.second is String) {
                    showNoSpaceDialog(context, result.second as String)
                }
                onFinished(false)
                return true
            }

            10 -> {
                ToastUtils.showToast(StringRes.decompress_file_error)
                onFinished(false)
                return true
            }

            13 -> {
                ToastUtils.showToast(StringRes.toast_file_not_exist)
                onFinished(false)
                return true
            }

            -1001 -> {
                ToastUtils.showToast(StringRes.decompress_file_error)
                return false
            }

            -1000 -> {
                // Example: from an Activity with payload "/x/out", the snackbar offers to open
                // that folder unless suppressSuccessTip is set. With a non-Activity context or a
                // non-String payload, a toast shows regardless of that flag.
                if (context is Activity && result.second is String) {
                    if (!suppressSuccessTip) {
                        SnackBarUtils.showSnackBarFromResource(
                            context,
                            StringRes.decompress_success
                        ) { openDecompressedPath(context, result, it) }
                    }
                } else {
                    ToastUtils.showToast(StringRes.decompress_success)
                }
                return false
            }

            else -> return false
        }
        return true
    }

    /**
     * 显示空间不足对话框
     */
    private fun showNoSpaceDialog(context: Context, needSpace: String) {
        // An empty size string gives the generic storage toast. Otherwise the formatted message
        // goes into a dialog while some activity is on top, and into a toast when none is. If
        // createConfirmDialog returns null, nothing is shown.
        if (needSpace.isNotEmpty()) {
            val message = context.getString(
                StringRes.disk_space_not_enough, needSpace,
                context.getString(StringRes.unable_to_decompress)
            )
            if (ActivityStack.getTopActivity() != null) {
                noSpaceDialog = DecompressDialogs.createConfirmDialog(context, message)?.also {
                    it.show()
                }
            } else {
                ToastUtils.showToast(message)
            }
        } else {
            ToastUtils.showToast(StringRes.storage_space_not_enough)
        }
    }

    /**
     * Cancelling only touches the password dialog, through its saveAndDismiss().
     */
    override fun onCancelled() {
        passwordDialog?.saveAndDismiss()
    }

    override fun recycle() {
        passwordDialog?.dismissDialog()
        passwordDialog = null
        progressDialog?.dismiss()
        progressDialog = null
        super.recycle()
    }

    /**
     * 判断解压密码对话框或空间不足对话框是否正在显示
     * @return true 密码对话框/空间不足对话框正在显示
     */
    override fun isDialogShowing(): Boolean {
        return super.isDialogShowing() || ((passwordDialog?.isDialogShowing() ?: false)
                || (passwordDialog?.isDialogShowing() ?: false)
                || (noSpaceDialog?.isShowing == true))
    }

    companion object {
        /**
         * 打开解压路径
         */
        private fun openDecompressedPath(context: Context, result: Pair<*, *>, view: View) {
            // Decompression is cancelled before navigating, and nothing opens if the injector
            // yields no launcher. The casts rely on interceptResult having checked the Activity
            // context and the String payload.
            P7ZipDecompressHelper.cancelDecompress()
            val fileBrowserLauncher = Injector.injectFactory<FileBrowserLauncher>()
            fileBrowserLauncher?.toFileBrowserActivity(
                context as Activity, result.second as String
            )
        }
    }

    /**
     * Payload for result 3. After clearCallback(), the dialog's confirm, cancel and back actions
     * do nothing.
     */
    open class PasswordDialogBean(
        var callback: BaseFileNameDialog.OnDialogButtonClickListener?
    ) {
        fun clearCallback() {
            callback = null
        }
    }
}
