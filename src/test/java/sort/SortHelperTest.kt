/*
 * Checks SortHelper's in-place orderings of FileItem2 lists by comparing display names after each
 * sort. item() sets only the name, size, modified time, folder flag and file type, and the type
 * defaults to 1. The cases are the stored default for category key 3, size and name orders with
 * their flag, a sort that keeps a type-103 header in front, and a type order built from labels.
 */
package sort

import app.filelist.FileItem2
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class SortHelperTest {
    private fun item(name: String, size: Long = 0, modified: Long = 0, dir: Boolean = false, type: Int = 1) =
        FileItem2().apply {
            displayName = name
            this.size = size
            dateModified = modified
            isDirectory = dir
            fileType = type
        }

    private fun names(list: List<FileItem2>) = list.map { it.displayName }

    @Test
    fun storedDefaultSortsNewestFirstWithFoldersOnTop() {
        // Expected result: the folder first even though its modified time of 0 is the oldest, then
        // b.txt (3) before a.txt (1).
        val list = arrayListOf(item("a.txt", modified = 1), item("b.txt", modified = 3), item("dir", modified = 0, dir = true))
        val key = SortRecordModeFactory.getCategoryKey(3)
        SortHelper.sortFiles(list, SortRecordModeFactory.getDefaultValue(key), true)
        assertEquals(listOf("dir", "b.txt", "a.txt"), names(list))
    }

    @Test
    fun sizeAndNameOrdersBreakTiesByName() {
        val list = arrayListOf(item("c", size = 5), item("B", size = 1), item("a", size = 5))
        // With false, the expected order is B (size 1), then a and c (both size 5). The tie is
        // broken by name, a before c.
        SortHelper.sortChildList(list, SortHelper.MODE_SIZE, false)
        assertEquals(listOf("B", "a", "c"), names(list))
        val recent = CopyOnWriteArrayList(list)
        // The same order is sorted again on a CopyOnWriteArrayList. With true, name order runs c,
        // B, a: descending and ignoring case, since B falls between c and a.
        SortHelper.sortChildList(recent, SortHelper.MODE_NAME, true)
        assertEquals(listOf("c", "B", "a"), names(recent))
    }

    @Test
    fun headerItemsStayInFront() {
        // z is newer than y, yet y comes first after the header, so the name mode decides the
        // order, not the date.
        val list = arrayListOf(item("header", type = 103), item("z", modified = 2), item("y", modified = 1))
        SortHelper.sortFilesIgnoreHead(list, SortHelper.MODE_NAME, 16, false)
        assertEquals(listOf("header", "y", "z"), names(list))
    }

    @Test
    fun typeOrderGroupsFoldersImagesThenOthersAndFlipsWhenDescending() {
        val list = arrayListOf(item("x.zip"), item("p.jpg"), item("d", dir = true), item("n.unknown"), item("a.jpg"))
        // Expected groups: the folder, then images sorted by name, then x.zip, then the unknown
        // type last.
        SortHelper.sortWithLabels(list, SortHelper.MODE_TYPE, SortHelper.MODE_NAME, false, false)
        assertEquals(listOf("d", "a.jpg", "p.jpg", "x.zip", "n.unknown"), names(list))
        // Descending reverses the groups but keeps a.jpg before p.jpg, so names inside a group
        // stay ascending.
        SortHelper.sortWithLabels(list, SortHelper.MODE_TYPE, true)
        assertEquals(listOf("n.unknown", "x.zip", "a.jpg", "p.jpg", "d"), names(list))
    }
}
