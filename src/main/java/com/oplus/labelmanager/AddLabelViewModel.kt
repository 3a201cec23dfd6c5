/*
 * Drives a label-picking screen for one or more files. initLabelData loads, on the IO dispatcher,
 * the labels the files share, the recommended labels and all labels, and posts them to
 * selectionState as a LabelSelectionState. mapFilesToLabels later saves the chosen names by
 * comparing them with labelNames, so initLabelData must run first to fill that baseline. Saving
 * validates new names, creates labels, binds and unbinds files, and reports progress and outcome
 * as integer codes on stateLiveData. loadAllLabels and searchLabels replace only the other-labels
 * list of the current state and repost it.
 */
package com.oplus.labelmanager

import android.database.sqlite.SQLiteException
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.filelist.FileItem
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import app.recommend.label.RecommendLabelProvider
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.MediaDurationUtil
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.dropdrag.SelectionTracker
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import entity.FileLabel
import entity.FileLabelMapping
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

/**
 * 添加/修改/批量添加标签的ViewModel
 */
internal class AddLabelViewModel : SelectionViewModel() {
    /**
     * The VAR_ codes are posted to stateLiveData: 1 when work starts, 2 when done or nothing
     * changed, 3 when the label count limit is hit, 4 when a name is too long, 5 when a name has
     * illegal characters, and 6 on a database error.
     */
    companion object {
        private const val VAR_ONE = 1
        private const val VAR_TWO = 2
        private const val VAR_THREE = 3
        private const val VIEW_MODE = 0
        private const val VAR_FOUR = 4
        private const val VAR_FIVE = 5
        private const val VAR_SIX = 6
        /**
         * Compared with the number of labels already in the database plus the labels about to be
         * created.
         */
        private const val MAX_LABEL_COUNT = 1000
        /**
         * A new name must pass both limits: length counts UTF-16 units and size counts UTF-8
         * bytes. For example, 32 Chinese characters are 32 units and 96 bytes, so they pass, while
         * 33 ASCII letters fail on length.
         */
        private const val MAX_LABEL_LENGTH = 32
        private const val MAX_LABEL_SIZE = 164
    }

    /**
     * 共同标签列表
     */

    val labelNames = arrayListOf<String>()
    /**
     * Carries the VAR_ codes and is written with postValue, so IO coroutines can update it.
     */
    val stateLiveData = MutableLiveData<Int>()

    private val fileLabelRepository = RecommendLabelProvider()

    /**
     * 选中的文件标识的集合
     */
    var selectedFilePaths: List<FileItem> = ArrayList()
        /**
         * initLabelData assigns this only while it is empty, so later calls keep the first file
         * list.
         */
        private set


    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE = SelectionTracker.LAYOUT_TYPE.GRID

    /**
     * Returns 0 when no state has been posted yet.
     */
    override fun getRealFileSize(): Int = selectionState.value?.fileList?.size ?: 0

    val spanCount: Int
        get() = VIEW_MODE

    override fun onDelayedLoad() {
    }

    /**
     * The shared labels are handed to FileListState as its list. otherLabels is mutable because
     * loadAllLabels and searchLabels swap it on the existing instance.
     */
    class LabelSelectionState(
        val inputLabels: List<LabelItemHolder>,
        val recommendedLabels: List<LabelItemHolder>,
        var otherLabels: List<LabelItemHolder>,
        stateModel: ListStateHolder = ListStateHolder(MutableLiveData(1)),
        selectedList: ArrayList<Int> = ArrayList(),
        keyMap: HashMap<Int, FileItem> = HashMap()
    ) :
        FileListState(
            inputLabels,
            stateModel,
            selectedList,
            keyMap
        ) {
        /**
         * Set to true by publishLabelState and cleared once loadAllLabels or searchLabels has
         * filled otherLabels.
         */
        var loading: Boolean = false
    }

    /**
     * 判断两个list是否不同，当出现添加新标签或者删除某个已有标签的情况，返回true
     */
    fun isLabelListChanged(
        originalLabels: List<String>,
        newLabels: List<String>
    ) = originalLabels.size != newLabels.size || !newLabels.all {
        // Order is ignored: ["a","b"] against ["b","a"] has the same size and every name is
        // contained, so the result is false. ["a"] against ["a","c"] differs in size, so the
        // result is true.
        originalLabels.contains(it)
    }

