package sort

import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import java.util.Locale

/**
 * Sorts file lists by the modes SortPopup stores (SortModeLists): 0 name, 2 type, 7 size,
 * 9 modified time, 10 last open time, 20 and 99 the remote and album times, which the items carry
 * as their modified time. Folders come before files in every mode. The order flag is the one
 * SortPrefs.isOrderEnabled stores, where true means descending. Items that are not FileItem2 keep
 * their places relative to each other.
 */
object SortHelper {
    const val MODE_NAME = 0
    const val MODE_TYPE = 2
    const val MODE_SIZE = 7
    const val MODE_MODIFIED = 9
    const val MODE_LAST_OPEN = 10

    /**
     * Header items that the lists put before a group; they are not sorted.
     */
    private const val TYPE_HEADER = 103
    private const val GROUP_COUNT = 8

    private val byName: Comparator<FileItem2> = Comparator { a, b ->
        (a.displayName ?: "").lowercase(Locale.ROOT).compareTo((b.displayName ?: "").lowercase(Locale.ROOT))
    }

    private fun extension(item: FileItem2): String {
        val name = item.displayName ?: return ""
        val dot = name.lastIndexOf('.')
        return if (dot < 0 || item.isDirectory) "" else name.substring(dot + 1).lowercase(Locale.ROOT)
    }

    private fun byMode(mode: Int): Comparator<FileItem2> = when (mode) {
        MODE_NAME -> byName
        MODE_TYPE -> compareBy { extension(it) }
        MODE_SIZE -> compareBy { it.size }
        MODE_LAST_OPEN -> compareBy { it.lastOpenTime }
        else -> compareBy { it.dateModified }
    }

    /**
     * Folders first; then [order] in the given direction; ties by [subOrder] in the same direction,
     * then by name.
     */
    @JvmStatic
    fun getComparator(order: Int, subOrder: Int, desc: Boolean): Comparator<FileItem2> {
        var primary = byMode(order)
        if (subOrder != order) {
            primary = primary.thenComparing(byMode(subOrder))
        }
        val directed = if (desc) primary.reversed() else primary
        return compareBy<FileItem2> { !it.isDirectory }.thenComparing(directed).thenComparing(byName)
    }

    /**
     * The group to take at step [index] of [count] type groups: in order, or from the last when
     * descending.
     */
    @JvmStatic
    fun reverseIndex(index: Int, count: Int, desc: Boolean): Int = if (desc) count - 1 - index else index

    @Suppress("UNCHECKED_CAST")
    private fun sortInPlace(list: List<*>, comparator: Comparator<FileItem2>) {
        val items = list as MutableList<Any?>
        val sorted = items.sortedWith { a, b ->
            if (a is FileItem2 && b is FileItem2) comparator.compare(a, b) else 0
        }
        for (i in sorted.indices) {
            items[i] = sorted[i]
        }
    }

    private fun sortAfterHead(list: List<*>, comparator: Comparator<FileItem2>) {
        val head = list.indexOfFirst { (it as? FileItem2)?.fileType != TYPE_HEADER }
        if (head >= 0) {
            sortInPlace((list as MutableList<*>).subList(head, list.size), comparator)
        }
    }

    /**
     * Sorts the items after the leading header items, which stay in front. Every category sorts by
     * the same rules.
     */
    @JvmStatic
    fun sortFilesIgnoreHead(list: List<*>, mode: Int, category: Int, desc: Boolean) {
        sortAfterHead(list, getComparator(mode, mode, desc))
    }

    /**
     * Ascending by [order], ties by [lastMode], after the leading header items.
     */
    @JvmStatic
    fun sortIgnoreHeadLabel(list: List<*>, lastMode: Int, order: Int, isImage: Boolean) {
        sortAfterHead(list, getComparator(order, lastMode, false))
    }

    /**
     * By type the list is laid out in the eight groups of [typeGroup] (folders, images, videos,
     * audio, documents, apps, archives, others), each in name order; any other mode is a plain sort
     * with [lastMode] breaking ties.
     */
    /** The header names of the eight type groups, in group order. */
    @JvmStatic
    fun getCategoryTypes(): Array<String> = arrayOf(
        StringRes.folder, StringRes.string_photos, StringRes.string_videos, StringRes.string_audio,
        StringRes.string_documents, StringRes.string_apk, StringRes.string_compress, StringRes.string_other
    ).map { MyApplication.getAppContext().getString(it) }.toTypedArray()

    @JvmStatic
    fun sortWithLabels(list: List<*>, order: Int, lastMode: Int, isImage: Boolean, desc: Boolean) {
        if (order != MODE_TYPE) {
            sortInPlace(list, getComparator(order, lastMode, desc))
            return
        }
        val named = getComparator(MODE_NAME, MODE_NAME, false)
        sortInPlace(list) { a, b ->
            val ga = reverseIndex(typeGroup(a), GROUP_COUNT, desc)
            val gb = reverseIndex(typeGroup(b), GROUP_COUNT, desc)
            if (ga != gb) ga.compareTo(gb) else named.compare(a, b)
        }
    }

    @JvmStatic
    fun sortWithLabels(list: List<*>, mode: Int, desc: Boolean) {
        sortWithLabels(list, mode, mode, false, desc)
    }

    @JvmStatic
    fun sortFiles(list: List<*>, mode: Int, desc: Boolean) {
        sortInPlace(list, getComparator(mode, mode, desc))
    }

    @JvmStatic
    fun sortChildList(list: List<*>, mode: Int, desc: Boolean) {
        sortInPlace(list, getComparator(mode, mode, desc))
    }

    /**
     * Search results: by name, A to Z.
     */
    @JvmStatic
    fun sortByFileOrder(list: List<*>) {
        sortInPlace(list, getComparator(MODE_NAME, MODE_NAME, false))
    }

    /**
     * The type group of an item: 0 folders, 1 images, 2 videos, 3 audio, 4 documents, 5 apps,
     * 6 archives, 7 others.
     */
    @JvmStatic
    fun typeGroup(item: FileItem2): Int {
        if (item.isDirectory) {
            return 0
        }
        return when (bribeza.FileTypeResolver.resolve(extension(item))) {
            "image" -> 1
            "video" -> 2
            "audio" -> 3
            "doc" -> 4
            "apk" -> 5
            "compress" -> 6
            else -> 7
        }
    }
}
