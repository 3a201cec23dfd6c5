package model

/**
 * A row of the preview_data table (PreviewDataDaoImpl), in its column order.
 */
data class PreviewData(
    var id: Long = 0L,
    var filePath: String? = null,
    var taskId: String? = null,
    var status: Int = 0,
    var errorCode: Int = 0,
    var uploadProgress: Int = 0,
    var convertProgress: Int = 0,
    var convertUrl: String? = null,
    var convertMap: String? = null,
    var convertedTime: Long? = null,
    var downloadProgress: Int = 0,
    var savePath: String? = null,
    var temp1: String? = null,
    var temp2: String? = null
)
