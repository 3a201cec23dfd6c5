/*
 * Opens an archive preview through CompressPreviewApiImpl and checks that the zip's entry names
 * appear as rows. The test writes a real two-entry zip and lets the API start the preview from a
 * host activity. It builds CompressPreviewActivity from the recorded intent and waits for rows.
 * waitForRows searches only the view of the fragment tagged "file_browser_tag", walking its tree
 * with lists, and lays out the list it finds so the rows exist before texts reads them.
 */
package com.velvatra.compresspreview.ui

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import belnoto.CompressPreviewApiImpl
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.velvatra.common.MyApplication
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
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The qualifiers give a screen configuration 360dp wide and 1000dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class CompressPreviewActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** The preview API opens an archive's preview screen, which lists the entries of the zip. */
    @Test
    fun archivePreviewListsTheZipEntries() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val zip = File(tmp.root, "notes.zip")
        // Each entry holds its own name as content and is closed before the next one starts.
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("shopping.txt", "plans.md").forEach { name ->
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
                out.closeEntry()
            }
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        CompressPreviewApiImpl.openCompressPreview(host, zip.path)

        val screen = Robolectric.buildActivity(CompressPreviewActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val shown = texts(waitForRows(screen.get()))
        // The screen is taken down to destroyed before the assertion, so it is released whether or
        // not the check passes.
        screen.pause().stop().destroy()
        assertTrue(shown.toString(), shown.containsAll(listOf("shopping.txt", "plans.md")))
    }

    /** The preview fragment's list once it has rows (the activity's layout holds an empty list of its own). */
    private fun waitForRows(activity: CompressPreviewActivity): RecyclerView {
        // Retries every 20 ms for up to ten seconds, idling the main looper at the start of each
        // round.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.supportFragmentManager.findFragmentByTag("file_browser_tag")?.view
            // A list whose adapter is null counts as having 0 items.
            val list = (root as? ViewGroup)?.let { lists(it) }?.firstOrNull { (it.adapter?.itemCount ?: 0) > 0 }
            if (list != null) {
                // A RecyclerView creates and binds its row views only during layout, so the list
                // is measured and laid out at 1080 by 1920 pixels before it is returned.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                list.layout(0, 0, 1080, 1920)
                return list
            }
            Thread.sleep(20)
        }
        throw AssertionError("no rows shown")
    }

    /**
     * Depth-first; a RecyclerView is returned without searching its own children.
     */
    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
}
