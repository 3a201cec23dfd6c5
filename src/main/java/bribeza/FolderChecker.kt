package bribeza

import java.io.File

/**
 * The file service's checks on a request: which sort orders a scan can answer, whether a path
 * names a folder, and how many entries a folder holds.
 */
object FolderChecker {
    /** Name, type, size and modified time, the orders the file and category scanners sort by. */
    private val SCAN_SORTS = setOf(0, 2, 7, 9)

    /** Name, size and recycled time, the orders the recycle bin sorts by. */
    private val RECYCLE_SORTS = setOf(0, 7, 99)

    @JvmStatic
    fun isScanSort(sortOrder: Int): Boolean = sortOrder in SCAN_SORTS

    @JvmStatic
    fun isSortSupported(sortOrder: Int): Boolean = sortOrder in RECYCLE_SORTS

    @JvmStatic
    fun isValidPath(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isDirectory

    /** The number of entries in the folder at [path], hidden ones left out when [excludeHidden]. */
    @JvmStatic
    fun hasFolderItems(path: String?, excludeHidden: Boolean): Int {
        if (path.isNullOrEmpty()) return 0
        val children = File(path).list() ?: return 0
        return if (excludeHidden) children.count { !it.startsWith(".") } else children.size
    }
}
