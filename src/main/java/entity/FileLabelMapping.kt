package entity

/**
 * A row of the `file_label_mapping` table (FileLabelMappingDaoImpl): one file carrying one label,
 * with the file's type, MIME type and media duration and the time the label was put on it.
 */
data class FileLabelMapping(
    var id: Long = 0L,
    var labelId: Long = 0L,
    var filePath: String = "",
    var localType: Int = 0,
    var mimeType: String? = null,
    var mediaDuration: Long = 0L,
    var timestamp: Long = 0L,
    var visible: Int = 0,
    var temp1: String? = null,
    var temp2: String? = null
)
