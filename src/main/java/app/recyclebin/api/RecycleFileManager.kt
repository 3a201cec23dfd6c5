/*
 * Manages restore and scan work on lists of recycled FileItem2 items through one lazily created
 * instance. restoreFiles checks its inputs and then shows a bottom confirmation dialog, whose
 * title and button text depend on how many items are selected compared with the total. The restore
 * itself starts only in the dialog's positive-button handler, via executeRestore. startScan checks
 * the same inputs and starts a ScanOperation directly, then returns the listener it used. Bad
 * input is reported through the OperationCallback instead of throwing.
 */
package app.recyclebin.api

import android.content.Context
import android.view.Gravity
import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import dialog.AlertDialogBuilder
import app.recyclebin.dialog.RestoreProgressListener
import app.recyclebin.dialog.ScanOperationListener
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.LogUtils
import com.velvatra.recyclebin.operation.BaseOperation
import com.velvatra.recyclebin.operation.OperationCallback
import com.velvatra.recyclebin.operation.RestoreOperation
import com.velvatra.recyclebin.operation.ScanOperation
import res.StyleRes

/**
 * [RecycleFileManager] class is a singleton class which is used to manage the recycle
 * file operations.
 */
class RecycleFileManager private constructor() {
    /**
     * [RecycleFileParameters] class is a parameter class which is used to pass recycle
     * file parameters.
     */
    class RecycleFileParameters(val mIsShowConfigDialog: Boolean, val mParamState: Int, val mCategory: Int, val mIsSelectedAll: Boolean, val showProgress: Boolean) {
        /**
         * Compares all five fields, matching hashCode below, so equal parameter sets hash alike.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RecycleFileParameters) return false
            return mIsShowConfigDialog == other.mIsShowConfigDialog && mParamState == other.mParamState && mCategory == other.mCategory && mIsSelectedAll == other.mIsSelectedAll && showProgress == other.showProgress
        }

        override fun hashCode(): Int {
            // Standard multiply-by-31 combination. The Int fields are added directly, and the
            // Booleans are added through their hashCode.
            var result = mIsShowConfigDialog.hashCode()
            result = 31 * result + mParamState
            result = 31 * result + mCategory
            result = 31 * result + mIsSelectedAll.hashCode()
            result = 31 * result + showProgress.hashCode()
            return result
        }

        override fun toString(): String {
            return "RecycleFileParameters(mIsShowConfigDialog=" + this.mIsShowConfigDialog + ", mParamState=" + this.mParamState + ", mCategory=" + this.mCategory + ", mIsSelectedAll=" + this.mIsSelectedAll + ", showProgress=" + this.showProgress + ')'
        }
    }

    /**
     * Get restore dialog title
     * @param context Context
     * @param selectedCount selected item count
     * @param totalCount total item count
     * @return restore dialog title
     */
    fun getRestoreTitle(context: Context, selectedCount: Int, totalCount: Int): String {
        // Order matters. With 1 selected out of 1 total, the one-item title wins over the
        // all-items title. With 3 of 10, the plural string receives 3 both as the quantity and as
        // the format argument. With 0 of 0, the all-items title is used.
        return if (selectedCount == 1) {
            context.resources.getString(StringRes.restore_one_item_title)
        } else if (selectedCount >= totalCount) {
            context.getString(StringRes.restore_all_item_title)
        } else {
            context.resources.getQuantityString(StringResIds.restore_some_item_title, selectedCount, selectedCount)
        }
    }

    fun executeRestore(context: ComponentActivity, recycleFiles: ArrayList<FileItem2>?, operationCallback: OperationCallback?) {
        // The restore runs only if addFiles accepts the list. If it rejects the list, nothing
        // executes and this method does not call the callback.
        RestoreOperation(context, RestoreProgressListener(context, operationCallback)).also {
            if (it.addFiles(recycleFiles)) {
                it.execute()
            }
        }
    }

