/*
 * Shows a progress dialog while a recycle operation runs, then reports the outcome and, on
 * failure, offers follow-up dialogs. onStart builds the dialog and posts message 0 with a 100 ms
 * delay. onProgress either writes the count straight into the progress bar or posts message 1, and
 * handleMessage applies both messages. onFinish clears pending messages, dismisses the dialog and
 * forwards the result to the callback with 6. It then branches on the status code: -2 leads to a
 * clean-memory or delete-forever dialog or to the error dialog, and -1 leads to the error dialog.
 * release drops the callback and the dialog.
 */
package app.recyclebin.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Message
import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import app.helper.getAnimationStyle
import app.helper.getDialogGravity
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.recyclebin.operation.BaseOperation.OperationResult
import com.velvatra.recyclebin.operation.BaseOperation.ResultLists
import com.velvatra.recyclebin.operation.OperationCallback
import com.velvatra.recyclebin.operation.RecycleOperation2
import dialog.AlertDialogBuilder
import res.IdRes
import res.StyleRes
import java.lang.ref.WeakReference
import recyclebin.RecycleBinUtils

/**
 * showProgress only gates onStart, while enableRetry changes the titles, messages and delete
 * button label chosen in the failure dialogs.
 */
class RecycleProgressListener(
    activity: ComponentActivity,
    private var listener: OperationCallback?,
    private val enableRetry: Boolean,
    private var showProgress: Boolean
) : BaseOperationListener(activity) {

    /**
     * Created in onStart and set back to null in onFinish and release. It stays null when
     * showProgress is false or the activity was finishing, and then onProgress and both message
     * branches do nothing.
     */
    private var progressDialog: AlertDialog? = null

    override fun onStart() {
        FileManagerLog.debugWithTag("RecycleOperationListener", "onProgressStart showProgress: $showProgress")
        if (!showProgress) return
        activityRef.get()?.let {
            // A dialog left from an earlier start is dismissed first, so a repeated start does not
            // leave an old dialog on screen.
            progressDialog?.run {
                if (isShowing()) dismiss()
                progressDialog = null
            }
            // This may return null for a finishing or destroyed activity; message 0 is still
            // posted, but then shows nothing.
            progressDialog =  RecycleProgressDialogFactory.createProgressDialog(it)
            // message 0 shows the dialog
            handler.sendEmptyMessageDelayed(0, 100L)
        }
    }

    override fun onProgress(completedCount: Int?) {
        FileManagerLog.debugWithTag("RecycleOperationListener", "onProgressUpdate $completedCount ")
        // A null count is ignored, and so is any count while no dialog exists.
        completedCount?.let { count ->
            progressDialog?.let {
                // message 1 updates the progress
                handler.removeMessages(1)
                // Any queued update is removed first, so only the newest count survives. For
                // example, onProgress(7) before the dialog shows posts message 1 carrying 7 for
                // 100 ms later, and an onProgress(9) within that time replaces it with 9. Once the
                // dialog is showing, the bar is set directly.
                if(it.isShowing()) {
                    it.window?.findViewById<COUIHorizontalProgressBar>(IdRes.progress)?.run {
                        progress = count
                    }
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(1, count), 100L)
                }
            }
        }
    }

    override fun onFinish(items: ResultLists?, result: OperationResult) {
        FileManagerLog.debugWithTag("RecycleOperationListener", "onProgressComplete result: $result")
        // Clears queued show and progress messages so none of them run after the operation has
        // ended.
        handler.removeCallbacksAndMessages(null)
        // Dismiss failures are swallowed so that the callback below is still reached.
        try {
            progressDialog?.dismiss()
        } catch (exception: Exception) {
        }
        progressDialog = null
        // The callback receives the result with 6 for every status, success included, before any
        // failure dialog is built.
        listener?.onOperationResult(6, result)
        if (result.statusCode != 0) {
            activityRef.get()?.let {
                // Only -2 and -1 open a dialog; any other nonzero status reaches the callback
                // alone. For -2, the retry/delete dialog needs KtAppUtils.isPhoneManagerPresent()
                // to be true, otherwise the same error dialog as for -1 is shown.
                when (result.statusCode) {
                    // not enough space
                    -2 -> {
                        if (KtAppUtils.isPhoneManagerPresent()) {
                            showRetryOrDeleteDialog(it, result, items)
                        } else {
                            showErrorDialog(it, items, listener, result)
                        }
                    }

                    // failed
                    -1 -> {
                        showErrorDialog(it, items, listener, result)
                    }
                }
            }
        }
    }

    override fun handleMessage(message: Message, activity: ComponentActivity) {
        FileManagerLog.debugWithTag("RecycleOperationListener", "handleMessage what : ${message.what}")
        // Messages that arrive after the activity reference is cleared are dropped.
        if (activityRef.get() == null){
            return
        }

        when(message.what) {
            0 -> progressDialog?.show()
            1 -> {
                // Only an Int payload updates the bar; that count comes from onProgress through
                // message 1.
                if((message.obj is Int)) {
                    progressDialog?.window?.findViewById<COUIHorizontalProgressBar>(IdRes.progress)?.run {
                        progress = message.obj as Int
                    }
                }
            }
        }

    }

    override fun release() {
        // The callback is cleared first so nothing is reported after release, and the dialog is
        // dismissed before super.release() runs.
        listener = null
        try {
            progressDialog?.dismiss()
        } catch (exception: Exception) {
        }
        progressDialog = null
        super.release()
    }

    private fun showRetryOrDeleteDialog(
        activity: ComponentActivity,
        result: OperationResult, items: ResultLists?
    ) {
        // Retry support is read only when items is a RecycleOperation2; any other or null items
        // count as no retry.
        val isSupportRetry = if (items is RecycleOperation2) items.isSupportRetry else false
        // Positive runs the clean-memory action, neutral deletes the items forever with the retry
        // flag computed above, and negative just closes the dialog.
        AlertDialogBuilder(
            activity,
            StyleRes.COUIAlertDialog_Bottom
        )
            .setWindowGravity(Gravity.BOTTOM)
            .setTitle(
                RecycleBinUtils.getDeleteTitle(result.totalCount, enableRetry)
            )
            .setMessage(RecycleBinUtils.getMemoryFullMessage(result.totalCount, enableRetry))
            .setPositiveButton(
                StringRes.clean_memory
            ) { di, i ->
                onCleanMemoryClick(activity, di, i)
            }
            .setNeutralButton(
                StringRes.menu_recycle_delete_forever
            ) { di, i ->
                onDeleteForeverClick(activity, items, isSupportRetry, di, i)
            }
            .setNegativeButton(StringRes.alert_dialog_no, null)
            .show()
    }

    private fun showErrorDialog(
        activity: ComponentActivity,
        items: ResultLists?,
        listener: OperationCallback?,
        result: OperationResult
    ): AlertDialog {
        val clickListener = RecycleDialogClickListener(activity, items, listener, result)
        // The retry-style label is requested only when retry is enabled and every item failed: 5
        // failed of 5 passes true, while 3 failed of 5 passes false.
        val showDeleteBtnText = RecycleBinUtils.getDeleteButtonText(enableRetry && result.failedCount == result.totalCount)
        // One RecycleDialogClickListener serves cancel, neutral and negative, so each path reports
        // back through the same callback.
        return AlertDialogBuilder(
            activity,
            StyleRes.COUIAlertDialog_Bottom
        )
            .setWindowGravity(getDialogGravity(activity))
            .setWindowAnimStyle(getAnimationStyle(activity))
            .setTip(StringRes.toast_recycle_file_error_tip)
            .setOnCancelListener(clickListener)
            .setNeutralButton(
                showDeleteBtnText,
                clickListener
            )
            .setNegativeButton(StringRes.alert_dialog_no, clickListener)
            .show()
    }

    private fun onCleanMemoryClick(
        activity: ComponentActivity,
        di: DialogInterface?,
        i: Int
    ) {
        KtAppUtils.startOWork(activity)
    }

    private fun onDeleteForeverClick(
        activity: ComponentActivity,
        items: ResultLists?,
        isSupportRetry: Boolean,
        di: DialogInterface?,
        i: Int
    ) {
        // Reads the current listener field, so a delete started after release passes a null
        // callback.
        RecycleBinUtils.deleteForever(activity, items, listener, isSupportRetry)
    }

    companion object RecycleProgressDialogFactory {
        fun createProgressDialog(activity: Activity): AlertDialog? {
            // Returns null instead of a dialog for an activity that is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) {
                return AlertDialogBuilder(
                    activity,
                    StyleRes.COUIAlertDialog_Progress
                )
                    .setTitle(StringRes.dialog_deleting)
                    .setCancelable(false)
                    .create().apply {
                        // Together with setCancelable(false), this keeps the user from closing the
                        // dialog; onFinish or release closes it.
                        setCanceledOnTouchOutside(false)
                    }
            } else {
                FileManagerLog.warnWithTag(
                    "RecycleOperationListener",
                    "createProgressDialog ACTIVITY INVALID"
                )
                return null
            }
        }
    }

    /**
     * Keeps the failed result so that cancel and negative can report it again with status -4 while
     * keeping the original total and failed counts.
     */
    class RecycleDialogClickListener(
        activity: ComponentActivity,
        private val items: ResultLists?,
        private val listener: OperationCallback?,
        private val mRecycleResult: OperationResult
    ) : DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        /**
         * Held weakly so the dialog's listener does not keep the activity alive.
         */
        private val activityRef = WeakReference(activity)

        override fun onCancel(di: DialogInterface?) {
            di?.dismiss()
            // -4: cancelled
            listener?.onOperationResult(
                6,
                OperationResult(mRecycleResult.totalCount, mRecycleResult.failedCount, -4)
            )
        }

        override fun onClick(di: DialogInterface?, i: Int) {
            FileManagerLog.debugWithTag("RecycleOperationListener", "onClick which: $i")
            // Neutral deletes forever only while the activity still exists, and any other button
            // reports status -4 like a cancel. The dialog is dismissed in both cases.
            if (i == DialogInterface.BUTTON_NEUTRAL) {
                activityRef.get()?.let {
                    val isSupportRetry = if (items is RecycleOperation2) items.isSupportRetry else false
                    RecycleBinUtils.deleteForever(it, items, listener, isSupportRetry)
                }
            } else {
                listener?.onOperationResult(
                    6,
                    OperationResult(mRecycleResult.totalCount, mRecycleResult.failedCount, -4)
                )
            }
            di?.dismiss()
        }
    }
}
