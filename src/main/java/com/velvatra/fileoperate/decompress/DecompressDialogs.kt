/*
 * Builds the dialogs used around decompression: a password dialog, a confirm dialog whose positive
 * button opens the phone manager, and a progress dialog shown while a password is checked. Each
 * confirm or progress dialog ignores touches outside itself.
 */
package com.velvatra.fileoperate.decompress

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.StringRes
import com.velvatra.common.utils.KtAppUtils
import dialog.AlertDialogBuilder
import dialog.ProgressDialogCompat

object DecompressDialogs {

    fun createPasswordDialog(
        context: Context,
        second: FileDecompressObserver.PasswordDialogBean
    ): FileDecompressPasswordDialog {
        return FileDecompressPasswordDialog(context, second)
    }

    /**
     * The title is the message itself. The negative button has no listener, so it only dismisses
     * the dialog.
     */
    fun createConfirmDialog(context: Context, msg: String): AlertDialog {
        val dialog = AlertDialogBuilder(context)
            .setTitle(msg)
            .setPositiveButton(
                StringRes.garbage_cleanup
            ) { _: DialogInterface, _: Int ->
                KtAppUtils.startPhoneManager(context)
            }
            .setNegativeButton(StringRes.alert_dialog_cancel, null)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun createVerifyPasswordDialog(
        context: Context,
        listener: DialogInterface.OnCancelListener?
    ): AlertDialog {
        val dialog = ProgressDialogCompat(context)
        dialog.setTitle(StringRes.decompress_verify_password)
        // The button calls cancel() rather than dismiss(), so the OnCancelListener set below also
        // runs when it is pressed.
        dialog.setNegativeButton(StringRes.alert_dialog_cancel) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.cancel()
        }
        val alertDialog = dialog.create()
        alertDialog.setOnCancelListener(listener)
        // Only outside touches are blocked, so the back key can still cancel the dialog and run
        // the listener.
        alertDialog.setCanceledOnTouchOutside(false)
        return alertDialog
    }
}
