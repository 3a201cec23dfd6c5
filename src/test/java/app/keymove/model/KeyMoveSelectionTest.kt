/*
 * Builds a two-level selection tree, in which a ListPrimary holds ListSecond groups and each group
 * holds ItemChild rows wrapping FileItem2. The assertions pin the totals. getCount counts checked
 * files, and getSize sums the bytes of all files. getTimestamp sums the bytes of the checked files
 * only. selectAll(2) checks everything below a node and selectAll(0) clears it. toList returns the
 * checked files in order.
 */
package app.keymove.model

import app.filelist.FileItem2
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyMoveSelectionTest {
    private fun child(path: String, bytes: Long) = ItemChild(FileItem2().apply {
        this.path = path
        size = bytes
    })

    @Test
    fun selectingAGroupChecksEveryFileAndCountsTheirBytes() {
        val group = ListSecond("Images", arrayListOf(child("/sd/a.jpg", 100), child("/sd/b.jpg", 50)))
        val primary = ListPrimary("Albums", arrayListOf<FileItemInfo>(group))
        assertEquals(0, primary.getCount())
        assertEquals(150, primary.getSize())
        // Before selection nothing is checked: count 0 and getTimestamp 0, while getSize already
        // totals 100 + 50.
        assertEquals(0, primary.getTimestamp())

        primary.selectAll(2)
        assertEquals(2, group.getCount())
        assertEquals(2, primary.getCount())
        assertEquals(150, primary.getTimestamp())
        assertEquals(listOf("/sd/a.jpg", "/sd/b.jpg"), primary.toList().map { it.path })
        assertEquals(2, primary.countItems())

        primary.selectAll(0)
        assertEquals(0, primary.getCount())
        assertEquals(emptyList<FileItem2>(), primary.toList())
    }

    @Test
    fun aPartlyCheckedGroupHandsOnOnlyItsCheckedFiles() {
        // Checking one child on its own makes its group partly checked: count 1 and getTimestamp
        // 700, while getSize still totals 700 + 300.
        val checked = child("/sd/a.mp4", 700).apply { selectAll(2) }
        val group = ListSecond("Videos", arrayListOf(checked, child("/sd/b.mp4", 300)))
        assertEquals(1, group.getCount())
        assertEquals(700, group.getTimestamp())
        assertEquals(1000, group.getSize())
        assertEquals(listOf("/sd/a.mp4"), group.toList().map { it.path })
    }
}
