package entity

/**
 * A row of the `recent_files` table (RecentFileDaoImpl): a recently used file with the label and
 * package of the app it comes from. Times are in seconds.
 */
data class RecentFile @JvmOverloads constructor(
    var id: Long? = null,
    var absolutePath: String? = null,
    var relativePath: String? = null,
    var anotherName: String? = null,
    var displayName: String? = null,
    var lastModified: Long? = null,
    var parentDate: String? = null,
    var size: Long? = null,
    var type: Int? = null,
    var volumeName: String? = null
)
