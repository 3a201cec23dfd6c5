package com.velvatra.fileoperate.rename

import app.filelist.FileItem2
import com.velvatra.fileoperate.base.BaseFileNameDialog

/**
 * Holder of the name-dialog request a rename or new-folder action hands to its observer.
 */
object SourceFile {

    /**
     * What the observer must show: option 2 renames [file], option 1 names a new folder inside
     * it. The observer shows the dialog and reports the user's answer to the click listener.
     */
    class RenameDialog(private var option: Int, private val file: FileItem2) {
        var listener: BaseFileNameDialog.OnDialogButtonClickListener? = null
            private set

        /** The dialog the observer shows for this request, while it is showing. */
        var shownDialog: FileRenameDialog? = null

        fun setOnButtonClickListener(listener: BaseFileNameDialog.OnDialogButtonClickListener) {
            this.listener = listener
        }

        fun selectOption(option: Int) {
            this.option = option
        }

        fun getOption(): Int = option

        fun getFile(): FileItem2 = file

        fun dismiss() {
            shownDialog?.dismissDialog()
            shownDialog = null
        }
    }
}
