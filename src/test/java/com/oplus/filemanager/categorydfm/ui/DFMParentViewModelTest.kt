/*
 * Feeds rows shaped like a remote device's media provider through DFMUriLoader.fillResults and
 * checks the FileItem2 list it builds. It checks that nameless rows are dropped, that paths are
 * joined from relative_path and the name, and that dates are scaled. The same items are then
 * handed to DFMParentViewModel.setData, and getTabData is expected to split them into tabs by
 * type.
 */
package com.oplus.filemanager.categorydfm.ui

import android.app.Application
import android.database.MatrixCursor
import app.filelist.FileItem2
import com.oplus.filemanager.categorydfm.dfm.DFMUriLoader
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DFMParentViewModelTest {

    @Before
    fun startApp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
    }

    /** Rows of the remote device's media provider, read the way the DFM page loads them. */
    private fun loadRows(vararg rows: Array<Any?>): ArrayList<FileItem2> {
        // Each row array gives its values in this column order: id, relative path, name, size,
        // date, mime type.
        val cursor = MatrixCursor(arrayOf("_id", "relative_path", "_display_name", "_size", "date_modified", "mime_type"))
        rows.forEach { cursor.addRow(it) }
        val items = ArrayList<FileItem2>()
        val byId = HashMap<Int, FileItem2>()
        DFMUriLoader(RuntimeEnvironment.getApplication()).fillResults(cursor, byId, items)
        // The id map and the list must end up with one entry per kept row.
        assertEquals(items.size, byId.size)
        return items
    }

    @Test
    fun tabsSplitTheDeviceFilesByType() {
        val items = loadRows(
            arrayOf(1, "DCIM/", "a.jpg", 10L, 5L, "image/jpeg"),
            arrayOf(2, "Movies/", "b.mp4", 20L, 6L, "video/mp4"),
            arrayOf(3, "Download/", "c.apk", 30L, 7L, "application/vnd.android.package-archive"),
            arrayOf(4, "Download/", "d.zip", 40L, 8L, "application/zip"),
            arrayOf(5, "Download/", "e.bin", 50L, 9L, null),
            // A row without a name is no file and is skipped.
            arrayOf(6, "Download/", null, 60L, 9L, null)
        )
        // Six rows go in; only the one with a null name is dropped, leaving 5.
        assertEquals(5, items.size)
        // relative_path "DCIM/" followed by the name "a.jpg" gives "DCIM/a.jpg".
        assertEquals("DCIM/a.jpg", items[0].path)
        // A date_modified of 5 is read as 5000, so the loader multiplies the column by 1000.
        assertEquals(5000L, items[0].dateModified)

        val viewModel = DFMParentViewModel()
        viewModel.setData(items, false)
        // Names are sorted so the order inside a tab does not matter, and a null name counts as
        // "".
        fun names(tab: Int) = viewModel.getTabData(tab).map { it.displayName.orEmpty() }.sorted()
        // Tab 0 holds every file. Each of tabs 1, 2, 5, 6 and 7 is expected to hold exactly one
        // file: the jpeg, the mp4, the apk, the zip and the row with no mime type.
        assertEquals(listOf("a.jpg", "b.mp4", "c.apk", "d.zip", "e.bin"), names(0))
        assertEquals(listOf("a.jpg"), names(1))
        assertEquals(listOf("b.mp4"), names(2))
        assertEquals(listOf("c.apk"), names(5))
        assertEquals(listOf("d.zip"), names(6))
        assertEquals(listOf("e.bin"), names(7))
    }
}
