/*
 * Wraps the dropped file items in a selection view model whose delayed load publishes them as a
 * list state with every item selected.
 */
package com.velvatra.common.dragselection.action

import androidx.lifecycle.MutableLiveData
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.filelist.SelectionViewModel

/**
 * 释放文件数据
 */
class DropFileListViewModel(private val fileBeanList: ArrayList<FileItem2>) : SelectionViewModel() {
    override fun getRealFileSize(): Int {
        return 0
    }

    override fun onDelayedLoad() {
        selectionStateLive.value = FileListState(
            fileBeanList,
            ListStateHolder(MutableLiveData(2)),
            arrayListOf(),
            hashMapOf()
        )
        // Runs after the state is published because it writes into that value; items with a null
        // path are skipped, and equal paths share one key, so the later item replaces the earlier
        // in keyMap.
        fileBeanList.forEach { fileEntity ->
            fileEntity.path?.hashCode()?.let { key ->
                selectionStateLive.value?.keyMap?.put(key, fileEntity)
                selectionStateLive.value?.selected?.add(key)
            }
        }
    }
}
