/*
 * Tests ThumbnailFetcherFactory on two files of the same UNKNOWN type made in a temporary folder.
 * The thumbnail path returned for the first names a non-empty file, and the second item gets the
 * very same path. isThumbnailForFile accepts that path for the second item, and clearThumbnails
 * deletes the file.
 */
package thumbnail

import android.app.Application
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThumbnailFetcherFactoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        // Set before each test, ahead of any fetch.
        MyApplication.instance = RuntimeEnvironment.getApplication()
    }

    private fun item(name: String, type: Int) = FileItem2().apply {
        // The file is written with its own name, so it is non-empty. Its size and modified time
        // are then read from the real file.
        val file = folder.newFile(name).apply { writeText(name) }
        path = file.absolutePath
        displayName = name
        size = file.length()
        dateModified = file.lastModified()
        fileType = type
    }

    @Test
    fun filesOfOneUnknownTypeShareTheTypesIconAsThumbnail() {
        val a = item("a.xyz", FileTypeHelper.UNKNOWN)
        val b = item("b.xyz", FileTypeHelper.UNKNOWN)

        val thumbnail = ThumbnailFetcherFactory.fetchThumbnail(a)
        assertTrue(File(thumbnail).length() > 0)
        // The shared path shows that the thumbnail depends on the type, not on the file's name or
        // content.
        assertEquals(thumbnail, ThumbnailFetcherFactory.fetchThumbnail(b))
        assertTrue(ThumbnailFetcherFactory.isThumbnailForFile(b, thumbnail))

        ThumbnailFetcherFactory.clearThumbnails()
        assertFalse(File(thumbnail).exists())
    }
}
