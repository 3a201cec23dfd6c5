/*
 * Registers MediaProvider under the media store's authority and fills its shared pictures list
 * with three ten-byte files in the external Pictures folder. It then binds AlbumFilesService
 * through ServiceClient and checks the first page of the answer. The provider builds its rows from
 * that list at each query, so the files made in setUp are what the service sees. Koin is stopped
 * after each test so the next test's application can start it again.
 */
package com.oplus.fileservice.filelist

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import com.oplus.fileservice.ServiceClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * A client binds AlbumFilesService and gets a page of the pictures the media store holds (here
 * the pictures the test made).
 */
@RunWith(RobolectricTestRunner::class)
class AlbumFilesServiceTest {

    /** The device's media store, answering with a row per picture the test made. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query the same way, whatever the uri, selection or order: one row per file
         * in pictures, in list order, with ids counting from 1. Each row holds only the columns
         * named in projection, in the order asked, and a column the map lacks reads 0. The
         * modified time goes from the file's milliseconds to seconds, so 1_700_000_123_456 becomes
         * 1_700_000_123.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val cursor = MatrixCursor(projection)
            pictures.forEachIndexed { i, file ->
                val row = mapOf(
                    MediaStore.MediaColumns._ID to i + 1, MediaStore.MediaColumns.DATA to file.path,
                    MediaStore.MediaColumns.DISPLAY_NAME to file.name, MediaStore.MediaColumns.SIZE to file.length(),
                    MediaStore.MediaColumns.DATE_MODIFIED to file.lastModified() / 1000,
                    MediaStore.MediaColumns.RELATIVE_PATH to "Pictures/", MediaStore.MediaColumns.MIME_TYPE to "image/jpeg"
                )
                cursor.addRow(projection!!.map { row[it] ?: 0 })
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Shared with AlbumSetFilesServiceTest and read at each query; each setUp clears it,
             * so a test sees only the files it made.
             */
            val pictures = mutableListOf<File>()
        }
    }

    @Before
    fun setUp() {
        // Registered before any service is bound, so the service's queries under
        // MediaStore.AUTHORITY reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val folder = File(Environment.getExternalStorageDirectory(), "Pictures").apply { mkdirs() }
        MediaProvider.pictures.clear()
        listOf("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg").forEach {
            MediaProvider.pictures.add(File(folder, it).apply { writeBytes(ByteArray(10)) })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun albumFilesServiceAnswersWithAPageOfPictures() {
        // With three pictures and pageSize 2, page 1 holds the first two rows, and total still
        // counts all three.
        val extras = Bundle().apply {
            putInt("pageNo", 1)
            putInt("pageSize", 2)
            putBoolean("needThumbnail", false)
        }
        val page = ServiceClient(AlbumFilesService::class.java, extras).request().getJSONObject("data")
        assertEquals(3, page.getInt("total"))
        val items = page.getJSONArray("items")
        // fileName comes without its extension; the answer gives the extension separately as
        // fileFormat.
        assertEquals(listOf("IMG_1", "IMG_2"), (0 until items.length()).map { items.getJSONObject(it).getString("fileName") })
        assertEquals("jpg", items.getJSONObject(0).getString("fileFormat"))
        // The media store's date_modified is in seconds; the answer's date is the file's own day.
        assertEquals("%tF".format(MediaProvider.pictures[0].lastModified()), items.getJSONObject(0).getString("lastModifyDate").substringBefore(' '))
    }
}
