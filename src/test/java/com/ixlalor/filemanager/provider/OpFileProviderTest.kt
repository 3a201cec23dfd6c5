package com.ixlalor.filemanager.provider

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.MediaStore
import com.ixlalor.filemanager.MediaStoreDouble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpFileProviderTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aSystemAppGetsTheFoldersPicturesAsMediaUrisAndOtherAppsGetNothing() {
        val app = RuntimeEnvironment.getApplication()
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val album = folder.newFolder("Camera")
        val photo = File(album, "beach.jpg").apply { writeText("jpeg") }
        File(album, "notes.txt").writeText("text")
        media.scan(photo, "image/jpeg")
        val provider = Robolectric.buildContentProvider(OpFileProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.ixlalor.filemanager.opfile" }).get()
        val uri = Uri.parse("content://com.ixlalor.filemanager.opfile/picture").buildUpon()
            .appendQueryParameter("category", "directory").appendQueryParameter("path", album.absolutePath).build()

        // The gallery, an app of the system image, asks for the folder's pictures.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.gallery"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.gallery"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        shadowOf(provider).setCallingPackage("com.example.gallery")
        val rows = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("uri")) else null }.toList()
        }
        val id = media.query(MediaStore.Files.getContentUri("external"), arrayOf("_id"), "_data = ?",
            arrayOf(photo.absolutePath), null).use { it.moveToFirst(); it.getLong(0) }
        assertEquals(listOf(MediaStore.Files.getContentUri("external", id).toString()), rows)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
        shadowOf(provider).setCallingPackage("com.example.other")
        assertNull(app.contentResolver.query(uri, null, null, null, null))
    }
}
