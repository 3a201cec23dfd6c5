/*
 * Drives the shortcut activity with intents that carry a file description as a JSON string under
 * "fileBaseBean", then checks what it starts. It should open the archive preview for a zip, the
 * file browser for a folder, and the main screen when the file no longer exists, and start nothing
 * without the extra. Files are made in a TemporaryFolder, so their existence, size and modified
 * time are real. Before each test, MyApplication.instance is set to the Robolectric application.
 */
package com.oplus.filemanager.main.ui

import android.app.Application
import android.content.Intent
import com.velvatra.common.MyApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShortCutActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.instance = RuntimeEnvironment.getApplication()
    }

    /**
     * Builds the JSON from the File as it stands. For a missing file, java.io.File reports length
     * 0 and lastModified 0. localType is passed through unchanged.
     */
    private fun shortcutIntent(file: File, localType: Int) = Intent(RuntimeEnvironment.getApplication(), ShortCutActivity::class.java)
        .putExtra("fileBaseBean", JSONObject()
            .put("displayName", file.name)
            .put("filePath", file.path)
            .put("localType", localType)
            .put("size", file.length())
            .put("fileModified", file.lastModified())
            .toString())

    @Test
    fun anArchiveShortcutOpensTheArchivePreviewOnTheFileItNames() {
        // writeBytes gives the file content, so the size written into the JSON is 4.
        val zip = tmp.newFile("photos.zip").apply { writeBytes(byteArrayOf(0x50, 0x4b, 5, 6)) }
        val activity = Robolectric.buildActivity(ShortCutActivity::class.java, shortcutIntent(zip, 128)).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertNotNull(started)
        assertEquals("oppo.intent.action.ACTION_COMPRESS_PREVIEW", started.action)
        assertEquals("application/zip", started.type)
        assertNotNull(started.data)
        // currentFile shows that the activity kept the path from the parsed bean, not just that it
        // started the preview.
        assertEquals(zip.path, activity.currentFile?.filePath)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFolderShortcutOpensTheFolderInTheBrowser() {
        // newFolder creates a real directory, so this case sees an existing path.
        val folder = tmp.newFolder("Projects")
        val activity = Robolectric.buildActivity(ShortCutActivity::class.java, shortcutIntent(folder, 2)).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals("oplus.intent.action.filemanager.BROWSER_FILE", started.action)
        // The browser gets the folder as a "CurrentDir" string extra, not as intent data.
        assertEquals(folder.path, started.getStringExtra("CurrentDir"))
    }

    @Test
    fun aShortcutWhoseFileIsGoneOpensTheMainScreen() {
        // Only a path is built and nothing is created, so the JSON carries size 0 and modified
        // time 0 for a file that does not exist.
        val gone = File(tmp.root, "removed.pdf")
        val activity = Robolectric.buildActivity(ShortCutActivity::class.java, shortcutIntent(gone, 33554432)).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        // Checked by suffix only, so any class whose name ends in MainActivity passes.
        assertTrue(started.component!!.className.endsWith("MainActivity"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aShortcutWithoutItsFileJustCloses() {
        // Built with no intent extras at all; the activity must finish without starting anything.
        val activity = Robolectric.buildActivity(ShortCutActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
