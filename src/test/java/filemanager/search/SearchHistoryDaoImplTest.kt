/*
 * Runs SearchHistoryDaoImpl against a minimal Room database. SearchHistoryTestDatabase hands out
 * the DAO. Room.inMemoryDatabaseBuilder locates its _Impl subclass by the class name plus that
 * suffix. That subclass creates only the search_history table through a raw open-helper callback.
 * The test then walks one history through insert, a repeated insert, reordering by time, deletion
 * by id and deletion of all rows.
 */
package filemanager.search

import android.app.Application
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import entity.SearchHistory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A database holding only the search_history table, as the app's migration creates it. */
abstract class SearchHistoryTestDatabase : RoomDatabase() {
    /**
     * Gives the DAO this database, so its queries run on the same in-memory connection.
     */
    fun searchHistoryDao(): SearchHistoryDao = SearchHistoryDaoImpl(this)
}

/**
 * The suppression allows the underscore that Room's name lookup requires.
 */
@Suppress("ClassName")
class SearchHistoryTestDatabase_Impl : SearchHistoryTestDatabase() {
    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // search_content is UNIQUE, which is what makes a repeated search collide with its
                // earlier row.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "search_content TEXT UNIQUE,search_time INTEGER,extend TEXT)"
                )
            }

            // Left empty because an in-memory database is always created fresh at version 1.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        // Uses the factory and name from Room's configuration; an in-memory builder passes no
        // name, so the table lives only as long as the connection.
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build()
        )
    }

    /**
     * The tracker watches only search_history, the single table here.
     */
    override fun createInvalidationTracker() = InvalidationTracker(this, "search_history")

    override fun clearAllTables() {}
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchHistoryDaoImplTest {
    /**
     * Main-thread queries are allowed because Robolectric runs the test body on the main thread,
     * where Room otherwise refuses them.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SearchHistoryTestDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.searchHistoryDao()

    @After
    fun close() = db.close()

    @Test
    fun searchesAreListedNewestFirstAndRemovedByIdOrAll() {
        val photo = dao.insert(SearchHistory(content = "photo", time = 100L))
        val report = dao.insert(SearchHistory(content = "report", time = 200L))
        // The same words again replace the old row (the content is unique).
        val photoAgain = dao.insert(SearchHistory(content = "photo", time = 300L))
        // Newest first by time: photo at 300 comes before report at 200.
        assertEquals(listOf("photo", "report"), dao.getAll().map { it.content })

        // Moving report to 400 puts it ahead of photo at 300, and the call reports one changed
        // row.
        assertEquals(1, dao.updateSearchTime(report, 400L))
        assertEquals(listOf("report", "photo"), dao.getAll().map { it.keyword })

        // Only one row goes, since the first photo id no longer exists after the replacing insert.
        assertEquals(1, dao.deleteByIds(listOf(photo, photoAgain)))
        assertEquals(listOf("report"), dao.getAll().map { it.content })
        assertEquals(1, dao.deleteAll())
        assertEquals(emptyList<SearchHistory>(), dao.getAll())
    }
}
