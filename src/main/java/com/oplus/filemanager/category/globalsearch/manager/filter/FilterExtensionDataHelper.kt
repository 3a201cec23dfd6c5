/*
 * Narrows a list of file items to those whose names end with the extensions chosen by a filter
 * item. filterData uses the parent item's id to pick a category and the item's own id to pick an
 * extension set. It then hands that set to filterByExtensions, which builds a new list and leaves
 * the input untouched. Any parent or child id not handled here returns the input list unchanged.
 * The document category can also fall back to extension arrays supplied by an injected
 * FileExtensionConfig.
 */
package com.oplus.filemanager.category.globalsearch.manager.filter

import com.velvatra.common.utils.Injector
import extension.FileExtensionConfig
import app.filelist.FileItem2
import java.util.ArrayList
import java.util.Locale

class FilterExtensionDataHelper : AppUtils {

    /**
     * Returns dataList itself, not a copy, whenever no branch assigns tempList: for example a null
     * parent, an unknown parent id, or an unknown child id under pictures, video, audio or
     * archives. Child ids are powers of two, so each single-bit id maps to one fixed extension
     * set.
     */
    override fun filterData(filterItem: FilterItem, dataList: List<FileItem2>): List<FileItem2> {
        var tempList: List<FileItem2> = dataList
        when (filterItem.parent?.id) {
            // 图片
            3 -> {
                when (filterItem.id) {
                    1 -> tempList = filterByExtensions(arrayOf(".JPG", "JPEG"), tempList)
                    2 -> tempList = filterByExtensions(arrayOf(".PNG"), tempList)
                    4 -> tempList = filterByExtensions(arrayOf(".GIF"), tempList)
                    8 -> tempList = filterByExtensions(arrayOf(".BMP"), tempList)
                    16 -> tempList = filterByExtensions(arrayOf(".HEIF"), tempList)
                }
            }
            // 视频
            4 -> {
                when (filterItem.id) {
                    1 -> tempList = filterByExtensions(arrayOf(".MP4"), tempList)
                    2 -> tempList = filterByExtensions(arrayOf(".MKV"), tempList)
                    4 -> tempList = filterByExtensions(arrayOf(".AVI"), tempList)
                    8 -> tempList = filterByExtensions(arrayOf(".WMV"), tempList)
                    16 -> tempList = filterByExtensions(arrayOf(".3GP"), tempList)
                }
            }
            // 音频
            5 -> {
                when (filterItem.id) {
                    1 -> tempList = filterByExtensions(arrayOf(".MP3"), tempList)
                    2 -> tempList = filterByExtensions(arrayOf(".M4A"), tempList)
                    4 -> tempList = filterByExtensions(arrayOf(".AMR"), tempList)
                    8 -> tempList = filterByExtensions(arrayOf(".OGG"), tempList)
                    16 -> tempList = filterByExtensions(arrayOf(".AAC"), tempList)
                }
            }
            // 文档
            6 -> {
                when (filterItem.id) {
                    1 -> tempList = filterByExtensions(arrayOf(".PDF"), tempList)
                    2 -> tempList = filterByExtensions(arrayOf(".XLS", ".XLSX"), tempList)
                    4 -> tempList = filterByExtensions(arrayOf(".DOC", ".DOCX"), tempList)
                    8 -> tempList = filterByExtensions(arrayOf(".PPT", ".PPTX"), tempList)
                    16 -> tempList = filterByExtensions(arrayOf(".TXT"), tempList)
                    32 -> tempList = filterByExtensions(arrayOf(".OFD"), tempList)
                    else -> {
                        // Any other document child id is resolved through the injected config. If
                        // no FileExtensionConfig is available, filterResult stays an empty array,
                        // and filterByExtensions then keeps nothing, so the result is an empty
                        // list rather than the input.
                        val any = Injector.injectFactory<FileExtensionConfig>()
                        var filterResult: Array<String> = emptyArray()
                        any?.let {
                            filterResult = it.getArrayExtByFilterItem(filterItem.id)
                        }
                        tempList = filterByExtensions(filterResult, tempList)
                    }
                }
            }
            // 压缩包
            7 -> {
                when (filterItem.id) {
                    1 -> tempList = filterByExtensions(arrayOf(".ZIP"), tempList)
                    2 -> tempList = filterByExtensions(arrayOf(".RAR"), tempList)
                    4 -> tempList = filterByExtensions(arrayOf(".7Z"), tempList)
                    8 -> tempList = filterByExtensions(arrayOf(".JAR"), tempList)
                }
            }
            else -> {
                // 默认无需处理
            }
        }
        return tempList
    }

    /**
     * Only the file name is upper-cased before comparing, so callers must pass extensions already
     * in upper case. Directories and items with a null or empty name are always dropped. With an
     * empty pathExtension array, every item is dropped.
     */
    private fun filterByExtensions(pathExtension: Array<String>, dataList: List<FileItem2>): List<FileItem2> {
        val newList: MutableList<FileItem2> = ArrayList()
        for (bean in dataList) {
            if (bean.isDirectory) continue
            val fileName = bean.name
            if (fileName.isNullOrEmpty()) continue
            for (extension in pathExtension) {
                // Example: "photo.jpg" becomes "PHOTO.JPG", which ends with ".JPG". The break
                // stops an item from being added twice when it matches more than one extension in
                // the set.
                if (fileName.uppercase(Locale.getDefault()).endsWith(extension)) {
                    newList.add(bean)
                    break
                }
            }
        }
        return newList
    }
}
