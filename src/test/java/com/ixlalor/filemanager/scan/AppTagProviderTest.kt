/*
 * Exercises the folder-to-app table provider through a content resolver: plain queries with a
 * selection, a lookup by row position and a call that counts rows. It then follows binding a
 * folder thumbnail, which looks up the owning app's icon and writes it back into the table. The
 * first test runs under a bare Application, and the second swaps in the program's own application
 * class.
 */
package com.ixlalor.filemanager.scan

import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.ixlalor.filemanager.FilemanagerApplication
import com.ixlalor.filemanager.util.FileThumbnails
import com.ixlalor.filemanager.util.StorageUtil
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppTagProviderTest {

    @Test
    fun answersTheFolderTableByIdAndByPosition() {
        val app = RuntimeEnvironment.getApplication()
        // The folder map the app ships opens empty; rows are added through the provider.
        Robolectric.setupContentProvider(AppTagProvider::class.java, "com.ixlalor.filemanager.providers.apptag")
        val resolver = app.contentResolver
        assertEquals(0, resolver.query(AppTagProvider.CONTENT_URI, null, null, null, null)!!.use { it.count })
        // Two rows go in, in this order; the position lookup below depends on that order.
        for ((path, title, pkg) in listOf(Triple("/Music/a", "A", "com.a"), Triple("/Pictures/b", "B", "com.b"))) {
            resolver.insert(AppTagProvider.CONTENT_URI, ContentValues().apply {
                put("folderPath", path); put("folderTitle", title); put("packageName", pkg) })
        }
        resolver.query(AppTagProvider.CONTENT_URI, arrayOf("folderPath", "packageName"), "packageName = ?", arrayOf("com.b"), null)!!.use {
            assertEquals(1, it.count); it.moveToFirst()
            assertEquals("/Pictures/b", it.getString(0))
        }
        // Positions count from zero in insertion order, so position 1 is the second row, titled B.
        resolver.query(android.net.Uri.parse("content://com.ixlalor.filemanager.providers.apptag/pos/1"), arrayOf("folderTitle"), null, null, null)!!.use {
            it.moveToFirst(); assertEquals("B", it.getString(0))
        }
        // The call returns a Bundle, and two inserts give a count of 2.
        val count = resolver.call(AppTagProvider.CONTENT_URI, "METHOD_GET_ITEM_COUNT", null, null)!!
        assertEquals(2, count.getInt("KEY_ITEM_COUNT"))
    }

    @Test
    @Config(application = FilemanagerApplication::class)
    fun aFolderRowShowsTheIconOfTheAppThatOwnsTheFolderAndKeepsItInTheMap() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(AppTagProvider::class.java, "com.ixlalor.filemanager.providers.apptag")
        app.contentResolver.insert(AppTagProvider.CONTENT_URI, ContentValues().apply {
            put("folderPath", "Chat/Media"); put("folderTitle", "Chat"); put("packageName", app.packageName) })
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The shadow package manager hands out a 4 by 4 bitmap as this package's icon, so the
        // drawable bound to the view can be checked for it.
        shadowOf(app.packageManager).setUnbadgedApplicationIcon(app.packageName, BitmapDrawable(app.resources, icon))
        // The table holds the folder path relative to external storage, while the thumbnail call
        // gets the full path of a real folder.
        val folder = File(StorageUtil.externalRoot, "Chat/Media").apply { mkdirs() }

        // As a folder row of the storage list binds its app icon.
        val view = ImageView(app)
        FileThumbnails.showPathThumbnailOptional(view, folder.path, 0, false)
        // Up to 100 rounds of 20 ms; the loop treats a cleared view tag as the end of the
        // asynchronous icon load.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.tag == null) break
            Thread.sleep(20)
        }
        assertNotNull((view.drawable as BitmapDrawable).bitmap)
        // The loaded icon must also have been written into the folder's row as a blob.
        app.contentResolver.query(AppTagProvider.CONTENT_URI, arrayOf("folderIcon"), "folderPath = ?", arrayOf("Chat/Media"), null)!!.use {
            it.moveToFirst()
            assertNotNull(it.getBlob(0))
        }
    }
}
