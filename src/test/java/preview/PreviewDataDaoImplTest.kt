/*
 * Runs PreviewDataDaoImpl against a minimal Room database that creates only the preview_data
 * table. The abstract PreviewTestDatabase hands out the DAO. Room finds its _Impl subclass through
 * that name suffix, and the subclass builds the schema in a raw open-helper callback. One test
 * inserts two conversion records and reads and updates them by file path, id, convert URL and save
 * path. It ends by deleting one of them by its save path.
 */
package preview

import android.app.Application
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import model.PreviewData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A database holding only the preview_data table, as the app's database creates it. */
abstract class PreviewTestDatabase : RoomDatabase() {
    /**
     * Gives the DAO this database, so it runs on the same in-memory connection.
     */
    fun previewDataDao(): PreviewDataDao = PreviewDataDaoImpl(this)
}

/**
 * The suppression allows the underscore that Room's name lookup requires.
 */
@Suppress("ClassName")
class PreviewTestDatabase_Impl : PreviewTestDatabase() {
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // status, error_code and the three progress columns are NOT NULL, while
                // converted_time is nullable, so a record stored without one reads back as null.
                db.execSQL(
                    "CREATE TABLE preview_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT, task_Id TEXT, " +
                        "status INTEGER NOT NULL, error_code INTEGER NOT NULL, upload_progress INTEGER NOT NULL, " +
                        "convert_progress INTEGER NOT NULL, convert_url TEXT, convert_map TEXT, converted_time INTEGER, " +
                        "download_progress INTEGER NOT NULL, save_path TEXT, temp1 TEXT, temp2 TEXT)"
                )
            }

            // Left empty because the in-memory database is built at version 1 each time.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * Invalidation is tracked for preview_data only.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, "preview_data")

    override fun clearAllTables() {}
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewDataDaoImplTest {
    /**
     * Main-thread queries are allowed since Robolectric runs the test body on the main thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PreviewTestDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.previewDataDao()

    @After
    fun close() = db.close()

    @Test
    fun aConversionIsStoredFoundAndUpdatedByItsKeys() {
        val id = dao.insertEntity(PreviewData(filePath = "/sdcard/a.docx", taskId = "t1", status = 1, convertProgress = 40))
        dao.insertEntity(PreviewData(filePath = "/sdcard/b.pdf", convertUrl = "https://example.invalid/b", savePath = "/cache/b"))
        // A nonzero id shows the autoincrement key was returned; the second insert's id is not
        // kept.
        assertNotEquals(0L, id)

        val a = dao.findByFilePath("/sdcard/a.docx")!!
        assertEquals(id, a.id)
        assertEquals("t1", a.taskId)
        assertEquals(40, a.convertProgress)
        assertNull(a.convertedTime)

        // copy keeps the id, so the update hits the same row and reports one row; status moves
        // from 1 to 3 and progress from 40 to 100.
        assertEquals(1, dao.updateEntity(a.copy(status = 3, convertProgress = 100, convertedTime = 5L, savePath = "/cache/a")))
        val updated = dao.findById(id)!!
        assertEquals(3, updated.status)
        assertEquals(5L, updated.convertedTime)
        // The second record is found by its convert URL alone.
        assertEquals("/sdcard/b.pdf", dao.findByConvertUrl("https://example.invalid/b")!!.filePath)

        // Deleting by the new save path removes the first record, so the lookup by its id returns
        // null.
        dao.deleteBySavePath("/cache/a")
        assertNull(dao.findById(id))
        // Lookup with a null save path returns null here; the only remaining record has a save
        // path set.
        assertNull(dao.findBySavePath(null))
        assertEquals("/cache/b", dao.findBySavePath("/cache/b")!!.savePath)
    }
}
