/*
 * Exercises FileLabelContent directly over a SupportSQLiteOpenHelper whose callback creates a
 * minimal file_label table with id, name and use_count. setUp fixes the build info, builds the
 * helper on labels.db and wraps it; tearDown closes the helper. The tests go through insert, bulk
 * insert, a name-sorted query, update and delete. They include the -1 answers for empty values and
 * for a delete with neither a selection nor the cleardata flag.
 */
package com.oplus.filemanager.provider.content

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.velvatra.common.MyApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The label table as FileManagerProvider answers for it: FileLabelContent over the open helper the
 * provider hands it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileLabelContentTest {
    /**
     * Label uri passed straight to FileLabelContent; inserts return it with the new row id
     * appended.
     */
    private val uri = Uri.parse("content://com.oplus.filemanager.filemanagerprovider/volume_filemanager/file_label")
    private lateinit var helper: SupportSQLiteOpenHelper
    private lateinit var content: FileLabelContent

    @Before
    fun setUp() {
        // The build the program's application sets as it is made (MainApplication): the provider
        // authority ProviderUris builds from it stays fixed for the process.
        MyApplication.setBuildInfo("oneplus", "export")
        val context = RuntimeEnvironment.getApplication()
        // Version 1 callback: onCreate makes only the columns the tests write, and onUpgrade has
        // nothing to migrate.
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE file_label (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, use_count INTEGER)")
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            }
        }
        helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name("labels.db").callback(callback).build()
        )
        content = FileLabelContent(helper, context)
    }

    @After
    fun tearDown() {
        helper.close()
    }

    /**
     * Row values with just name and use_count, the only columns besides _id that the test table
     * has.
     */
    private fun label(name: String, useCount: Int) = ContentValues().apply {
        put("name", name)
        put("use_count", useCount)
    }

    /**
     * Queries names sorted by name and drains the cursor: generateSequence stops at the first
     * null, which moveToNext returning false gives, and use closes the cursor.
     */
    private fun names(selection: String? = null, args: Array<String>? = null): List<String> =
        content.query(uri, arrayOf("name"), selection, args, "name")!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }

    @Test
    fun rowsAreInsertedQueriedAndUpdatedInTheLabelTable() {
        val inserted = content.insert(uri, label("work", 0))
        assertNotNull(inserted)
        // The first row of the new table gets id 1, so the returned uri is the label uri followed
        // by /1.
        assertEquals(uri.toString() + "/1", inserted.toString())
        // bulkInsert returns the number of rows written, two here.
        assertEquals(2, content.bulkInsert(uri, arrayOf(label("study", 1), label("life", 2))))
        // Ordered by name, the three rows read life, study, work, whatever order they went in.
        assertEquals(listOf("life", "study", "work"), names())

        // Rewrites both name and use_count of the single row named life, so it becomes home with
        // count 5.
        assertEquals(1, content.update(uri, label("home", 5), "name = ?", arrayOf("life")))
        assertEquals(listOf("home"), names("use_count = ?", arrayOf("5")))
        // Nothing to write is refused before the database is opened.
        assertEquals(-1, content.update(uri, ContentValues(), "name = ?", arrayOf("home")))
    }

    @Test
    fun deleteNeedsASelectionOrTheClearFlag() {
        content.bulkInsert(uri, arrayOf(label("work", 0), label("study", 1), label("life", 2)))

        // With no selection and no cleardata flag, delete returns -1 and all three rows stay.
        assertEquals(-1, content.delete(uri, null, null))
        assertEquals(3, names().size)

        assertEquals(1, content.delete(uri, "name = ?", arrayOf("study")))
        assertEquals(listOf("life", "work"), names())

        // cleardata=true lets a delete without a selection remove every row; it returns the two
        // that were left.
        val clearUri = uri.buildUpon().appendQueryParameter("cleardata", "true").build()
        assertEquals(2, content.delete(clearUri, null, null))
        assertEquals(emptyList<String>(), names())
    }
}
