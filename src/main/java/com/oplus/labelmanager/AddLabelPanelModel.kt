/*
 * Turns path strings into FileItem objects for the label panel and skips, with an error log, each
 * directory or path that does not exist. Each kept item gets its size, path, name, a type found
 * from the extension and a category taken from that type.
 */
package com.oplus.labelmanager

import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.LogUtils
import app.filelist.FileItem
import java.io.File

class AddLabelPanelModel {

    companion object {
        private const val TAG = "AddLabelPanelModel"
    }

    fun isMissingFile(file: File): Boolean {
        return !file.exists()
    }

    fun isDirectoryFile(file: File): Boolean {
        return file.isDirectory
    }

    fun buildFileBeans(files: ArrayList<String>): ArrayList<FileItem> {
        val selectedCount: Int = files.size
        val fileItems = ArrayList<FileItem>()
        for (i in 0 until selectedCount) {
            val filePath = files[i]
            val file = File(filePath)
            // 检测是否为文件夹
            if (isDirectoryFile(file)) {
                LogUtils.errorWithTag(TAG, "filePath is dir ($filePath)")
                continue
            }
            // 检测是否为丢失文件
            if (isMissingFile(file)) {
                LogUtils.errorWithTag(TAG, "filePath is not exist ($filePath)")
                continue
            }
            val fileItem = FileItem()
            fileItem.apply {
                fileSize = file.length()
                this.filePath = filePath
                fileName = file.name
                // When the extension maps to no type, the type falls back to 1.
                fileType = FileTypeHelper.getFileType(FileNameUtils.getFileExtension(this.filePath)) ?: 1
                // The category follows the type, e.g. "a.txt" gives the text type's category.
                categoryName = FileTypeHelper.getCategoryName(fileType)
            }
            fileItems.add(fileItem)
        }
        return fileItems
    }
}
