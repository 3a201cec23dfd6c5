/*
 * Checks the FileOperator provider that Injector resolves from Koin: which page fragment it
 * returns for a clicked file, and what the remote and selection pages show once hosted. Every use
 * of provider looks it up again, and Koin is stopped after every test. Pages are hosted in
 * PreviewPagesTest.HostActivity with a synchronous commit. Where a view fills in later, the main
 * looper is pumped before the view is read.
 */
package preview.factory

import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import app.fileinfo.DestPathHolder
import app.filelist.RemoteFileBean
import app.fileop.FileOperator
import archive.preview.ArchivePreviewFragment
import com.oplus.filemanager.preview.remote.RemotePreviewFragment
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.Injector
import imagepreview.ImagePreviewFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The preview pane's provider, as PreviewCombineFragment looks it up in the application's Koin. */
@RunWith(RobolectricTestRunner::class)
class PreviewProviderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /**
     * A getter, so each use asks Injector again; the !! fails the test when no FileOperator is
     * registered.
     */
    private val provider: FileOperator get() = Injector.injectFactory<FileOperator>()!!

    /**
     * Writes a real 40 by 30 PNG into the temporary folder and returns the file.
     */
    private fun png(name: String): File = tmp.newFile(name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun clickedFileGetsThePageOfItsType() {
        val app = RuntimeEnvironment.getApplication()
        // The PNG is expected to get ImagePreviewFragment, and an empty file named .zip gets
        // ArchivePreviewFragment, so the name alone settles the archive case.
        assertTrue(provider.createOperation(app, DestPathHolder(png("sunset.png").path)) is ImagePreviewFragment)
        assertTrue(provider.createOperation(app, DestPathHolder(tmp.newFile("photos.zip").path)) is ArchivePreviewFragment)
        // A file on a remote device gets the remote page whatever its type.
        val remote = RemoteFileBean().apply { path = "/remote_mac/sunset.png"; displayName = "sunset.png" }
        assertTrue(provider.createOperation(app, remote) is RemotePreviewFragment)
    }

    @Test
    fun remoteFileShowsItsNameAndSizeWithDownloadOn() {
        // A size of 1536 bytes is 1.5 KB, the text the size line must show.
        val remote = RemoteFileBean().apply { path = "/remote_mac/report.pdf"; displayName = "report.pdf"; size = 1536 }
        val page = provider.createOperation(RuntimeEnvironment.getApplication(), remote).fragment
        val host = Robolectric.buildActivity(PreviewPagesTest.HostActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // Drains the main looper so posted view updates have run before the views are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("report.pdf", host.findViewById<TextView>(R.id.preview_remote_title).text.toString())
        // 1536 / 1024 = 1.5, shown as 1.5KB with no space.
        assertEquals("1.5KB", host.findViewById<TextView>(R.id.preview_remote_size_info).text.toString())
        // The download control is expected to be enabled for a remote file.
        assertTrue(host.findViewById<android.view.View>(R.id.preview_remote_download).isEnabled)
    }

    @Test
    fun selectionShowsTheCountSizeAndTypesOfTheFiles() {
        val files = listOf(png("a.png"), png("b.png"))
        // createSelection gets the paths of both PNGs and returns a page whose fragment is hosted
        // the same way.
        val page = provider.createSelection(files.map { DestPathHolder(it.path) })
        val host = Robolectric.buildActivity(PreviewPagesTest.HostActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page.fragment).commitNow()

        val res = host.resources
        // Expected summary: the combined size of both files, formatted and joined by
        // formatSizeAndLabel with the image-count plural for 2.
        val summary = CommonUtils.formatSizeAndLabel(
            host,
            CommonUtils.formatFileSize(files.sumOf { it.length() }),
            res.getQuantityString(R.plurals.preview_selection_image_count, 2, 2)
        )
        val statView = host.findViewById<TextView>(R.id.selection_files_stat_info)
        // Waits up to ten seconds for the stat line to match, idling the looper and sleeping 20 ms
        // per round; the assertion after the loop reports the last text.
        val deadline = System.currentTimeMillis() + 10_000
        while (statView.text.toString() != summary && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(summary, statView.text.toString())
        // The count line uses the all-files plural for 2.
        assertEquals(
            res.getQuantityString(R.plurals.preview_selection_all_count, 2, 2),
            host.findViewById<TextView>(R.id.selection_files_count).text.toString()
        )
    }
}
