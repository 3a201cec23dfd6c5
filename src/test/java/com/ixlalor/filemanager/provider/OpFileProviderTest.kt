/*
 * Checks OpFileProvider's picture queries: which callers get rows, and that the rows are
 * MediaStore Files URIs. Each test scans pictures into a MediaStoreDouble, attaches the provider
 * under its authority, and makes the call appear to come from a package installed with
 * FLAG_SYSTEM. The result is compared with the URI built from the id the MediaStoreDouble gave the
 * photo. One test also queries from a package without the flag and expects no cursor; the other
 * clears the category cache first, so the recent list is computed in a process that has not loaded
 * it before.
 */
package com.ixlalor.filemanager.provider

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.MediaStore
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.selection.CategoryCache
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

    /**
     * Installs a package flagged FLAG_SYSTEM and sets it as the provider's calling package, so the
     * provider treats the request as coming from a system app.
     */
    private fun callFromTheGallery(provider: OpFileProvider) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.gallery"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.gallery"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        shadowOf(provider).setCallingPackage("com.example.gallery")
    }

    @Test
    fun aSystemAppGetsTheFoldersPicturesAsMediaUrisAndOtherAppsGetNothing() {
        val app = RuntimeEnvironment.getApplication()
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val album = folder.newFolder("Camera")
        val photo = File(album, "beach.jpg").apply { writeText("jpeg") }
        // A text file in the same folder that is never scanned, so it must not appear among the
        // pictures.
        File(album, "notes.txt").writeText("text")
        media.scan(photo, "image/jpeg")
        val provider = Robolectric.buildContentProvider(OpFileProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.ixlalor.filemanager.opfile" }).get()
        // category=directory with a path asks for the pictures of that one folder.
        val uri = Uri.parse("content://com.ixlalor.filemanager.opfile/picture").buildUpon()
            .appendQueryParameter("category", "directory").appendQueryParameter("path", album.absolutePath).build()

        // The gallery, an app of the system image, asks for the folder's pictures.
        callFromTheGallery(provider)
        // Walks the cursor to its end, collecting the "uri" column of each row.
        val rows = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("uri")) else null }.toList()
        }
        // Looks up the _id the MediaStoreDouble assigned to the photo, to build the expected
        // content URI.
        val id = media.query(MediaStore.Files.getContentUri("external"), arrayOf("_id"), "_data = ?",
            arrayOf(photo.absolutePath), null).use { it.moveToFirst(); it.getLong(0) }
        assertEquals(listOf(MediaStore.Files.getContentUri("external", id).toString()), rows)

        // This package is installed without FLAG_SYSTEM, so the same query must return no cursor
        // at all.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
        shadowOf(provider).setCallingPackage("com.example.other")
        assertNull(app.contentResolver.query(uri, null, null, null, null))
    }

    @Test
    fun theRecentPicturesAreAnsweredOnAColdProcess() {
        val app = RuntimeEnvironment.getApplication()
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        // Photos past the small-photo filter (30 KB), one of them a year old.
        val album = folder.newFolder("DCIM")
        // Both files are 40,000 bytes, above the 30 KB filter, so only their dates set them apart.
        val photo = File(album, "today.jpg").apply { writeBytes(ByteArray(40_000)) }
        val old = File(album, "last-year.jpg").apply { writeBytes(ByteArray(40_000)) }
        // 365 × 86,400,000 ms is 31,536,000,000 ms, which dates the file one year back.
        old.setLastModified(System.currentTimeMillis() - 365 * 86_400_000L)
        media.scan(photo, "image/jpeg")
        media.scan(old, "image/jpeg")
        // Nothing of this process has loaded the categories yet.
        CategoryCache.getInstance().onChanged()
        val provider = Robolectric.buildContentProvider(OpFileProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.ixlalor.filemanager.opfile" }).get()
        callFromTheGallery(provider)
        // category=recent asks for the recent pictures; no path is needed.
        val uri = Uri.parse("content://com.ixlalor.filemanager.opfile/picture?category=recent")

        // Reads column 0 of each row.
        val rows = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        val id = media.query(MediaStore.Files.getContentUri("external"), arrayOf("_id"), "_data = ?",
            arrayOf(photo.absolutePath), null).use { it.moveToFirst(); it.getLong(0) }
        // Only today's photo is expected; the year-old file falls outside the recent range.
        assertEquals(listOf(MediaStore.Files.getContentUri("external", id).toString()), rows)
    }
}
