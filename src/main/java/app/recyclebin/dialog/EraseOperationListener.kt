/*
 * Drives the progress dialog for erasing recycle-bin content, using the same flow as the delete
 * listener. onStart creates the dialog and delays showing it by 100 ms, onProgress updates the bar
 * or queues the value, and handleMessage runs the queued steps. onFinish clears the handler queue,
 * closes the dialog, forwards the result and shows one error toast for any nonzero status. release
 * must be called to drop the callback and the dialog.
 */
package app.recyclebin.dialog

import android.app.Activity
import android.os.Message
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import com.velvatra.recyclebin.operation.BaseOperation
import com.velvatra.recyclebin.operation.OperationCallback
import couidialog.R
import dialog.AlertDialogBuilder

/**
 * 垃圾桶删除内容Listener
 */
class EraseOperationListener(
    activity: ComponentActivity,
    private var callback: OperationCallback?,
) : BaseOperationListener(activity) {
    companion object {
        /**
         * Yields null when the activity is finishing or destroyed, which makes onProgress return
         * early and the delayed show do nothing.
         */
        private fun createProgressDialog(activity: Activity): AlertDialog? {
            return if (!activity.isFinishing && !activity.isDestroyed) {
                AlertDialogBuilder(activity, R.style.COUIAlertDialog_Progress)
                    .setTitle(StringRes.dialog_deleting)
                    .setCancelable(false)
                    .create().apply {
                        setCanceledOnTouchOutside(false)
                    }
            } else {
                FileManagerLog.warnWithTag(
                    "EraseOperationListener", "createProgressDialog ACTIVITY INVALID"
                )
                null
            }
        }
    }

    private var progressDialog: AlertDialog? = null

    override fun onStart() {
        FileManagerLog.debugWithTag("EraseOperationListener", "onProgressStart")
        activityRef.get()?.let { activity ->
            progressDialog?.apply {
                if (isShowing) dismiss()
            }
            progressDialog = createProgressDialog(activity)
            // If the erase finishes within 100 ms, onFinish cancels this message and no dialog
            // appears.
            handler.sendEmptyMessageDelayed(MSG_SHOW_DIALOG, 100L)
        }
    }

    override fun onProgress(progress: Int?) {
        FileManagerLog.debugWithTag("EraseOperationListener", "onProgressUpdate")
        progress ?: return
        progressDialog ?: return
        // Replaces any queued progress value, so at most one progress message is pending.
        handler.removeMessages(MSG_PROGRESS_VALUE)
        if (progressDialog!!.isShowing) {
            val progressBar: COUIHorizontalProgressBar? =
                progressDialog!!.window?.findViewById(R.id.progress)
            progressBar?.progress = progress
        } else {
            // While the dialog is not showing yet, the value is handed to handleMessage after 100
            // ms.
            handler.sendMessageDelayed(
                handler.obtainMessage(MSG_PROGRESS_VALUE, progress),
                100L
            )
        }
    }

    override fun onFinish(
        lists: BaseOperation.ResultLists?,
        result: BaseOperation.OperationResult,
    ) {
        FileManagerLog.debugWithTag("EraseOperationListener", "onProgressComplete")
        // Nothing queued for the dialog may run after completion.
        handler.removeCallbacksAndMessages(null)
        try {
            progressDialog?.dismiss()
        } catch (_: Exception) {
        }
        progressDialog = null
        // The callback receives every result, successful or not.
        callback?.onOperationResult(3, result)
        // Every nonzero status shows the same error toast; unlike the delete listener, no code
        // gets its own message.
        if (result.statusCode != 0) {
            ToastUtils.showErrorToast(StringRes.toast_delete_file_exception)
        }
    }

    override fun handleMessage(message: Message, activity: ComponentActivity) {
        FileManagerLog.debugWithTag("EraseOperationListener", "handleMessage what : ${message.what}")
        // Stops handling once the activity reference is empty.
        activityRef.get() ?: return

        when (message.what) {
            MSG_SHOW_DIALOG -> {
                progressDialog?.show()
            }

            MSG_PROGRESS_VALUE -> {
                // Only Int payloads queued by onProgress are applied to the bar.
                if (message.obj is Int) {
                    val progressBar: COUIHorizontalProgressBar? =
                        progressDialog?.window?.findViewById(R.id.progress)
                    progressBar?.progress = message.obj as Int
                }
            }
        }
    }

    override fun release() {
        // After this, a late onFinish can still toast but cannot reach the callback.
        callback = null
        try {
            progressDialog?.dismiss()
        } catch (_: Exception) {
        }
        progressDialog = null
        super.release()
    }
}
