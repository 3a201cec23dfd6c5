/*
 * Builds two AlertDialogs with AlertDialogBuilder: a plain alert with a warning icon and an OK
 * button that only dismisses it, and a titled prompt whose positive button calls
 * KtAppUtils.startPhoneManager.
 */
package com.velvatra.fileoperate.compress

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.StringRes
import com.velvatra.common.utils.KtAppUtils
import dialog.AlertDialogBuilder

object DialogHelper {

    fun createAlertDialog(
        context: Context, title: String, msg: String
    ): AlertDialog {
        return AlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(msg)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, null/*listener*/).create()
    }

    fun createCancelDialog(context: Context, msg: String): AlertDialog {
        val alertDialog: AlertDialog = AlertDialogBuilder(
            context
        ).setTitle(msg).setPositiveButton(StringRes.garbage_cleanup) { _, _ ->
            KtAppUtils.startPhoneManager(context)
        }.setNegativeButton(StringRes.alert_dialog_cancel, null).create()
        // Touches outside the dialog do not dismiss it.
        alertDialog.setCanceledOnTouchOutside(false)
        return alertDialog
    }
}
