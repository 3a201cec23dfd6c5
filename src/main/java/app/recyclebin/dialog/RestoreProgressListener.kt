/*
 * Shows a progress dialog while a restore operation runs and reports its outcome. onStart creates
 * a non-cancelable dialog and posts message 0 after 100 ms. onProgress sets the bar directly or
 * queues message 1, and handleMessage applies both messages. onFinish clears queued messages,
 * hides the dialog and passes the result to the callback with 2. It then shows a toast for a
 * failure or, on success, hands the restored paths to ShortCutUtils.checkDisableShortCut.
 */
package app.recyclebin.dialog

import android.app.Activity
import android.os.Message
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ShortCutUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.recyclebin.operation.BaseOperation.OperationResult
import com.velvatra.recyclebin.operation.BaseOperation.ResultLists
import com.velvatra.recyclebin.operation.OperationCallback
import dialog.AlertDialogBuilder
import res.IdRes
import res.StyleRes
import entity.FileEntity

class RestoreProgressListener(
    activity: ComponentActivity,
    private var listener: OperationCallback?
) : BaseOperationListener(activity) {

    /**
     * Replaced on each onStart and set to null in release; onFinish only dismisses it.
     */
    private var progressDialog: AlertDialog? = null

    override fun onStart() {
        FileManagerLog.debugWithTag("RestoreOperationListener", "onProgressStart")
        activityRef.get()?.let {
            // An earlier dialog is dismissed before a new one is built.
            progressDialog?.run {
                if (isShowing()) dismiss()
                progressDialog = null
            }
            // Null when the activity is finishing or destroyed, which leaves later progress calls
            // without effect.
            progressDialog =  RestoreProgressDialogFactory.createProgressDialog(it)
            // message 0 shows the dialog
            handler.sendEmptyMessageDelayed(0, 100L)
        }
    }

    override fun onProgress(completedCount: Int?) {
        completedCount?.let { count ->
            progressDialog?.let {
                // message 1 updates the progress
                handler.removeMessages(1)
                // Pending message 1 is removed first, so while the dialog is not yet showing only
                // the latest count is applied 100 ms later. For example, counts 3 then 4 in quick
                // succession leave one message carrying 4.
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
        FileManagerLog.debugWithTag("RestoreOperationListener", "onProgressComplete result: $result")
        // Pending messages are dropped so the dialog is not shown or updated after completion.
        handler.removeCallbacksAndMessages(null)
        progressDialog?.run { if (isShowing()) dismiss() }
        listener?.onOperationResult(2, result)
        val statusCode = result.statusCode
        // -2 gets the storage-space toast built from three strings, and any other nonzero status
        // gets the generic restore-failure toast. 0 runs the success path.
        when {
            // not enough space
            statusCode == -2 -> ToastUtils.showToast(
                MyApplication.getAppContext().resources.getString(
                    StringRes.disk_space_not_enough,
                    MyApplication.getAppContext().getString(StringRes.device_storage),
                    MyApplication.getAppContext().getString(StringRes.toast_restore_file_error)
                )
            )
            statusCode != 0 -> ToastUtils.showToast(StringRes.toast_restore_file_exception)
            else -> {
                // A zero total with status 0 is only logged as a warning, and the shortcut check
                // still runs.
                if(result.totalCount > 0) {
                    FileManagerLog.debugWithTag("RestoreOperationListener", "onProgressComplete success ${result.totalCount}")
                }else {
                    FileManagerLog.warnWithTag("RestoreOperationListener", "onProgressComplete error totalCount: ${result.totalCount}")
                }
                (activityRef.get() as? BaseVMActivity)?.let { act ->
                    val restoredPaths = items?.thirdItems?.map {
                        (it as? FileEntity)?.path ?: ""
                    }
                    ShortCutUtils.checkDisableShortCut(act, restoredPaths)
                }
            }
        }
    }

    override fun handleMessage(message: Message, activity: ComponentActivity) {
        FileManagerLog.debugWithTag("RestoreOperationListener", "handleMessage what : ${message.what}")
        if (activityRef.get() == null){
            return
        }

        when(message.what) {
            0 -> progressDialog?.show()
            1 -> {
                // 先判断是否是int类型，不是就不进行更新
                if((message.obj is Int)) {
                    progressDialog?.window?.findViewById<COUIHorizontalProgressBar>(IdRes.progress)?.run {
                        progress = message.obj as Int
                    }
                }
            }
        }
    }

    override fun release() {
        listener = null
        // Errors while dismissing are logged, and super.release() runs either way.
        try {
            progressDialog?.dismiss()
        } catch (exception: Throwable) {
            FileManagerLog.errorWithTag("RestoreOperationListener", exception.message.toString())
        }
        progressDialog = null
        super.release()
    }

    companion object RestoreProgressDialogFactory {
        fun createProgressDialog(activity: Activity): AlertDialog? {
            // Returns null instead of a dialog for a finishing or destroyed activity.
            if (!activity.isFinishing && !activity.isDestroyed) {
                return AlertDialogBuilder(
                    activity,
                    StyleRes.COUIAlertDialog_Progress
                )
                    .setTitle(StringRes.send_file_message)
                    .setCancelable(false)
                    .create().apply {
                        // With setCancelable(false), the user cannot close the dialog; only
                        // onFinish or release closes it.
                        setCanceledOnTouchOutside(false)
                    }
            } else {
                FileManagerLog.warnWithTag(
                    "RestoreOperationListener",
                    "createProgressDialog ACTIVITY INVALID"
                )
                return null
            }
        }
    }
}
