/*
 * Keeps the label list state for a selectable grid and runs the label database work on the IO
 * dispatcher. Loading goes from reloadLabels to reportLabelCount, which reads all labels, and then
 * to setLabelList, which builds one LabelWrapper per label and posts a fresh LabelViewState
 * through selectionStateLive. Edits read that posted state back to find labels, so they rely on a
 * state having been posted first. modeChanges is set to 0 when a reload starts and to 1 once the
 * new state is posted.
 */
package ke

import android.database.sqlite.SQLiteException
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.oplus.dropdrag.SelectionTracker
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import category.MainCategoryItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.request.RequestExecutor
import entity.FileLabel
import app.sidebar2.SideCategoryBean

class MainLabelViewModel: SelectionViewModel() {

    /**
     * allEntityList holds every wrapper and drives the counts below; the list passed as fileList
     * is kept separately and may differ from it.
     */
    class LabelViewState(
        fileList: List<LabelWrapper>,
        val allEntityList: List<LabelWrapper>,
        stateModel: ListStateHolder,
        selectedList: ArrayList<Int>, keyMap: HashMap<Int, FileItem2>
    ) : FileListState(fileList, stateModel, selectedList, keyMap) {

        fun getEntityCount(): Int {
            return allEntityList.size
        }
    }

    companion object {

        private const val TAG = "MainLabelViewModel"
    }

    /**
     * One holder is reused by every state this model posts.
     */
    private val stateModel = ListStateHolder(MutableLiveData(1))

    val errorLiveData = MutableLiveData<Int?>()

