/*
 * Checks that SafeFileProvider serves a file in the safe files directory through the uri that
 * buildUri makes for it: the resolver reports the MIME type, the display name and size columns,
 * and the file's bytes.
 */
package com.ixlalor.filemanager.safebox

import android.content.pm.ProviderInfo
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.safebox.storage.StorageLocations
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SafeFileProviderTest {

    @Test
    fun aSafeBoxFileIsDescribedAndReadThroughTheUriItsRowShowsItsIconFrom() {
        val app = RuntimeEnvironment.getApplication()
        val box = File(StorageLocations.getCurrent().getSafeFilesDirectory(app)).apply { mkdirs() }
        val hidden = File(box, "hidden.mp4").apply { writeText("movie") }
        // The uri SafeFileItemView hands to the thumbnail loader.
        val uri = SafeFileProvider.buildUri(FileItem.fromFile(hidden))
        // The provider is created under the authority taken from the built uri, so the resolver
        // routes that uri to this instance; grantUriPermissions is set on its ProviderInfo.
        Robolectric.buildContentProvider(SafeFileProvider::class.java).create(ProviderInfo().apply {
            authority = uri.authority; grantUriPermissions = true
        })

        // The type "video/mp4" matches the file's ".mp4" extension.
        assertEquals("video/mp4", app.contentResolver.getType(uri))
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("hidden.mp4", it.getString(it.getColumnIndexOrThrow("_display_name")))
            // 5 is the byte length of "movie", the text written above.
            assertEquals(5L, it.getLong(it.getColumnIndexOrThrow("_size")))
        }
        assertEquals("movie", app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
    }
}