    /**
     * A null list yields an empty mutable list.
     */
    private fun List<FileLabel>?.toLabelItems(): MutableList<LabelItemHolder> {
        val list = mutableListOf<LabelItemHolder>()
        this?.forEach {
            list.add(LabelItemHolder(it))
        }
        return list
    }

    /**
     * The label object is changed in memory before the update. An SQLiteException is only logged,
     * so the save in mapFilesToLabels carries on.
     */
    private fun increaseLabelUseCount(existedLabel: FileLabel) {
        existedLabel.useCount += 1
        existedLabel.lastUsedTime = System.currentTimeMillis()
        try {
            FileLabelDbHelper.updateLabel(existedLabel)
        } catch (e: SQLiteException) {
            FileManagerLog.errorWithTag(
                "AddLabelViewModel",
                "increaseFileLabelUseCountByOneAndUpdateLastUsedTime :$e"
            )
        }
    }

    fun initLabelData(fileList: List<FileItem>) {
        if (selectedFilePaths.isEmpty()) {
            selectedFilePaths = fileList
        }
        viewModelScope.launch(Dispatchers.IO) {
            val filePathArray = selectedFilePaths.map {
                it.filePath.orEmpty()
            }
            val commonLabels = mutableListOf<FileLabel>()
            val recommendLabels = mutableListOf<FileLabel>()
            val otherLabels = mutableListOf<FileLabel>()
            // The three queries run in order. If one throws, the remaining lists stay empty and
            // whatever was loaded is still published.
            try {
                commonLabels.addAll(FileLabelMappingDbHelper.getCommonLabelIdsByPaths(filePathArray) ?: mutableListOf())
                //推荐标签
                recommendLabels.addAll(fileLabelRepository.getTopRecommendLabels(filePathArray))
                //其他标签
                otherLabels.addAll(FileLabelDbHelper.getAllLabels())
            } catch (e: SQLiteException) {
                FileManagerLog.errorWithTag("AddLabelViewModel", "initData $e")
            }
            // Replaced wholesale, so the baseline always matches the most recent load.
            labelNames.clear()
            labelNames.addAll(commonLabels.mapNotNull {
                it.name
            })
            publishLabelState(commonLabels, recommendLabels, otherLabels)
        }
    }

    /**
     * Builds one mapping per file, skipping files already bound to the label, then writes them all
     * in a single batch, which may be empty.
     */
    fun insertFileLabels(existedLabel: List<FileItem>, label: FileLabel) {
        val labelMappings = arrayListOf<FileLabelMapping>()
        existedLabel.forEach {
            val fileLabelMapping = FileLabelMapping(
                0,
                label.id,
                it.filePath.orEmpty(),
                it.fileType,
                it.fileName.orEmpty(),
                MediaDurationUtil.getMediaDuration(it),
                System.currentTimeMillis()
            )
            //插入之前先确定是否已经存在该条绑定关系了
            if (FileLabelMappingDbHelper.getFileByLabelIdAndPath(fileLabelMapping.labelId, fileLabelMapping.filePath.orEmpty()) == null) {
                labelMappings.add(fileLabelMapping)
            }
        }
        FileLabelMappingDbHelper.insertFileLabelMappingEntities(labelMappings)
    }

