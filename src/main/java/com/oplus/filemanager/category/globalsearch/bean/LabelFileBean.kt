package com.oplus.filemanager.category.globalsearch.bean

import app.filelist.FileItem2
import entity.FileLabel
import entity.FileLabelMapping

/**
 * A label whose name matches the search word, shown as one row of the search results with the
 * number of files that carry it.
 */
class LabelFileBean(val label: FileLabel) : FileItem2() {

    /** Every file that carries the label. */
    var fileList: List<FileLabelMapping> = emptyList()

    /** The label's files left after the search filters; refilled from [fileList] before each pass. */
    val filterFileList: MutableList<FileLabelMapping> = ArrayList()

    /** The search word the label name matched; null draws the adapter's keyword. */
    var matchedKeyword: String? = null

    /** [fileList] under the name the label search fills it by. */
    var fileMappings: List<FileLabelMapping>
        get() = fileList
        set(value) {
            fileList = value
        }

    /** [fileList] under the name the label search reads it by. */
    val displayFiles: List<FileLabelMapping>
        get() = fileList

    /** [filterFileList] under the name the label search fills it by. */
    val subFiles: MutableList<FileLabelMapping>
        get() = filterFileList

    /** [filterFileList] under the name the search filters narrow it by. */
    fun getLabelMappings(): MutableList<FileLabelMapping> = filterFileList

    fun getSearchLabel(): FileLabel = label

    /** A pinned label carries its pin time. */
    val isPinned: Boolean
        get() = label.pinTimestamp > 0

    init {
        displayName = label.name
    }
}
