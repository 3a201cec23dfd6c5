/*
 * Drives the dialogs around a recycle-bin delete scan. onStart queues a loading dialog 100 ms
 * later, and onFinish cancels that queued message and dismisses the loading dialog. It then either
 * builds a confirmation dialog or hands the scanned results straight to RecycleBinUtils, depending
 * on mIsShowConfigDialog and mCategory. The confirmation dialog's buttons and cancel go to a
 * DeleteConfirmListener, which holds the result lists, the callback and weak references to the
 * activity and to the listener set through setOperationListener. release drops the callback and
 * dismisses both dialogs.
 */
package app.recyclebin.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Message
import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import app.compat.FeatureCompat
import app.guide.ToastHelper
import app.recyclebin.api.RecycleFileManager
import com.velvatra.common.StringRes
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.recyclebin.operation.BaseOperation
import com.velvatra.recyclebin.operation.CancelableOperationListener
import com.velvatra.recyclebin.operation.DeleteResultLists
import com.velvatra.recyclebin.operation.OperationCallback
import dialog.AlertDialogBuilder
import res.StyleRes as Style
import recyclebin.RecycleBinUtils
import java.lang.ref.WeakReference
import kotlin.collections.emptyList

class ScanOperationListener(
    private val activity: ComponentActivity,
    private var operation: OperationCallback?,
    val recycleFileParameters: RecycleFileManager.RecycleFileParameters,
) : BaseOperationListener(activity) {
    /**
     * Confirmation dialog built in onFinish; kept so hideDialog, isDialogShowing and release can
     * reach it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Set only when the delayed SHOW_LOAD_DIALOG message is handled, so it stays null when the
     * scan finishes within the delay.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Copied into each DeleteConfirmListener when a dialog is built, so setOperationListener must
     * run before onFinish to reach that dialog.
     */
    private var operationListener: CancelableOperationListener? = null

    override fun onStart() {
        FileManagerLog.debugWithTag(TAG, "onProgressStart")
        // Dismisses dialogs left from an earlier run so a restarted scan does not stack a second
        // loading or confirmation dialog.
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
        if (alertDialog?.isShowing == true) {
            alertDialog?.dismiss()
        }
        // With the 100 ms delay, a scan that finishes sooner shows no loading dialog at all,
        // because onFinish removes this pending message first.
        handler.sendEmptyMessageDelayed(SHOW_LOAD_DIALOG, 100)
    }

    /**
     * Progress is ignored; only start and finish change the UI.
     */
    override fun onProgress(progress: Int?) {
    }

    override fun onFinish(resultLists: BaseOperation.ResultLists?, result: BaseOperation.OperationResult) {
        FileManagerLog.debugWithTag(TAG, "onProgressComplete result: $result")
        // Removing every pending message here cancels a SHOW_LOAD_DIALOG still waiting from
        // onStart.
        handler.removeCallbacksAndMessages(null)
        val activity = activityRef.get()
        if (activity == null) {
            return
        }
        // A dialog cannot be shown on a finishing or destroyed activity, so the result is dropped
        // with only a log line.
        if (activity.isFinishing || activity.isDestroyed) {
            FileManagerLog.warnWithTag(TAG, "onProgressComplete activity finished or destroy")
            return
        }
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }

        // Erase mode is read before either branch below calls clearFlag on the same lists.
        var isEraseMode = false
        if (resultLists is DeleteResultLists) {
            val deleteResultLists = resultLists
            isEraseMode = deleteResultLists.isEraseMode
            // Without the config dialog the flags are cleared before the results go on to
            // RecycleBinUtils.
            if (!recycleFileParameters.mIsShowConfigDialog) {
                deleteResultLists.clearFlag()
            }
        }
        if (recycleFileParameters.mIsShowConfigDialog) {
            // Category 1001 sets isTimestamp and uses getRecycleTip with it true; 2054 takes its
            // message from getDeleteFileMessage instead; both go to the delete-forever dialog,
            // while any other category uses getRecycleTip with isTimestamp false and the ordinary
            // confirm dialog.
            val isTimestamp = recycleFileParameters.mCategory == DEFAULT_SHOW_TYPE
            val isDocumentCategory = recycleFileParameters.mCategory == TYPE_SHOW_DOCUMENT
            val message = if (isDocumentCategory) {
                RecycleBinUtils.getDeleteFileMessage(
                    result.totalCount,
                    recycleFileParameters.mIsSelectedAll
                )
            } else {
                RecycleBinUtils.getRecycleTip(
                    result.totalCount, isTimestamp, isEraseMode, recycleFileParameters.mIsSelectedAll
                )
            }
            val title = RecycleBinUtils.getDeleteTitle(result.totalCount, recycleFileParameters.mIsSelectedAll)
            // The listener built inside either call reads erase mode before the clearFlag after
            // this assignment runs.
            alertDialog = if (isTimestamp || isDocumentCategory) {
                createDeleteForeverConfirmDialog(
                    activity,
                    resultLists,
                    operation,
                    title,
                    message,
                    recycleFileParameters.mIsSelectedAll
                )
            } else {
                createDeleteConfirmDialog(
                    activity,
                    resultLists,
                    operation,
                    title,
                    message,
                    recycleFileParameters.mIsSelectedAll
                )
            }
            (resultLists as? DeleteResultLists)?.clearFlag()
        } else {
            // The light version deletes at once with no dialog; otherwise RecycleBinUtils shows
            // its own delete dialog with the select-all and progress options.
            if (FeatureCompat.isLightVersion()) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "isLightVersion = ${FeatureCompat.isLightVersion()} file Delete Directly"
                )
                RecycleBinUtils.deleteDirectly(
                    activity,
                    resultLists,
                    operation,
                    RecycleBinUtils.isSupportedOperation(recycleFileParameters.mCategory)
                )
            } else {
                RecycleBinUtils.showDeleteDialog(
                    activity, resultLists, operation,
                    RecycleBinUtils.isSupportedOperation(recycleFileParameters.mCategory),
                    recycleFileParameters.mIsSelectedAll,
                    recycleFileParameters.showProgress,
                )
            }
        }
    }

    override fun handleMessage(message: Message, activity: ComponentActivity) {
        FileManagerLog.debugWithTag(TAG, "innerHandleMessage what : ${message.what}")
        when (message.what) {
            SHOW_LOAD_DIALOG -> {
                // The weak activity reference is used, so if the activity is gone no loading
                // dialog is created.
                activityRef.get()?.let {
                    loadingDialog = ToastHelper.showLoadingDialog(it)
                }
            }
        }
    }

    override fun release() {
        FileManagerLog.debugWithTag(TAG, "recycle")
        operation = null
        // Each dismiss is guarded separately so an exception from the first does not stop the
        // second dismiss or super.release.
        try {
            alertDialog?.dismiss()
        } catch (e: Exception) {
        }
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {
        }
        alertDialog = null
        loadingDialog = null
        super.release()
    }

    /**
     * Shows a bottom-anchored dialog at once and returns it; the neutral button, labelled by
     * getDeleteButtonText(isSelectedAll), confirms, while the negative button or cancel leads to
     * the listener's onCancel.
     */
    fun createDeleteConfirmDialog(
        activity: ComponentActivity,
        result: BaseOperation.ResultLists?,
        operation: OperationCallback?,
        title: String,
        message: String,
        isSelectedAll: Boolean
    ): AlertDialog {
        FileManagerLog.debugWithTag(TAG, "createDeleteConfirmDialog")
        val listener = DeleteConfirmListener(
            activity,
            result,
            operation,
            recycleFileParameters.mCategory,
            isSelectedAll,
            operationListener
        )
        val dialog = AlertDialogBuilder(activity, Style.COUIAlertDialog_Bottom)
            .setWindowGravity(Gravity.BOTTOM)
            .setTitle(title)
            .setMessage(message)
            .setOnCancelListener(listener)
            .setNeutralButton(RecycleBinUtils.getDeleteButtonText(isSelectedAll), listener)
            .setNegativeButton(StringRes.alert_dialog_no, listener)
            .show()

        return dialog
    }

    /**
     * Reached for categories 1001 and 2054; the button layout matches createDeleteConfirmDialog,
     * so what differs is the title and message passed in and how DeleteConfirmListener treats the
     * category.
     */
    fun createDeleteForeverConfirmDialog(
        activity: ComponentActivity,
        result: BaseOperation.ResultLists?,
        operation: OperationCallback?,
        title: String,
        message: String,
        isSelectedAll: Boolean
    ): AlertDialog {
        FileManagerLog.debugWithTag(TAG, "createDeleteForeverConfirmDialog")
        val listener = DeleteConfirmListener(
            activity,
            result,
            operation,
            recycleFileParameters.mCategory,
            isSelectedAll,
            operationListener
        )
        val dialog = AlertDialogBuilder(activity, Style.COUIAlertDialog_Bottom)
            .setWindowGravity(Gravity.BOTTOM)
            .setTitle(title)
            .setMessage(message)
            .setOnCancelListener(listener)
            .setNeutralButton(RecycleBinUtils.getDeleteButtonText(isSelectedAll), listener)
            .setNegativeButton(StringRes.alert_dialog_no, listener)
            .show()

        return dialog
    }

    fun hideDialog() {
        FileManagerLog.debugWithTag(TAG, "hideDialog")
        // Returns early only when a dialog exists and is already hidden; with no dialog the
        // dismiss below does nothing.
        if (alertDialog != null && alertDialog?.isShowing == false) {
            return
        }
        try {
            alertDialog?.dismiss()
        } catch (e: IllegalArgumentException) {
            FileManagerLog.debugWithTag(TAG, "hideDialog e = ${e.message}")
        }
    }

    /**
     * True if either the loading or the confirmation dialog is on screen; a null dialog counts as
     * not showing.
     */
    fun isDialogShowing(): Boolean = loadingDialog?.isShowing == true ||
            alertDialog?.isShowing == true

    fun setOperationListener(listener: CancelableOperationListener?) {
        operationListener = listener
    }

    /**
     * Handles the confirmation dialog's buttons and cancel; operation holds the scanned result
     * lists, params the callback, and isRecycleMode receives the select-all flag from both dialog
     * builders.
     */
    class DeleteConfirmListener(
        activity: ComponentActivity, private val operation: BaseOperation.ResultLists?,
        private val params: OperationCallback?, private val category: Int,
        private val isRecycleMode: Boolean,
        listener: CancelableOperationListener?
    ) : DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        /**
         * Weak references keep the shown dialog from holding the activity and the cancel listener
         * alive.
         */
        private val activityRef: WeakReference<ComponentActivity> = WeakReference(activity)
        private val listenerRef = WeakReference(listener)
        /**
         * Fixed when the listener is built, which in onFinish is before clearFlag runs on the same
         * lists, so the click sees the scan-time erase mode.
         */
        private val isEraseModeAtScan = operation is DeleteResultLists && operation.isEraseMode

        override fun onCancel(di: DialogInterface?) {
            di?.dismiss()
            // Clearing the activity reference makes any later neutral click on this listener do
            // nothing.
            activityRef.clear()
            listenerRef.get()?.onCancel()
        }

        override fun onClick(di: DialogInterface?, which: Int) {
            FileManagerLog.warnWithTag(TAG, "onClick which: $which")
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> listenerRef.get()?.onCancel()
                // Confirm acts only while the activity is still referenced; after onCancel or
                // collection nothing is deleted or reported.
                DialogInterface.BUTTON_NEUTRAL -> {
                    activityRef.get()?.let { activity ->
                        if (category == DEFAULT_SHOW_TYPE) {
                            // The recycle bin's own items (1001): deleted for good.
                            RecycleBinUtils.innerEraseRecycle(activity, operation, params)
                        } else {
                            val isEraseMode = isEraseModeAtScan
                            val isDocumentCategory = category == TYPE_SHOW_DOCUMENT
                            // The light version, scan-time erase mode or category 2054 each delete
                            // without a further step; only the remaining case goes through
                            // showDeleteConfirm.
                            if (FeatureCompat.isLightVersion() || isEraseMode || isDocumentCategory ) {
                                FileManagerLog.debugWithTag(
                                    TAG,
                                    "isLightVersion = ${FeatureCompat.isLightVersion()} file Delete Directly " +
                                            " is category = $category"
                                )
                                RecycleBinUtils.deleteDirectly(
                                    activity,
                                    operation,
                                    params,
                                    RecycleBinUtils.isSupportedOperation(category)
                                )
                            } else {
                                RecycleBinUtils.showDeleteConfirm(
                                    activity,
                                    operation,
                                    params,
                                    RecycleBinUtils.isSupportedOperation(category),
                                    isRecycleMode
                                )
                            }
                        }
                        // A null result list reports zero files: fileCount becomes "0" with an
                        // empty file list.
                        val thirdItems = operation?.thirdItems ?: emptyList()
                        val time =
                            CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis())
                        // Reported only after a confirm click, passing isRecycleMode as the
                        // select-all flag.
                        OptimizeStatisticsUtil.reportOperation(
                            OptimizeStatisticsUtil.OperationInfo(
                                fileCount = thirdItems.size.toString(),
                                opTime = time,
                                files = thirdItems
                            ), true, isRecycleMode
                        )
                    }
                }
            }
            // Every button, including one not matched above, ends by dismissing the dialog.
            di?.dismiss()
        }
    }

    companion object {
        private const val TAG = "ScanOperationListener"
        private const val SHOW_LOAD_DIALOG = 100
        private const val DEFAULT_SHOW_TYPE = 1001
        private const val TYPE_SHOW_DOCUMENT = 2054
    }
}
