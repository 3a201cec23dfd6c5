/*
 * Follows the path for an entry tapped in an archive preview. It builds a zip holding a.txt, dir/
 * and dir/b.txt, then finds the decompress helper for the archive's type and previews it to get
 * the entry under dir/. The cache is empty at first. The test then clears the entry's cache folder
 * and extracts only that entry into it. After saveCache, findCachedFile must return the same path
 * with the entry's contents.
 */
package app.preview

import android.app.Application
import app.fileinfo.DestPathHolder
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.fileoperate.compress.CompressErrorHelper
import com.velvatra.fileoperate.decompress.DecompressHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), "export")
    }

    /**
     * Holds the value passed to onResult; null means onResult was never called, which fails the
     * assertion on success.
     */
    private class Result : DecompressHelper.DecompressListener {
        var success: Boolean? = null
        override fun onResult(isSuccess: Boolean) {
            success = isSuccess
        }
        override fun onCancel() = Unit
        override fun onFailure() = Unit
        override fun onStart() = Unit
    }

    /** The steps OpenCompressAction takes for an entry tapped in an archive's preview. */
    @Test
    fun anOpenedArchiveEntryIsExtractedIntoTheCacheAndFoundThereNextTime() {
        val zip = tmp.newFile("x.zip")
        ZipOutputStream(FileOutputStream(zip)).use { zos ->
            zos.putNextEntry(ZipEntry("a.txt")); zos.write("alpha".toByteArray()); zos.closeEntry()
            zos.putNextEntry(ZipEntry("dir/")); zos.closeEntry()
            zos.putNextEntry(ZipEntry("dir/b.txt")); zos.write("beta".toByteArray()); zos.closeEntry()
        }
        val source = FileItem2().apply { path = zip.absolutePath; size = zip.length() }
        val helper = CompressErrorHelper.getDecompressHelper(FileUtils2.getCompressFileType(source))!!
        // The second part of the preview maps a folder path to its entries; dir/ must hold exactly
        // one entry, b.txt, or single() throws.
        val entry = helper.previewArchive(source).second!!["dir/"]!!.single()
        assertNull(PreviewCache.findCachedFile(source, entry))

        PreviewCache.clearCacheFor(entry)
        val result = Result()
        val cacheDir = DestPathHolder(PreviewCache.getCacheDirFor(entry).absolutePath)
        // Only this entry is in the list, so only b.txt is extracted, into the folder PreviewCache
        // chose for it.
        helper.decompress(source, cacheDir, null, mutableListOf(entry), result)
        assertEquals(true, result.success)
        val cached = PreviewCache.saveCache(source, entry)!!

        // Reading "beta" shows that the cached file is dir/b.txt and not a.txt.
        assertEquals("beta", File(cached.path!!).readText())
        assertEquals(cached.path, PreviewCache.findCachedFile(source, entry)?.path)
    }
}
