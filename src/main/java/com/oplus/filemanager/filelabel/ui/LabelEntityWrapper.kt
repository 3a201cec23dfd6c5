package com.oplus.filemanager.filelabel.ui

import app.filelist.FileItem2
import entity.FileLabel
import entity.FileLabelMapping

/**
 * One row of the main label page: the label (itemType 0 with files, 1 without), one of its files
 * (itemType 2, [labelFile]) or a filler row (itemType 3). Every row of a label carries the label's
 * visible file records in [labelFiles].
 */
class LabelEntityWrapper(val labelEntity: FileLabel) : FileItem2() {
    var labelFiles: List<FileLabelMapping>? = null
    var labelFile: FileLabelMapping? = null
    var isChecked: Boolean = false

    /** The number of the label's visible files. */
    val fileCount: Int
        get() = labelFiles?.size ?: 0
}
