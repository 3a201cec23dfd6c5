package entity

/**
 * A row of the file_label_mapping_recycle table (FileLabelLookup): a label mapping parked while its
 * file is in the recycle bin, kept under the path the file was deleted from.
 */
data class FileLabelEntry(
    var id: Long = 0L,
    var labelId: Long = 0L,
    var filePath: String = "",
    var localType: Int = 0,
    var mimeType: String? = null,
    var mediaDuration: Long = 0L,
    var timestamp: Long = 0L,
    var deleteFilePath: String = "",
    var visible: Int = 0,
    var temp1: String? = null,
    var temp2: String? = null
)
