// Stand-in for the COUI widget kit's security alert dialog (not served): a message with a
// "don't ask again" check box and two buttons, telling its listener the button and the box's state.
package dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog

class EncryptDialog(
    private val context: Context,
    private val title: CharSequence,
    private val positiveText: CharSequence,
    private val listener: OnClickListener
) {
    fun interface OnClickListener {
        fun onClick(which: Int, doNotAskAgain: Boolean)
    }

    fun show(): AlertDialog {
        // The kit draws the box's label from its own resources.
        val checkBox = CheckBox(context).apply { text = "Don't ask again" }
        val click = DialogInterface.OnClickListener { _, which -> listener.onClick(which, checkBox.isChecked) }
        return AlertDialogBuilder(context)
            .setTitle(title)
            .setView(checkBox)
            .setPositiveButton(positiveText, click)
            .setNegativeButton(android.R.string.cancel, click)
            .setOnCancelListener { listener.onClick(DialogInterface.BUTTON_NEGATIVE, checkBox.isChecked) }
            .show()
    }
}
