/*
 * Extends the shared file operation listener. After a successful operation with code 20, it asks
 * the fragment to update the matching item with the resulting file's name and path.
 */
package com.oplus.filemanager.main.ui.category

import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.fileoperate.FileOperatorListener
import java.io.File

/**
 * 文件操作完成后更新对应条目的文件信息
 */
class RenameCallback(
    dragModel: DragDropSelectionViewModel, private val fragment: MainCategoryFragment
) : FileOperatorListener(dragModel) {
    override fun onResult(operation: Int, result: Boolean, data: Any?) {
        super.onResult(operation, result, data)
        if (operation == 20 && result) {
            // The data is then cast as a Pair of a numeric id and a path string.
            if (data !is Pair<*, *>) {
                return
            }
            val file = File(data.second as String)
            // With no shortcut list, the count is 0, so the last argument becomes 4000001. With
            // three shortcuts, it becomes 4000004.
            val shortcutIndex: Int =
                fragment.viewModel?.shortcutFoldersLiveData?.value?.size ?: 0
            fragment.updateFileInfo(
                (data.first as Number).toLong(), file.name, data.second as String,
                shortcutIndex + 4000001
            )
        }
    }
}
