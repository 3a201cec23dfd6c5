/*
 * Opens a file in PreviewViewModel and checks that it becomes both the current file and the whole
 * selection. Then a PreviewBase built on real views binds that current file, and the test checks
 * its name, size and date text. The panel reads from model.getCurrentFile(), so the panel half
 * relies on openFile having stored the item. The expected size and date strings come from the same
 * CommonUtils formatters, so the test holds whatever format those helpers produce.
 */
package com.oplus.filemanager.preview.core

import android.app.Application
import androidx.appcompat.widget.AppCompatTextView
import app.filelist.FileItem2
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.TextViewSnippet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreviewInfoTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun openedFileIsTheSelectionAndItsPanelShowsNameAndSize() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, "export")
        // writeText makes the file 11 bytes long, which is the 11 passed to formatFileSize below.
        val file = tmp.newFile("notes.txt").apply { writeText("hello world") }
        val item = FileItem2(0, file.absolutePath, file.name, "text/plain", file.length(), file.lastModified())

        val model = PreviewViewModel()
        model.openFile(item)
        assertSame(item, model.getCurrentFile())
        // The selection status after a single openFile is pinned at 2.
        assertEquals(2, model.getSelectionStatus())
        assertEquals(listOf(item), model.getSelectedFiles())

        // Anonymous PreviewBase that supplies its four views over the application context;
        // bindFile writes into them and the asserts read them back.
        val panel = object : PreviewBase() {
            override val loadingState = PreviewFileInfoSuite(app)
            override val nameView = TextViewSnippet(app)
            override val dateView = AppCompatTextView(app)
            override val sizeView = AppCompatTextView(app)
        }
        panel.bindFile(model.getCurrentFile())
        assertEquals("notes.txt", panel.nameView.text.toString())
        assertEquals(CommonUtils.formatFileSize(11), panel.sizeView.text.toString())
        assertEquals(CommonUtils.formatDateTimeShort(app, file.lastModified()), panel.dateView.text.toString())
    }
}
