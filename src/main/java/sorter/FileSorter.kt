package sorter

import fileinfo.ApkFileInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lays out an already sorted media list for display. In the modified-time order (9) the files are
 * grouped by day, each day under a title row (view type 106, its label the day); in any other
 * order the files stay a plain list. Title rows already in the list are dropped first.
 */
class FileSorter(private val sortType: Int) {

    fun sort(list: List<*>): List<*> {
        val files = list.filterIsInstance<ApkFileInfo>().filter { it.viewType != TYPE_GROUP_TITLE }
        if (sortType != SORT_BY_TIME) {
            return ArrayList(files)
        }
        val format = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
        val result = ArrayList<ApkFileInfo>()
        var lastTitle: String? = null
        for (file in files) {
            val title = format.format(Date(file.dateModified))
            if (title != lastTitle) {
                // Title rows get negative ids, one each, so they never meet a file's key.
                result.add(ApkFileInfo(-(result.size + 1), null, title, null, 0L, file.dateModified, null).apply {
                    viewType = TYPE_GROUP_TITLE
                    headerLabel = title
                })
                lastTitle = title
            }
            result.add(file)
        }
        return result
    }

    companion object {
        private const val SORT_BY_TIME = 9
        private const val TYPE_GROUP_TITLE = 106
    }
}
