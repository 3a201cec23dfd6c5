package entity

/**
 * A row of the recent_files table (RecentFileDao): a recently added or changed file.
 */
data class RecentFile @JvmOverloads constructor(
    var id: Long?,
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
