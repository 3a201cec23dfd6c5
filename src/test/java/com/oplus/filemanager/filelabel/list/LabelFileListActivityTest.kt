/*
 * Robolectric tests of the label file list screen, which each seed the label and mapping tables,
 * then open the page the way MainApi opens it. MainApi.startSubLabelListActivity runs against a
 * bare host activity, the intent Robolectric recorded is taken, and LabelFileListActivity is built
 * from that intent. Each test then checks the page's list or its fragment manager. Every test
 * destroys its controller in a finally block, and the process-wide Koin context is stopped after
 * each test.
 */
package com.oplus.filemanager.filelabel.list

import android.app.Activity
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.oplus.filemanager.filelabel.R
import com.oplus.filemanager.filelabel.controller.AddFileDialog
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import com.velvatra.common.dragselection.DropTag
import entity.FileLabel
import entity.FileLabelMapping
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LabelFileListActivityTest {

    /**
     * Gives each test a fresh directory for the files the label points to; JUnit deletes it after
     * the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** A label's page, opened the way the main API opens it, lists the file mapped to the label. */
    @Test
    fun labelPageShowsItsMappedFile() {
        grantAllFilesAccess()
        // The file must exist on disk for the page to list it; twelve zero bytes make it a
        // non-empty file.
        val file = File(tmp.root, "trip-plan.pdf").apply { writeBytes(ByteArray(12)) }
        // Set inside the worker thread. Joining that thread before reading the id makes the write
        // visible here and ensures the rows exist before the page queries them.
        var labelId = 0L
        // Room refuses the main thread.
        thread {
            // insert returns the new row's id, which both the mapping and the launch use.
            labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Trips"))
            FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = file.path, mimeType = "application/pdf"))
        }.join()

        // Robolectric records activities started from this host instead of running them, so the
        // launch intent can be read back.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainApi.startSubLabelListActivity(host, labelId, "Trips", false, false, -1)
        // nextStartedActivity hands back the recorded intent, so the page is built with exactly
        // the extras MainApi put in.
        val intent = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(LabelFileListActivity::class.java, intent).setup()

        try {
            // texts gathers the strings the loaded list shows; they are printed as the failure
            // message.
            val shown = texts(waitForList(controller.get()))
            assertTrue(shown.toString(), shown.contains("trip-plan.pdf"))
        } finally {
            // The page listens to UI config changes; left alive it would answer later tests'.
            controller.destroy()
        }
    }

    /** A row that showed a folder and is bound again to a file is no longer a drop target into that folder. */
    @Test
    fun aRowReboundFromAFolderToAFileDropsTheFoldersDropTag() {
        grantAllFilesAccess()
        val folder = File(tmp.root, "Receipts").apply { mkdirs() }
        val file = File(tmp.root, "invoice-7.pdf").apply { writeBytes(ByteArray(12)) }
        var labelId = 0L
        thread {
            labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Bills"))
            // The folder mapping carries an empty mime type, while the file's is application/pdf.
            FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = folder.path, mimeType = ""))
            FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = file.path, mimeType = "application/pdf"))
        }.join()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainApi.startSubLabelListActivity(host, labelId, "Bills", false, false, -1)
        val controller = Robolectric.buildActivity(LabelFileListActivity::class.java, shadowOf(host).nextStartedActivity).setup()

        try {
            val list = waitForList(controller.get())
            // A holder is taken for each child the list has laid out; single below fails if a name
            // is in no row or in more than one.
            val holders = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
            val folderRow = holders.single { texts(it.itemView).contains("Receipts") }
            val fileRow = holders.single { texts(it.itemView).contains("invoice-7.pdf") }
            // Precondition: the folder row must carry a DropTag before the rebind, or the later
            // assertFalse would prove nothing.
            assertTrue(folderRow.itemView.tag is DropTag)
            // The folder's row recycled for the file, as scrolling does.
            list.adapter!!.onBindViewHolder(folderRow, fileRow.bindingAdapterPosition)
            assertFalse(folderRow.itemView.tag is DropTag)
        } finally {
            controller.destroy()
        }
    }

    /** The add-files sheet open while the screen turns is closed with the old screen, without a crash. */
    @Test
    fun theAddFilesSheetOpenWhileTheScreenTurnsClosesWithIt() {
        grantAllFilesAccess()
        var labelId = 0L
        thread { labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Notes")) }.join()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainApi.startSubLabelListActivity(host, labelId, "Notes", false, false, -1)
        val controller = Robolectric.buildActivity(LabelFileListActivity::class.java, shadowOf(host).nextStartedActivity).setup()

        try {
            // The cast fails with ClassCastException if the fragment under this tag is some other
            // type.
            val page = controller.get().supportFragmentManager.findFragmentByTag("label_list_tag") as LabelFileListFragment
            // A RoboMenuItem with action_add stands in for tapping the add item in the toolbar.
            page.onMenuItemSelected(RoboMenuItem(R.id.action_add))
            // Fragment transactions commit on the main looper, so it is run before the dialog is
            // looked for.
            ShadowLooper.idleMainLooper()
            assertTrue(controller.get().supportFragmentManager.fragments.any { it is AddFileDialog })
            // No assertion follows: the test passes if recreating the activity, with the sheet
            // still attached, throws nothing.
            controller.recreate()
        } finally {
            controller.destroy()
        }
    }
}
