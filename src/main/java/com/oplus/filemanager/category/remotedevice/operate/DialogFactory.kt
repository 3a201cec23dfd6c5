/*
 * Builds the three dialogs that the download observer shows while a remote download is being
 * prepared: a notification-permission prompt, a mobile-data warning and a low-storage notice. The
 * first two report the user's choice through an optional Consumer<Boolean>, which is also given
 * false when the dialog is cancelled. They may also store a preference flag that lets later checks
 * skip the prompt. Each method shows its dialog before returning it, so callers keep the reference
 * only to dismiss it later.
 */
package com.oplus.filemanager.category.remotedevice.operate

import android.app.Activity
import android.content.DialogInterface
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.R
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import java.util.function.Consumer
import dialog.AlertDialogBuilder
import uidialog.CustomDialogBuilder

object DialogFactory {
    @JvmStatic
    fun createNotifyPermissionDialog(
        activity: Activity, callback: Consumer<Boolean>?
    ): AlertDialog {
        // Declared before the builder so the message-action lambda can dismiss the dialog; it
        // stays null until show() returns, and the safe call covers a tap that comes before then.
        var dialog: AlertDialog? = null
        val builder = CustomDialogBuilder(activity)
        builder.setTitle(R.string.custom_notify_dialog_title)
        builder.setCenterMessage(true)
        builder.setMessageWithAction(
            R.string.custom_notify_dialog_msg,
            R.string.notify_manager
        )
        builder.setMessageActionListener {
            dialog?.dismiss()
            PermissionUtils.openNotifySettings(activity, callback)
        }
        builder.setCheckBoxVisible(false)
        builder.setCheckBoxChecked(true)
        builder.setCheckBoxText(R.string.file_encrypt_checkbox_describe)
        builder.setNegativeButtonText(R.string.dialog_cancel)
        builder.setPositiveButtonText(R.string.go_settings)
        builder.setCheckBoxListener { which, isCheck ->
            run {
                Log.d(
                    "DialogFactory",
                    "createMobileTrafficDialog: select : which = $which, isCheck = $isCheck"
                )
                // A which of 0 is ignored; only the positive and negative buttons lead anywhere.
                if (which == 0) {
                    return@setCheckBoxListener
                }
                val isOk = which == DialogInterface.BUTTON_POSITIVE
                // With the box checked and positive pressed, the flag is saved so
                // checkNotifyPermission skips this dialog on later downloads.
                if (isCheck && isOk) {
                    PreferenceUtils.putValue(key = "download_notify_remind", value = true)
                }
                // Positive opens the notification settings and passes the callback on; any other
                // button reports false at once.
                if (isOk) {
                    PermissionUtils.openNotifySettings(activity, callback)
                } else {
                    callback?.accept(false)
                }
            }
        }
        builder.setCancelable(true)
        builder.setCanceledOnTouchOutside(true)
        dialog = builder.show()
        // Cancelling by back or by an outside touch reports false, the same as the negative
        // button.
        dialog.setOnCancelListener { callback?.accept(false) }
        return dialog
    }

    @JvmStatic
    fun createMobileTrafficDialog(
        activity: Activity, traffic: String, callback: Consumer<Boolean>?
    ): AlertDialog {
        val builder = CustomDialogBuilder(activity)
        val msg = activity.getString(R.string.use_mobile_traffic_msg, traffic)
        builder.setTitle(R.string.use_mobile_traffic_title)
        builder.setMessage(msg)
        builder.setCheckBoxVisible(false)
        builder.setCheckBoxChecked(true)
        builder.setCheckBoxText(R.string.no_more_download_remind_msg)
        builder.setCenterMessage(false)
        builder.setNegativeButtonText(R.string.dialog_cancel)
        builder.setPositiveButtonText(R.string.download)
        builder.setCheckBoxListener { which, isCheck ->
            run {
                Log.d(
                    "DialogFactory",
                    "createMobileTrafficDialog: select : which = $which, isCheck = $isCheck"
                )
                if (which == 0) {
                    return@setCheckBoxListener
                }
                val isOk = which == DialogInterface.BUTTON_POSITIVE
                // Example: positive with the box checked stores the flag, so
                // isMobileTrafficRequired returns false next time; negative stores nothing and
                // reports false.
                if (isCheck && isOk) {
                    PreferenceUtils.putValue(key = "download_traffic_remind", value = true)
                }
                callback?.accept(isOk)
            }
        }
        builder.setCancelable(true)
        builder.setCanceledOnTouchOutside(true)
        val dialog = builder.show()
        dialog.setOnCancelListener { callback?.accept(false) }
        return dialog
    }

    @JvmStatic
    fun createStorageNotEnoughDialog(context: Activity): AlertDialog {
        val dialog = AlertDialogBuilder(context)
            .setTitle(R.string.storage_space_not_enough)
            .setMessage(R.string.clear_space_and_retry)
            .setPositiveButton(
                R.string.garbage_cleanup
            ) { dialog, _ -> KtAppUtils.startPhoneManager(context) }
            .setNegativeButton(R.string.alert_dialog_cancel, null)
            .setCancelable(true)
            .show()
        // Set after show(): back still closes the dialog, but an outside touch does not.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
