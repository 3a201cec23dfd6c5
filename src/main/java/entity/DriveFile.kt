package entity

/**
 * A row of the `drive_file` table (DriveFileDaoImpl): a cloud-drive file of one [source], under its
 * drive [parentId]; times in the drive's units, [openType] how it opens.
 */
data class DriveFile(
    var id: Long = 0L,
    var name: String? = null,
    var size: Int = 0,
    var uri: String? = null,
    var type: String? = null,
    var mimeType: String? = null,
    var createTime: Int = 0,
    var lastModifyTime: Int = 0,
    var lastBrowserTime: Int = 0,
    var fileId: String? = null,
    var parentId: String? = null,
    var openType: Int = 0,
    var source: String? = null
)
