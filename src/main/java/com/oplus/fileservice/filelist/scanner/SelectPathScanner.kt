package com.oplus.fileservice.filelist.scanner

/**
 * One page of the folders (no files) in the folder at path, for choosing a destination.
 */
class SelectPathScanner(path: String, sortOrder: Int, pageNo: Int, pageSize: Int) :
    FilePathScanner(path, sortOrder, pageNo, pageSize, false) {

    /** Only directories (type 2) are listed. */
    override fun getFileTypes(): List<Int>? = listOf(2)
}
