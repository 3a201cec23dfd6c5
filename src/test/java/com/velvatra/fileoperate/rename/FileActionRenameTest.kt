/*
 * Tests the rename and create-folder actions end to end on an AppCompat host activity. execute
 * shows an input dialog, type fills its COUIInputView and presses OK, and finish waits until the
 * action stops running. The nested HostActivity and the companion's awaitDialog are also used by
 * UnknownFileOpenerTest. The cases are renaming a file, making a folder inside the current one,
 * and an empty name, which leaves the dialog open until Cancel and changes nothing on disk.
 */
package com.velvatra.fileoperate.rename

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import app.fileaction.ActionNotifier
import app.fileinfo.DestPathHolder
import com.coui.appcompat.edittext.COUIInputView
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.fileoperate.createdir.CreateDirActionBase
import com.velvatra.fileoperate.createdir.FileActionCreateDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileActionRenameTest {

    @get:Rule
    val tmp = TemporaryFolder()

    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme must be set before super.onCreate, because AppCompat throws when its views
            // are inflated under a theme that is not AppCompat.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
        }
    }

    companion object {
        /** Idles the main thread until the action's dialog shows, then returns it. */
        fun awaitDialog(): AlertDialog {
            // Up to 400 passes, each idling the main looper and then sleeping 5 ms (about 2 s of
            // sleep in total), because the dialog may be posted later rather than shown at once.
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                val dialog = ShadowDialog.getLatestDialog()
                // getLatestDialog can return an older or dismissed dialog, so both the type and
                // isShowing are checked.
                if (dialog is AlertDialog && dialog.isShowing) return dialog
                Thread.sleep(5)
            }
            throw AssertionError("no dialog")
        }
    }

    private lateinit var activity: HostActivity

    @Before
    fun setUp() {
        MyApplication.instance = ApplicationProvider.getApplicationContext()
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    private fun type(dialog: AlertDialog, name: String) {
        // Setting the text and then clicking the positive button runs the dialog's own handling of
        // the name, so an empty name is tested the same way a user would enter it.
        dialog.findViewById<COUIInputView>(ViewIdResIds.inputViewDialogFileName)!!.editText.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun finish(action: ActionNotifier) {
        // Checks isRunning up to 1000 times at 5 ms intervals; once the action stops, the
        // remaining passes do nothing.
        repeat(1000) {
            if (!action.isRunning()) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A final idle advances the clock by one second so that delayed main-thread tasks also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun renameGivesTheFileTheTypedName() {
        val file = tmp.newFile("old.txt").apply { writeText("x") }
        val action = FileActionRename(activity, DestPathHolder(file.path))
            .execute(object : RenameActionBase(activity) {})
        val dialog = awaitDialog()
        // The field starts with the file's full current name, extension included.
        assertEquals("old.txt", dialog.findViewById<COUIInputView>(ViewIdResIds.inputViewDialogFileName)!!.editText.text.toString())
        type(dialog, "new.txt")
        finish(action)

        assertFalse(file.exists())
        assertEquals("x", File(tmp.root, "new.txt").readText())
    }

    @Test
    fun newFolderIsMadeInsideTheCurrentFolder() {
        val action = FileActionCreateDir(activity, DestPathHolder(tmp.root.path))
            .execute(object : CreateDirActionBase(activity) {})
        type(awaitDialog(), "Docs")
        finish(action)

        assertTrue(File(tmp.root, "Docs").isDirectory)
    }

    @Test
    fun emptyNameKeepsTheDialogAndCancelChangesNothing() {
        val file = tmp.newFile("keep.txt")
        val action = FileActionRename(activity, DestPathHolder(file.path))
            .execute(object : RenameActionBase(activity) {})
        val dialog = awaitDialog()
        type(dialog, "")
        // Gives the action about 20 idle passes to react; an empty name must neither close the
        // dialog nor end the action.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertTrue(dialog.isShowing)
        assertTrue(action.isRunning())

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        finish(action)

        assertFalse(action.isRunning())
        assertTrue(file.exists())
        // The folder must list only the original file, so Cancel neither created nor renamed
        // anything.
        assertEquals(listOf("keep.txt"), tmp.root.list()!!.toList())
    }
}
