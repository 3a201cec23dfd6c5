/*
 * Tests how SearchUtil orders label results and what keys getItemHashCode gives list items.
 * sortFiles reorders the list in place, so each test reads the same mutable list back. The key
 * checks cover plain files, labels and folder title rows, including the useId switch.
 */
package detail

import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import app.filelist.FileItem2
import entity.FileLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The search list's label order and item keys (detail.SearchUtil). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchUtilTest {

    /**
     * Wraps a FileLabel; in these cases a pin of 0 marks a label as not pinned.
     */
    private fun label(name: String, pin: Long, used: Long) =
        LabelFileBean(FileLabel(name = name, pinTimestamp = pin, lastUsedTime = used))

    @Test
    fun sortFiles_putsPinnedLabelsFirstByPinTimeThenTheRestByLastUse() {
        val labels = mutableListOf(
            label("old", 0, 100),
            label("pinnedEarly", 10, 1),
            label("recent", 0, 900),
            label("pinnedLate", 20, 1)
        )
        // Expected order: pinned labels by pin time descending (20, then 10), then unpinned ones
        // by last use descending (900, then 100).
        SearchUtil.sortFiles(labels)
        assertEquals(listOf("pinnedLate", "pinnedEarly", "recent", "old"), labels.map { it.label.name })
    }

    @Test
    fun sortFiles_putsTheNewerOfTwoRealUseTimesFirst() {
        // Uses real-sized epoch-millisecond values; the larger one, 1.7e12, must come before
        // 1.0e12.
        val labels = mutableListOf(label("used2001", 0, 1_000_000_000_000L), label("used2023", 0, 1_700_000_000_000L))
        SearchUtil.sortFiles(labels)
        assertEquals(listOf("used2023", "used2001"), labels.map { it.label.name })
    }

    @Test
    fun getItemHashCode_keysByCaseInsensitivePathAndLeavesTitlesOutOfSelection() {
        val upper = FileItem2().apply { path = "/sdcard/DCIM/A.jpg" }
        val lower = FileItem2().apply { path = "/sdcard/dcim/a.jpg" }
        // Paths that differ only in letter case must give the same key.
        assertEquals(SearchUtil.getItemHashCode(upper), SearchUtil.getItemHashCode(lower))
        assertEquals("work".hashCode(), SearchUtil.getItemHashCode(label("work", 0, 0)))
        // With the default useId, FolderItem(4) has no key (null) and takes no part in selection;
        // with useId = false its key is 4.
        val title = FolderItem(4)
        assertNull(SearchUtil.getItemHashCode(title))
        assertEquals(4, SearchUtil.getItemHashCode(title, useId = false))
    }
}
