package com.oplus.fileservice.filelist.scanner

import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import sort.SortHelper
import java.io.File

/**
 * One page of the entries of the folder at [path], sorted by [sortOrder] (name or type ascending,
 * size or modified time descending, folders first).
 */
open class FilePathScanner @JvmOverloads constructor(
    private val path: String,
    private val sortOrder: Int,
    pageNo: Int,
    pageSize: Int,
    needThumbnail: Boolean = true
) : BasePathScanner(pageNo, pageSize, needThumbnail) {

    override fun getVolumes(): List<String>? = null

    public override val paths: Array<String>
        get() = arrayOf(path)

    override fun listChildren(root: String?, relPath: String, fileName: String): List<FileItem2>? {
        val parent = if (root.isNullOrEmpty()) File(relPath) else File(root, relPath)
        return listOf(DestPathHolder(File(parent, fileName).absolutePath))
    }

    override fun getFileTypes(): List<Int>? = null

    override fun sortItems(list: List<FileItem2>): List<FileItem2> {
        val desc = sortOrder == SortHelper.MODE_SIZE || sortOrder == SortHelper.MODE_MODIFIED
        return list.sortedWith(SortHelper.getComparator(sortOrder, sortOrder, desc))
    }
}
