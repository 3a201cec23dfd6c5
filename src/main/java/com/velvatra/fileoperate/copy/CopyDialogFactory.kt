/*
 * Builds the dialogs for the copy flow. The replace prompt and the sdcard-error alert are made
 * only while the context is a live Activity. The disk-space alert's positive button starts cleanup
 * work through KtAppUtils. The sdcard alert comes back already shown, and the caller shows the
 * other two.
 */
package com.velvatra.fileoperate.copy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.StringRes
import com.velvatra.common.utils.KtAppUtils
import dialog.AlertDialogBuilder

object CopyDialogFactory {

    private fun onNoOpClick(dialogInterface: DialogInterface, which: Int) {
        // No OP
    }

    /**
     * True only for an Activity that is neither finishing nor destroyed. An application or service
     * context gives false, so the factories return null instead of a dialog.
     */
    fun isActivityAlive(context: Context) = context is Activity && !context.isFinishing && !context.isDestroyed

    fun createReplaceHandler(context: Context, fileReplaceBean: FileCopyObserver.FileReplaceBean) =
        if (isActivityAlive(context)) FileReplaceDialog(context, fileReplaceBean) else null

    fun createDiskSpaceDialog(context: Context, msg: String): AlertDialog {
        return AlertDialogBuilder(context)
            .setTitle(msg)
            .setPositiveButton(StringRes.garbage_cleanup) { dialogInterface, i ->
                onCleanupClick(context, dialogInterface, i)
            }
            .setNegativeButton(StringRes.alert_dialog_cancel, null)
            .create().apply {
                // Only the buttons close this alert, because touches outside the window are
                // ignored.
                setCanceledOnTouchOutside(false)
            }
    }

    fun createSdcardBadDialog(context: Context): Dialog? {
        return if (isActivityAlive(context)) {
            AlertDialogBuilder(context)
                .setTitle(StringRes.sdcard_bad)
                .setPositiveButton(StringRes.positive_ok) { dialogInterface, i ->
                    onNoOpClick(dialogInterface, i)
                }
                .show().apply {
                    // The message view is looked up after show(), when the dialog's content views
                    // exist. A non-TextView result is left unchanged.
                    findViewById<View>(android.R.id.message)?.let {
                        (it as? TextView)?.gravity = Gravity.CENTER_HORIZONTAL
                    }
                }
        } else {
            null
        }
    }

    private fun onCleanupClick(context: Context, dialog: DialogInterface, which: Int) {
        KtAppUtils.startOWork(context)
    }
}
