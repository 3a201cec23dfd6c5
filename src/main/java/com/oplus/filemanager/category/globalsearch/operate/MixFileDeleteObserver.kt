/*
 * Turns file-operation results into a delete-confirmation dialog and keeps that dialog's lifetime
 * tied to the observer. interceptResult is the entry point: result code 0 with a FileDeleteBean
 * builds and shows the dialog, while codes -1000, -1001 and -1002 close it. The deleteDialog field
 * is the state that dismissDeleteDialog, isDialogShowing and recycle all read. The dialog text is
 * either a plain plural string on large-screen builds or an HTML plural whose links are rewired to
 * open an FAQ.
 */
package com.oplus.filemanager.category.globalsearch.operate

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.compat.FeatureCompat
import app.fileaction.BaseFileActionObserver
import com.velvatra.common.PluralsRes
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ToastUtils
import dialog.AlertDialogBuilder
import faqapi.FaqApi
import faqhelper.FaqHelper
import linkmovement.LinkOnlyClickMovementMethod
import com.coui.appcompat.clickablespan.COUIClickableSpan

/**
 * Bridges file-operation results to a delete-confirmation dialog. The dialog is held in
 * deleteDialog, separate from whatever dialog the base observer tracks.
 */
abstract class MixFileDeleteObserver(val activity: Activity) :
    BaseFileActionObserver(activity) {
    companion object {
        private const val TAG: String = "MixFileDeleteObserver"
    }

    /**
     * count selects the singular or plural title and message. onClickListener is passed to both
     * buttons.
     */
    data class FileDeleteBean(
        var count: Int,
        var onClickListener: DialogInterface.OnClickListener?
    )

    /**
     * Replaced by each showDeleteConfirmDialog call and never reset to null, so callers must check
     * isShowing, not just non-null.
     */
    var deleteDialog: Dialog? = null

    fun dismissDeleteDialog() {
        // Dismisses only a dialog that is on screen; a null or already closed dialog is left
        // alone.
        if(deleteDialog != null && deleteDialog?.isShowing == true) {
            deleteDialog?.dismiss()
        }
    }

    fun getDeleteDialogMessage(activity: Activity, bean: FileDeleteBean): CharSequence {
        val count = bean.count
        // Large-screen builds return the plain plural string and skip all link handling below.
        if(FeatureCompat.isLargeScreenOs()) {
            return activity.resources.getQuantityString(PluralsRes.delete_several_file_confirm_msg_exp, count, count)
        }
        val message = activity.resources.getQuantityString(PluralsRes.delete_several_file_confirm_msg, count, count)
        val spanned = HtmlCompat.fromHtml(message, 0, null, null)
        // The cast to SpannableStringBuilder lets the spans be swapped in place without copying
        // the text.
        val ssb = spanned as SpannableStringBuilder
        // Each URLSpan from the HTML is replaced by a clickable span over the same start, end and
        // flags, so a tap opens the FAQ rather than following the URL.
        ssb.getSpans(0, ssb.length, URLSpan::class.java).forEach {
            val start = ssb.getSpanStart(it)
            val end = ssb.getSpanEnd(it)
            val flags = ssb.getSpanFlags(it)
            val clickSpan = object : COUIClickableSpan(activity) {
                override fun onClick(widget: View) {
                    super.onClick(widget)
                    FileManagerLog.debugWithTag("MixFileDeleteObserver", "click FAQ")
                    FaqHelper.openFaq(Injector.injectFactory<FaqApi>())
                }
            }
            // The old span is removed first so that range carries only the FAQ span.
            ssb.removeSpan(it)
            ssb.setSpan(clickSpan, start, end, flags)
        }
        return ssb
    }

    /**
     * A count of 1 uses the singular title string; any other count, e.g. 3, fills the plural title
     * with 3.
     */
    fun getDeleteDialogTitle(context: Context, count: Int): String {
        return if (count == 1) {
            context.getString(StringRes.delete_docs_confirm_title)
        } else {
            context.resources.getQuantityString(PluralsRes.delete_several_docs_confirm_title, count, count)
        }
    }

    /**
     * Both buttons share one listener, so it must tell them apart by the button argument. The
     * dialog is not cancelable and closes only through a button or dismissDeleteDialog.
     */
    fun showDeleteConfirmDialog(context: Activity, deleteBean: FileDeleteBean) {
        FileManagerLog.debugWithTag(TAG, "showDeleteConfirmDialog $deleteBean")
        // The shown dialog is stored so that dismissal, isDialogShowing and recycle can reach it
        // later.
        deleteDialog = context.let {
            AlertDialogBuilder(context)
                .setCancelable(false)
                .setOnCancelListener { deleteBean.onClickListener }
                .setTitle(getDeleteDialogTitle(context, deleteBean.count))
                .setMessage(getDeleteDialogMessage(context, deleteBean))
                .setNeutralButton(StringRes.menu_file_list_delete, deleteBean.onClickListener)
                .setNegativeButton(StringRes.alert_dialog_cancel, deleteBean.onClickListener)
                .show()
        }
        // The message view is looked up only after show(); LinkOnlyClickMovementMethod then lets
        // the FAQ span receive taps.
        val message = deleteDialog?.findViewById<TextView>(android.R.id.message)
        message?.movementMethod = LinkOnlyClickMovementMethod.getInstance()
    }

    override fun isDialogShowing(): Boolean {
        // True if either the base observer's dialog or the delete dialog is on screen.
        return super.isDialogShowing() || deleteDialog != null && deleteDialog?.isShowing == true
    }

    override fun interceptResult(context: Context, result: Pair<Any?, Any?>): Boolean {
        FileManagerLog.debugWithTag(TAG, "onChanged $result")
        // Only code 0 returns true; every other code, listed or not, returns false.
        return when (result.first) {
            0 -> {
                // If code 0 arrives without a FileDeleteBean, no dialog is shown, but the result
                // still counts as handled.
                if (result.second is FileDeleteBean) {
                    showDeleteConfirmDialog(activity, result.second as FileDeleteBean)
                }
                true
            }

            -1001 -> {
                dismissDeleteDialog()
                // Only -1001 shows the failure toast after closing the dialog.
                ToastUtils.show(StringRes.delete_docs_failure)
                false
            }

            -1000, -1002 -> {
                dismissDeleteDialog()
                false
            }

            else -> {
                false
            }
        }
    }

    override fun recycle() {
        // Closes the delete dialog before the base observer releases its own state.
        dismissDeleteDialog()
        super.recycle()
    }

}
