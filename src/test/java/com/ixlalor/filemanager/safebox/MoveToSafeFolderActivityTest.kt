/*
 * Checks that MoveToSafeFolderActivity moves the selected safe-box file into the folder tapped in
 * its list. First it fills the safe box for real: report.pdf is selected in the FileSelectionSet
 * singleton and AddSafeTask runs until its listener reports done. Then a Work folder is made in
 * the safe files directory, the selection is replaced with the safe copy, and the activity is
 * started. The test taps the list's only row, waits for the activity to finish, and expects the
 * file to now sit inside Work.
 */
package com.ixlalor.filemanager.safebox

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.widget.ListView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.operation.AddSafeTask
import com.ixlalor.filemanager.operation.OperationListener
import com.ixlalor.filemanager.operation.OperationListener.OperationType
import com.ixlalor.filemanager.safebox.storage.StorageLocations
import com.ixlalor.filemanager.selection.FileSelectionSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoveToSafeFolderActivityTest {

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun aSafeFileMovesIntoTheSafeFolderTappedInTheList() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val report = File(storage, "report.pdf").apply { writeText("report") }
        // A plain activity is enough as the context and owner for AddSafeTask.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // FileSelectionSet is a process-wide singleton, so it is cleared before the single file is
        // toggled in.
        FileSelectionSet.getInstance().clear()
        FileSelectionSet.getInstance().toggle(FileItem.fromFile(report))
        var done = false
        AddSafeTask(host, object : OperationListener {
            override fun showMessageResId(messageResId: Int) {}
            override fun onOperationDone(destinationDir: String?, type: OperationType?) { done = true }
            override fun onOperationStart(destinationDir: String?, type: OperationType?) {}
        }).execute()
        // Polls the flag set by onOperationDone, idling between checks, for at most 100 rounds.
        for (i in 0 until 100) { if (done) break; idle() }
        // The safe files directory of the current storage location, where AddSafeTask put the
        // copy.
        val box = File(StorageLocations.getCurrent().getSafeFilesDirectory(host))
        val safeFile = File(box, "report.pdf")
        assertTrue(safeFile.exists())
        // Gives the safe box one folder to move into; report.pdf sits beside it in the same
        // directory.
        File(box, "Work").mkdirs()

        // The safe box hands the screen its selection.
        FileSelectionSet.getInstance().clear()
        FileSelectionSet.getInstance().toggle(FileItem.fromFile(safeFile))
        val controller = Robolectric.buildActivity(MoveToSafeFolderActivity::class.java).setup()
        val list = controller.get().findViewById<ListView>(R.id.safe_list)
        for (i in 0 until 100) { idle(); if ((list.adapter?.count ?: 0) > 0) break }
        // Only one row is expected, though the directory holds both Work and report.pdf.
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        // The move may finish on another thread, so the loop idles until the activity is
        // finishing.
        for (i in 0 until 100) { idle(); if (controller.get().isFinishing) break }

        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertFalse(safeFile.exists())
        // The file is gone from the box root and found under Work.
        assertTrue(File(box, "Work/report.pdf").exists())
    }
}
