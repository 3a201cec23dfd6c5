package com.oplus.filemanager.recent.ui

import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import bean.FileItem
import bean.RecentEntry
import bean.RecentFileGroup
import app.upgrade.FileExistChecker
import com.velvatra.common.R
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.PreferencesUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import com.velvatra.fileoperate.rename.BaseRenameObserver
import com.oplus.filemanager.recent.utils.RecentCallbackHolder
import app.filelist.FileItem2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.preview.PreviewCompressController

class MainRecentViewModel : ViewModel() {

    fun onItemClick(item: FileItem, event: MotionEvent, activity: BaseVMActivity?) {
        viewModelScope.launch {
            if (item.checkExist().not()) {
                ToastUtils.showToast(R.string.toast_file_not_exist)
                return@launch
            }
            // A touch consumed by the PC connection opens nothing locally and reports no
            // statistics.
            if (PCConnectAction.dispatchFileTouch(item, event)) {
                return@launch
            }
            // This check comes after the toast and PC dispatch, so those still happen when no
            // activity is given.
            if (activity == null) return@launch
            OptimizeStatisticsUtil.reportRecentFileOpen(item)

            // Every fileType other than 128 returns after starting the IO job, so only 128 reaches
            // the compressed-preview path below.
            if (item.fileType != 128) {
                // The folder listing is built on IO; opening touches the activity, so it switches
                // back to Main.
                viewModelScope.launch(Dispatchers.IO) {
                    val list = getFolderFileIdAndPath(item)
                    withContext(Dispatchers.Main) {
                        openFile(activity, item, list)
                    }
                }
                return@launch
            }

            //压缩相关
            if (FileExistChecker.checkExistAndOpen(activity, item).not()) {
                // The preview controller runs only when checkExistAndOpen returns false.
                val observer = RecentActionObserver(activity, item)

                mFileAction = PreviewCompressController(activity, item, observer).execute(
                    object : OpenCallback(activity) {
                        override fun onActionDone(result: Boolean, o: Any?) {
                            mUiController.onOpenFileDone(activity, result, item, getCurrentMode())
                        }
                    }
                )

            }
        }
    }

    private fun openFile(
        activity: BaseVMActivity,
        item: FileItem,
        list: ArrayList<FileItem>
    ){
        val openCallback = object : OpenCallback(activity) {
            override fun onActionDone(result: Boolean, o: Any?) {
                if (result) {
                    // The recent callback is set only on a successful open; a failed open leaves
                    // the holder unchanged.
                    RecentCallbackHolder.getInstance().setCallback(item)
                }
            }
        }
        val openBuilder = FileActionOpen.OpenActions.OpenBuilder(activity, item)
            .setFromRecent(true)
        mFileAction =
            openBuilder.setFileList(list)
                .build()
                .execute(openCallback)
    }

    private inner class RecentActionObserver(val activity: BaseVMActivity, val item: FileItem) :
        FileDecompressObserver(activity) {
        override fun onActionDone(z: Boolean, o: Any?) {
            com.velvatra.common.utils.LogUtils.debugWithTag(
                "MainRecentViewModel",
                "FileActionOpen onActionDone $z"
            )
            // As with a plain open, the recent callback is set only when decompression reports
            // success.
            if (z) {
                RecentCallbackHolder.getInstance().setCallback(item)
            }
        }

        override fun onActionCancelled() {
        }

        override fun onActionReloadData() {
        }
    }

    private fun openFiles(
        activity: ComponentActivity,
        entry: RecentEntry,
        list: ArrayList<FileItem>
    ) {
        val openCallback = object : OpenCallback(activity) {
            override fun onActionDone(result: Boolean, o: Any?) {
                mUiController.onOpenFileDone(activity, result, entry, getCurrentMode())
            }
        }
        val openBuilder = FileActionOpen.OpenActions.OpenBuilder(activity, entry)
            .setFromEntry(true).setFromRecent(true)
        mFileAction =
            openBuilder.setFileList(list)
                .build()
                .execute(openCallback)
    }

    private inner class RenameObserver(
        private val activity: ComponentActivity,
        val model: MainRecentViewModel,
        val list: ArrayList<FileItem>
    ) : BaseRenameObserver(activity) {
        override fun onActionDone(z: Boolean, o: Any?) {
            // The result is forwarded together with the list captured when the observer was
            // created.
            mUiController.onRenameDone(activity, z, o, list)
        }

        override fun onActionReloadData() {
        }
    }

    private fun moveDelete(
        flag: Boolean,
        info: List<FileItem2>,
        selectMode: CoroutineDispatcher
    ) {
        viewModelScope.launch {
            // The refresh must finish on IO before the selection mode is reset on the launching
            // context.
            withContext(Dispatchers.IO) {
                moveDeleteRefresh(info, selectMode)
            }

            // A flag of true keeps the current selection mode.
            if (flag.not()) {
                setSelectionMode(1)
            }
        }
    }

    private suspend fun moveDeleteRefresh(
        info: List<FileItem2>,
        selectMode: CoroutineDispatcher
    ) {
        com.velvatra.common.utils.LogUtils.debugWithTag(
            "MainRecentViewModel",
            "moveDeleteCompleteRefreshUI start"
        )
        // Only entries whose file no longer exists are deleted; existing ones are logged and kept.
        for (o in info) {
            if (!JavaFileHelper.exists(o)) {
                deleteFile(o)
            } else {
                com.velvatra.common.utils.LogUtils.debugWithTag(
                    "MainRecentViewModel",
                    "deleteFile file is null or not update"
                )
            }
        }
        val originSchedule = uiState.value
        // A null uiState value passes a null list on to the success handler.
        val selectedList = originSchedule?.fileList
        onItemDeleteSuccessHandle(selectedList, selectMode)
        com.velvatra.common.utils.LogUtils.debugWithTag(
            "MainRecentViewModel",
            "moveDeleteCompleteRefreshUI end"
        )
    }

    private object EmptyItemPredicate :
        (RecentFileGroup) -> Boolean {
        override fun invoke(item: RecentFileGroup): Boolean {
            // This is true for a group with no children.
            return (item.childList.isEmpty())
        }
    }

    private fun filterIds(
        ids: HashMap<Int, Any?>,
        selectedIds: ArrayList<Int>,
        list: List<Any?>
    ) {
        // The !! throws if uiState has no value yet.
        val selectedList = uiState.value!!.selectedList
        // This appends to selectedIds without clearing it, in selectedList order, keeping only ids
        // that are also keys of ids.
        selectedList.forEach { id ->
            if (ids.containsKey(id)) {
                selectedIds.add(id)
            }
        }

        updateSelection(list, selectedIds)
    }

    private object EmptyGroupPredicate :
        (RecentFileGroup) -> Boolean {
        override fun invoke(item: RecentFileGroup): Boolean {
            return (item.childList.isEmpty())
        }
    }

    private object ScanModeProvider :
        () -> MutableLiveData<Int> {

        private val mockedData = "recent_scan_mode_sp_key"
        override fun invoke(): MutableLiveData<Int> {
            // The preference is read with a default of 0, so an unset key also ends up as mode 2.
            val mode =
                PreferencesUtils.getInt(mockedData, 0)
            // a stored value of 0 falls back to mode 2
            val defaultValue =
                if (mode == 0) {
                    2
                } else {
                    mode
                }
            return MutableLiveData(defaultValue)
        }
    }

}
