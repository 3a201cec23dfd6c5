/*
 * Wraps a bottom-assignment AlertDialog whose list adapter renders a FileDetailBean. createDialog
 * has to run first, because every other method works through the dialog and adapter it creates and
 * does nothing while they are null.
 */
package com.velvatra.fileoperate.detail

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AlertDialog
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.velvatra.common.StringRes
import dialog.AlertDialogBuilder
import res.StyleRes

class FileDetailDialog(private val context: Context, private val type: Int?) {
    private var adapter: FileDetailDialogAdapter? = null
    var dialog: AlertDialog? = null

    fun createDialog() {
        adapter = FileDetailDialogAdapter(context, requestCode = type)
        dialog = AlertDialogBuilder(context, StyleRes.COUIAlertDialog_BottomAssignment).apply {
            setTitle(StringRes.detail_message)
            setAdapter(adapter, null)
            setNegativeButton(
                StringRes.dialog_cancel,
                { dialog, _ ->
                    dialog?.dismiss()
                },
                false
            )
            setCancelable(true)
        }.show()
    }

    fun hideDialog() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    fun isShowing(): Boolean {
        return dialog?.isShowing == true
    }

    fun showDialog() {
        dialog?.show()
    }

    /**
     * Marks the bean as showing until the dialog is dismissed, then forwards the dismissal to the
     * bean's own listener, which FileDetailAction uses to cancel a running scan.
     */
    fun attachDetailBean(detailBean: FileDetailObserver.FileDetailBean) {
        detailBean.showing = true
        dialog?.setOnDismissListener { d ->
            detailBean.showing = false
            detailBean.dismissListener?.onDismiss(d)
        }
        adapter?.setDetail(detailBean, dialog)
    }

    /**
     * Acts only when the built dialog is a COUIBottomSheetDialog; with any other dialog type,
     * configuration changes are ignored.
     */
    fun updateConfiguration(newConfig: Configuration) {
        (dialog as? COUIBottomSheetDialog)?.updateLayoutWhileConfigChange(newConfig)
    }
}
