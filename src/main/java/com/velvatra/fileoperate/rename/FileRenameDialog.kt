/*
 * Builds and shows the name dialog for a SourceFile.RenameDialog request and reports the user's
 * answers through that request's listener. While the dialog is showing, the request holds it as
 * shownDialog, so the observer can reach it to show notices or dismiss it. reportNegative clears
 * that link again.
 */
package com.velvatra.fileoperate.rename

import android.content.Context
import android.content.DialogInterface
import com.coui.appcompat.edittext.COUIInputView
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.fileoperate.base.BaseFileNameDialog
import dialog.AlertDialogBuilder

/**
 * The name dialog of a rename (the current name filled in) or of a new folder (empty). Positive
 * reports the trimmed name, negative and cancel report the negative button.
 */
class FileRenameDialog(context: Context, private val request: SourceFile.RenameDialog) :
    BaseFileNameDialog(context) {

    override fun show() {
        // Option 1 names a new folder and leaves the field empty. Any other option fills in the
        // file's current name.
        val isNewFolder = request.getOption() == 1
        val inputView = COUIInputView(context).apply { id = ViewIdResIds.inputViewDialogFileName }
        dialogListener = AlertDialogBuilder(context).apply {
            setTitle(if (isNewFolder) StringRes.menu_file_list_new_folder else StringRes.enter_file_name)
            setView(inputView)
            setNegativeButton(StringRes.dialog_cancel) { _, _ -> reportNegative() }
            setOnCancelListener { reportNegative() }
            setPositiveButton(StringRes.confirm, null)
        }
        dialog = dialogListener?.show()
        if (!isNewFolder) {
            inputView.editText.setText(request.getFile().displayName)
        }
        // RenameActionBase reads shownDialog right after show() returns to take the dialog it must
        // close later.
        request.shownDialog = this
        setupDialog {
            dialog?.let { request.listener?.onClick(it, DialogInterface.BUTTON_POSITIVE, getTrimmedText()) }
        }
    }

    private fun reportNegative() {
        dialog?.let { request.listener?.onClick(it, DialogInterface.BUTTON_NEGATIVE) }
        request.shownDialog = null
    }
}
