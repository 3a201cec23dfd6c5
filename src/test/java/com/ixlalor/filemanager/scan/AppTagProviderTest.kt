package com.ixlalor.filemanager.scan

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
}
