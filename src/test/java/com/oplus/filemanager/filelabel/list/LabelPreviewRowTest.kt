/*
 * Checks that the label list draws the previewed file's row as selected. Two files are mapped to
 * one label and the page is opened through MainApi. The fragment's view model is then given the
 * second file as previewSelectedFile. Once the main looper has run and the list is laid out, each
 * row's view tree is searched for a selected view and a file name, and only budget.xlsx may match.
 */
package com.oplus.filemanager.filelabel.list

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.waitForList
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabel
import entity.FileLabelMapping
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LabelPreviewRowTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** The file the preview pane takes (previewSelectedFile, as PreviewCombineFragment sets it) is drawn selected. */
    @Test
    fun previewedFileRowIsSelected() {
        grantAllFilesAccess()
        // Both files are written with eight bytes and mapped below with the text/plain type.
        val files = listOf("notes.txt", "budget.xlsx").map { File(tmp.root, it).apply { writeBytes(ByteArray(8)) } }
        var labelId = 0L
        // Room refuses the main thread.
        thread {
            labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Preview rows"))
            files.forEach { FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = it.path, mimeType = "text/plain")) }
        }.join()

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainApi.startSubLabelListActivity(host, labelId, "Preview rows", false, false, -1)
        val controller = Robolectric.buildActivity(LabelFileListActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        try {
            val list = waitForList(controller.get())
            val fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<LabelFileListFragment>().single()
            val viewModel = fragment.fragmentViewModel!!
            // The value is picked from the page's own loaded fileList; single fails if the path is
            // missing or appears twice.
            viewModel.previewSelectedFile.value = viewModel.selectionState.value!!.fileList.single { it.path == files[1].path }
            // Runs the work the change posted so the rows are rebound.
            shadowOf(Looper.getMainLooper()).idle()
            // A layout pass at 1080x1920 places the rebound rows as children before they are read.
            list.layout(0, 0, 1080, 1920)

            val selectedRows = (0 until list.childCount).map { list.getChildAt(it) }
                .filter { hasSelected(it) }.map { rowName(it) }
            assertEquals(listOf("budget.xlsx"), selectedRows)
        } finally {
            controller.destroy()
        }
    }

    /**
     * True when the view or any descendant is selected, so a row counts whether selection sits on
     * its root or on an inner view.
     */
    private fun hasSelected(view: View): Boolean =
        view.isSelected || (view is ViewGroup && (0 until view.childCount).any { hasSelected(view.getChildAt(it)) })

    /**
     * Depth-first, returns the first text ending in .txt or .xlsx, the two extensions the test
     * seeds, so a row yields its file name and not its other labels.
     */
    private fun rowName(view: View): String? = when (view) {
        is TextView -> view.text.toString().takeIf { it.endsWith(".txt") || it.endsWith(".xlsx") }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { rowName(view.getChildAt(it)) }
        else -> null
    }
}