    /**
     * Counts allEntityList of the last posted state, or returns 0 before any state exists.
     */
    override fun getRealFileSize(): Int {
        val state: LabelViewState? = this.selectionStateLive.getValue() as LabelViewState?
        return state?.allEntityList?.size ?: 0
    }

    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return SelectionTracker.LAYOUT_TYPE.GRID
    }

    override fun onDelayedLoad() {
        FileManagerLog.debugWithTag(TAG, "Selection View Model loadData")
    }

    fun addLabel(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val insertLabel =
                FileLabelDbHelper.insertLabel(
                    FileLabel(
                        0, name, 0, 0, 0, System.currentTimeMillis()
                    )
                )
            // A null insert result posts code 20 to errorLiveData instead of reloading.
            if (insertLabel != null) {
                reloadLabels()
            } else {
                errorLiveData.postValue(20)
            }
        }
    }

    /** Removes label mappings whose files no longer pass the check. */
    private suspend fun deleteUnExistFiles() {
        val list = ArrayList<String>()
        // Scans every mapping of every label; a mapping with a null path is never queued for
        // removal.
        for (fileLabel in FileLabelDbHelper.getAllLabels()) {
            FileLabelMappingDbHelper.getFileListByLabelId(fileLabel.id)?.forEach {
                if (!RequestExecutor.execute(it)) {
                    it.filePath?.let { path -> list.add(path) }
                }
            }
        }
        FileManagerLog.debugWithTag(TAG, "deleteAllUnExistFile ${list.size}")
        // Skips the database call when nothing was collected.
        if (list.size > 0) {
            FileLabelMappingDbHelper.removeMappingFileByPaths(list)
        }
    }

    fun deleteLabel(entry: FileLabel?) {
        // A null entry returns before any coroutine starts; an SQLiteException from the removal is
        // logged and swallowed.
        if (entry == null) {
            FileManagerLog.debugWithTag(TAG, "deleteLabel label entry is null, return!")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                FileLabelDbHelper.removeLabel(entry)
            } catch (e: SQLiteException) {
                FileManagerLog.errorWithTag(TAG, "deleteLabel:${e}")
            }
        }
    }

    fun buildLabelWrappers(data: List<FileLabel>): List<LabelWrapper> {
        val labelWrappers = mutableListOf<LabelWrapper>()
        for (fileLabel in data) {
            // Keeps only mappings that have a non-null path that FileDisplayHelper allows and that
            // exists on disk; a null mapping list leaves files null, so the wrapper counts 0.
            val fileList = FileLabelMappingDbHelper.getFileListByLabelId(fileLabel.id)?.filter { info ->
                info.filePath?.let { FileDisplayHelper.shouldShow(it) && File(it).exists() } == true
            }
            val labelWrapper = LabelWrapper(fileLabel)
            labelWrapper.files = fileList
            labelWrappers.add(labelWrapper)
            FileManagerLog.debugWithTag(TAG, "findLabelWrappers label:${fileLabel.name},fileList:${fileList?.size}")
        }
        return labelWrappers
    }

    /**
     * Returns true once the last posted state holds 1000 or more labels; with no state the count
     * is 0, so it returns false.
     */
    fun isLabelLimitReached(): Boolean {
        val state: LabelViewState? = this.selectionStateLive.getValue() as LabelViewState?
        return (if (state != null) state.getEntityCount() else 0) >= 1000
    }

    fun reloadLabels(reload: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            modeChanges.postValue(0)
            // Pruning runs first so that the wrappers built afterwards leave out the removed
            // mappings.
            if (reload) {
                deleteUnExistFiles()
            }
            reportLabelCount()
        }
    }

    /**
     * Runs the database read on the caller's thread; reloadLabels calls it from its IO coroutine.
     */
    fun reportLabelCount() {
        val allLabels = FileLabelDbHelper.getAllLabels()
        setLabelList(allLabels.toMutableList())
        OptimizeStatisticsUtil.reportCategoryFileCount(
            1012,
            allLabels.size.toString()
        )
    }

    fun postLabelState(
        wrapperList: List<LabelWrapper>,
        selectedKeyList: ArrayList<Int>,
        keyMap: HashMap<Int, FileItem2>
    ) {
        // Posts an empty fileList with all wrappers as allEntityList, so the counts come from
        // allEntityList.
        val labelViewState = LabelViewState(
            mutableListOf(), wrapperList, stateModel, selectedKeyList, keyMap
        )
        selectionStateLive.postValue(labelViewState)
    }

    fun saveEditedLabels(itemsBeanList: List<MainCategoryItem>) {
        viewModelScope.launch(Dispatchers.IO) {
            val labels = mutableListOf<FileLabel>()
            // The stamp drops by 1 ms per matched label, so the labels get strictly decreasing
            // lastUsedTime in list order: for three items starting at T they get T, T-1 and T-2.
            var currentTimeMillis = System.currentTimeMillis()
            for (itemsBean in itemsBeanList) {
                // Looks up the label whose id equals the item's dataSize in the last posted state;
                // items with no match are skipped and do not use up a timestamp.
                val labelEntry =
                    (this@MainLabelViewModel.selectionStateLive.getValue() as LabelViewState?)?.allEntityList?.find { wrapper ->
                        wrapper.label.id == itemsBean.dataSize
                    }?.label
                if (labelEntry != null) {
                    labelEntry.lastUsedTime = currentTimeMillis
                    labelEntry.useCount = 0
                    labels.add(labelEntry)
                    currentTimeMillis--
                }
            }
            try {
                FileLabelDbHelper.saveLabels(labels)
            } catch (throwable: Throwable) {
                FileManagerLog.errorWithTag(TAG, "saveEditLabelData:${throwable}")
            }
        }
    }

    fun saveLabelCategories(labelCategoryList: ArrayList<SideCategoryBean>) {
        viewModelScope.launch(Dispatchers.IO) {
            val labels = mutableListOf<FileLabel>()
            var currentTimeMillis = System.currentTimeMillis()
            for (itemsBean in labelCategoryList) {
                // Items with a null badge are skipped and use no timestamp; the badge object
                // itself is updated and saved.
                itemsBean.badge?.apply {
                    lastUsedTime = currentTimeMillis
                    useCount = 0
                    labels.add(this)
                    currentTimeMillis--
                }
            }
            try {
                FileLabelDbHelper.saveLabels(labels)
            } catch (throwable: Throwable) {
                FileManagerLog.errorWithTag(TAG, "saveEditLabelData:${throwable}")
            }
        }
    }

    fun setLabelList(list: List<FileLabel>?) {
        // Null or empty input posts an empty state, and in either case the selection starts empty.
        if (list?.isNotEmpty() == true) {
            val labelWrappers = buildLabelWrappers(list)
            postLabelState(labelWrappers, arrayListOf(), hashMapOf())
        } else {
            postLabelState(mutableListOf(), arrayListOf(), hashMapOf())
        }
        // Signals the end of loading after the state is posted, matching the 0 posted in
        // reloadLabels.
        modeChanges.postValue(1)
    }
}
