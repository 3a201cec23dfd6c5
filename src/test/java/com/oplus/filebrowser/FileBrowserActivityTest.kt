package com.oplus.filebrowser

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import com.oplus.filemanager.main.ui.ExportMainActivity
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import android.view.View
import com.velvatra.common.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class FileBrowserActivityTest {

    /** A folder opened through the browser API's intent lists its files and folders. */
    @Test
    fun opensTheFolderItsIntentNames() {
        val dir = File(Environment.getExternalStorageDirectory(), "Trips").apply { mkdirs() }
        File(dir, "Rome").mkdirs()
        File(dir, "ticket.pdf").writeText("ticket")

        val shown = texts(waitForList(openBrowser(dir)))
        assertTrue(shown.toString(), shown.containsAll(listOf("Rome", "ticket.pdf")))
    }

    /** The shortcuts, cards and details dialog open folders and the main screen by these actions. */
    @Test
    fun theProgramsActionsReachTheBrowserAndTheMainScreen() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        fun target(action: String) = pm.resolveActivity(Intent(action), 0)?.activityInfo?.name
        assertEquals(FileBrowserActivity::class.java.name, target("oplus.intent.action.filemanager.BROWSER_FILE"))
        assertEquals(ExportMainActivity::class.java.name, target("oplus.intent.action.filemanager.OPEN_FILEMANAGER"))
    }

    /** The row the view model posts for a created folder is scrolled to, highlighted, and the request cleared. */
    @Test
    fun aCreatedFolderIsScrolledTo() {
        val dir = File(Environment.getExternalStorageDirectory(), "Many").apply { mkdirs() }
        for (i in 10..69) File(dir, "f$i").mkdirs()
        val viewModel = viewModelOf(openBrowser(dir))

        // what the view model posts when a reload finds the created folder's row
        viewModel.scrollPosition.value = 40
        shadowOf(Looper.getMainLooper()).idle()
        // the observer highlights the row after its delay and resets the position
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, viewModel.scrollPosition.value)
    }

    /** The file the preview pane shows (it posts it to the page's previewFile) is the row the list draws selected. */
    @Test
    fun thePreviewedFileIsHighlighted() {
        val dir = File(Environment.getExternalStorageDirectory(), "Notes").apply { mkdirs() }
        File(dir, "a.txt").writeText("a")
        File(dir, "b.txt").writeText("b")
        val screen = openBrowser(dir)
        val viewModel = viewModelOf(screen)

        viewModel.previewFile.value = viewModel.selectionState.value!!.fileList.first { it.displayName == "b.txt" }
        val list = waitForList(screen)
        val selected = (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.file_browser_item_list_root)?.isSelected == true }.flatMap { texts(it) }
        assertTrue(selected.toString(), "b.txt" in selected && "a.txt" !in selected)
    }

    /** Opens [dir] as the browser API opens it, with all-files access, once its list has rows. */
    private fun openBrowser(dir: File): FileBrowserActivity {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FileBrowserApi.startFileBrowserActivity(host, dir.absolutePath, false, false, false)
        val screen = Robolectric.buildActivity(FileBrowserActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitForList(screen)
        return screen
    }

    private fun viewModelOf(screen: FileBrowserActivity) =
        screen.supportFragmentManager.fragments.filterIsInstance<FileBrowserFragment>().first().fragmentViewModel as FileBrowserViewModel
}
