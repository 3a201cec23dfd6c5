/*
 * Tests of how the documents page loads and sorts. FilesProvider answers every media store query
 * with the rows a test put in its shared list and ignores the selection and order, so any
 * filtering or ordering seen in the results comes from the loader. Each test first saves a sort
 * mode and an order flag for a category key, then adds rows with real files behind them. load()
 * then builds a DocumentViewModel, starts its loader and polls the main looper until
 * selectionState is published.
 */
package com.oplus.filemanager.category.document.ui

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.PreferenceUtils
import fileinfo.ApkFileInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocumentLoaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** MediaStore's files table as the test fills it: one row per file, in the loader's columns. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        // The selection, arguments and order are ignored, so every stored row is returned each
        // time. The cursor's columns are the caller's projection, so each row must have exactly
        // that many values or addRow throws.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val cursor = MatrixCursor(projection)
            rows.forEach { cursor.addRow(it) }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Shared across test classes; each setUp clears it so that rows don't carry over from
             * an earlier test.
             */
            val rows = ArrayList<Array<Any?>>()
        }
    }

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        Robolectric.setupContentProvider(FilesProvider::class.java, MediaStore.AUTHORITY)
        FilesProvider.rows.clear()
    }

    private fun addDocument(id: Int, name: String, bytes: Int, modifiedSeconds: Long) {
        val file = File(folder.root, name)
        // The file is written for real, so its length fills the size column and its path exists on
        // disk.
        file.writeBytes(ByteArray(bytes))
        // The values are positional (id, path, name, size, modified seconds, mime type), so their
        // order has to follow the loader's projection.
        FilesProvider.rows.add(arrayOf(id, file.path, name, file.length(), modifiedSeconds, "application/octet-stream"))
    }

    /** Loads the list the way the documents page does: its view model starts the loader through a LoaderController. */
    private fun load(): List<ApkFileInfo> {
        val viewModel = DocumentViewModel()
        // The provider ignores this selection, so a row that is left out was dropped by the loader
        // itself.
        viewModel.initLoader(LoaderController(), 0, null, MediaStore.Files.getContentUri("external"), "_size > 0", null, false)
        // Polls for up to 10 seconds, because the loader works off the main thread and idling the
        // main looper delivers its result. If no result arrives, the !! below throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.selectionState.value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        @Suppress("UNCHECKED_CAST")
        return viewModel.selectionState.value!!.fileList as List<ApkFileInfo>
    }

    /** The documents page lists the store's documents in the category's saved order (here by size, largest first). */
    @Test
    fun listsDocumentsInTheSavedOrder() {
        val key = SortRecordModeFactory.getCategoryKey(3)
        PreferenceUtils.putValue("com.velvatra_preferences", key, 7)
        // Stored next to the mode. The two tests set this flag opposite ways, and their expected
        // directions differ to match.
        SortPrefs.setOrderEnabled(key, true)
        // The sizes (10, 300, 120) and times (100, 50, 200) rank differently. Sorting by time
        // would give large, small, middle, so the expected large, middle, small can only come from
        // the size order.
        addDocument(1, "small.pdf", 10, 100L)
        addDocument(2, "large.docx", 300, 50L)
        addDocument(3, "middle.txt", 120, 200L)
        // A row without a name is no document and is left out.
        FilesProvider.rows.add(arrayOf(4, File(folder.root, "x").path, null, 5L, 1L, null))

        val docs = load()
        assertEquals(listOf("large.docx", "middle.txt", "small.pdf"), docs.map { it.displayName })
        // Times in the store are seconds; the items carry milliseconds.
        assertEquals(50_000L, docs[0].dateModified)
        // Ids stay with their rows through the sort: large is 2, middle 3, small 1.
        assertEquals(listOf(2, 3, 1), docs.map { it.id })
    }

    /** The saved modified-time order, ascending. */
    @Test
    fun sortsByModifiedTime() {
        val key = SortRecordModeFactory.getCategoryKey(3)
        PreferenceUtils.putValue("com.velvatra_preferences", key, 9)
        SortPrefs.setOrderEnabled(key, false)
        // With times 300, 100 and 200, ascending order gives a (100), c (200), b (300). Sorting by
        // name would give a, b, c instead, and the equal 10-byte sizes rule out a size order.
        addDocument(1, "b.pdf", 10, 300L)
        addDocument(2, "a.pdf", 10, 100L)
        addDocument(3, "c.pdf", 10, 200L)
        assertEquals(listOf("a.pdf", "c.pdf", "b.pdf"), load().map { it.displayName })
    }
}
