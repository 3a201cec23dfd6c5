/*
 * Backs the label card settings panel. It records the card's widget code and the label bound on
 * entry, lists all labels, and loads the selected label's name with up to four sorted file
 * previews on the IO dispatcher, publishing them through LiveData. Selecting a label updates
 * selectedLabelId at once and then reloads details. Saving compares the selection with the label
 * bound on entry, then removes the old binding or switches to the new one in the shared
 * LabelCardWidgetCodeUtils store. One of the two setters must run first, since saving relies on
 * the widget code and original label they fill.
 */
package com.oplus.filemanager.cardwidget.label.dialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabel
import entity.FileLabelMapping
import app.filelist.BaseViewModel
import app.filelist.FileItem2
import app.fileinfo.DestPathHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.labelcard.LabelCardWidgetCodeUtils
import app.labelcard.data.LabelCardData
import carddata.LabelCardData2
import labeldata.LabelItem
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory

class LabelCardSettingViewModel : BaseViewModel() {

    private val cardLabelStore = LabelCardWidgetCodeUtils.instance

    /** 当前卡片绑定的 widgetCode */
    private var cardWidgetCode: String = ""

    /** 进入设置时卡片已绑定的标签 ID（0 表示无标签） */
    private var originLabelId: Long = 0L
    private var isFromWidgetCode = false

    /** 当前选中的标签 ID（0 表示无标签） */
    val selectedLabelId = MutableLiveData<Long?>()

    /** 当前选中标签的名称 */
    val labelNameLiveData = MutableLiveData<String>()

    /**
     * 当前选中标签的文件预览；first 为该标签的文件总数，second 为预览文件列表。
     */
    val filesLiveData = MutableLiveData<Pair<Int, List<FileItem2>>>()

    /** 全量标签列表 */
    val labelListLiveData = MutableLiveData<MutableList<LabelItem>>()

    /**
     * Handle to the running detail load, replaced on each call to loadLabelDetails.
     */
    private var loadDetailsJob: Job? = null

    // ─────────────────────────────────────────────────────────────────
    //  全量标签列表
    // ─────────────────────────────────────────────────────────────────

    /** 从 FileLabelDbHelper 加载全量标签列表 */
    fun loadLabelList() {
        viewModelScope.launch(Dispatchers.IO) {
            val labels = buildLabelList()
            labelListLiveData.postValue(labels)
        }
    }

    /** 在当前线程构建并返回全量标签列表（须在异步线程调用） */
    private fun buildLabelList(): MutableList<LabelItem> {
        val labels: List<FileLabel> = FileLabelDbHelper.getAllLabels()
        val result = mutableListOf<LabelItem>()
        // A null label name becomes an empty string; the label is still listed.
        labels.forEach { entry -> result.add(LabelItem(entry.id, entry.name ?: "")) }
        return result
    }

    // ─────────────────────────────────────────────────────────────────
    //  标签预览
    // ─────────────────────────────────────────────────────────────────

    /** 异步加载单个标签的名称与文件预览 */
    fun loadLabelDetails(labelId: Long) {
        // Cancelling the previous load keeps an older, slower query from posting after a newer
        // selection.
        loadDetailsJob?.cancel()
        loadDetailsJob = viewModelScope.launch {
            val labelCardData = withContext(Dispatchers.IO) { queryLabelCardData(labelId) }
            // Posts the id from the query result, not the requested one, so a label that no longer
            // exists resets the selection to 0.
            selectedLabelId.postValue(labelCardData.labelId)
            labelNameLiveData.postValue(labelCardData.labelName)
            filesLiveData.postValue(Pair(labelCardData.fileCount, labelCardData.files ?: emptyList()))
        }
    }

    /** 在当前线程查询标签名 + 文件列表（须在异步线程调用） */
    private fun queryLabelCardData(labelId: Long): LabelCardData2 {
        // A missing label yields an empty result with id 0, the same as no label.
        val labelEntry: FileLabel = FileLabelDbHelper.getLabelById(labelId) ?: run {
            FileManagerLog.errorWithTag(TAG, "queryLabelCardData no label")
            val amount = 0
            return LabelCardData2(0L, "", amount, emptyList())
        }
        val id: Long = labelEntry.id
        val entryName: String = labelEntry.name ?: ""

        val allMappings: List<FileLabelMapping>? =
            FileLabelMappingDbHelper.getFileListByLabelId(id)
        if (allMappings.isNullOrEmpty()) {
            FileManagerLog.errorWithTag(TAG, "queryLabelCardData label $id files is empty")
            return LabelCardData2(id, entryName, 0, emptyList())
        }
        val totalSize: Int = allMappings.size
        // 最多取前 4 个文件作为预览
        val previewItemCount: Int = Math.min(totalSize, 4)
        val previewMappings = allMappings

        val previewItems: MutableList<FileItem2> =
            ArrayList<FileItem2>(previewMappings.size)
        // Every mapping becomes an item and is sorted before the first four are taken, so the
        // preview holds the first files in sort order rather than the first rows returned.
        for (m in previewMappings) {
            val item = FileItem2()
            val destPathHolder = DestPathHolder(m.filePath)
            item.fileName = destPathHolder.fileName
            item.filePath = destPathHolder.filePath
            item.fileType = destPathHolder.fileType
            item.fileSize = destPathHolder.fileSize
            item.dateModified = destPathHolder.dateModified
            previewItems.add(item)
        }
        sortFiles(previewItems)
        return LabelCardData2(id, entryName, totalSize, previewItems.take(previewItemCount))
    }

