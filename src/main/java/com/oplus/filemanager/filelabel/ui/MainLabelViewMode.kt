/*
 * Keeps the state behind a page that lists file labels and lets the user select and operate on
 * them. Every refresh reads the labels from the database on the IO dispatcher and expands each
 * label into one header row, some file rows and some filler rows. The result is posted as a
 * SelectionState through the shared selection LiveData. Selection is tracked by a key made from
 * the label name, and after each rebuild only the keys that still exist are kept. Operations such
 * as delete, rename, pin, share, open and decompress read that selection, act on it and then
 * return to mode 1 and refresh.
 */
package com.oplus.filemanager.filelabel.ui

import android.app.Dialog
import android.content.DialogInterface
import android.database.sqlite.SQLiteException
import android.graphics.Rect
import android.text.TextUtils
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import app.fileinfo.DestPathHolder
import app.filebrowser.FileBrowserLauncher
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.fileoperate.clouddriver.FileActionCloudDriver
import com.velvatra.fileoperate.clouddriver.CloudDriverBase
import com.velvatra.fileoperate.decompress.FileActionDecompress
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import com.velvatra.fileoperate.share.FileActionShare
import com.velvatra.fileoperate.share.FileShareObserver
import com.oplus.dropdrag.SelectionTracker
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import app.preview.PreviewCompressController
import app.preview.PasswordDecompressObserver
import app.preview.PreviewCache
import app.callback.FileListCallback
import dialog.ZipSelectFolderDialog
import entity.FileLabel
import app.upgrade.FileExistChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import preview.PreviewApi
import extension.FileExtensionConfig
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File

/**
 * Uses a grid selection layout. Treats only header rows (itemType 0, 1 or 4) as selectable, while
 * file rows (2) and filler rows (3) are shown but never selected.
 */
class MainLabelViewMode : SelectionViewModel() {

    companion object {
        private const val TAG = "MainLabelViewMode"
        /**
         * The selectable-row count at which isLabelCountMax reports true.
         */
        private const val MAX_SELECT_COUNT_LIMIT = 1000
    }

    /**
     * The same holder is passed into every SelectionState this class posts, so all states share
     * one mode LiveData.
     */
    private val mSelectionState = ListStateHolder(MutableLiveData(1))

    /** The selection state, which this page only ever posts as a [SelectionState]. */
    @Suppress("UNCHECKED_CAST")
    val uiState: MutableLiveData<SelectionState>
        get() = selectionState as MutableLiveData<SelectionState>

    /**
     * Posted 20 by addLabel when the insert returns no id.
     */
    private val mEndEditSignal: MutableLiveData<Int> = MutableLiveData()

    /**
     * How many file rows each label shows under its header. While it stays 0, findLabelWrappers
     * emits header rows only.
     */
    private var mShowFilesCount: Int = 0

    /**
     * Remembers the archive that a failed password preview offered to decompress, so onDecompress
     * can act on it after the destination dialog closes.
     */
    private var mPreviewFileModel: FileItem2? = null

    /**
     * Id of the label the page currently points at. Zero means none, and queryLabels then fills it
     * with the first label's id.
     */
    private var mLabelId: Long = 0
    /**
     * Held so that a second decompress-destination dialog dismisses the first one before it
     * replaces it.
     */
    private var mDecompressFileDialog: Dialog? = null

    fun getMEndEditSignal(): MutableLiveData<Int> = mEndEditSignal

    /** The number of labels listed (the label header rows of the current state). */
    val labelCount: Long
        get() = (uiState.value?.getSelectableSize() ?: 0).toLong()

