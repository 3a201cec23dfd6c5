package com.velvatra.compresspreview.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import app.fileops.path.FilePathHelper
import app.preview.PreviewCache
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.fileoperate.compress.CompressErrorHelper
import com.velvatra.fileoperate.decompress.BaseDecompressFile
import com.velvatra.fileoperate.decompress.FileActionDecompress
import com.velvatra.fileoperate.decompress.FileDecompressObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The archive preview's list: the entries of one directory inside the archive (keys of the entry
 * map are "" for the root and "dir/", "dir/sub/" below it), the path inside it and the selection.
 */
class CompressPreviewViewModel : SelectionViewModel() {

    /** Where the list stands: the directory inside the archive and the scroll to restore there. */
    class PositionState(var pathName: String, var position: Int = 0, var offset: Int = 0)

    /** One directory's entries with the selected keys. */
    class UiState(
        fileList: List<BaseDecompressFile>,
        listStateHolder: ListStateHolder,
        selectedList: ArrayList<Int>,
        keyMap: HashMap<Int, FileItem2>,
    ) : FileListState(fileList, listStateHolder, selectedList, keyMap) {
        val listStateHolder get() = stateModel
    }

    val listStateHolder = ListStateHolder(MutableLiveData(MODE_IDLE))
    val uiStateLive = MutableLiveData<UiState>()
    val positionLive = MutableLiveData<PositionState>()

    /** Set while a saved scroll position waits to be applied by the list. */
    var scrollPending = false

    /** Whether the last move went into a directory (the list slides in from the right). */
    var isSlideRight = true

    var mPathHelp: FilePathHelper? = null
    val pathHelper: FilePathHelper? get() = mPathHelp

    val isEditMode: Boolean get() = listStateHolder.getListModel().value == MODE_SELECT

    private var archivePath: String? = null
    private var entryMap: Map<*, *>? = null
    private var currentDir = ""

    /** The scroll of each directory left by opening one of its subdirectories. */
    private val savedPositions = ArrayList<PositionState>()

    fun setPathHelper(helper: FilePathHelper?) {
        mPathHelp = helper
    }

    /**
     * Lists the archive at [path]: its entry map is the one the preview left in [PreviewCache],
     * else it is read again here. [fromRoot] starts at the archive's root.
     */
    fun loadPreview(activity: BaseVMActivity?, path: String, fromRoot: Boolean) {
        val cached = PreviewCache.takeCache()
        viewModelScope.launch {
            val map = if (cached != null && path == archivePath) {
                cached
            } else {
                cached ?: withContext(Dispatchers.IO) { readEntries(path) }
            }
            archivePath = path
            entryMap = map
            if (fromRoot || !containsDir(currentDir)) {
                currentDir = ""
                savedPositions.clear()
            }
            listStateHolder.updateInitState(true)
            showDir(currentDir, PositionState(currentDir))
        }
    }

    /** The same as [loadPreview], as the file preview pane calls it. */
    fun loadArchive(activity: BaseVMActivity?, path: String, fromRoot: Boolean) =
        loadPreview(activity, path, fromRoot)

    private fun readEntries(path: String): Map<*, *>? {
        val file = DestPathHolder(path)
        val helper = CompressErrorHelper.getDecompressHelper(FileUtils2.getCompressFileType(file))
        return helper?.previewArchive(file)?.second
    }

    /** The archive's entry map (one key per directory), null before it loaded. */
    fun getDirMap(): Map<*, *>? = entryMap

    private fun containsDir(dir: String) = dir.isEmpty() || entryMap?.containsKey(dir) == true

    @Suppress("UNCHECKED_CAST")
    private fun entriesOf(dir: String): List<BaseDecompressFile> =
        (entryMap?.get(dir) as? List<BaseDecompressFile>) ?: emptyList()

