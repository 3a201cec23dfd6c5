package com.oplus.filemanager.category.globalsearch.bean

import app.filelist.FileItem2
import com.velvatra.common.helper.FileTypeHelper
import detail.SearchUtil
import sort.SearchSortApi

/**
 * One search's results split by the tabs of the search page: the "all" tab, every result, the
 * matching labels, and one list per file category.
 */
class SearchResultSubList {
    /** The "all" tab: category titles, the first results of each group and "more" rows. */
    val fileList = ArrayList<FileItem2>()
    /** Every result with its title, without the "more" cap. */
    val allFiles = ArrayList<FileItem2>()
    val labelList = ArrayList<FileItem2>()
    val folderList = ArrayList<FileItem2>()
    val imageList = ArrayList<FileItem2>()
    val videoList = ArrayList<FileItem2>()
    val documentList = ArrayList<FileItem2>()
    val audioList = ArrayList<FileItem2>()
    val apkList = ArrayList<FileItem2>()
    val compressList = ArrayList<FileItem2>()
    val otherList = ArrayList<FileItem2>()
    val recycleList = ArrayList<FileItem2>()

    /** The sort provider the loader found for these results; null when none is registered. */
    var sortApi: SearchSortApi? = null

    /** [fileList] under the name the loaders fill it by. */
    val allTabList: ArrayList<FileItem2>
        get() = fileList
    /** [allFiles] under the name the loaders fill it by. */
    val totalList: ArrayList<FileItem2>
        get() = allFiles

    /** Puts each result into the list of its file type. */
    fun classifyData(dataList: List<FileItem2>) {
        dataList.forEach {
            val type = it.fileType
            when {
                it.isDirectory || type == FileTypeHelper.FOLDER -> folderList.add(it)
                FileTypeHelper.isImage(type) -> imageList.add(it)
                FileTypeHelper.isVideo(type) -> videoList.add(it)
                FileTypeHelper.isAudio(type) -> audioList.add(it)
                FileTypeHelper.isDocType(type) -> documentList.add(it)
                type == FileTypeHelper.APK -> apkList.add(it)
                FileTypeHelper.isCompressType(type) -> compressList.add(it)
                else -> otherList.add(it)
            }
        }
    }

    /** Orders the labels: pinned first, then the most recently used. */
    fun updateLabelList() {
        val labels = labelList.filterIsInstance<LabelFileBean>().toMutableList()
        SearchUtil.sortFiles(labels)
        labelList.clear()
        labelList.addAll(labels)
    }

    /**
     * The list of one search tab: Int.MIN_VALUE is the "all" tab, then 1 pictures, 4 videos,
     * 2 audio, 3 documents, 16 apks, 32 archives and 1001 the recycle bin; any other gives
     * every result.
     */
    fun getListByCategory(category: Int): List<FileItem2> {
        return when (category) {
            Int.MIN_VALUE -> fileList
            1 -> imageList
            4 -> videoList
            2 -> audioList
            3 -> documentList
            16 -> apkList
            32 -> compressList
            1001 -> recycleList
            else -> allFiles
        }
    }
}
