/*
 * Builds non-cancelable alert dialogs through AlertDialogBuilder, shows them, and returns the
 * shown AlertDialog. There are two shapes: a message dialog with a single OK button, and an
 * interrupt dialog whose title and message both embed a feature name and which offers Cancel and
 * Continue. The public show methods only pick the strings. Every button press and any cancel go to
 * the one listener passed in, with a cancel reported as the neutral button code.
 */
package dialogs

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.StringRes
import dialog.AlertDialogBuilder

object DialogHelper {
    @JvmStatic
    fun showMessageDialog(activity: Activity, titleRes: Int, messageRes: Int, listener: DialogInterface.OnClickListener): AlertDialog {
        // Title and message are resolved from the activity's resources before the dialog is built.
        // The OK button hands DialogInterface.BUTTON_POSITIVE to the same listener that receives
        // the cancel.
        return AlertDialogBuilder(activity).setCancelable(false).setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface: DialogInterface? -> DialogHelper.cancelForMessageDialog(listener, dialogInterface) }).setTitle(activity.resources.getString(titleRes)).setMessage(activity.resources.getString(messageRes)).setPositiveButton(StringRes.positive_ok, listener).show()
    }

    private fun cancelForMessageDialog(onClickListener: DialogInterface.OnClickListener, dialogInterface: DialogInterface?) {
        // This dialog has no neutral button, so BUTTON_NEUTRAL only ever marks a cancel.
        onClickListener.onClick(dialogInterface, DialogInterface.BUTTON_NEUTRAL)
    }

    @JvmStatic
    fun showCrossScreenMirrorDialog(activity: Activity, listener: DialogInterface.OnClickListener): AlertDialog {
        return showInterruptDialog(activity, StringRes.cross_screen_mirror, listener)
    }

    @JvmStatic
    private fun showInterruptDialog(activity: Activity, featureNameRes: Int, listener: DialogInterface.OnClickListener): AlertDialog {
        val string: String = activity.resources.getString(featureNameRes)
        // One listener serves both buttons, so callers tell Cancel from Continue by the which
        // argument.
        return AlertDialogBuilder(activity).setCancelable(false).setOnCancelListener(DialogInterface.OnCancelListener { dialogInterface: DialogInterface? -> DialogHelper.cancelForInterruptDialog(listener, dialogInterface) }).setTitle(activity.resources.getString(StringRes.interrupt_dialog_title, string)).setMessage(activity.resources.getString(StringRes.interrupt_dialog_message, string)).setNegativeButton(StringRes.alert_dialog_cancel, listener).setPositiveButton(StringRes.cut_dialog_confirm_message_continue, listener).show()
    }

    private fun cancelForInterruptDialog(onClickListener: DialogInterface.OnClickListener, dialogInterface: DialogInterface?) {
        // -3 is the value of DialogInterface.BUTTON_NEUTRAL, so a cancel reaches the listener with
        // the same code as in the message dialog. It also stays distinct from the negative code of
        // the Cancel button.
        onClickListener.onClick(dialogInterface, -3)
    }

    @JvmStatic
    fun showMobileScreencastDialog(activity: Activity, listener: DialogInterface.OnClickListener): AlertDialog {
        return showInterruptDialog(activity, StringRes.mobile_screencast, listener)
    }

    @JvmStatic
    fun showChannelOccupiedDialog(activity: Activity, listener: DialogInterface.OnClickListener): AlertDialog {
        return showMessageDialog(activity, StringRes.transfer_channel_occupied, StringRes.transfer_channel_occupied_solve_tips, listener)
    }

    @JvmStatic
    fun showWirelessScreencastDialog(activity: Activity, listener: DialogInterface.OnClickListener): AlertDialog {
        return showInterruptDialog(activity, StringRes.wireless_screencast, listener)
    }
}
