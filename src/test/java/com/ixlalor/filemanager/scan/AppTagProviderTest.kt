package com.ixlalor.filemanager.scan

import android.app.Application
import android.database.sqlite.SQLiteDatabase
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
        // The app's folder map, as the database the provider opens.
        val dbFile = File(app.applicationInfo.dataDir, "databases/app_map.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
            db.execSQL("CREATE TABLE app_folder (_id INTEGER PRIMARY KEY, folderPath TEXT, folderTitle TEXT, packageName TEXT, folderIcon TEXT)")
            db.execSQL("INSERT INTO app_folder (folderPath, folderTitle, packageName) VALUES ('/Music/a', 'A', 'com.a'), ('/Pictures/b', 'B', 'com.b')")
            db.version = 2
        }
        Robolectric.setupContentProvider(AppTagProvider::class.java, "com.ixlalor.filemanager.providers.apptag")
        val resolver = app.contentResolver
        resolver.query(AppTagProvider.CONTENT_URI, arrayOf("folderPath", "packageName"), "packageName = ?", arrayOf("com.b"), null)!!.use {
            assertEquals(1, it.count); it.moveToFirst()
            assertEquals("/Pictures/b", it.getString(0))
        }
        resolver.query(android.net.Uri.parse("content://com.ixlalor.filemanager.providers.apptag/pos/1"), arrayOf("folderTitle"), null, null, null)!!.use {
            it.moveToFirst(); assertEquals("B", it.getString(0))
        }
        val count = resolver.call(AppTagProvider.CONTENT_URI, "METHOD_GET_ITEM_COUNT", null, null)!!
        assertEquals(2, count.getInt("KEY_ITEM_COUNT"))
    }

    @Test
    @Config(application = FilemanagerApplication::class)
    fun aFolderRowShowsTheIconOfTheAppThatOwnsTheFolderAndKeepsItInTheMap() {
        val app = RuntimeEnvironment.getApplication()
        val dbFile = File(app.applicationInfo.dataDir, "databases/app_map.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
            db.execSQL("CREATE TABLE app_folder (_id INTEGER PRIMARY KEY, folderPath TEXT, folderTitle TEXT, packageName TEXT, folderIcon BLOB)")
            db.execSQL("INSERT INTO app_folder (folderPath, folderTitle, packageName) VALUES ('Chat/Media', 'Chat', ?)", arrayOf(app.packageName))
            db.version = 2
        }
        Robolectric.setupContentProvider(AppTagProvider::class.java, "com.ixlalor.filemanager.providers.apptag")
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(app.packageManager).setUnbadgedApplicationIcon(app.packageName, BitmapDrawable(app.resources, icon))
        val folder = File(StorageUtil.externalRoot, "Chat/Media").apply { mkdirs() }

        // As a folder row of the storage list binds its app icon.
        val view = ImageView(app)
        FileThumbnails.showPathThumbnailOptional(view, folder.path, 0, false)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.tag == null) break
            Thread.sleep(20)
        }
        assertNotNull((view.drawable as BitmapDrawable).bitmap)
        app.contentResolver.query(AppTagProvider.CONTENT_URI, arrayOf("folderIcon"), "folderPath = ?", arrayOf("Chat/Media"), null)!!.use {
            it.moveToFirst()
            assertNotNull(it.getBlob(0))
        }
    }
}