    private fun showDir(dir: String, position: PositionState) {
        currentDir = dir
        val files = entriesOf(dir)
        val keyMap = HashMap<Int, FileItem2>()
        files.forEach { file -> file.path?.takeIf { it.isNotEmpty() }?.let { keyMap[it.hashCode()] = file } }
        val state = UiState(files, listStateHolder, ArrayList(), keyMap)
        selectionState.value = state
        uiStateLive.value = state
        scrollPending = position.position != 0 || position.offset != 0
        positionLive.value = position
    }

    private fun currentState(): UiState? = uiStateLive.value

    /**
     * A tap on the row whose selection key is [key]: in select mode it toggles the row; a directory
     * opens (the list's scroll [firstVisible]/[offset] is kept for coming back).
     */
    fun saveItemPosition(activity: BaseVMActivity?, key: Int, firstVisible: Int, offset: Int) {
        val state = currentState() ?: return
        if (isEditMode) {
            if (isSelected(key)) deselectItems2(listOf(key)) else selectItems2(listOf(key))
            uiStateLive.value = state
            return
        }
        val file = state.keyMap[key] as? BaseDecompressFile ?: return
        if (!file.isDirectory) {
            FileManagerLog.debugWithTag(TAG, "saveItemPosition: file entry ${file.path}")
            return
        }
        val dir = dirKeyOf(file)
        if (!containsDir(dir)) return
        savedPositions.add(PositionState(currentDir, firstVisible, offset))
        isSlideRight = true
        showDir(dir, PositionState(dir))
    }

    private fun dirKeyOf(file: BaseDecompressFile): String {
        val path = file.path ?: return ""
        return if (path.endsWith(File.separator)) path else path + File.separator
    }

    /** Goes up to the path bar's [index]-th level (0 is the archive's root). */
    fun onPathItemClick(index: Int) {
        val parts = currentDir.split(File.separator).filter { it.isNotEmpty() }
        if (index < 0 || index >= parts.size) return
        val dir = if (index == 0) "" else parts.take(index).joinToString(File.separator) + File.separator
        goUpTo(dir)
    }

    private fun goUpTo(dir: String) {
        var position = PositionState(dir)
        while (savedPositions.isNotEmpty()) {
            val saved = savedPositions.removeAt(savedPositions.size - 1)
            if (saved.pathName == dir) {
                position = saved
                break
            }
        }
        isSlideRight = false
        showDir(dir, position)
    }

    /** Back: leaves select mode, else goes up one directory; false at the archive's root. */
    fun handleBackPress(): Boolean {
        if (isEditMode) {
            setSelectionMode(MODE_IDLE)
            return true
        }
        if (currentDir.isEmpty()) return false
        val parent = currentDir.removeSuffix(File.separator).substringBeforeLast(File.separator, "")
        goUpTo(if (parent.isEmpty()) "" else parent + File.separator)
        return true
    }

    override fun setSelectionMode(mode: Int) {
        super.setSelectionMode(mode)
        currentState()?.let { uiStateLive.value = it }
    }

    fun selectAll() {
        val state = currentState() ?: return
        if (state.selected.size == state.keyMap.size) {
            deselectItems2(ArrayList(state.keyMap.keys))
        } else {
            selectItems2(ArrayList(state.keyMap.keys))
        }
        uiStateLive.value = state
    }

    fun getRowCount(): Int = currentState()?.keyMap?.size ?: 0

    override fun getRealFileSize(): Int = currentState()?.fileList?.size ?: 0

    override fun onDelayedLoad() {
        refreshUi()
    }

    fun refreshUi() {
        currentState()?.let { uiStateLive.value = it }
    }

    /** Extracts the whole archive at [filePath] into [savePath]/[saveName]. */
    fun startCompress(activity: BaseVMActivity, filePath: String, savePath: String, saveName: String) {
        FileActionDecompress(
            activity, DestPathHolder(filePath), DestPathHolder(savePath), false, customName = saveName
        ).execute(object : FileDecompressObserver(activity) {})
    }

    companion object {
        private const val TAG = "CompressPreviewViewModel"
        private const val MODE_IDLE = 1
        private const val MODE_SELECT = 2
    }
}
