/*
 * Builds the two kinds of progress dialog used for file actions. The determinate kind comes from
 * the styled builder, gets its bar max set, and is wired by configureDialog. The cancelable kind
 * runs the runnable when cancelled and ignores touches outside. configureDialog makes the back or
 * search key and the cancel button run the runnable, and detaches both once the dialog is
 * dismissed.
 */
package app.fileaction

import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.fileoperate.StyleIds
import dialog.AlertDialogBuilder
import dialog.ProgressDialogCompat
import res.IdRes

object ProgressDialogHelper {

    fun createProgressDialog(context: Context, title: String?, max: Int, r: Runnable?): AlertDialog {
        val alertDialog =
            AlertDialogBuilder(
                context,
                StyleIds.explicit_AlertDialog_Progress
            ).create()
        configureDialog(alertDialog, title, r)
        // The max is applied only if the bar is found in the created dialog's window.
        val progress = alertDialog.window?.findViewById<COUIHorizontalProgressBar>(
            IdRes.progress)
        progress?.max = max
        return alertDialog
    }

    fun createCancelableDialog(context: Context, title: String?, r: Runnable?): AlertDialog {
        return ProgressDialogCompat(
            context,
            title
        )
            .create().apply {
                // Any cancel, such as back on this dialog, runs r; a null r makes cancel do
                // nothing extra.
                setOnCancelListener { r?.run() }
                setCanceledOnTouchOutside(false)
            }
    }

    fun configureDialog(alertDialog: AlertDialog, title: String?, r: Runnable?) {
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setTitle(title)
        alertDialog.setOnKeyListener { _, keyCode, event ->
            LogUtils.debugWithTag(
                "BaseFileActionObserver",
                "onKey keyCode:$keyCode event:$event"
            )
            // Acting only on ACTION_UP handles each key press once; returning true consumes the
            // key so the dialog's own back handling does not also run.
            if (r != null && event.action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    LogUtils.debugWithTag(
                        "BaseFileActionObserver",
                        "ProgressDialog OnKey()  action=${event.action},keyCode=$keyCode"
                    )
                    // r runs before the dismiss, so listeners see the cancel while the dialog
                    // still exists.
                    r.run()
                    alertDialog.dismiss()
                    true
                } else false
            } else false
        }
        PredictiveBackUtils.registerDialogBack(alertDialog)
        val cancelText: String = alertDialog.context.getString(android.R.string.cancel)
        // AlertDialog dismisses itself after a button click, so only r needs to run here.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelText) { _, _ ->
            r?.run()
        }
        // Clearing the key and button listeners on dismiss stops r from running after the dialog
        // is gone.
        alertDialog.setOnDismissListener {
            alertDialog.setOnKeyListener(null)
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelText, null as DialogInterface.OnClickListener?)
        }
    }
}
