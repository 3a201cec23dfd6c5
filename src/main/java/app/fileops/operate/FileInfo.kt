/*
 * File list item that copies its data string into path once, at construction.
 */
package app.fileops.operate

import app.filelist.FileItem2

data class FileInfo(
    override var displayName: String? = null,
    var data: String? = null,
    val recycleId: String? = null
) : FileItem2() {

    init {
        this.path = data
    }


}
