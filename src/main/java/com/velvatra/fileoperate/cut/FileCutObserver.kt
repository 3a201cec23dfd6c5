/*
 * Extends the copy observer with move-specific results, dispatching in onChanged on the result
 * code. Code 100 shows a CutDialogs confirmation for a CutConfirmBean. Code -1000 shows a success
 * snackbar whose action opens the destination, falling back to a toast. Code -1001 is not
 * intercepted when its payload is 4, and every other code goes to the parent. One dialog reference
 * is shared by showConfirmDialog, isDialogShowing and recycle.
 */
package com.velvatra.fileoperate.cut

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.filebrowser.FileBrowserLauncher
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.SnackBarUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.copy.FileCopyObserver

abstract class FileCutObserver(activity: Activity) : FileCopyObserver(activity) {

    private val TAG2 = "FileCutObserver"

    override fun getTag(): String {
        return TAG2
    }

    /**
     * Held separately from the parent's dialog so that isDialogShowing reports true while either
     * one is open.
     */
    private var dialog2: Dialog? = null

    override fun isDialogShowing(): Boolean {
        return super.isDialogShowing() || dialog2?.isShowing == true
    }

    /**
     * The previous prompt is dismissed before being replaced, so this observer keeps at most one
     * confirmation open.
     */
    private fun showConfirmDialog(context: Context, confirmBean: CutConfirmBean) {
        dialog2?.dismiss()
        dialog2 = CutDialogs.createConfirmDialog(context, confirmBean)
        val currentDialog = dialog2
        currentDialog?.show()
    }

    override fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean {
        var isIntercept = false
        when (result.first) {
            // 弹出移动确认对话框
            100 -> {
                val confirmBean = result.second
                // A null or foreign payload shows nothing but is still reported as intercepted.
                if (confirmBean != null && confirmBean is CutConfirmBean) {
                    showConfirmDialog(context, confirmBean)
                }
                isIntercept = true
            }

            // 移动成功提示
            -1000 -> {
                // The payload is read as (destination path, drag flag). Only a second element
                // exactly equal to true picks the drag-in text; anything else picks move_success.
                val snackBarBean = result.second as? Pair<*, *>
                val destPath = snackBarBean?.first
                val isDragInSuccess = snackBarBean?.second == true
                val stringId = if (isDragInSuccess) StringRes.drag_in_success else StringRes.move_success
                // The snackbar with its open-folder action needs both an Activity context and a
                // String path; otherwise a plain toast with no action is shown.
                if (context is Activity && destPath is String) {
                    SnackBarUtils.showSnackBarFromResource(context, stringId) { view ->
                        onMoveConfirmed(context, destPath, view)
                    }
                } else {
                    ToastUtils.showToast(stringId)
                }
                isIntercept = false
            }

            // 错误码为4时不拦截，其余交给父类处理
            -1001 -> {
                // Payload 4 returns false without consulting the parent. Any other payload defers
                // to the parent's handling.
                isIntercept = if (result.second == 4) {
                    false
                } else {
                    super.onChanged(context, result)
                }
            }

            else -> {
                isIntercept = super.onChanged(context, result)
            }
        }

        return isIntercept
    }

    /**
     * A throwable from dismiss is logged, so the reference is still cleared and the parent's
     * recycle still runs.
     */
    override fun recycle() {
        try {
            dialog2?.dismiss()
        } catch (throwable: Throwable) {
            FileManagerLog.errorWithTag(getTag(), "recycle " + throwable.message)
        }
        dialog2 = null
        super.recycle()
    }


    companion object {
        /**
         * Casts unchecked to Activity and String, which holds for the one call made after the type
         * checks in onChanged. When the injector returns no launcher, nothing happens.
         */
        private fun onMoveConfirmed(
            context: Context, moveDestPath: Any?,
            view: View,
        ) {
            val fileBrowser = Injector.injectFactory<FileBrowserLauncher>()
            fileBrowser?.toFileBrowserActivity(context as Activity, moveDestPath as String)
        }
    }

    /**
     * Only the constructor properties take part in equals, hashCode and copy, so the two listeners
     * declared in the body are not compared or copied.
     */
    data class CutConfirmBean(val type: Int, val moveFileSize: Int, var destPath: String?) {
        companion object
        /**
         * Read when CutDialogs builds the dialog, so set them before dispatching code 100. Left
         * null, a button just dismisses the dialog.
         */
        var positiveListener: DialogInterface.OnClickListener? = null
        var negativeListener: DialogInterface.OnClickListener? = null

    }

}
