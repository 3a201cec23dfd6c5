/*
 * Feeds hand-built MediaStore rows into CategoryCompressLoader and drives
 * CategoryCompressViewModel's select-all. Each MatrixCursor is built on the loader's own
 * projection, so every addRow must list its values in that column order. createFromCursor turns
 * the current row into an ApkFileInfo, or returns null for a row it drops. The select-all test
 * seeds selectionState directly and calls syncResultList twice.
 */
package com.velvatra.categorycompress.ui

import android.app.Application
import android.database.MatrixCursor
import androidx.lifecycle.MutableLiveData
import app.filelist.FileItem
import app.filelist.FileListState
import app.filelist.ListStateHolder
import app.helper.MediaStoreConstants
import com.velvatra.common.MyApplication
import fileinfo.ApkFileInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The archives page's rows: MediaStore rows become archive items, and select-all toggles over them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryCompressLoaderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), "export")
    }

    private fun cursor() = MatrixCursor(CategoryCompressLoader.projection)

    @Test
    fun rowsOfArchivesBecomeItemsAndFoldersOrNamelessRowsAreDropped() {
        val zip = tmp.newFile("photos.zip")
        // A real zip with one entry, so the first row's path names an existing archive.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.write("hello".toByteArray()) }
        val loader = CategoryCompressLoader(RuntimeEnvironment.getApplication(), ".zip")
        val rows = cursor().apply {
            // The date is given in seconds: 1_700_000_000 becomes 1_700_000_000_000 milliseconds
            // on the item.
            addRow(arrayOf<Any?>(7, zip.absolutePath, "photos.zip", zip.length(), 1_700_000_000L, "application/zip", 0))
            // The path is the temp folder itself, a directory, so this row is expected to give
            // null.
            addRow(arrayOf<Any?>(8, tmp.root.absolutePath, "dir.zip", 0L, 1L, null, 12289))
            // An empty path is also expected to give null.
            addRow(arrayOf<Any?>(9, "", "empty.zip", 1L, 1L, null, 0))
        }
        rows.moveToFirst()
        val item = loader.createFromCursor(rows, null) as ApkFileInfo
        assertEquals(7, item.id)
        assertEquals(zip.absolutePath, item.path)
        assertEquals("photos.zip", item.displayName)
        assertEquals(zip.length(), item.size)
        assertEquals(1_700_000_000_000L, item.dateModified)
        // The item key is the MediaStore id.
        assertEquals(loader.getItemKey(item), 7)
        // The uri is built on the MediaStore files uri.
        assertTrue(item.uri.toString().startsWith(MediaStoreConstants.filesUri.toString()))
        rows.moveToNext()
        assertNull(loader.createFromCursor(rows, null))
        rows.moveToNext()
        assertNull(loader.createFromCursor(rows, null))
    }

    @Test
    fun selectAllSelectsEveryArchiveThenClears() {
        val vm = CategoryCompressViewModel()
        val files = listOf(
            ApkFileInfo(3, "/a.zip", "a.zip", null, 1L, 1L, null),
            ApkFileInfo(5, "/b.rar", "b.rar", null, 1L, 1L, null)
        )
        // Two archives with only id 3 selected, plus a map from id to item.
        vm.selectionState.value = FileListState(files, ListStateHolder(MutableLiveData(2)), arrayListOf(3),
            HashMap<Int, FileItem>(files.associateBy { it.id }))
        // Not every item is selected, so the first sync selects both; the second sync finds all of
        // them selected and clears the list.
        vm.syncResultList()
        assertEquals(listOf(3, 5), vm.selectionState.value!!.selectedList)
        vm.syncResultList()
        assertTrue(vm.selectionState.value!!.selectedList.isEmpty())
    }
}
