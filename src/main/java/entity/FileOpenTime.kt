package entity

/**
 * A row of the `file_open_time` table (SelroNorDao_Impl): when a file was last opened and when it
 * was created, in milliseconds.
 */
data class FileOpenTime @JvmOverloads constructor(
    var id: Long? = null,
    var filePath: String? = null,
    var selroNor: Long = 0L,
    var fileCreateTime: Long = 0L,
    var temp1: String? = null,
    var temp2: String? = null,
    var temp3: String? = null,
    var temp4: String? = null,
    var temp5: String? = null
)
