package app.guide

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short messages to the user: toasts, and the notice and loading dialogs that the file actions
 * show. Every dialog is shown before it is returned, so the caller only keeps it to dismiss it.
 */
object ToastHelper {

    @JvmStatic
    fun show(context: Context, @StringRes resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showText(context: Context, text: CharSequence) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /** A notice with one button that closes it. */
    @JvmStatic
    fun createDialog(context: Context, message: CharSequence): Dialog =
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()

    @JvmStatic
    fun createDialogWithRes(context: Context, @StringRes resId: Int): Dialog =
        createDialog(context, context.getString(resId))

    @JvmStatic
    fun showNoticeDialog(context: Context, @StringRes resId: Int): Dialog =
        createDialogWithRes(context, resId)

    /** A spinner that the user cannot cancel; the caller dismisses it when the work is done. */
    @JvmStatic
    fun showLoadingDialog(context: Context): Dialog =
        AlertDialog.Builder(context)
            .setView(ProgressBar(context))
            .setCancelable(false)
            .show()
}
