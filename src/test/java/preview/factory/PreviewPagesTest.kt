/*
 * Hosts each preview page fragment in a minimal BaseVMActivity and checks what it shows for
 * archive, image and audio files. One more test checks that the audio player ends its thread on
 * release. open() follows the pane's order: the page first accepts the file through
 * shouldShowDialog, then its fragment is committed synchronously into the host's content view.
 * Some views fill in after the commit, so waitFor pumps the main looper and sleeps until a
 * condition holds or ten seconds pass. Koin is stopped after each test so its global context does
 * not carry into the next one.
 */
package preview.factory

import android.app.Application
import org.junit.After
import org.koin.core.context.stopKoin
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.fileinfo.DestPathHolder
import app.fileop.FileBrowserCallback
import archive.preview.ArchivePreviewFragment
import audiopreview.AudioPreviewFragment
import com.oplus.filemanager.preview.audio.TBLPreviewAudioPlayer
import imagepreview.ImagePreviewFragment
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.CommonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The preview pane's page for each file type, as PreviewCombineFragment gets it from the provider. */
@RunWith(RobolectricTestRunner::class)
class PreviewPagesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so it returns the running test's application each time it is read.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** The pane's host activity (the main screen is a BaseVMActivity). */
    class HostActivity : BaseVMActivity() {
        // Every lifecycle hook is empty and needCheckPermission returns false, so the activity
        // only supplies a content view and a fragment manager.
        override fun initViews() = Unit
        override fun initData() = Unit
        override fun refreshCurrentPage(action: String?, data: String?) = Unit
        // Uses the preview module's empty layout as the activity's own; pages are added to
        // android.R.id.content.
        override fun getLayoutId(): Int = R.layout.preview_empty_layout
        override fun initViewModel() = Unit
        override fun needCheckPermission(): Boolean = false
    }

    /** As PreviewCombineFragment.singleFilePreview: the page takes the clicked file, then shows. */
    private fun open(file: File, page: FileBrowserCallback): Fragment {
        val item = DestPathHolder(file.path)
        // The page must accept the file before it is shown; a page that refuses its file fails the
        // test here.
        assertTrue(page.shouldShowDialog(app, item))
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its view exists when the caller reads
        // it.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page.fragment).commitNow()
        return page.fragment
    }

    /**
     * what is evaluated only on timeout, to describe the last state in the AssertionError.
     */
    private fun waitFor(what: () -> String, check: () -> Boolean) {
        // Ten-second limit; each round drains the main looper, checks, then sleeps 20 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError("not shown: ${what()}")
    }

    private fun text(page: Fragment, id: Int) = page.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun archiveShowsItsNameSizeAndEntries() {
        // Three entries, each holding its own name as content, so the list should reach an item
        // count of 3.
        val zip = tmp.newFile("photos.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("a.txt", "b.txt", "c.txt").forEach { name ->
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
                out.closeEntry()
            }
        }
        val page = open(zip, ArchivePreviewFragment())

        val entries = page.requireView().findViewById<RecyclerView>(R.id.preview_archive_file_contents)
        // The adapter can be absent at first; a null adapter counts as zero items.
        waitFor({ "entries ${entries.adapter?.itemCount} ${entries.adapter}" }) { (entries.adapter?.itemCount ?: 0) == 3 }
        assertEquals("photos.zip", text(page, R.id.preview_archive_file_name))
        // The info line must contain the archive's formatted size among its other text.
        assertTrue(text(page, R.id.preview_archive_file_info).contains(CommonUtils.formatFileSize(zip.length())))
    }

    @Test
    fun archiveShowsItsSizeOnTheSizeLine() {
        val zip = tmp.newFile("notes.zip")
        // A single empty entry; use closes the stream, which finishes the archive.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("a.txt")) }
        val page = open(zip, ArchivePreviewFragment())

        waitFor({ text(page, R.id.preview_remote_size_info) }) {
            text(page, R.id.preview_remote_size_info) == CommonUtils.formatFileSize(zip.length())
        }
    }

    @Test
    fun imageShowsThePictureWithNameAndSize() {
        val png = tmp.newFile("sunset.png")
        // A 40 by 30 ARGB bitmap compressed to PNG gives a real image file to decode.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val page = open(png, ImagePreviewFragment())

        waitFor({ "name" }) { text(page, R.id.preview_remote_title) == "sunset.png" }
        assertEquals(CommonUtils.formatFileSize(png.length()), text(page, R.id.preview_remote_size_info))
        assertEquals(View.VISIBLE, page.requireView().findViewById<ImageView>(R.id.preview_image_view).visibility)
    }

    @Test
    fun audioPlaysInItsCardWithNameAndSize() {
        // 2048 zero bytes are not real audio, so ShadowMediaPlayer is given media info for this
        // file's URI.
        val mp3 = tmp.newFile("song.mp3").apply { writeBytes(ByteArray(2048)) }
        // MediaInfo holds a duration of 65000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(mp3)), ShadowMediaPlayer.MediaInfo(65_000, 0))
        val page = open(mp3, AudioPreviewFragment())

        waitFor({ "name" }) { text(page, R.id.preview_remote_title) == "song.mp3" }
        assertEquals(CommonUtils.formatFileSize(2048), text(page, R.id.preview_remote_size_info))
        // 65000 ms is 65 s, shown as 1:05, so a card TextView ending in "/ 1:05" shows the
        // duration arrived.
        val card = page.requireView().findViewById<android.view.ViewGroup>(R.id.preview_audio_card)
        // The prepared player reports the song's length to the card.
        waitFor({ "duration" }) { (0 until card.childCount).any { (card.getChildAt(it) as? TextView)?.text?.endsWith("/ 1:05") == true } }
    }

    /** A preview's player, once released, ends its playback thread. */
    @Test
    fun aReleasedAudioPlayerEndsItsThread() {
        val mp3 = tmp.newFile("bell.mp3").apply { writeBytes(ByteArray(2048)) }
        // Registered so the shadow player has media info for this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(mp3)), ShadowMediaPlayer.MediaInfo(5_000, 0))
        val player = TBLPreviewAudioPlayer(app)
        player.setDataSource(Uri.fromFile(mp3))
        // release follows setDataSource directly; the controller's handler thread must then end
        // within five seconds.
        player.release()
        val thread = player.controller.getHandlerThread()
        thread.join(5_000)
        assertFalse(thread.isAlive)
    }
}
