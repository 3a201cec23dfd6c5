package app.fileops.operate

import app.filelist.FileItem2

data class FileInfo(
    val displayName: String? = null,
    var data: String? = null,
    val recycleId: String? = null
) : FileItem2() {

    /**
     * data is copied into the data path only at construction. Later assignments to data are not
     * mirrored there.
     */
    init {
        this.setDataPath(data)
    }


}