    /**
     * Posts 1, then returns early with 2 when nothing changed. Otherwise it validates and then
     * writes, posting 2 on success or 3, 4, 5 or 6 on failure.
     */
    fun mapFilesToLabels(labelNames: List<String>, filePaths: List<FileItem>) {
        FileManagerLog.debugWithTag(
            "AddLabelViewModel",
            "mappingFileToLabel labelNames $labelNames filePaths $filePaths"
        )
        viewModelScope.launch(Dispatchers.IO) {
            stateLiveData.postValue(VAR_ONE)
            // For example, with baseline ["work"] and a choice of ["work"], nothing is written and
            // 2 is posted.
            if (!isLabelListChanged(this@AddLabelViewModel.labelNames, labelNames)) {
                stateLiveData.postValue(VAR_TWO)
                return@launch
            }
            if (fileLabelRepository.containsLabelName(labelNames)) {
                StatisticsUtils.statisticsCommonEvent(
                    MyApplication.context,
                    "label_choose_ai"
                )
            }
            //原有的标签列表
            val removeLabelNames = arrayListOf<String>()
            val newLabels = arrayListOf<String>()
            val existedLabels = arrayListOf<FileLabel>()
            // Baseline names missing from the new choice are the ones whose mappings get removed.
            this@AddLabelViewModel.labelNames.forEach {
                if (!labelNames.contains(it)) {
                    removeLabelNames.add(it)
                }
            }
            //区分新建的标签和已经存在的标签
            labelNames.forEach {
                // Only names without an existing label row go to newLabels, so only those are
                // checked against the count and name rules.
                val label = FileLabelDbHelper.getLabelByName(it)
                if (label == null) {
                    newLabels.add(it)
                } else {
                    existedLabels.add(label)
                }
            }
            //检查已经存在的标签数，以及要新建的标签数，这两个数目之和如果超过最大限制，给出提示
            val currentLabelCount = FileLabelDbHelper.getAllLabels().size
            // For example, 998 existing labels plus 3 new ones is 1001, which is over 1000, so 3
            // is posted and nothing is saved.
            if (currentLabelCount + newLabels.size > MAX_LABEL_COUNT) {
                FileManagerLog.warnWithTag(
                    "AddLabelViewModel",
                    "currentLabelCount = $currentLabelCount, newLabels.size = ${newLabels.size}, will reach max value, can not be saved"
                )
                stateLiveData.postValue(VAR_THREE)
                return@launch
            }
            // 检查标签名是否超出长度限制
            newLabels.forEach {
                // Every check runs before any write, so the first rejected name ends the coroutine
                // with the database untouched.
                if (it.length > MAX_LABEL_LENGTH || it.toByteArray(StandardCharsets.UTF_8).size > MAX_LABEL_SIZE) {
                    FileManagerLog.warnWithTag("AddLabelViewModel", "$it reach max length, can not be saved")
                    stateLiveData.postValue(VAR_FOUR)
                    return@launch
                }
                // 检查标签名是否存在非法字符
                if (EmojiUtils.hasIllegalFileNameChar(it) || isInvalidFileName(it)) {
                    FileManagerLog.warnWithTag("AddLabelViewModel", "$it has invalid symbol, can not be saved")
                    stateLiveData.postValue(VAR_FIVE)
                    return@launch
                }
            }
            // Writes happen in this order: create new labels, bind existing ones and raise their
            // use count, then unbind removed ones. An SQLiteException from any of them ends with
            // code 6.
            try {
                // 创建新标签，将新标签和文件绑定
                newLabels.forEach {
                    createLabelForFiles(it, filePaths)
                }
                // 绑定已经存在的标签和文件
                existedLabels.forEach { label ->
                    insertFileLabels(filePaths, label)
                    increaseLabelUseCount(label)
                }
                // 删除取消选中的标签和文件的绑定关系
                removeLabelNames.forEach {
                    // A name whose label no longer exists returns null, and attachLabelToFiles
                    // skips it.
                    val label = FileLabelDbHelper.getLabelByName(it)
                    attachLabelToFiles(label, filePaths)
                }
                reportLabelTypeCount(filePaths, labelNames)
                stateLiveData.postValue(VAR_TWO)
            } catch (e: SQLiteException) {
                FileManagerLog.errorWithTag("AddLabelViewModel", "mappingFileToLabel:$e")
                stateLiveData.postValue(VAR_SIX)
            }
        }
    }

    /**
     * Each file is bound without an existence check, since the label row was just inserted.
     */
    fun createLabelForFiles(labelName: String, filePaths: List<FileItem>) {
        val fileLabel = FileLabel(0, labelName, 0, 1, 0, System.currentTimeMillis())
        // A null insert result raises an SQLiteException, so no mappings are written.
        val labelId = FileLabelDbHelper.insertLabel(fileLabel) ?: throw SQLiteException("insertLabel returned null for $labelName")
        val labelMappings = arrayListOf<FileLabelMapping>()
        filePaths.forEach { fileItem ->
            labelMappings.add(
                FileLabelMapping(
                    0,
                    labelId,
                    fileItem.filePath.orEmpty(),
                    fileItem.fileType,
                    fileItem.fileName.orEmpty(),
                    MediaDurationUtil.getMediaDuration(fileItem),
                    System.currentTimeMillis()
                )
            )
        }
        FileLabelMappingDbHelper.insertFileLabelMappingEntities(labelMappings)
    }

