/*
 * Covers three ways ShareActivity is used. A stream share is read through SenderProvider and
 * copied into a chosen folder under its own name. A plain text share is written to a new .txt
 * file. A folder picker round trip goes through ShareActivity and comes back to
 * FolderPickerActivity. Each test hands the folder over by calling onItemsInserted directly.
 * Because the copying finishes later, idleUntil runs the main looper until the expected file shows
 * up.
 */
package com.oplus.filemanager.filechoose.ui.share

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.oplus.filemanager.filechoose.ui.folderpicker.FolderPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.velvatra.common.MyApplication
import app.helper.VolumeEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The share target (ShareActivity): what another app shares is saved into the folder the
 * select-path dialog hands back (FileListCallback.onItemsInserted, as SelectPathDialogFragment
 * calls it); the folder picker (FolderPickerActivity) goes through it and returns the folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareActivityTest {

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, null)
        // Free space on the phone storage, which the save checks before it copies.
        ShadowStatFs.registerStats(VolumeEnvironment.getInternalSdPath(app), 100_000, 100_000, 100_000)
    }

    @get:Rule
    val folder = TemporaryFolder()

    /** The sending app's files, served under its own authority as a share's content uri is. */
    class SenderProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            // The test builds the uri as the authority followed by the file's absolute path, so
            // the uri's path names the source file itself.
            val file = File(uri.path!!)
            return MatrixCursor(projection).apply { addRow(arrayOf(file.name, file.length(), null)) }
        }
        // The stream is opened read-only on the same file the query describes.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Runs queued main looper work every 20 ms for up to 10 s. It returns true once the condition
     * holds and false on timeout, so the caller's assertion message is shown.
     */
    private fun idleUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun sharedFileIsSavedIntoTheChosenFolder() {
        // The authority here must match the one in the EXTRA_STREAM uri below.
        Robolectric.setupContentProvider(SenderProvider::class.java, "com.example.sender.files")
        val source = File(folder.newFolder("sender"), "report.pdf").apply { writeText("quarterly numbers") }
        val target = folder.newFolder("target")
        val intent = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.sender.files${source.path}"))
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()

        // The dialog's callback is called directly with the code 75 and the target folder.
        activity.onItemsInserted(75, mutableListOf(target.path))

        val saved = File(target, "report.pdf")
        // The copy is complete when the sizes match: "quarterly numbers" is 17 bytes, so the saved
        // file must reach 17 bytes.
        assertTrue("shared file not saved", idleUntil { saved.exists() && saved.length() == source.length() })
        assertEquals("quarterly numbers", saved.readText())
    }

    /** Shared plain text has no stream: it is written into a new text file in the folder. */
    @Test
    fun sharedTextIsWrittenToATextFile() {
        val target = folder.newFolder("target")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello from the clipboard")
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()

        activity.onItemsInserted(75, mutableListOf(target.path))

        assertTrue("text file not written", idleUntil { target.listFiles()!!.any { it.name.endsWith(".txt") } })
        // single() also makes sure the text share created only one file in the folder.
        assertEquals("hello from the clipboard", target.listFiles()!!.single().readText())
    }

    @Test
    fun folderPickerReturnsTheChosenFolder() {
        val target = folder.newFolder("target")
        val picker = Robolectric.buildActivity(FolderPickerActivity::class.java).setup().get()
        // Setting up the folder picker starts ShareActivity for a result at once, and that request
        // is taken from the shadow.
        val started = shadowOf(picker).nextStartedActivityForResult
        assertEquals(ShareActivity::class.java.name, started.intent.component!!.className)
        assertEquals("oplus.intent.action.folder.picker", started.intent.action)

        // The share screen with the picker's action answers the chosen folder as "filePath".
        val share = Robolectric.buildActivity(ShareActivity::class.java, started.intent).setup().get()
        // Here the code passed is 76, and the answer is the result intent, not a saved file.
        share.onItemsInserted(76, mutableListOf(target.path))
        assertEquals(Activity.RESULT_OK, shadowOf(share).resultCode)
        assertEquals(target.path, shadowOf(share).resultIntent.getStringExtra("filePath"))

        // The share screen's result is handed back to the picker as if it came from the started
        // activity.
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(share).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("file://" + target.path, shadowOf(picker).resultIntent.getStringExtra("SAVE_PATH"))
        assertTrue(picker.isFinishing)
    }
}
