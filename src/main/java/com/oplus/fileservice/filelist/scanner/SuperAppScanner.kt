package com.oplus.fileservice.filelist.scanner

import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import sort.SortHelper
import java.io.File

/**
 * One page of the files an app keeps in its folders ([extraPaths], relative to each mounted
 * volume). A [scanDepth] above 0 also takes in the files of the sub-folders down to that depth;
 * the folders themselves are then left out.
 */
class SuperAppScanner(
    private val extraPaths: Array<String>,
    private val scanDepth: Int,
    private val sortOrder: Int,
    pageNo: Int,
    pageSize: Int,
    needThumbnail: Boolean
) : BasePathScanner(pageNo, pageSize, needThumbnail) {

    override fun getVolumes(): List<String>? = VolumeEnvironment.getMountedVolumePaths()

    override val paths: Array<String>
        get() = extraPaths

    override fun listChildren(root: String?, relPath: String, fileName: String): List<FileItem2>? {
        val parent = if (root.isNullOrEmpty()) File(relPath) else File(root, relPath)
        val result = ArrayList<FileItem2>()
        collect(File(parent, fileName), scanDepth, result)
        return result
    }

    private fun collect(file: File, depth: Int, result: MutableList<FileItem2>) {
        if (file.isDirectory && depth > 0) {
            file.listFiles()?.forEach { collect(it, depth - 1, result) }
        } else if (!file.isDirectory || scanDepth == 0) {
            result.add(DestPathHolder(file.absolutePath))
        }
    }

    override fun getFileTypes(): List<Int>? = null

    override fun sortItems(list: List<FileItem2>): List<FileItem2> {
        val desc = sortOrder == SortHelper.MODE_SIZE || sortOrder == SortHelper.MODE_MODIFIED
        return list.sortedWith(SortHelper.getComparator(sortOrder, sortOrder, desc))
    }
}
