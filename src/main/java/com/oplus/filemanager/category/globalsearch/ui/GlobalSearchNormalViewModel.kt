/*
 * Handles item clicks and deletion for the global search result list, and answers the list's
 * selection and bottom-bar queries. A click is routed by item kind: local folders open a browser
 * screen, label entries open the label list, and drive entries go to the remote download path.
 * Selection counts and navigation type come from the list held in selectionState or
 * selectionStateLive together with getSelectedFiles(). Deletion sorts the selection with
 * classifyFiles and then picks one delete path; the mixed path later trims the shown list through
 * removeDeletedItems.
 */
package com.oplus.filemanager.category.globalsearch.ui

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import app.activity.ActivityCallbacks
import app.filelist2.ActionCallback
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.HighLightFileItem
import app.filelist.CursorFileItem
import app.filelist.RemoteFileBean
import fileaction.FileActionProvider
import app.helper.VolumeEnvironment
import cloud.CloudDocumentApi
import simulateclick.SimulateClickApi
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.base.DriveFileWrapper
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.StringRes
import com.velvatra.fileoperate.FileOperatorListener
import com.google.gson.Gson
import com.oplus.dropdrag.SelectionTracker
import com.oplus.filemanager.category.globalsearch.bean.DfmFileBean
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.operate.MixFileDeleteAction
import com.oplus.filemanager.category.globalsearch.operate.MixFileDeleteObserver
import app.fileinfo.DestPathHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Relies on the parent view model for selection state, launchSafely, downloadRemoteFile and the
 * base click and navigation handling.
 */
class GlobalSearchNormalViewModel : GlobalSearchFragmentViewModel() {

