/*
 * Serves MediaStore calls from an in-memory SQLite files table, which setUp registers under
 * MediaStore.AUTHORITY. add() inserts rows and returns their database ids. Each test calls
 * loadRecentFiles and then polls allFiles, idling the main looper, until a value arrives or 10 s
 * pass. The first test expects only non-empty regular files, newest first. Their types come from
 * their names and their times are in milliseconds. filterByIds then picks from them by string id.
 * The second test expects a row without a path to be skipped.
 */
package app.files.recent

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecentFilesViewModelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** The host's media provider: its files table in a SQLite database. */
    class MediaFilesProvider : ContentProvider() {
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            // A null path makes SQLite open an in-memory database, which lives only as long as
            // this provider instance.
            db = SQLiteDatabase.create(null)
            db.execSQL(
                "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, " +
                    "_size INTEGER, date_modified INTEGER)"
            )
            return true
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query("files", projection, selection, args, null, null, sort)

        override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert("files", null, values))

        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
    }

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), "export")
        // Registers the provider so that content resolver calls on MediaStore uris reach it.
        Robolectric.setupContentProvider(MediaFilesProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Writes path, name, size (4096 for a folder, the file length otherwise) and modified time in
     * seconds. No MIME type is written, so any type the view model reports must come from the
     * name.
     */
    private fun add(file: File, modifiedSeconds: Long): Long {
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DATA, file.absolutePath)
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.name)
            put(MediaStore.Files.FileColumns.SIZE, if (file.isDirectory) 4096 else file.length())
            put(MediaStore.Files.FileColumns.DATE_MODIFIED, modifiedSeconds)
        }
        val uri = RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"), values)
        return ContentUris.parseId(uri!!)
    }

    /** The add-file panel's list: the media files newest first, typed by name; it selects them by database id. */
    @Test
    fun recentFilesArriveTypedNewestFirstAndAreSelectedByTheirIds() {
        val photo = add(tmp.newFile("a.jpg").apply { writeText("jpg") }, 100)
        add(tmp.newFolder("album"), 300)
        add(tmp.newFile("empty.txt"), 400)
        val report = add(tmp.newFile("b.pdf").apply { writeText("pdf") }, 200)
        val model = RecentFilesViewModel()

        model.loadRecentFiles(RuntimeEnvironment.getApplication())
        // Loading ends asynchronously, so the loop idles the main looper to deliver the posted
        // value; if 10 s pass with none, the !! below fails the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (model.allFiles.value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val files = model.allFiles.value!!
        assertEquals(listOf(report, photo), files.map { it.dbId })
        assertEquals(listOf(FileTypeHelper.PDF, FileTypeHelper.IMAGE), files.map { it.fileType })
        // Seconds are turned into milliseconds: 200 becomes 200_000.
        assertEquals(listOf(200_000L, 100_000L), files.map { it.dateModified })

        // Ids are passed as strings; the photo's id keeps only the photo, which is files[1] in the
        // list above.
        model.filterByIds(setOf(photo.toString()))
        assertEquals(listOf(files[1]), model.filteredFiles.value)
    }

    /** A media row without a path is left out; the files after it still arrive. */
    @Test
    fun aRowWithoutPathIsSkipped() {
        // This row has no _data path but is newer (200) than c.txt (100).
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, "gone.txt")
            put(MediaStore.Files.FileColumns.SIZE, 3)
            put(MediaStore.Files.FileColumns.DATE_MODIFIED, 200)
        }
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"), values)
        val note = add(tmp.newFile("c.txt").apply { writeText("txt") }, 100)
        val model = RecentFilesViewModel()

        model.loadRecentFiles(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 10_000
        while (model.allFiles.value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Only c.txt arrives, so the skipped row did not stop the rows after it.
        assertEquals(listOf(note), model.allFiles.value?.map { it.dbId })
    }
}
