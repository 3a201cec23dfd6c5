/*
 * Drives the recycle bin's file operations for a selection screen. Menu items route to details,
 * permanent delete, restore or delete-all. Each of these is guarded first by a liveness check and
 * then by an optional interceptor that can take the call over. Delete actions come from a
 * FileActionProvider obtained through Injector and are kept in currentAction, so they can be
 * cancelled or polled. Restore and details run their own actions, with nested callback classes.
 * Every callback reports to the registered operation listener with a fixed code per operation: 16
 * for delete, 15 for restore and 6 for details. After onDestroy drops the listener and view model,
 * the guarded entry points return false.
 */
package com.velvatra.recyclebin.controller

import app.filelist2.ActionCallback
import app.filelist2.ActionHandle
import app.filelist2.FileActionCallback
import android.app.Activity
import android.content.res.Configuration
import android.view.MenuItem
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.velvatra.common.R
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.detail.FileDetailAction
import com.velvatra.fileoperate.detail.FileDetailObserver
import com.velvatra.recyclebin.operation.action.RecycleBinDeleteAction as RecycleBinRestoreAction
import fileaction.FileActionProvider
import app.filelist.FileItem2
import app.filelist.SelectionViewModel
import app.fileaction.ActionNotifier
import app.recyclebin.dialog.FileRestoreObserver

