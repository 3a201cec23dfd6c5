/*
 * Runs the album-set service against the same MediaProvider that AlbumFilesServiceTest uses,
 * filling its shared pictures list with three files of mixed extensions. It checks page 1, with
 * two items, for the bucket "Pictures/", the relative path that every provider row carries. The
 * rows come back in the list's order, so Sea and Hill come first.
 */
package com.oplus.fileservice.filelist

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
 * A client binds AlbumSetFilesService for one album (its bucket key) and gets a page of that
 * album's pictures (here the pictures the test made).
 */
@RunWith(RobolectricTestRunner::class)
class AlbumSetFilesServiceTest {

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(AlbumFilesServiceTest.MediaProvider::class.java, MediaStore.AUTHORITY)
        val folder = File(Environment.getExternalStorageDirectory(), "Pictures").apply { mkdirs() }
        // Cleared before filling, so the provider answers with only the three files below.
        AlbumFilesServiceTest.MediaProvider.pictures.clear()
        listOf("Sea.png", "Hill.jpg", "Lake.jpg").forEach {
            AlbumFilesServiceTest.MediaProvider.pictures.add(File(folder, it).apply { writeBytes(ByteArray(10)) })
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun albumSetServiceAnswersWithAPageOfTheAlbum() {
        val extras = Bundle().apply {
            // Matches the RELATIVE_PATH value that MediaProvider puts in every row, so all three
            // pictures belong to this album.
            putString("bucketKey", "Pictures/")
            putInt("pageNo", 1)
            putInt("pageSize", 2)
            putBoolean("needThumbnail", false)
        }
        val page = ServiceClient(AlbumSetFilesService::class.java, extras).request().getJSONObject("data")
        assertEquals(3, page.getInt("total"))
        val items = page.getJSONArray("items")
        assertEquals(listOf("Sea", "Hill"), (0 until items.length()).map { items.getJSONObject(it).getString("fileName") })
        // Sea.png is the first row, so its format reads png, unlike the two jpg files after it.
        assertEquals("png", items.getJSONObject(0).getString("fileFormat"))
        // The media store's date_modified is in seconds; the answer's date is the file's own day.
        val made = AlbumFilesServiceTest.MediaProvider.pictures[0].lastModified()
        assertEquals("%tF".format(made), items.getJSONObject(0).getString("lastModifyDate").substringBefore(' '))
    }
}