    /** 按标签页的排序设置对文件列表排序 */
    private fun sortFiles(files: MutableList<FileItem2>) {
        val context = MyApplication.getContext()
        // The label page's record sort mode and order flag, plus the record mode stored under
        // browser_last, are all passed to SortHelper.sortWithLabels.
        val recordSort: Int = SortPrefs.getRecordSortMode(
            context,
            SortRecordModeFactory.getLabelKey()
        )
        val labelOrderEnabled: Boolean = SortPrefs.isOrderEnabled(SortRecordModeFactory.getLabelKey())
        val browserRecordMode: Int =
            SortPrefs.getRecordSortMode(MyApplication.getContext(), "browser_last")
        SortHelper.sortWithLabels(
            files,
            recordSort,
            browserRecordMode,
            false,
            labelOrderEnabled
        )
    }

    // ─────────────────────────────────────────────────────────────────
    //  卡片绑定：保存选择的标签
    // ─────────────────────────────────────────────────────────────────

    /**
     * 保存逻辑：
     *   - 选中标签与进入时一致 → 忽略本次保存，不调用DB
     *   - 选中标签为 0 → deleteCardLabel 删除该卡片与原标签的关联（"无标签"）
     *   - 其他 → switchLabel 保存绑定
     */
    fun saveLabelCardMapping() {
        // A null selection is treated as 0, the no-label id.
        val selectLabelId = selectedLabelId.value ?: 0L

        // Example: entering with label 3 and saving 3 does nothing; entering with 0 and choosing 0
        // also returns here.
        if (originLabelId == selectLabelId) {
            FileManagerLog.errorWithTag(TAG, "saveLabelCardMapping 标签无修改")
            return
        }

        if (isEmptyLabelId(selectLabelId)) {
            FileManagerLog.errorWithTag(
                TAG,
                "saveLabelCardMapping 选择无标签，删除关联 $cardWidgetCode -> $originLabelId"
            )
            // Removes the binding to the label the card had on entry, e.g. 3, because the
            // selection is now 0.
            cardLabelStore.deleteCardLabel(cardWidgetCode, originLabelId)
        } else {
            cardLabelStore.switchLabel(cardWidgetCode, selectLabelId)
        }
    }

    /**
     * 选中某个标签，并加载该标签的文件预览。
     */
    fun selectLabel(labelId: Long) {
        FileManagerLog.debugWithTag(TAG, "selectLabel -> id = $labelId ; labelId = ${selectedLabelId.value.toString()}")
        val currentId = selectedLabelId.value
        // Reselecting the current label does not restart the detail load.
        if (currentId != null && currentId == labelId) {
            FileManagerLog.errorWithTag(TAG, "selectLabel 标签无修改")
            return
        }
        // Uses setValue, so this must be called on the main thread; observers see the new id
        // before its details arrive.
        selectedLabelId.value = labelId
        loadLabelDetails(labelId)
    }

    fun getLabelIdForCard(widgetCode: String): Long {
        val labelCardData: LabelCardData? = cardLabelStore.getCacheByWidgetCode(widgetCode)
        // Returns 0 when the store has no cache entry for this widget code.
        return labelCardData?.labelId ?: 0L
    }

    fun setCardWidgetCode(cardType: Int, cardId: Int, hostId: Int) {
        // Example: type 1, id 5, host -1 gives "1&5&-1".
        this.cardWidgetCode = "$cardType&$cardId&$hostId"
        this.isFromWidgetCode = false
        originLabelId = getLabelIdForCard(cardWidgetCode)
        FileManagerLog.errorWithTag(TAG, "setCardWidgetCode card:${cardWidgetCode} label:${originLabelId}")
        // The original and selected ids both start at the bound label, so saving without a change
        // does nothing.
        selectedLabelId.value = originLabelId
        loadLabelDetails(originLabelId)
    }

    fun setWidgetCode(widgetCode: String) {
        this.cardWidgetCode = widgetCode
        this.isFromWidgetCode = true
        originLabelId = getLabelIdForCard(widgetCode)
        FileManagerLog.errorWithTag(TAG, "setWidgetCode card:${cardWidgetCode} label:${originLabelId}")
        selectedLabelId.value = originLabelId
        loadLabelDetails(originLabelId)
    }

    companion object {
        private const val TAG = "LabelCardSettingVM"

        /** 标签是否为空 */
        fun isEmptyLabelId(labelId: Long?): Boolean {
            return labelId == null || labelId == 0L
        }
    }
}