    /**
     * Start recycle files operation
     * @param context Context
     * @param recycleFiles recycle files
     * @param operationCallback OperationCallback
     * @param parameters RecycleFileParameters
     */
    fun startScan(
        context: ComponentActivity?,
        recycleFiles: ArrayList<FileItem2>?,
        operationCallback: OperationCallback?,
        parameters: RecycleFileParameters
    ): ScanOperationListener? {
        // Parameter check
        if (context == null || recycleFiles == null || recycleFiles.isEmpty()) {
            // A null context, a null list or an empty list all stop here, before any operation is
            // created.
            LogUtils.w(TAG, "recycleFiles invalid parameters")
            // Gives 0 for a null or empty list. If only the context is null, it gives the real
            // size, for example 4.
            val fileCount = recycleFiles?.size ?: 0
            // Reports code 6, with fileCount passed twice and -1 as the third value.
            operationCallback?.onOperationResult(
                6,
                BaseOperation.OperationResult(
                    fileCount,
                    fileCount,
                    -1
                )
            )
            // A null return tells the caller that no scan was started.
            return null
        }

        // Create scan process callback
        val progressListener = ScanOperationListener(
            context,
            operationCallback,
            parameters
        )

        // Create and execute scan operation
        ScanOperation(
            context,
            progressListener,
            parameters.mParamState
        ).also {
            // If addFiles rejects the files, the scan never runs, but the listener is still
            // returned.
            if (it.addFiles(recycleFiles)) {
                it.execute()
            }
        }

        return progressListener
    }

    /**
     * Restore files operation
     * @param context Context
     * @param recycleFiles recycle files
     * @param operationCallback OperationCallback
     * @param totalFileCount total file count
     */
    fun restoreFiles(
        context: ComponentActivity?,
        recycleFiles: ArrayList<FileItem2>?,
        operationCallback: OperationCallback?,
        totalFileCount: Int
    ) {
        // Parameter check
        if (context == null || recycleFiles == null || recycleFiles.isEmpty()) {
            // Same input checks as startScan, but the failure is reported with code 2.
            LogUtils.w(TAG, "restoreFiles invalid parameters")
            val fileCount = recycleFiles?.size ?: 0
            operationCallback?.onOperationResult(
                2,
                BaseOperation.OperationResult(
                    fileCount,
                    fileCount,
                    -1
                )
            )
            return
        }

        // Show confirmation dialog
        showRestoreConfirmDialog(context, recycleFiles, totalFileCount, operationCallback)
    }

    /**
     * Show restore confirmation dialog
     * @param context Context
     * @param recycleFiles recycle files
     * @param operationCallback OperationCallback
     * @param totalFileCount total file count
     */
    fun showRestoreConfirmDialog(
        context: ComponentActivity?,
        recycleFiles: ArrayList<FileItem2>?,
        totalFileCount: Int,
        operationCallback: OperationCallback?
    ) {
        // Checked again because this method is public and can be called without going through
        // restoreFiles.
        if (context == null) {
            LogUtils.w(TAG, "showRestoreConfirmDialog: context is null")
            return
        }

        // A null list counts as 0 selected.
        val selectedCount = recycleFiles?.size ?: 0
        // The plain restore label covers both one item and a partial selection. The restore-all
        // label appears only when the selection reaches the total, for example 5 of 5.
        val positiveButtonText = if (selectedCount == 1) {
            context.getString(StringRes.menu_recycle_restore)
        } else if (selectedCount >= totalFileCount) {
            context.getString(StringRes.restore_all)
        } else {
            context.getString(StringRes.menu_recycle_restore)
        }
        // Build dialog
        val builder = AlertDialogBuilder(context, resId = StyleRes.COUIAlertDialog_Bottom)
            .setWindowGravity(Gravity.BOTTOM)
            .setTitle(getRestoreTitle(context, selectedCount, totalFileCount))
            .setPositiveButton(positiveButtonText) { _, _ ->
                LogUtils.d(TAG, "showRestoreConfirmDialog: positive button clicked")
                // The restore starts only after the user confirms. The cancel button has no
                // listener attached.
                executeRestore(context, recycleFiles, operationCallback)
            }
            .setNegativeButton(StringRes.button_cancel_text, null)
        builder.show()
    }

    companion object {
        private const val TAG = "RecycleFileManager"

        /**
         * Synchronized lazy creation means the first access to instance builds exactly one
         * manager, even when several threads reach it at once.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RecycleFileManager() }
        val instance: RecycleFileManager by lazyInstance
    }
}
