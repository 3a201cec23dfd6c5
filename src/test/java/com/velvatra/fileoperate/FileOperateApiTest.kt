/*
 * Runs two file-operation paths under Robolectric: a paste of a dragged file into a folder through
 * the FileOperations factory that Injector resolves, and FileCopyHelper.copyFile writing over an
 * existing longer file. The paste test builds a host activity and registers free space on the
 * internal volume. It then idles the main looper until the copy appears, since the paste does not
 * complete within the call. The copy test calls copyFile directly with a listener that never
 * cancels. Koin is stopped after each test.
 */
package com.velvatra.fileoperate

import android.os.Looper
import app.filemanager.ops.FileOperations
import com.velvatra.common.dragselection.action.DragPayload
import com.velvatra.common.utils.Injector
import com.velvatra.fileoperate.copy.FileCopyHelper
import app.helper.VolumeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import preview.factory.PreviewPagesTest
import java.io.File

/** The file operations the drop targets (DropFolderAction and the like) look up in Koin. */
@RunWith(RobolectricTestRunner::class)
class FileOperateApiTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Stopping Koin clears the global context, so the next test does not find one already started.
     */
    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun droppedFileIsCopiedIntoTheFolder() {
        val source = tmp.newFile("notes.txt").apply { writeText("milk, eggs") }
        val folder = tmp.newFolder("inbox")
        val payload = DragPayload().apply { filePathList().add(source.path) }
        val host = Robolectric.buildActivity(PreviewPagesTest.HostActivity::class.java).setup().get()
        // The copy keeps 100 MB free on the internal volume.
        ShadowStatFs.registerStats(VolumeEnvironment.getInternalSdPath(host), 100_000, 100_000, 100_000)

        Injector.injectFactory<FileOperations>()!!.pasteFile(host, payload, folder.path)

        val copy = File(folder, "notes.txt")
        // Polls for up to 10 s. Each pass runs pending main-looper tasks and sleeps 20 ms, and the
        // loop stops once the copy holds the full text, so a half-written file does not end the
        // wait early.
        val deadline = System.currentTimeMillis() + 10_000
        while (!(copy.exists() && copy.readText() == "milk, eggs") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("milk, eggs", copy.readText())
        // The source must be unchanged, because a paste copies rather than moves.
        assertEquals("milk, eggs", source.readText())
    }

    /** Replacing a file: the copy onto the longer existing file keeps none of its old bytes. */
    @Test
    fun replacedLongerFileKeepsNoOldBytes() {
        val source = tmp.newFile("replace-new.txt").apply { writeText("new") }
        val dest = tmp.newFile("replace-old.txt").apply { writeText("old and longer") }
        val listener = object : FileCopyHelper.CopyListener() {
            override fun onProgress(currentSize: Long) = Unit
            // The listener ignores progress and completion, refuses to handle a failure and never
            // asks to cancel.
            override fun handleCopyFailure(sourceFile: File, destFile: File) = false
            override val cancelChecker: () -> Boolean = { false }
            override fun onCopyFinished(sourceFile: File, destFile: File, isMove: Boolean) = Unit
        }

        assertTrue(FileCopyHelper.copyFile(source, dest, false, listener))
        assertEquals("new", dest.readText())
    }
}
