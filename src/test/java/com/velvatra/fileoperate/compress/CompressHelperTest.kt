/*
 * Tests the zip compressor that CompressFactory.getCompressor(1) returns, using real temp files.
 * Each test initialises MyApplication first and passes FileItem2 wrappers holding absolute paths
 * to compress. It reads the outcome from a Result listener that keeps only the finished flag. The
 * archive is then opened with java.util.zip.ZipFile to check entry names and contents. The cases
 * are a file plus a folder, a nested path that repeats the temp root's absolute path, and an empty
 * input list, which must fail without creating the zip.
 */
package com.velvatra.fileoperate.compress

import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompressHelperTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private class Result : CompressHelper.ProgressListener {
        // Stays null until onFinished runs, so assertEquals(true, ...) also fails when the
        // compressor never reports.
        var finished: Boolean? = null
        override fun onProgress(progress: Long) = Unit
        override fun onFinished(result: Boolean) {
            finished = result
        }
        override fun onCancelled() = Unit
    }

    /** What MainApplication.onCreate does first. */
    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), "export")
    }

    private fun item(file: File) = FileItem2().apply { path = file.absolutePath }

    @Test
    fun filesAndFolderAreZipped() {
        val src = tmp.newFolder("src")
        val a = File(src, "a.txt").apply { writeText("alpha") }
        val dir = File(src, "dir").apply { mkdirs() }
        File(dir, "b.txt").writeText("beta")
        val zip = File(tmp.root, "out.zip")
        val result = Result()

        // The compressor FileActionCompress takes for its default level.
        CompressFactory.getCompressor(1)!!.compress(listOf(item(a), item(dir)), item(zip), result)

        assertEquals(true, result.finished)
        ZipFile(zip).use { z ->
            assertEquals("alpha", z.getInputStream(z.getEntry("a.txt")).readBytes().decodeToString())
            // A folder given as input keeps its own name as the prefix of its entries, so b.txt is
            // stored as dir/b.txt.
            assertEquals("beta", z.getInputStream(z.getEntry("dir/b.txt")).readBytes().decodeToString())
        }
    }

    @Test
    fun entryNamesKeepAMirroredPathInside() {
        // A backup folder that mirrors the full path of the folder being zipped.
        val src = tmp.newFolder("src")
        val mirror = File(src, "backup" + tmp.root.absolutePath).apply { mkdirs() }
        File(mirror, "c.txt").writeText("gamma")
        val zip = File(tmp.root, "mirror.zip")
        val result = Result()

        CompressFactory.getCompressor(1)!!.compress(listOf(item(src)), item(zip), result)

        assertEquals(true, result.finished)
        ZipFile(zip).use { z ->
            val entry = z.getEntry("src/backup" + tmp.root.absolutePath + "/c.txt")
            assertEquals("gamma", z.getInputStream(entry).readBytes().decodeToString())
        }
    }

    @Test
    fun nothingToCompressFails() {
        val zip = File(tmp.root, "empty.zip")
        val result = Result()
        CompressFactory.getCompressor(1)!!.compress(emptyList(), item(zip), result)
        assertEquals(false, result.finished)
        // A failed run must leave no empty or partial archive behind.
        assertFalse(zip.exists())
    }
}