    /**
     * Keeps an empty file list for the base state and carries every wrapper row in allEntityList.
     * As a result, getWrapperList and getSelectableSize both see all rows, not just the selectable
     * ones.
     */
    class SelectionState(
        fileList: List<LabelEntityWrapper>, private val allEntityList: List<LabelEntityWrapper>, stateModel: ListStateHolder,
        selectedList: ArrayList<Int>, keyMap: HashMap<Int, FileItem2>
    ) :
        FileListState(fileList, stateModel, selectedList, keyMap) {

        // Counts the rows a user can select. For two labels each shown with two files and one
        // filler row, that is 8 rows and 2 selectable.
        fun getSelectableSize(): Int {
            var res = 0
            allEntityList.forEach { item ->
                if (item.itemType == 0 || item.itemType == 1 || item.itemType == 4) res++
            }
            return res
        }

        fun getSelectedSize(): Int {
            return selectedList.size
        }

        // Returns every row, including file and filler rows, never only the selectable ones.
        fun getWrapperList(): List<LabelEntityWrapper>? {
            return allEntityList
        }
    }

    /**
     * Counts all rows of the current state, including file and filler rows, and returns 0 before
     * any state has been posted.
     */
    override fun getRealFileSize(): Int {
        uiState.value?.let {
            return it.getWrapperList()?.size ?: 0
        }
        return 0
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return SelectionTracker.LAYOUT_TYPE.GRID
    }

    override fun onDelayedLoad() {
        Log.d(TAG, "Selection View Model loadData")
    }

