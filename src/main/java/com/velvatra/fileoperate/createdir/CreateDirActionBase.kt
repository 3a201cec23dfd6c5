/*
 * Adds two create-folder result codes to the rename action's result handling. -1001 is a failure
 * and -1002 is a cancel. Both close the dialog, notify ActionCallback of failure and return true,
 * and any other code goes to RenameActionBase.
 */
package com.velvatra.fileoperate.createdir

import android.content.Context
import android.view.ContextThemeWrapper

import app.filelist2.ActionCallback

import com.velvatra.common.R
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.rename.RenameActionBase

abstract class CreateDirActionBase(context: ContextThemeWrapper) :
    RenameActionBase(context) {

    override fun handleResult(context: Context, result: Pair<Any, Any>): Boolean {
        return when (result.first) {
            // Creating the folder failed
            -1001 -> {
                dismissDialog()
                ToastUtils.showToast(R.string.toast_create_folder_error)
                // Only the failure path shows a toast; a cancel closes the dialog silently.
                ActionCallback.notifyCallback(this, false, null)
                true
            }
            // Cancelled
            -1002 -> {
                dismissDialog()
                ActionCallback.notifyCallback(this, false, null)
                true
            }
            else -> {
                super.handleResult(context, result)
            }
        }
    }

}
