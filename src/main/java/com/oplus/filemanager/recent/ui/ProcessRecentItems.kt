/*
 * Flattens grouped recent-file data into the lists the recent screen posts to its view model.
 * Groups with a date header have it tagged as type 900 and collected, and a span count is computed
 * group by group. Each non-null file is gathered and indexed by the model's hash key. Earlier
 * selections are kept only if their key still exists, and everything goes to postFileList in one
 * call.
 */
package com.oplus.filemanager.recent.ui

import com.velvatra.common.utils.FileManagerLog
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import app.filelist.FileItem
import model.RecentEntry
import model.RecentFileGroup
import java.io.File

suspend fun processRecentItems(recentList: List<RecentFileGroup>?, viewModel: MainRecentViewModel) {
    // Null or empty input posts three empty lists with the current list state and returns early.
    if (recentList == null || recentList.size <= 0) {
        viewModel.postFileList(ArrayList(), ArrayList(), ArrayList(), viewModel.getListState())
        return
    }
    val dateItems = ArrayList<RecentEntry>()
    var count = 0
    for (index in 0 until recentList.size) {
        val recentFileGroup = recentList[index]
        val dateText = recentFileGroup.dateText
        if (dateText != null) {
            recentFileGroup.fileType = 900
            dateText.fileType = 900
            dateText.groupIndex = index
            dateItems.add(dateText)
            // count is threaded through computeSpanCount, each call taking the previous result, so
            // groups must be visited in list order.
            count = viewModel.computeSpanCount(dateItems, recentFileGroup, dateText, index, count)
        }
    }
    val fileItems = ArrayList<FileItem>()
    val keyMap = HashMap<Int, FileItem>()
    for (recentFileGroup in recentList) {
        for (fileItem in recentFileGroup.fileList) {
            if (fileItem != null) {
                // Fill in size and modification time for entries that were stored without them
                if (fileItem.size == 0L) {
                    try {
                        val file = File(fileItem.filePath)
                        fileItem.size = file.length()
                        // lastModified is in milliseconds and is stored as seconds, e.g. 5500
                        // becomes 5.
                        fileItem.dateModified = file.lastModified() / 1000
                    } catch (e: Exception) {
                        FileManagerLog.e("MainRecentViewModel", e.message)
                    }
                }
                fileItems.add(fileItem)
                // Files sharing a hash key overwrite each other in keyMap, while fileItems keeps
                // every one.
                keyMap[viewModel.hashFileName(fileItem)] = fileItem
            }
        }
    }
    val selectedKeys = ArrayList<Int>()
    val value = viewModel.uiState.value
    if (value != null) {
        val selectedList = value.selectedList
        if (selectedList != null && selectedList.size > 0) {
            withContext(Dispatchers.IO) {
                // Keep only the selected keys that still exist in the new data
                viewModel.uiState.value?.selectedList?.forEach { key ->
                    if (keyMap.containsKey(key)) {
                        selectedKeys.add(key)
                    }
                }
            }
        }
    }
    // The group list is posted as a new ArrayList copy, along with the filtered selection keys and
    // the key map.
    viewModel.postFileList(ArrayList(recentList), dateItems, fileItems, viewModel.getListState(), selectedKeys, keyMap)
}