    /**
     * Work runs on the IO dispatcher because the purge and queryLabels both read the database. The
     * final list arrives later, when updateUiData posts a new state and sets modeChanges to 1.
     */
    fun refreshUi(needCheckFileExist: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            // Removes label mappings whose files no longer exist before reading, so counts and
            // rows reflect only files on disk.
            if (needCheckFileExist) {
                deleteAllUnExistFile()
            }
            // Posts 0 while loading; updateUiData posts 1 once the new state is ready.
            modeChanges.postValue(0)
            queryLabels()
        }
    }

    /**
     * The new label is stored with zero counters and pin time and with the current time, and the
     * mode is set to 1 whether or not the insert succeeds.
     */
    fun addLabel(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val labelId = FileLabelDbHelper.insertLabel(
                FileLabel(0L, name, 0, 0, 0L, System.currentTimeMillis())
            )
            // A null id means the insert failed. In that case the current label is left unchanged
            // and the list is not refreshed.
            if (labelId != null) {
                setLabelId(labelId)
                refreshUi()
            } else {
                getMEndEditSignal().postValue(20)
            }
            changeListModeOnMain(1)
        }
    }

    /**
     * Switches to the main dispatcher because setSelectionMode is always called from the main
     * thread elsewhere in this class.
     */
    suspend fun changeListModeOnMain(mode: Int) {
        withContext(Dispatchers.Main) {
            setSelectionMode(mode)
        }
    }

    /**
     * Scans every mapping of every label and checks each path on disk. A mapping with a null path
     * is checked as an empty path, and File("").exists() is false, so such mappings are removed
     * too.
     */
    private suspend fun deleteAllUnExistFile() {
        val needDeleteFileList = arrayListOf<String>()
        FileLabelDbHelper.getAllLabels().forEach { item ->
            val labelFiles = FileLabelMappingDbHelper.getFileListByLabelId(item.id)
            labelFiles?.forEach {
                val path = it.filePath.orEmpty()
                if (!File(path).exists()) {
                    needDeleteFileList.add(path)
                }
            }
        }
        Log.d(TAG, "deleteAllUnExistFile ${needDeleteFileList.size}")
        // Skips the bulk delete when nothing is stale.
        if (needDeleteFileList.size > 0) {
            FileLabelMappingDbHelper.removeMappingFileByPaths(needDeleteFileList)
        }
    }

    /**
     * The selection is copied before launching, so later selection changes do not alter which
     * labels are removed.
     */
    fun doDeleteSelectedLabels() {
        val selectedList = getSelectItems()
        viewModelScope.launch(Dispatchers.IO) {
            for (item in selectedList) {
                // Deleting the current label resets mLabelId to 0, and the next queryLabels then
                // points it at the first remaining label.
                if (item.labelEntity.id == getLabelId()) {
                    setLabelId(0L)
                }
                // A database error on one label is logged and the loop goes on, so the other
                // selected labels are still removed.
                try {
                    FileLabelDbHelper.removeLabel(item.labelEntity)
                } catch (e: SQLiteException) {
                    Log.e(TAG, "deleteLabel:$e")
                }
            }
            changeListModeOnMain(1)
            refreshUi()
        }
    }

    /**
     * Only the first selected label is renamed; with no selection, the mode still returns to 1 and
     * the list still refreshes.
     */
    fun doChangeLabelName(newName: String) {
        val selectedList = getSelectItems()
        viewModelScope.launch(Dispatchers.IO) {
            if (selectedList.isNotEmpty()) {
                selectedList[0].let {
                    FileLabelDbHelper.renameLabel(it.labelEntity, newName)
                }
            }
            changeListModeOnMain(1)
            refreshUi()
        }
    }

    /**
     * Pins all selected labels if any of them is unpinned, and otherwise unpins all of them. The
     * outcome is reported as "1" for pin or "2" for unpin.
     */
    fun doPinLabel() {
        val selectedList = getSelectItems()
        viewModelScope.launch(Dispatchers.IO) {
            val isPin = checkNeedPin(selectedList)
            val nowTime = System.currentTimeMillis()
            for ((index, item) in selectedList.withIndex()) {
                try {
                    // Pinned labels get times that fall with selection order. With three labels
                    // and a now of 1000, they get 1003, 1002 and 1001, so the first one selected
                    // has the latest time.
                    item.labelEntity.pinTimestamp = if (isPin) nowTime + selectedList.size - index else 0L
                    FileLabelDbHelper.updateLabel(item.labelEntity)
                } catch (e: SQLiteException) {
                    Log.e(TAG, "pinLabel:$e")
                }
            }
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext, "label_file_select_operation",
                mutableMapOf(
                    Pair(
                        "label_operation",
                        if (isPin) "1" else "2"
                    )
                )
            )
            // The mode change must run on main. refreshUi then moves its own work back to IO.
            withContext(Dispatchers.Main) {
                setSelectionMode(1)
                refreshUi()
            }
        }
    }

    /**
     * Shares every mapped file of every selected label as one batch and does nothing if the
     * fragment is detached.
     */
    fun handleShareLabels(fragment: Fragment, sharedElementRect: Rect?) {
        val activity = fragment.activity ?: return
        val fileList = getLabelFileModels()
        val shareParam = FileActionShare.FileActionShareBean(
            fragment, fileList, activity, sharedElementRect
        )
        FileActionShare(shareParam).execute(object : FileShareObserver(activity) {
            override fun onActionDone(result: Boolean, data: Any?) {
                Log.d(TAG, "shareLabel onActionDone:$result ; $data")
            }
        })
    }

    /**
     * Runs the cloud-driver action over every mapped file of the selected labels and returns to
     * mode 1 when the action reports done. It returns early if the fragment is detached or no
     * state has been posted yet.
     */
    fun handleDeleteFiles(fragment: Fragment) {
        val activity = fragment.activity
        if (activity == null) {
            return
        }
        val selectList = uiState.value?.selectedList
        if (selectList == null) {
            return
        }
        val fileList = getLabelFileModels()
        val fileActionCloudDriver = FileActionCloudDriver(activity, fileList, activity)
        fileActionCloudDriver.execute(object : CloudDriverBase(activity) {
            override fun onActionDone(result: Boolean, data: Any?) {
                super.onActionDone(result, data)
                setSelectionMode(1)
            }
        })
    }

    /**
     * 获取选择页面展示的数据，加载图标
     */
    fun setUiData(data: List<FileLabel>?) {
        // Builds the rows on a second IO coroutine, so the caller returns before the new state is
        // posted.
        Log.d(TAG, "setUiData : data size=${data?.size}")
        viewModelScope.launch(Dispatchers.IO) {
            updateUiData(data)
        }
    }

    /**
     * Reads the database on the caller's thread, so callers run it from IO as refreshUi does.
     */
    fun queryLabels() {
        val labelFileList = FileLabelDbHelper.getAllLabels()
        // Keeps a non-zero current label even if that label is gone. Only a zero id falls back to
        // the first label in database order.
        if (mLabelId == 0L && labelFileList.isNotEmpty()) {
            mLabelId = labelFileList.firstOrNull()?.id ?: 0L
        }
        setUiData(labelFileList.toMutableList())
        OptimizeStatisticsUtil.reportCategoryFileCount(1012, labelFileList.size.toString())
    }

    /**
     * Builds the row list label by label. Each label adds a header, then up to mShowFilesCount
     * file rows in the browser's sort order, then filler rows for the unused slots. With
     * mShowFilesCount 4 and two visible files, a label gives 1 + 2 + 2 = 5 rows; with no visible
     * files, it gives the header alone.
     */
    fun findLabelWrappers(data: List<FileLabel>): MutableList<LabelEntityWrapper> {
        //将文件数据和标签数据拼接起来加载UI
        val newData = mutableListOf<LabelEntityWrapper>()
        val context = MyApplication.appContext
        // Uses the browser's saved sort mode, order and last mode, so label previews follow the
        // same order as the file browser.
        val sortMode = SortPrefs.getRecordSortMode(context, SortRecordModeFactory.getBrowserKey())
        val isDesc = SortPrefs.isOrderEnabled(SortRecordModeFactory.getBrowserKey())
        val lastSortMode = SortPrefs.getRecordSortMode(MyApplication.appContext, "browser_last")
        data.forEach { labelEntity ->
            val labelFileList = FileLabelMappingDbHelper.getFileListByLabelId(labelEntity.id)
            // Hides files that the display helper rejects. These hidden files also do not count
            // toward the header type or the shared file list.
            val labelFiles = labelFileList?.filter {
                FileDisplayHelper.shouldShow(it.filePath.orEmpty())
            }
            var fileList = ArrayList<FileItem2>()
            labelFiles?.forEach {
                fileList.add(DestPathHolder(it.filePath.orEmpty()))
            }
            // If no FileExtensionConfig factory is injected, the files stay in database order.
            Injector.injectFactory<FileExtensionConfig>()?.sortFiles(fileList, sortMode, lastSortMode, false, isDesc)
            // Drops entries without a path, since the file-row lookup below needs a non-null path.
            fileList = fileList.filterTo(ArrayList()) { it.mData != null }
            //先加入第一条样式
            val itemWrapper = LabelEntityWrapper(labelEntity)
            itemWrapper.labelFiles = labelFiles
            // Type 0 marks a label with visible files and type 1 an empty one; both count as
            // selectable.
            itemWrapper.itemType = if (labelFiles != null && labelFiles.size > 0) 0 else 1
            newData.add(itemWrapper)
            // A label whose visible files all lack paths keeps its type 0 header but gets no file
            // or filler rows.
            if (fileList.isNotEmpty()) {
                val showFiles =
                    if (fileList.size <= mShowFilesCount) fileList else fileList.subList(0, mShowFilesCount)
                showFiles.forEach { fileModel ->
                    val item = LabelEntityWrapper(labelEntity)
                    item.labelFiles = labelFiles
                    item.itemType = 2
                    // Each file row holds the mapping found by label id and path, and
                    // executeItemClickOnIO opens from that mapping.
                    item.labelFile = FileLabelMappingDbHelper.getFileByLabelIdAndPath(labelEntity.id, fileModel.mData!!)
                    newData.add(item)
                }
                //当筛选返回图标少于展示数量，需要补充一键添加
                if (showFiles.size < mShowFilesCount) {
                    // Filler rows pad each label that has files up to mShowFilesCount cells; a
                    // label without files gets none.
                    repeat(mShowFilesCount - showFiles.size) {
                        val item = LabelEntityWrapper(labelEntity)
                        item.labelFiles = labelFiles
                        item.itemType = 3
                        newData.add(item)
                    }
                }
            }
        }
        return newData
    }

    /**
     * In selection mode, a click toggles the selection. Otherwise it is debounced and only file
     * rows open anything, so header and filler clicks do nothing.
     */
    fun onLabelFileClick(activity: BaseVMActivity?, labelWrapper: LabelEntityWrapper) {
        if (isSelectionMode()) {
            doSelectClick(labelWrapper)
        } else {
            if (CommonUtils.isQuickClick(101)) {
                return
            }
            if (labelWrapper.itemType == 2) {
                executeItemClickOnIO(labelWrapper, activity)
            }
        }
    }

    /**
     * Opens a file row's mapped path, with the file existence check done off the main thread. A
     * folder goes to the file browser and a file goes to executeFileActionOrOpen; if the path is
     * missing, a toast is shown and nothing opens.
     */
    fun executeItemClickOnIO(
        labelWrapper: LabelEntityWrapper,
        activity: BaseVMActivity?
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val fileModel = FileItem2()
            fileModel.mData = labelWrapper.labelFile?.filePath
            // A mapping with no local type is treated as type 1.
            fileModel.localType = labelWrapper.labelFile?.localType ?: 1

            if (fileModel.isDir) {
                if (!File(fileModel.mData.orEmpty()).exists()) {
                    ToastUtils.showShort(R.string.toast_file_not_exist)
                    return@launch
                }
                if (activity != null) {
                    Injector.injectFactory<FileBrowserLauncher>()
                        ?.toFileBrowserActivity(activity, fileModel.mData)
                }
            } else {
                if (!File(fileModel.mData.orEmpty()).exists()) {
                    ToastUtils.showShort(R.string.toast_file_not_exist)
                    return@launch
                }
                if (activity != null) {
                    executeFileActionOrOpen(fileModel, activity)
                }
            }
        }
    }

    /**
     * Items with a localType other than 128 open directly as a recent file. For 128, the existence
     * checker gets the first try, and only when it returns false does the compressed preview run.
     */
    private suspend fun executeFileActionOrOpen(item: FileItem2, activity: BaseVMActivity) {
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "recent_file_open")
        if (item.localType != 128) {
            FileActionOpen.Companion.Builder(activity, item).setRecent(true).build()
                .execute(object : OpenCallback(activity) {
                    override fun onActionDone(result: Boolean, data: Any?) {
                        Log.d(TAG, "FileActionOpen onActionDone $result")
                    }
                })
            return
        }
        val result = FileExistChecker.checkExistAndOpen(activity, item)
        if (!result) {
            val decompressObserver = object : FileDecompressObserver(activity) {
                override fun onDismissed() {
                    Log.d(TAG, "FileActionOpen onActionReloadData")
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    Log.d(TAG, "FileActionOpen onActionDone $result")
                }

                override fun onCancelled() {
                    Log.d(TAG, "FileActionOpen onActionCancelled")
                }
            }
            // Handles the password preview outcome. On success, it restores the preview cache from
            // the map in the result pair and opens the compressed preview; on failure, it shows a
            // toast.
            val openObserver = object : PasswordDecompressObserver(activity) {
                override fun onDismissed() {
                    Log.d(TAG, "FileActionOpen onActionReloadData")
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    Log.d(TAG, "FileActionPreviewCompress onActionDone $result")
                    // Accepts only a Pair whose second value is a map or null, so any other
                    // payload opens nothing.
                    if (result && data is Pair<*, *>) {
                        val mutableMapPreview = data.second
                        if (mutableMapPreview == null || mutableMapPreview is Map<*, *>) {
                            PreviewCache.restoreCache(data.second as? Map<String?, Boolean?>)
                            Injector.injectFactory<PreviewApi>()
                                ?.openCompressPreview(activity, item.mData)
                        }
                    }
                    if (!result) ToastUtils.showShort(R.string.compress_preview_failed)
                }

                override fun onFinished() {
                    Log.d(TAG, "FileActionOpen onActionCancelled")
                }

                // On a preview error, stores the archive and offers a destination dialog. Choosing
                // a folder asks the activity for a path picker, and the neutral choice
                // decompresses next to the archive.
                override fun showErrorMessage(dest: String) {
                    setPreviewFileModel(item)
                    mDecompressFileDialog?.dismiss()
                    mDecompressFileDialog = ZipSelectFolderDialog.create(
                        activity,
                        false,
                        { _, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    if (activity is FileListCallback) {
                                        activity.showSelectPathDialog(10)
                                    }
                                }

                                DialogInterface.BUTTON_NEUTRAL -> {
                                    // With a null destination, onDecompress falls back to the
                                    // archive's parent folder.
                                    onDecompress(activity, null)
                                    setSelectionMode(1)
                                }

                                else -> {
                                    Log.d(TAG, "onSelectDecompressDest click ignore: $which")
                                }
                            }
                        },
                        "",
                        dest
                    )
                }
            }

            PreviewCompressController(activity.lifecycle, item, decompressObserver).execute(openObserver)
        }
    }

    /**
     * Flattens the mapped files of all selected labels into one list, keeping path and local type.
     * A label with duplicate paths or no files adds duplicates or nothing.
     */
    fun getLabelFileModels(): MutableList<FileItem2> {
        val fileList = mutableListOf<FileItem2>()
        val selectList = getSelectItems()
        selectList.forEach {
            it.labelFiles?.forEach { item ->
                val fileModel = FileItem2()
                fileModel.mData = item.filePath
                fileModel.localType = item.localType
                fileList.add(fileModel)
            }
        }
        return fileList
    }

    fun setPreviewFileModel(fileModel: FileItem2?) {
        this.mPreviewFileModel = fileModel
    }

    /**
     * Returns false only when no destination folder can be found. A single selected row of
     * localType 128 is decompressed first and clears the stored preview archive, so the second
     * block then finds nothing to do.
     */
    fun onDecompress(activity: ComponentActivity, destPath: String?): Boolean {
        val selectedList = getSelectItems()
        // if we choose a temporary file with multi-selected files, we must check there only one seclected item
        if (selectedList.size == 1 && selectedList[0].localType == 128) {
            selectedList[0].let {
                val dest = getDecompressDestPath(destPath, it)
                if (dest.isNullOrEmpty()) {
                    Log.d(TAG, "onDecompress failed: dir is null or empty.")
                    return false
                }
                doDecompressFile(activity, it, DestPathHolder(dest))
                setPreviewFileModel(null)
            }
        }

        // Handles the archive stored by the preview error dialog. Its full path becomes the
        // display name when the name is empty.
        getPreviewFileItem2()?.let {
            val dest = getDecompressDestPath(destPath, it)
            if (dest.isNullOrEmpty()) {
                Log.d(TAG, "onDecompress failed: dir is null or empty.")
                return false
            }
            val target = DestPathHolder(dest)
            if (TextUtils.isEmpty(it.displayName)) {
                it.displayName = it.mData
            }
            Log.d(TAG, "doDecompressFile displayName :${it.displayName}")
            doDecompressFile(activity, it, target)
            setPreviewFileModel(null)
        }
        return true
    }

    /**
     * Always runs the decompress action with its final flag set to true and returns to mode 1 when
     * the action reports done.
     */
    fun doDecompressFile(
        activity: ComponentActivity,
        sourceFile: FileItem2,
        destParentFile: FileItem2
    ) {
        val fileActionDecompress = FileActionDecompress(
            activity, sourceFile, destParentFile, true
        )
        fileActionDecompress.execute(
            object : FileDecompressObserver(activity) {
                override fun onDismissed() {
                    Log.d(TAG, "onDecompress onActionCancelled ")
                }

                override fun onActionDone(result: Boolean, data: Any?) {
                    Log.d(TAG, "onDecompress onActionDone $result")
                    setSelectionMode(1)
                }

                override fun onCancelled() {
                    Log.d(TAG, "onDecompress onActionCancelled ")
                }
            }
        )
    }

    /**
     * An explicit destination wins; otherwise the source's parent folder is used. For example,
     * "/sdcard/a/b.zip" gives "/sdcard/a". The result is null when there is no path or no parent.
     */
    fun getDecompressDestPath(destPath: String?, it: FileItem2): String? {
        var dest = destPath
        if (destPath.isNullOrEmpty()) {
            if (!it.mData.isNullOrEmpty()) {
                dest = it.mData?.let { it1 -> File(it1).parent }
            }
        }
        return dest
    }

    /**
     * A long press outside selection mode clears every check mark and enters mode 2. The pressed
     * label is then only added to the selection, never removed.
     */
    fun onLabelLongClick(labelWrapper: LabelEntityWrapper) {
        if (!isSelectionMode()) {
            setAllItemSelected(false)
            setSelectionMode(2)
        }
        selectLabel(labelWrapper)
    }

    /**
     * Posts from any thread. Observers get the state later, so uiState.value may still hold the
     * previous state right after this call.
     */
    fun setSelectionData(
        wrapperList: List<LabelEntityWrapper>,
        selectedKeyList: ArrayList<Int>,
        keyMap: HashMap<Int, FileItem2>
    ) {
        val stateData =
            SelectionState(
                mutableListOf(), wrapperList, mSelectionState,
                selectedKeyList, keyMap
            )
        uiState.postValue(stateData)
    }

    fun exitSelectMode(): Boolean {
        if (isSelectionMode()) {
            setAllItemSelected(false)
            setSelectionMode(1)
            return true
        }
        return false
    }

    /**
     * Rebuilds the rows and carries over only the selected keys that still match a row. A renamed
     * or deleted label therefore drops out of the selection.
     */
    fun updateUiData(data: List<FileLabel>?) {
        if (data != null && data.size > 0) {
            val tempSelectMap = HashMap<Int, FileItem2>()
            val tempData = findLabelWrappers(data)
            // All rows of a label share its name key, so the map keeps the label's last row. Each
            // of those rows holds the same label entity and file list.
            tempData.forEach {
                tempSelectMap[getLabelKey(it)] = it
            }
            val tempKeysMap = arrayListOf<Int>()
            val selectedMap = uiState.value?.selectedList
            if (selectedMap != null && selectedMap.size > 0) {
                uiState.value!!.selectedList.forEach {
                    if (tempSelectMap.containsKey(it)) {
                        tempKeysMap.add(it)
                    }
                }
            }
            setSelectionData(tempData, tempKeysMap, tempSelectMap)
        } else {
            setSelectionData(mutableListOf(), arrayListOf(), hashMapOf())
        }
        // Tells observers the load is done, matching the 0 posted by refreshUi.
        modeChanges.postValue(1)
    }

    /**
     * Works as a toggle. When every selectable row is already selected, it clears the selection;
     * otherwise it selects every header row. It must run on the main thread because it assigns
     * uiState.value directly.
     */
    fun selectAll() {
        val selectedList = uiState.value?.selectedList
        // Compares counts only. Two labels whose names share a hash give one key for two rows, so
        // this count can never reach the full total.
        if (selectedList?.size == uiState.value?.getSelectableSize()) {
            uiState.value?.selectedList?.clear()
            setAllItemSelected(false)
        } else {
            uiState.value?.selectedList?.clear()
            uiState.value?.getWrapperList()
                ?.forEach { item ->
                    if (item.itemType == 0 || item.itemType == 1 || item.itemType == 4) {
                        uiState.value?.selectedList
                            ?.add(getLabelKey(item))
                    }
                }
            setAllItemSelected(true)
        }
        // Sets the same object again so that observers see the mutated selection list.
        uiState.value = uiState.value
    }

    /**
     * Takes effect at the next rebuild, since rows are only padded or cut in findLabelWrappers.
     */
    fun setShowFilesCount(maxDetailFile: Int) {
        this.mShowFilesCount = maxDetailFile
    }

    /**
     * Sets the check mark on every row, file and filler rows included, without touching the
     * selected key list.
     */
    fun setAllItemSelected(selectAll: Boolean) {
        val value = uiState.value
        value?.let {
            val list = it.getWrapperList()
            list?.forEach { item ->
                item.isChecked = selectAll
            }
        }
    }

    /**
     * The key is the label name's hash, so labels with equal names, or names with equal hashes,
     * select together.
     */
    fun getLabelKey(fileLabelEntityWrapper: LabelEntityWrapper): Int {
        return fileLabelEntityWrapper.labelEntity.name.hashCode()
    }

    fun getPreviewFileItem2(): FileItem2? {
        return mPreviewFileModel
    }

    fun selectLabel(label: LabelEntityWrapper) {
        doSelectClick(label, false)
    }

    /**
     * Compares the count of selectable rows, not the selection, against the limit of 1000.
     */
    fun isLabelCountMax(): Boolean {
        uiState.value?.let {
            if (it.getSelectableSize() >= MAX_SELECT_COUNT_LIMIT) {
                return true
            }
        }
        return false
    }

    /** The selected label rows, in the order they were selected. */
    fun getSelectItems(): ArrayList<LabelEntityWrapper> = getSelectedFiles().filterIsInstanceTo(ArrayList())

    /** The name of the first selected label, the one a rename starts from; null when none is selected. */
    val selectedLabelName: String?
        get() = getSelectItems().firstOrNull()?.labelEntity?.name

    fun getSelectionState(): ListStateHolder {
        return mSelectionState
    }

    fun setLabelId(labelId: Long) {
        mLabelId = labelId
    }

    fun getLabelId(): Long {
        return mLabelId
    }

    /**
     * Adds up the file counts stored on each selected label, not the number of rows shown.
     */
    fun getSelectedFileCount(): Int {
        var count = 0
        getSelectItems().forEach {
            count += it.fileCount
        }
        return count
    }

    /**
     * Returns true when any item has a pin time of zero or less, and false for an empty list.
     */
    fun checkNeedPin(items: ArrayList<LabelEntityWrapper>): Boolean {
        // 如果有一个没有pin，就pin所有的，否则都unpin
        for (item in items) {
            if (item.labelEntity.pinTimestamp <= 0L) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing outside selection mode. A quick select toggles the key, while a non-quick
     * select only adds it. It writes uiState.value directly, so it must be called on the main
     * thread.
     */
    fun doSelectClick(labelEntityWrapper: LabelEntityWrapper, isQuickSelect: Boolean = true) {
        val value = uiState.value
        if (value != null && isSelectionMode()) {
            val labelId = getLabelKey(labelEntityWrapper)
            // 没有选中
            if (!value.selectedList.contains(labelId)) {
                value.selectedList.add(labelId)
                labelEntityWrapper.isChecked = true
            } else if (isQuickSelect) {
                //长按逻辑中选择状态不改变
                value.selectedList.remove(labelId)
                labelEntityWrapper.isChecked = false
            }
            // Setting the same state object again makes observers redraw the changed check marks.
            uiState.value = value
        }
    }

    /**
     * True for an empty selection, because checkNeedPin finds no unpinned label to pin.
     */
    fun isAllPinned(): Boolean {
        val items = getSelectItems()
        return !checkNeedPin(items)
    }
}
