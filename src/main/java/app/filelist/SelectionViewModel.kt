/*
 * Holds the list selection for a file screen in selectionState, whose FileListState carries the
 * selected keys, a keyMap from key to item, and a list model LiveData holding the mode (1 normal,
 * 2 select). enterSelectionMode2 seeds the selection with one key and switches to select mode.
 * selectItems2 and deselectItems2 change the selection only in select mode, and reassign the
 * LiveData value so observers see the in-place change. getSelectedFiles and updateNavigation read
 * the selection back through keyMap. delayLoadData debounces reloads through a main-thread handler
 * that calls onDelayedLoad.
 */
package app.filelist

import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.lifecycle.MutableLiveData
import predictiveback.BackHandler
import com.velvatra.common.back.PredictiveBackUtils.addBackChecker
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.VersionUtils
import com.oplus.dropdrag.SelectionTracker
import navigation.NavigationInterface

abstract class SelectionViewModel : BaseViewModel() {

    companion object {
        /**
         * Message code for the debounced load; it is the only message the handler reacts to.
         */
        const val DELAY_QUI = 1
        private const val TAG = "SelectionViewModel"
        private const val MODE_NORMAL = 1
        private const val MODE_SELECT = 2
    }

    val events = MutableLiveData<Pair<Int, Any?>>()
    /**
     * Built on first use and then reused; its check returns !isSelectionMode() evaluated each time
     * it is called.
     */
    private val actionModelLazy = lazy {
        BackHandler {
            !isSelectionMode()
        }
    }

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                DELAY_QUI -> {
                    onDelayedLoad()
                }
            }
        }
    }
    val selectionState = MutableLiveData<FileListState>()

    /** The same live state as [selectionState], under the name the screens read it by. */
    val selectionStateLive: MutableLiveData<FileListState>
        get() = selectionState
    /** Loading state of the screen's loader: 0 started, 1 complete, 2 cancelled (see BaseLoader). */
    val modeChanges = MutableLiveData<Int>()

    /** The same loading state as [modeChanges], under the name the loaders read it by. */
    val modeChangesLive: MutableLiveData<Int>
        get() = modeChanges

    public override fun onCleared() {
        // Drops pending delayed loads so that onDelayedLoad cannot fire after the model is
        // cleared.
        handler.removeCallbacksAndMessages(null)
        super.onCleared()
    }

    fun getEventsLiveData(): MutableLiveData<Pair<Int, Any?>> = events

    fun getSelectionStateLiveData(): MutableLiveData<FileListState> = selectionState

    /** The count of real files in the list; a screen's model gives it under either of the two names its callers use. */
    open fun getRealFileSize(): Int = getItemCount()

    open fun getItemCount(): Int = getRealFileSize()

    abstract fun onDelayedLoad()

    open fun selectedCount(): Int = selectionState.value?.selected?.size ?: 0

    open fun disconnectPcIfNeeded(): Boolean {
        var needSkipError = false
        if (VersionUtils.isSdkAtLeast30()) {
            if (!PCConnectAction.isConnected()) {
                PCConnectAction.isTransferring()
                needSkipError = true
            }
        }
        return needSkipError
    }

    /**
     * By default any non-null item is selectable, so keys that are missing from keyMap are
     * rejected by selectItems2.
     */
    open fun isSelectable(key: Int, item: FileItem2?): Boolean {
        return item != null
    }

    open fun setSelectionMode(mode: Int) {
        // When mode changes come too quickly, the whole call is ignored, including the clearing of
        // the selection.
        if (CommonUtils.isModelChangeTooFast()) {
            return
        }
        // Leaving select mode empties the selected list, so the next selection session starts from
        // nothing.
        if (mode == MODE_NORMAL) {
            selectionState.value?.apply {
                selected.clear()
            }
        }
        selectionState.value?.state?.getListModel()?.value = mode
        addBackChecker(getActionModel())
    }

    /**
     * 移除未处理的加载消息，延迟 [delay] 毫秒后重新触发加载
     */
    fun delayLoadData(delay: Long = 300) {
        // Removing first makes this a debounce: calls at 0 ms and 100 ms with the default 300 ms
        // give a single onDelayedLoad at about 400 ms.
        handler.removeMessages(DELAY_QUI)
        handler.sendEmptyMessageDelayed(DELAY_QUI, delay)
    }

    open fun selectItems2(keys: List<Int>): Boolean {
        FileManagerLog.debugWithTag(TAG, "selectItems keys.size=${keys.size}")
        if (selectionState.value?.state?.getListModel()?.value == MODE_SELECT) {
            val state = selectionState.value
            state?.apply {
                for (key in keys) {
                    // Skips keys that are already selected, so repeated keys are not added twice,
                    // and skips items that isSelectable rejects.
                    if (this.selected.contains(key).not() && isSelectable(
                            key,
                            this.keyMap[key]
                        )
                    ) {
                        FileManagerLog.info(TAG, "selectItems ADD key $key")
                        this.selected.add(key)
                    }
                }
            }
            FileManagerLog.debugWithTag(
                TAG, "selectItems mode end, selectSize=${state?.selected?.size}"
            )
            // The list was mutated in place, and setting the same object again is what notifies
            // the observers.
            selectionState.value = state
            return true
        }
        return false
    }

    open fun deselectItems2(keys: List<Int>): Boolean {
        FileManagerLog.debugWithTag(TAG, "deselectItems keys.size=${keys.size}")
        if (selectionState.value?.state?.getListModel()?.value == MODE_SELECT) {
            selectionState.value?.apply {
                for (key in keys) {
                    // Keys that are not in the selection are ignored.
                    this.selected.remove(key)
                }
            }
            FileManagerLog.debugWithTag(
                TAG, "selectItems mode end, selectSize=${selectionState.value?.selected?.size}"
            )
            selectionState.value = selectionState.value
            return true
        }
        return false
    }

    open fun enterSelectionMode2(key: Int): Boolean {
        FileManagerLog.debugWithTag(
            TAG, "enterSelectionMode listModel=${selectionState.value?.state?.getListModel()?.value},key=${key}"
        )
        // Has an effect only in normal mode; in select mode nothing changes, yet the method still
        // returns true.
        if (selectionState.value?.state?.getListModel()?.value == MODE_NORMAL) {
            selectionState.value?.apply {
                selected.clear()
                selected.add(key)
            }
            FileManagerLog.debugWithTag(
                TAG,
                "enterSelectionMode mSelectedList.size=${selectionState.value?.selected?.size}"
            )
            setSelectionMode(MODE_SELECT)
        }
        return true
    }

    fun updateNavigation(navigationInterface: NavigationInterface) {
        val enable =
            selectionState.value?.let { it.selected.isNotEmpty() && !DragUtils.isDragStarted() } ?: false
        val selectedFiles = getSelectedFiles()
        val containsDrmFile = FileUtils2.containsCompressedFile(selectedFiles)
        FileManagerLog.debugWithTag(TAG, "isEnable $enable hasDrmFile $containsDrmFile")
        navigationInterface.setNavigateItemAble(
            enable,
            containsDrmFile,
            AndroidDataHelper.containsAndroidDataPath(selectedFiles)
        )
    }

    fun isSelected(key: Int): Boolean {
        return selectionState.value?.selected?.contains(key) == true
    }

    private fun getActionModel(): BackHandler = actionModelLazy.value

    fun isSelectionMode(): Boolean = selectionState.value?.state?.getListModel()?.value == MODE_SELECT

    fun getSelectedKeys(): ArrayList<Int> {
        // Returns the state's own list when a state exists, so changing the result changes the
        // selection; otherwise it returns a fresh empty list.
        return selectionState.value?.selected ?: arrayListOf()
    }

    open fun onPathChanged(path: String) {

    }

    open fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return SelectionTracker.LAYOUT_TYPE.LIST
    }

    fun getSelectedFiles(): ArrayList<FileItem2> {
        val fileList = arrayListOf<FileItem2>()
        val state = selectionState.value
        state?.apply {
            for (key in selected) {
                val item = keyMap[key]
                // Keys absent from keyMap are skipped, so the result can be shorter than
                // selectedCount; the order follows the selected list.
                if (item != null) {
                    fileList.add(item)
                }
            }
        }
        FileManagerLog.debugWithTag(TAG, "getSelectItems fileList.size=${fileList.size}")
        return fileList
    }
}
