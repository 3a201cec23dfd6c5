/*
 * Two tests of the album set screen, both built on Robolectric content providers registered under
 * the media store authority. The first fills DocumentLoaderTest's shared FilesProvider with one
 * image row per album folder, opens the screen through CategoryAlbumSetApi and expects both album
 * names in its list. The second uses GatedImages, whose query blocks on a latch, to rebind a list
 * row to a different album while the first album's count is still loading. It then checks that the
 * count was written to the first album only. setUp runs before each test and grants the access and
 * privacy state the screen needs to load.
 */
package com.oplus.filemanager.category.albumset.ui

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.FrameLayout
import android.widget.TextView
import albumset.holder.AlbumSetListViewHolder
import app.filelist.FileItem2
import com.oplus.filemanager.category.albumset.CategoryAlbumSetApi
import com.oplus.filemanager.category.document.ui.DocumentLoaderTest
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import privacy.PrivacyPolicyController
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumSetScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        // FilesProvider keeps its rows in a static list that outlives a single test, so the list
        // is cleared after the provider is registered.
        Robolectric.setupContentProvider(DocumentLoaderTest.FilesProvider::class.java, MediaStore.AUTHORITY)
        DocumentLoaderTest.FilesProvider.rows.clear()
        grantAllFilesAccess()
        // What agreeing to the privacy statement stores: the screen loads once its permission check passes.
        PrivacyPolicyController.setShouldShowPrivacyPolicyAlert(false)
        PrivacyPolicyController.setRequestedAdditionalFunctions(true)
    }

    /** The albums screen, opened the way the main screen's photos category opens it on a phone, lists one album per folder of the store's images. */
    @Test
    fun opensWithTheStoresAlbums() {
        // Each album gets its own folder with one ten byte jpg. The row values are bucket id "1"
        // or "2", the image path, the relative path, the album name, orientation 0, and dates 100
        // and 101, with a null date taken.
        listOf("Trip", "Pets").forEachIndexed { i, album ->
            val image = File(folder.newFolder(album), "a$i.jpg").apply { writeBytes(ByteArray(10)) }
            // bucket id, data, relative path, bucket name, orientation, max(date_modified), max(datetaken)
            DocumentLoaderTest.FilesProvider.rows.add(arrayOf("${i + 1}", image.path, "Pictures/$album/", album, 0, 100L + i, null))
        }
        // onActivityPaused, called with a plain host activity, is what starts the albums screen
        // here. The shadow records the started intent, and the real AlbumSetActivity is then built
        // from it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CategoryAlbumSetApi.onActivityPaused(host)
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(AlbumSetActivity::class.java, intent).setup().get()

        // waitForList and texts come from the document tests: they wait for the screen's list and
        // collect the texts it shows.
        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.containsAll(listOf("Trip", "Pets")))
    }

    /** A list row rebound to another album while the first album's count is read keeps that count with the first album. */
    @Test
    fun rowCountStaysWithItsAlbum() {
        val image = File(folder.newFolder("Trip"), "a.jpg").apply { writeBytes(ByteArray(10)) }
        // The row is id 1, the image path and size 10, matching GatedImages' three columns.
        GatedImages.rows.add(arrayOf(1, image.path, 10L))
        // GatedImages is registered after setUp's FilesProvider, for the same authority.
        Robolectric.setupContentProvider(GatedImages::class.java, MediaStore.AUTHORITY)
        val parent = FrameLayout(Robolectric.buildActivity(Activity::class.java).setup().get())
        val holder = AlbumSetListViewHolder.create(parent)
        val trip = FileInfo(null, 0, "Trip", "Pictures/Trip/", null, 0, 0)
        val pets = FileInfo(null, 0, "Pets", "Pictures/Pets/", null, 0, 0)
        holder.albumItem = trip
        // Starts reading the count while the row is bound to trip; the query stays blocked on the
        // gate.
        holder.startCountLoad(FileItem2(), TextView(parent.context), trip.mimeType)
        // The row is rebound to pets before any count arrives; this is the race being checked.
        holder.albumItem = pets
        GatedImages.gate.countDown()
        val deadline = System.currentTimeMillis() + 5_000
        // Waits at most five seconds for either album's type to become nonzero; the count lands in
        // the type field.
        while (trip.type + pets.type == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // One row in the store, so trip gets 1 and pets stays 0.
        assertEquals(listOf(1, 0), listOf(trip.type, pets.type))
    }

    /** The store's images (id, data, size), answered only once the test opens the gate. */
    class GatedImages : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            // Waits at most five seconds. The latch is static and has a count of 1, so once opened
            // it stays open for every later query in the same process.
            gate.await(5, TimeUnit.SECONDS)
            // addRow throws unless each row has as many values as the projection has columns,
            // three here.
            return MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            val gate = CountDownLatch(1)
            val rows = ArrayList<Array<Any?>>()
        }
    }
}