class RecycleFileOperatorController(
    lifecycle: Lifecycle,
    viewModel: SelectionViewModel
) : BaseLifeController, FileActionCallback {

    companion object {
        private const val TAG = "RecycleFileOperatorController"
    }

    /**
     * Registers itself on the given lifecycle during construction, which is how
     * onConfigurationChanged and onDestroy reach this controller.
     */
    init {
        lifecycle.addObserver(this)
    }

    /**
     * Nullable so that onDestroy can release it. Every later `!!` access relies on isRecycled
     * having returned false first.
     */
    private var viewModel: SelectionViewModel? = viewModel

    private var operationListener: FileActionCallback.FileOperationListener? = null
    /**
     * Only one interceptor is held, so a second addInterceptor call replaces the first.
     */
    private var interceptor: FileActionCallback? = null

    /**
     * Holds the most recently created delete action. It is null when the provider could not be
     * injected or returned nothing.
     */
    private var currentAction: ActionHandle? = null
    private var detailController: FileDetailObserver? = null
    private var detailDialog: ActionNotifier? = null

    fun cancelCurrentAction() {
        currentAction?.cancel()
    }

    override fun setOperationListener(listener: FileActionCallback.FileOperationListener) {
        operationListener = listener
    }

    override fun addInterceptor(interceptor: FileActionCallback) {
        this.interceptor = interceptor
    }

    /**
     * A configuration change cancels any running delete action and lets an open details observer
     * adapt to the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        cancelCurrentAction()
        detailController?.handleConfigChange(newConfig)
    }

    override fun onDestroy() {
        operationListener = null
        viewModel = null
        detailController?.cancelCallbacks()
    }

    /**
     * Returns true when the controller must not act: after onDestroy has cleared the view model,
     * or while the activity is finishing or already destroyed.
     */
    fun isRecycled(activity: Activity): Boolean {
        val disabled = viewModel == null || activity.isFinishing || activity.isDestroyed
        if (disabled) {
            LogUtils.warnWithTag(TAG, "isRecycled: mViewModel=$viewModel")
        }
        return disabled
    }

    fun onDeleteAll(activity: ComponentActivity): Boolean {
        if (isRecycled(activity)) return false
        // If the interceptor claims the call by returning true, this controller does nothing and
        // reports false.
        interceptor?.let { if (it.onDetail(activity)) return false }
        val provider = Injector.injectFactory<FileActionProvider>()
        // Deletes every real listed file rather than the selection, with the third argument fixed
        // to true and request code 1001.
        currentAction = provider?.getFileActionDelete(activity, getRealFiles(), true, 1001)
        currentAction?.let {
            StatisticsUtils.statisticsCommonEventWithId(activity, "delete_all", "2001609")
            it.execute(object : ActionCallback {
                override fun shouldInterrupt(): Boolean {
                    return false
                }

                // The listener's start notification fires when the action's dialog is dismissed.
                // Code 16 is shared with onDelete, so a listener cannot tell the two deletes
                // apart.
                override fun onDismissed() {
                    operationListener?.onStart(16)
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    operationListener?.onResult(16, result, data)
                    if (activity is BaseVMActivity)
                        activity.onRefreshData()
                }
            })
        }
        // The method still returns true when no action could be built; only this log records the
        // failure.
        if (currentAction == null) {
            LogUtils.warnWithTag(TAG, "onDeleteAll failed: action get null")
        }
        return true
    }

    /**
     * An interceptor's answer wins outright. Otherwise the result is true only while a delete
     * action is running or the details dialog is showing.
     */
    override fun isEnabled(): Boolean {
        interceptor?.let {
            return it.isEnabled()
        }
        if (currentAction?.isRunning() == true || detailDialog?.isShowDialog() == true) {
            return true
        }
        return false
    }

    override fun onDetail(activity: ComponentActivity): Boolean {
        if (isRecycled(activity)) return false
        interceptor?.let { if (it.onDetail(activity)) return false }
        StatisticsUtils.statisticsEvent(activity, "detail_action")
        // Each call replaces the previous observer. It is kept so that configuration changes and
        // onDestroy can reach the current one.
        detailController = DetailActionCallback(activity, this@RecycleFileOperatorController)
        detailDialog = FileDetailAction(activity, viewModel!!.getSelectedFiles(), true).execute(detailController!!)
        return true
    }

    override fun onDelete(activity: ComponentActivity): Boolean {
        if (isRecycled(activity)) return false
        interceptor?.let { if (it.onDelete(activity)) return false }

        val files: ArrayList<FileItem2> = viewModel!!.getSelectedFiles()
        val provider = Injector.injectFactory<FileActionProvider>()
        // The third argument is true only when the selection covers all real files. For example, 3
        // selected of 3 gives true, while 2 of 3 gives false.
        currentAction = provider?.getFileActionDelete(activity, files, files.size == viewModel!!.getRealFileSize(), 1001)
        currentAction?.let {
            StatisticsUtils.statisticsCommonEventWithId(activity, "recycle_bin_delete_times", "2001609")
            it.execute(object : ActionCallback {
                override fun shouldInterrupt(): Boolean {
                    return false
                }

                override fun onDismissed() {
                    operationListener?.onStart(16)
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    operationListener?.onResult(16, result, data)
                    if (activity is BaseVMActivity)
                        activity.onRefreshData()
                }
            })
        }
        if (currentAction == null) {
            LogUtils.warnWithTag(TAG, "onDelete failed: action get null")
        }
        return true
    }

    override fun onRestore(activity: ComponentActivity): Boolean {
        if (isRecycled(activity)) return false
        interceptor?.let { if (it.onRestore(activity)) return false }
        StatisticsUtils.statisticsCommonEventWithId(activity, "recycle_bin_restore_times", "2001609")
        // Restore is not stored in currentAction, so neither cancelCurrentAction nor isEnabled
        // sees it. The real file count is passed alongside the selection.
        RecycleBinRestoreAction(activity, viewModel!!.getSelectedFiles(), viewModel!!.getRealFileSize()).execute(RestoreActionCallback(activity, this))
        return true
    }

    /**
     * INFO 回收站中点击不能直接打开文件, 需要先还原文件
     */
    override fun onFileClick(
        activity: ComponentActivity,
        file: FileItem2,
        fileActionEvent: MotionEvent?,
        openAsFiles: ArrayList<*>?
    ): Boolean {
        if (isRecycled(activity)) return false
        interceptor?.let { if (it.onFileClick(activity, file, fileActionEvent)) return false }
        ToastUtils.showToast(R.string.toast_file_has_deleted_view_after_restore)
        return true
    }

    /**
     * Always returns true, even for an unknown item id or when the chosen operation declined
     * because the controller was recycled or intercepted.
     */
    override fun onMenuItemClick(
        activity: ComponentActivity,
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            R.id.recycle_bin_navigation_details -> {
                onDetail(activity)
            }
            R.id.recycle_bin_navigation_delete_forever -> {
                onDelete(activity)
            }
            R.id.recycle_bin_navigation_restore -> {
                onRestore(activity)
            }
            R.id.recycle_bin_navigation_delete_all -> {
                onDeleteAll(activity)
            }
        }
        return true
    }

    private fun getRealFiles(): ArrayList<FileItem2> {
        val toDelete = ArrayList<FileItem2>()
        // Scans every listed item, not only the selected ones, keeping the files (the tips footer
        // the loader appends has an empty path). If the selection state has no value, the list
        // stays empty.
        viewModel!!.selectionStateLive.value?.fileList?.filter { !it.path.isNullOrEmpty() }
            ?.forEach { toDelete.add(it) }
        LogUtils.debugWithTag(TAG, "getRealFileSize:  ${toDelete.size}")
        return toDelete
    }

    /**
     * Reports restore progress under code 15. Unlike the delete callbacks, it also sends onEnd
     * when the action finishes.
     */
    private class RestoreActionCallback(
        private val activity: ComponentActivity,
        private val controller: RecycleFileOperatorController
    ) : FileRestoreObserver(activity) {
        override fun onDismissed() {
            controller.operationListener?.onStart(15)
        }

        override fun onFinished() {
            controller.operationListener?.onEnd(15)
        }

        /**
         * The result is forwarded before the refresh. The list is reloaded only when the activity
         * is a BaseVMActivity.
         */
        override fun onActionDone(result: Boolean, data: Any?) {
            controller.operationListener?.onResult(
                15, result, data
            )
            if (activity is BaseVMActivity)
                activity.onRefreshData()
        }
    }

    /**
     * Reports details progress under code 6 and triggers no data refresh after the result.
     */
    private class DetailActionCallback(
        activity: ComponentActivity,
        private val controller: RecycleFileOperatorController
    ) : FileDetailObserver(activity) {
        override fun onDismissed() {
            controller.operationListener?.onStart(6)
        }

        override fun onFinished() {
            controller.operationListener?.onEnd(6)
        }

        override fun onActionDone(result: Boolean, data: Any?) {
            controller.operationListener?.onResult(6, result, data)
        }

    }
}