    /**
     * Shows a toast and stops if the item no longer exists; a null path does nothing. A path on an
     * internal volume or an external SD card opens the OTG browser activity by explicit class
     * name, with a one-element path list and its title. Any other path is sent as a browse-file
     * action with CurrentDir. Both intents carry fromDetail=true.
     */
    private fun onClickNormalFile(activity: ComponentActivity, fileItem: FileItem2) {
        launchSafely {
            if (!fileItem.exists()) {
                ToastUtils.showToast(StringRes.toast_file_not_exist)
                return@launchSafely
            }
            val path = fileItem.path
            path?.let {
                val context: Context = activity
                val intent = Intent()
                // Either check alone is enough to pick the OTG browser branch.
                val isInternal = VolumeEnvironment.isInVolumePaths(context, it)
                val isExternal = VolumeEnvironment.isExternalSdPath(context, it)
                if (isInternal || isExternal) {
                    val list = arrayListOf<String>()
                    intent.setClassName(context.packageName, "com.oplus.filebrowser.otg.OtgFileBrowserActivity")
                    list.add(it)
                    intent.putStringArrayListExtra("OTG_LIST_PATH", list)
                    intent.putExtra("TITLE_RES_ID", StringRes.storage_otg)
                    intent.putExtra("TITLE", context.getString(StringRes.storage_otg))
                } else {
                    intent.action = "oplus.intent.action.filemanager.BROWSER_FILE"
                    intent.putExtra("CurrentDir", it)
                }
                intent.putExtra("fromDetail", true)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Runs the size check and the file write on the IO dispatcher, logs a click event, then starts
     * the sub label list on the main dispatcher. The boolean computed in the IO step is passed to
     * the sub list so it knows a narrowed filter was saved.
     */
    private fun onClickLabelFile(activity: ComponentActivity, labelFile: LabelFileBean) {
        launchSafely {
            var tempMappingAllFilterHasCheck = false
            withContext(Dispatchers.IO) {
                // True only when the filter kept fewer files than the label holds, e.g. 3 of 5
                // gives true and 5 of 5 gives false.
                tempMappingAllFilterHasCheck =
                    (labelFile.filterFileList.size < labelFile.fileList.size)
                // 当前弹窗和真实筛选不一样把数据存下来 跳转二级页的时候作为置灰筛选使用
                if (tempMappingAllFilterHasCheck) {
                    // The filtered list is written as JSON into a fixed file under the app's
                    // filesDir, replacing earlier content.
                    val json = Gson().toJson(labelFile.filterFileList)
                    val fileMapping = File(MyApplication.getAppContext().filesDir, "label_filter_mapping_content")
                    if (!fileMapping.exists()) {
                        fileMapping.createNewFile()
                    }
                    fileMapping.writeText(json)
                }
            }
            // 埋点：点击分类入口
            StatisticsUtils.statisticsCommonEvent(MyApplication.getAppContext(), "label_search_result_click")
            withContext(Dispatchers.Main) {
                // The factory may return null, in which case no screen opens; the label id and
                // name identify which list to show.
                InjectorUtils.injectFactory<ActivityCallbacks>()?.startSubLabelListActivity(
                    activity,
                    labelFile.label.id,
                    labelFile.label.name,
                    tempMappingAllFilterHasCheck,
                    true,
                    5000000
                )
            }
        }
    }

    /**
     * A single drive entry goes through the shared remote download path as a one-element list; the
     * true flag is passed on to downloadRemoteFile unchanged.
     */
    fun onClickDriveFile(activity: ComponentActivity, file: RemoteFileBean) {
        downloadRemoteFile(activity, true, listOf(file))
    }

    /**
     * Returns early with a log line when no SimulateClickApi is injected.
     */
    fun onClickThirdAppFile(activity: ComponentActivity, fileItem: HighLightFileItem) {
        val simulateClickApi: SimulateClickApi? = InjectorUtils.injectFactory<SimulateClickApi>()
        simulateClickApi ?: run {
            FileManagerLog.info(TAG, "jumpToThirdAppAuto: SimulateClickApi is not integrated")
            return
        }
    }

    /**
     * Counts the items that pass isNormalFile but are not HighLightFileItem; a missing state or
     * list gives 0.
     */
    override fun getRealFileSize(): Int {
        var count = 0
        selectionState.value?.fileList?.let {
            count = it.count { file -> isNormalFile(file) && file !is HighLightFileItem }
        }
        FileManagerLog.info(TAG, "getRealFileSize canSelectItemCount $count")
        return count
    }

    override fun getSelectionLayoutType() = SelectionTracker.LAYOUT_TYPE.LIST

    /**
     * The parent handler always runs first. The localType check comes before the type checks, so
     * an item with localType 2 takes the normal-file path whatever its class. Returns true when
     * one of the branches handled the click, and false otherwise.
     */
    override fun onFileClick(
        activity: ComponentActivity,
        file: FileItem2,
        ev: MotionEvent?,
        files: ArrayList<*>?
    ): Boolean {
        super.onFileClick(activity, file, ev, files)
        if (file.localType == 2) {
            onClickNormalFile(activity, file)
            return true
        }
        if (file is LabelFileBean) {
            onClickLabelFile(activity, file)
            return true
        }
        if (file is HighLightFileItem) {
            onClickThirdAppFile(activity, file)
            return true
        }
        if (file is RemoteFileBean) {
            onClickDriveFile(activity, file)
            return true
        }
        return false
    }

    /**
     * getSelectedState may be true, false or null. With 10 real files of which 4 are remote, true
     * gives 4, false gives 6 and null gives 10.
     */
    override fun getCanSelectCount(): Int {
        val selected = getSelectedState()
        val allRemoteFileSize = selectionState.value?.fileList?.filter {
            it is RemoteFileBean
        }?.size ?: 0
        val realFileSize = getRealFileSize()
        val size = when (selected) {
            true -> allRemoteFileSize
            false -> realFileSize - allRemoteFileSize
            else -> realFileSize
        }
        FileManagerLog.debugWithTag(
            TAG,
            "getCanSelectFileSize remote Select：$selected count:$allRemoteFileSize, real:$realFileSize canSelect:$size"
        )
        return size
    }

    /**
     * Codes 1001 and 2054 use the parent's result; 2054 is also the action code passed in
     * deleteDfmFiles. A missing state or list yields DEFAULT.
     */
    override fun getNavigationType(changedType: Int): NavigationType {
        return when (changedType) {
            1001, 2054 -> super.getNavigationType(changedType)

            else -> {
                val oldBaseUiModel = selectionStateLive.value ?: return NavigationType.DEFAULT
                val all = oldBaseUiModel.fileList ?: return NavigationType.DEFAULT
                val selects = getSelectedFiles()
                // The second value of the pair is always 0, so containMultiLabelBean and
                // selectContainMultiLabelBean are false here.
                val beanTypeAll = all.countLabelItems()
                val beanTypeSelect = selects.countLabelItems()
                val containLabelBean = beanTypeAll.first > 0
                val containMultiLabelBean = beanTypeAll.second > 0
                val selectContainLabelBean = beanTypeSelect.first > 0
                val selectContainMultiLabelBean = beanTypeSelect.second > 0
                val onlySelectRemoteFile = hasRemoteFile(selects)
                FileManagerLog.debugWithTag(
                    TAG,
                    "getNavigationType all:$beanTypeAll； select:$beanTypeSelect " +
                        "onlySelectRemoteFile:$onlySelectRemoteFile"
                )
                // Branches are tried in order. A true hasRemoteFile result wins over every label
                // check; otherwise the false multi-label flag makes the second branch return
                // DEFAULT.
                when {
                    onlySelectRemoteFile -> NavigationType.REMOTE_MAC
                    !containMultiLabelBean -> NavigationType.DEFAULT
                    !containLabelBean -> NavigationType.FILE_DRIVE
                    selectContainMultiLabelBean && !selectContainLabelBean -> NavigationType.FILE_DRIVE
                    else -> NavigationType.DEFAULT
                }
            }
        }
    }

    /**
     * Compares only counts, so an empty list with nothing selected also counts as all selected.
     */
    fun isAllSelected(): Boolean {
        val checkSelectAll = getSelectedFiles().size == (selectionStateLive.value?.fileList?.size ?: 0)
        FileManagerLog.debugWithTag(TAG, "checkSelectAll $checkSelectAll")
        return checkSelectAll
    }

    /**
     * Each item of the listed types adds one, and a GroupFileBean adds its childCount. For
     * example, two label beans and a group with 3 children give 5.
     */
    override fun getSelectedCount(): Int {
        var count = 0
        val currentFiles = selectionState.value?.fileList
        currentFiles?.forEach {
            if (it is LabelFileBean ||
                it is CursorFileItem ||
                it is HighLightFileItem ||
                it is RemoteFileBean ||
                it is DestPathHolder
            ) {
                count++
            }
            if (it is GroupFileBean) {
                count += it.childCount
            }
        }
        FileManagerLog.info(TAG, "getTotalFileSize $count")
        return count
    }

    /**
     * 分类统计
     */
    private fun classifyFiles(
        files: List<FileItem2>,
        localFiles: MutableList<FileItem2>,
        dfmFiles: MutableList<FileItem2>,
        tencentFiles: MutableList<FileItem2>,
        kDocsFiles: MutableList<FileItem2>
    ) {
        for (file in files) {
            when {
                FeatureFlags.isReady() && file is DfmFileBean -> dfmFiles.add(file)
                file is LabelFileBean || file is CursorFileItem -> localFiles.add(file)
                else -> { }
            }
        }
    }

    /**
     * First value is the number of label or cursor items, e.g. 2 for [label, cursor, remote].
     */
    private fun List<FileItem2>.countLabelItems(): Pair<Int, Int> {
        val labelCount = this.count { it is LabelFileBean || it is CursorFileItem }
        return Pair(labelCount, 0)
    }

    /**
     * Nothing happens when no FileActionProvider is injected or it returns no handle. The delete
     * cannot be cancelled. Reload and completion are forwarded to a FileOperatorListener under
     * code 12.
     */
    private fun deleteDfmFiles(activity: ComponentActivity, selects: List<FileItem2>, selectAll: Boolean) {
        val actionNotifier: FileActionProvider? = InjectorUtils.injectFactory<FileActionProvider>()
        val handle = actionNotifier?.getFileActionDelete(activity, selects, selectAll, 2054)
        val listener = FileOperatorListener(this)
        handle?.let {
            StatisticsUtils.statisticsCommonEvent(activity, "delete_menu_pressed")
            OptimizeStatisticsUtil.reportMenuDelete(
                OptimizeStatisticsUtil.getOptionPage(
                    activity,
                    ""
                ),
                selects,
                true
            )
            it.execute(object : ActionCallback {
                override fun isCancelable(): Boolean {
                    return false
                }

                override fun onActionReloadData() {
                    FileManagerLog.debugWithTag(TAG, "deleteDfmFiles actionReload")
                    listener.onStart(12)
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    FileManagerLog.debugWithTag(TAG, "deleteDfmFiles actionDone result $result")
                    listener.onResult(12, result, data)
                    // The reported operation name is the selection size as text, e.g. "3" for
                    // three files.
                    val name = selects.size.toString()
                    val time = CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis())
                    OptimizeStatisticsUtil.reportOperation(
                        OptimizeStatisticsUtil.OperationInfo(
                            name,
                            "delete",
                            time,
                            "",
                            selects
                        )
                    )
                }
            })
        }
    }

    /**
     * Every selected item is cast to DriveFileWrapper, so the caller must only send drive wrappers
     * here.
     */
    private fun deleteSameCloudFiles(activity: ComponentActivity, selects: List<FileItem2>) {
        val cloudDs = selects.map {
            it as DriveFileWrapper
        }
        val cloudDocumentApi: CloudDocumentApi? = InjectorUtils.injectFactory<CloudDocumentApi>()
    }

    /**
     * Sorts the selection and then picks one delete path. It returns false only when the whole
     * selection is local, and true otherwise.
     */
    override fun canCreate(
        activity: ComponentActivity
    ): Boolean {
        val selects = getSelectedFiles()
        val tencentFiles = mutableListOf<FileItem2>()
        val kDocsFiles = mutableListOf<FileItem2>()
        val dfmFiles = mutableListOf<FileItem2>()
        val localFiles = mutableListOf<FileItem2>()
        classifyFiles(selects, localFiles, dfmFiles, tencentFiles, kDocsFiles)
        OptimizeStatisticsUtil.reportMenuDelete("", selects, true)
        FileManagerLog.debugWithTag(
            TAG,
            "onDelete " +
                "select:${selects.size} local:${localFiles.size} dfm:${dfmFiles.size}, " +
                "tencent:${tencentFiles.size} kDocs:${kDocsFiles.size}"
        )

        // Order matters: the local check runs first, so an empty selection (0 == 0) returns false
        // before the other branches are tried.
        when {
            // 1.判断都是本地文件操作
            selects.size == localFiles.size -> {
                FileManagerLog.warnWithTag(TAG, "onDelete -> only contains local files!!")
                return false
            }
            // 2.同一个网盘 的删除
            selects.size == tencentFiles.size || selects.size == kDocsFiles.size -> {
                FileManagerLog.warnWithTag(TAG, "onDelete -> only contains same category cloud files!!")
                deleteSameCloudFiles(activity, selects)
            }
            // 3.删除同一个分类的DFM
            selects.size == dfmFiles.size -> {
                FileManagerLog.warnWithTag(TAG, "onDelete -> only contains same category dfm files!!")
                deleteDfmFiles(activity, selects, isAllSelected())
            }
            // 4.删除混合文件
            else -> {
                FileManagerLog.warnWithTag(TAG, "onDelete -> contains mix file !!")
                // The mixed delete reports back through onFailed. Only a true result leaves
                // selection mode, and the list is trimmed and refreshed only when the activity is
                // a BaseVMActivity.
                MixFileDeleteAction(activity, selects).start(object : MixFileDeleteObserver(activity) {
                    override fun onFailed(result: Boolean, data: Any?) {
                        super.onFailed(result, data)
                        FileManagerLog.debugWithTag(TAG, "onDelete -> Delete mix file onActionDone result:$result data:$data")
                        if (result) {
                            // 退出多选状态
                            setSelectionMode(1)
                            if (activity is BaseVMActivity) {
                                // The list is trimmed before the activity refresh, so the refresh
                                // sees the shortened list.
                                removeDeletedItems(selects)
                                activity.onRefreshDataAfterFileOperation(1, selects)
                            }
                        }
                    }
                })
            }
        }
        return true
    }

    /**
     * Expects selectionStateLive to hold a FileListState, and the cast throws if it does not. The
     * deleted items are removed by equality from a copy of the list. The copy is then stored on
     * the same state object, which is set back so observers are notified.
     */
    private fun removeDeletedItems(deletedFileBean: List<FileItem2>) {
        val oldBaseUiModel = selectionStateLive.value as FileListState
        FileManagerLog.info(TAG, "processDeleteBean deletedFileBean $deletedFileBean, oldBaseUiModel $oldBaseUiModel")
        val oldFileList = ArrayList<FileItem2>()
        oldFileList.addAll(oldBaseUiModel.fileList)
        oldFileList.removeIf { deletedFileBean.contains(it) }
        oldBaseUiModel.fileList = oldFileList
        selectionStateLive.value = oldBaseUiModel
        FileManagerLog.info(
            TAG,
            "processDeleteBean deletedFileBean $deletedFileBean, oldFileList $oldFileList," +
                " oldBaseUiModel.fileList ${oldBaseUiModel.fileList}"
        )
    }

    companion object {
        private const val TAG = "GlobalSearchNormalViewModel"
    }
}
