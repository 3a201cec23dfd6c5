/*
 * Adapts SelectionViewModel to a single previewed file. openFile stores the file in a LiveData and
 * publishes a selection state containing only that file. The selection hooks report success
 * without changing any state. Views follow the file through observeFile or observeWhenReady.
 */
package com.oplus.filemanager.preview.core

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel
import kotlinx.coroutines.launch

open class PreviewViewModel : SelectionViewModel() {

    private val fileLiveData by lazy { MutableLiveData<FileItem2>() }
    private val stateHolder = ListStateHolder(MutableLiveData(1))

    // === 当前打开的文件 ===

    fun getCurrentFile(): FileItem2? = fileLiveData.value

    // === Selection 生命周期钩子 ===
    /**
     * Selection 全局状态：有文件时为 2，否则为 0
     */
    fun getSelectionStatus(): Int = if (fileLiveData.value == null) 0 else 2

    /**
     * 选中项变化（预览中忽略选中动作）
     */
    override fun selectItems2(keys: List<Int>): Boolean = true

    /**
     * 取消选中项（预览中忽略取消动作）
     */
    override fun deselectItems2(keys: List<Int>): Boolean = true

    /**
     * 进入多选（预览中忽略进入动作）
     */
    override fun enterSelectionMode2(value: Int): Boolean = true

    override fun setSelectionMode(value: Int) = Unit

    override fun onDelayedLoad() = Unit

    /**
     * 打开文件并切换预览列表：以单条文件列表通知数据源变化。
     */
    fun openFile(file: FileItem2) {
        // Runs in viewModelScope, so these updates happen in a coroutine tied to the ViewModel and
        // are cancelled once it is cleared.
        viewModelScope.launch {
            stateHolder.getListModel().value = 2
            stateHolder.initState = true

            fileLiveData.value = file

            // The file gets key 0, which is also the only selected index, so the published
            // selection always contains exactly this file.
            selectionState.value = FileListState(
                fileList = listOf(file),
                stateModel = stateHolder,
                selectedList = arrayListOf(0),
                keyMap = hashMapOf(
                    0 to file
                )
            )

            // postValue is delivered later on the main thread, unlike the direct value assignments
            // above.
            modeChanges.postValue(1)

            onDelayedLoad()
        }
    }

    // === Observe ===
    fun observeFile(owner: LifecycleOwner, observer: Observer<FileItem2>) {
        fileLiveData.observe(owner, observer)
    }
    fun removeObserver(observer: Observer<FileItem2>) {
        fileLiveData.removeObserver(observer)
    }

    /**
     * 在 owner 的 lifecycleScope 中注册文件观察者。
     */
    fun observeWhenReady(owner: LifecycleOwner, observer: Observer<FileItem2>) {
        // Registration runs inside a coroutine in the owner's lifecycleScope. Once it is
        // registered, LiveData delivers the latest file, if any, when the owner is at least
        // started.
        owner.lifecycleScope.launch() {
            observeFile(owner, observer)
        }
    }

}
