/*
 * Checks that the recent card image provider refuses a uri whose path starts under its data root
 * but climbs out with repeated "../" segments to a real temporary file.
 */
package com.oplus.filemanager.cardwidget.provider

import android.app.Application
import com.velvatra.common.MyApplication
import helper.ThumbnailResolver
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecentCardImageFileProviderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** A card uri whose path climbs out of the data folder is refused, though the file it names exists. */
    @Test
    fun pathLeadingOutOfTheDataFolderIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.instance = app
        val provider = Robolectric.setupContentProvider(RecentCardImageFileProvider::class.java)
        val outside = tmp.newFile("thumb.png").apply { writeText("picture") }
        // For an outside file at /tmp/x/thumb.png this gives "../" eight times followed by
        // "tmp/x/thumb.png". Eight levels reach higher than /data/user/0, which is only three
        // deep.
        val climb = "../".repeat(8) + outside.absolutePath.removePrefix("/")
        val uri = ThumbnailResolver.resolve(app, File("/data/user/0/$climb"), arrayOf())
        // The resolved uri still begins with ROOT_DATA_DATA, so the refusal below cannot come from
        // a root mismatch.
        assertTrue(uri.path!!.startsWith(RecentCardImageFileProvider.ROOT_DATA_DATA))

        // openFile answers null rather than a descriptor, even though the named file exists and is
        // readable.
        assertNull(provider.openFile(uri, "r"))
    }
}
