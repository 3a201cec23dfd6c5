package sort

import app.filelist.FileItem2
import java.util.Locale

/**
 * Orders a category's files by the extension group each falls in (the groups in the map's order,
 * files in no group last), then by name. [setCategory] names the category the groups belong to.
 */
object ExtensionSorter {
    var category: Int = 0
        private set

    fun setCategory(category: Int) {
        this.category = category
    }

    fun getComparator(groups: Map<String?, ArrayList<String?>?>?, desc: Boolean): Comparator<FileItem2> {
        val lists = groups?.values?.toList() ?: emptyList()
        val byGroup = compareBy<FileItem2> { item ->
            val name = item.displayName ?: ""
            val ext = "." + name.substringAfterLast('.', "").lowercase(Locale.getDefault())
            val index = lists.indexOfFirst { it?.contains(ext) == true }
            if (index < 0) lists.size else index
        }
        val directed = if (desc) byGroup.reversed() else byGroup
        return directed.thenComparing(SortHelper.getComparator(SortHelper.MODE_NAME, SortHelper.MODE_NAME, false))
    }
}