    // 删除标签与这些文件的绑定关系
    fun attachLabelToFiles(label: FileLabel?, filePaths: List<FileItem>) {
        // Removes this label's mapping for each file path; a null label removes nothing.
        if (label != null) {
            val labelId = label.id
            filePaths.forEach {
                FileLabelMappingDbHelper.removeMappingByIdAndPath(labelId, it.filePath.orEmpty())
            }
        }
    }

    /**
     * Null lists become empty ones. postValue lets this run from the IO coroutine in
     * initLabelData.
     */
    fun publishLabelState(
        commonLabels: List<FileLabel>?, recommendLabels: List<FileLabel>?,
        otherLabels: List<FileLabel>?
    ) {
        val value = LabelSelectionState(
            commonLabels.toLabelItems(),
            recommendLabels.toLabelItems(),
            otherLabels.toLabelItems()
        ).apply {
            loading = true
        }
        selectionState.postValue(value)
    }

    /**
     * Changes the current state object in place and then reposts it. With no state, nothing
     * changes and nothing is posted.
     */
    fun loadAllLabels() {
        viewModelScope.launch(Dispatchers.IO) {
            (selectionState.value as LabelSelectionState?)?.let {
                val otherLabels = FileLabelDbHelper.getAllLabels()
                it.otherLabels = otherLabels.toLabelItems()
                it.loading = false
            }
            refreshLabelState()
        }
    }

    /**
     * 模糊查询标签
     */
    fun searchLabels(keyword: String) {
        // Same flow as loadAllLabels, but otherLabels holds only the labels returned by
        // getLabelsByNameFuzzy for the keyword.
        viewModelScope.launch(Dispatchers.IO) {
            (selectionState.value as LabelSelectionState?)?.let {
                val labels = FileLabelDbHelper.getLabelsByNameFuzzy(keyword)
                it.otherLabels = labels.toLabelItems()
                it.loading = false
            }
            refreshLabelState()
        }
    }

    /**
     * Reposts the same instance so observers see the in-place changes.
     */
    fun refreshLabelState() {
        val curState = (selectionState.value as LabelSelectionState?)
        curState?.apply {
            selectionState.postValue(this)
        }
    }

    private fun isInvalidFileName(filename: String): Boolean {
        if (filename == "." || filename == "..") {
            return true
        }

        // The class holds a backslash, / * : ? < > | and a double quote, so "a/b" or "x?" match
        // and count as invalid.
        val fileNameInvalidCharPattern = Pattern.compile(".*[\\\\/*:?<>|\"]+?.*")
        return fileNameInvalidCharPattern.matcher(filename).matches()
    }

    /**
     * Sends one event per file, each carrying the total number of chosen labels.
     */
    fun reportLabelTypeCount(filePaths: List<FileItem>, labelNames: List<String>) {
        filePaths.forEach {
            StatisticsUtils.statisticsMapEvent(
                MyApplication.context,
                "label_file_type_count",
                hashMapOf(
                    "label_file_type" to StatisticsUtils.getCategoryCode(it.fileType),
                    "label_file_labels_count" to labelNames.size.toString()
                )
            )
        }
    }

    /**
     * Sends "2" for a multi-file cancel and "1" otherwise.
     */
    fun reportCancelLabel(isMuilti: Boolean) {
        StatisticsUtils.statisticsMapEvent(
            MyApplication.context,
            "label_cancel_file",
            hashMapOf(
                "label_cancel_file" to (if (isMuilti) "2" else "1")
            )
        )
    }

    //删除选中文件的指定标签
    fun loadLabelsForFiles(fileList: List<FileItem>, isMulti: Boolean) {
        // Posts 1 before the coroutine starts, and 2 only after the removal finishes.
        stateLiveData.postValue(VAR_ONE)
        launchSafely {
            withContext(Dispatchers.IO) {
                // Files with a null path are dropped; the mappings stored for the remaining paths
                // are removed whatever their label.
                val paths = fileList.mapNotNull { it.filePath }
                FileLabelMappingDbHelper.removeMappingFileByPaths(paths)
            }
            stateLiveData.postValue(VAR_TWO)
        }
        reportCancelLabel(isMulti)
    }
}
