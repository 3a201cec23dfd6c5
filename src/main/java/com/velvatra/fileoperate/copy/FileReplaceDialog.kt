/*
 * Shows a non-cancelable bottom dialog that asks what to do when a file being copied or moved
 * clashes with an existing one, and passes the answer to the replace bean's option callback. The
 * init block inflates the layout and calls setupButtons before the dialog is built, because the
 * button click handlers are attached there. A click stores a choice code in selectedIndex and then
 * dismisses the dialog. The dismiss listener then reports that code together with the checkbox
 * state. showDialog and dismissDialog swallow any exception.
 */
package com.velvatra.fileoperate.copy

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog

import com.velvatra.common.R

import app.helper.getAnimationStyle
import app.helper.getDialogGravity
import dialog.AlertDialogBuilder
import res.StyleRes

class FileReplaceDialog(private val context: Context, private val replaceBean: FileCopyObserver.FileReplaceBean) {
    interface ReplaceCallback {
        fun onChoice(choice: Int, checked: Boolean)
    }

    /**
     * Stays -1 unless a shown button was clicked, so a dismissal by any other route, such as
     * Cancel, reports -1.
     */
    private var selectedIndex = -1

    private val dialog: AlertDialog

    init {
        val dialogView = LayoutInflater.from(context)
            .inflate(com.velvatra.fileoperate.R.layout.fop_dialog_replace_layout, null)
        setupButtons(dialogView)
        dialog = AlertDialogBuilder(context, StyleRes.COUIAlertDialog_Bottom)
            .setWindowGravity(getDialogGravity(context))
            .setWindowAnimStyle(getAnimationStyle(context))
            .setView(dialogView)
            .setCancelable(false)
            .setOnDismissListener {
                // The checkbox is read at dismiss time, so the callback gets its final state; a
                // missing checkbox counts as unchecked.
                val checkbox =
                    dialogView.findViewById<CheckBox>(com.velvatra.fileoperate.R.id.replace_file_cb)
                replaceBean.getReplaceOption()?.onChoice(selectedIndex, checkbox?.isChecked == true)
            }
            .setMessage(
                if (replaceBean.getReplace()) {
                    context.getString(R.string.directory_exist_error_format, replaceBean.getFileName())
                } else {
                    context.getString(R.string.file_move_exception, replaceBean.getFileName())
                }
            )
            .setNegativeButton(R.string.alert_dialog_cancel, null)
            .create()
    }

    private fun setupButtons(dialogView: View) {
        val buttonNames = if (replaceBean.getReplace()) {
            arrayOf(
                context.getString(R.string.keep_double),
                context.getString(R.string.replace_this_file),
                context.getString(R.string.skip_continue_button_text)
            )
        } else {
            arrayOf(context.getString(R.string.skip_continue_button_text))
        }
        // Choice reported for each shown button: 0 keep both, 1 replace, 2 skip
        val buttonIndex = if (replaceBean.getReplace()) {
            arrayOf(0, 1, 2)
        } else {
            arrayOf(2)
        }
        val buttons = arrayOf(
            dialogView.findViewById<Button>(com.velvatra.fileoperate.R.id.button1),
            dialogView.findViewById<Button>(com.velvatra.fileoperate.R.id.button2),
            dialogView.findViewById<Button>(com.velvatra.fileoperate.R.id.button3)
        )
        // Buttons are filled in order. With three names, all three buttons show and report 0, 1
        // and 2. With one name, only button1 shows and reports 2, and the other two are hidden.
        // Null views are skipped.
        for (i in buttons.indices) {
            val button = buttons[i] ?: continue
            if (i < buttonNames.size) {
                button.visibility = View.VISIBLE
                button.text = buttonNames[i]
                button.setOnClickListener {
                    // This is set before dismissDialog, so the dismiss listener reports this
                    // choice.
                    selectedIndex = buttonIndex[i]
                    dismissDialog()
                }
            } else {
                button.visibility = View.GONE
            }
        }
    }

    fun dismissDialog() {
        try {
            dialog.dismiss()
        } catch (_: Exception) {
        }
    }

    fun showDialog() {
        try {
            dialog.show()
        } catch (_: Exception) {
        }
    }

    fun isDialogShowing(): Boolean {
        return dialog.isShowing
    }
}
