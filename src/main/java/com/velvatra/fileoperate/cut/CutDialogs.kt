/*
 * Builds the confirmation dialog shown before a move and picks one of two layouts from the bean's
 * type. Type 0 gives a move prompt: its message names the destination storage, and its title comes
 * from a quantity string when more than one file moves. Any other type gives a cross-device
 * prompt: its title and message switch between singular and plural, and it names the destination's
 * display path. Both wire the bean's two listeners to the buttons and turn off back-key cancel.
 */
package com.velvatra.fileoperate.cut

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import dialog.AlertDialogBuilder
import app.helper.getAnimationStyle
import app.helper.getDialogGravity

object CutDialogs {
    fun createConfirmDialog(context: Context, confirmBean: FileCutObserver.CutConfirmBean): Dialog {
        // Only 0 selects the plain move dialog; every other value, not just one specific code,
        // goes to the cross-device dialog.
        return if (confirmBean.type == 0) {
            createMoveDialog(confirmBean, context)
        } else {
            createMoveBetweenDevicesDialog(confirmBean, context)
        }
    }

    /**
     * 移动到xx设备对话框
     */
    private fun createMoveBetweenDevicesDialog(
        confirmBean: FileCutObserver.CutConfirmBean,
        context: Context,
    ): AlertDialog {
        val storageName = FileCutHelper.getDestShowPath(context, confirmBean)
        val moveFileSize = confirmBean.moveFileSize
        // A count of 0 or 1 takes the singular text with only the storage name. A count of 3, for
        // example, takes the plural text formatted with 3 and then the name.
        val message = if (moveFileSize <= 1) {
            context.resources.getString(
                StringRes.dialog_move_between_devices_message_1,
                storageName
            )
        } else {
            context.resources.getString(
                StringRes.dialog_move_between_devices_message_many,
                moveFileSize,
                storageName
            )
        }
        val title = if (moveFileSize <= 1) {
            context.resources.getString(StringRes.dialog_move_between_devices_title_1)
        } else {
            context.resources.getString(StringRes.dialog_move_between_devices_title_many)
        }

        val positiveText = context.resources.getString(StringRes.confirm)
        // show() is called at the end of this chain, so this dialog is already visible when it is
        // returned, unlike the one from createMoveDialog.
        val dialog = AlertDialogBuilder(context).setCancelableOutside(true).setTitle(
            title
        ).setMessage(
            message
        )
            .setPositiveButton(positiveText, confirmBean.positiveListener)
            .setNegativeButton(
                context.resources.getString(StringRes.dialog_cancel),
                confirmBean.negativeListener
            ).show()
        // Applied after the builder has run, so a back press cannot close the prompt and the user
        // must choose a button.
        dialog.setCancelable(false)
        return dialog
    }

    /**
     * 移动文件确认对话框
     */
    private fun createMoveDialog(
        confirmBean: FileCutObserver.CutConfirmBean,
        context: Context,
    ): AlertDialog {
        val positiveText = context.resources.getString(StringRes.menu_file_list_move)
        val storageName = FileCutHelper.getStorageName(context, confirmBean)
        val message = context.getString(StringRes.move_file_confirm_msg, storageName)
        val moveFileSize = confirmBean.moveFileSize
        // The count is passed twice: first to choose the plural form, then as the format argument.
        // For example, 5 picks the "other" form and fills in 5.
        val title = if (moveFileSize > 1) {
            context.resources.getQuantityString(
                StringResIds.move_some_file_confirm_title,
                moveFileSize,
                moveFileSize
            )
        } else {
            context.resources.getString(StringRes.move_one_file_confirm_title)
        }
        // Only create() is called, so the caller is responsible for showing this dialog.
        val dialog = AlertDialogBuilder(context)
            .setWindowGravity(
                getDialogGravity(context)
            )
            .setWindowAnimStyle(
                getAnimationStyle(context)
            )
            .setTitle(title).setMessage(
                message
            ).create()

        dialog.setCancelable(false)

        // Buttons are set on the built dialog rather than through the builder. A null listener
        // still yields a button that just dismisses the dialog.
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE, positiveText,
            confirmBean.positiveListener
        )
        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.resources.getString(StringRes.alert_dialog_no),
            confirmBean.negativeListener
        )
        return dialog
    }
}
