/*
 * Runs RecycleBinManager on real files in a JUnit temporary folder. It covers moving a file into a
 * recycle path and back, and restoring when another file now holds the original place. It also
 * covers restoring a folder under missing parent folders, refusing to overwrite in moveFile, and
 * building a record from a file Uri. The tests expect the move and restore calls to return 0 on
 * success and -1 on failure. restoreToOriginPath takes a ContentValues record whose origin_path
 * and recycle_path keys hold absolute paths.
 */
package recycle.bin

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecycleBinManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val manager = RecycleBinManager.getInstance()

    /**
     * Builds the record restoreToOriginPath reads. The record is mutable, and one test reads a
     * changed origin_path back from it.
     */
    private fun values(origin: File, recycled: File) = ContentValues().apply {
        put("origin_path", origin.absolutePath)
        put("recycle_path", recycled.absolutePath)
    }

    @Test
    fun recycledFileComesBackToItsPlace() {
        val origin = File(folder.newFolder("docs"), "a.txt").apply { writeText("hello") }
        // The .FileManagerRecycler folder is not created here, so moveToRecycleBin is expected to
        // make the missing parent itself.
        val recycled = File(folder.root, ".FileManagerRecycler/a.txt")

        assertEquals(0, manager.moveToRecycleBin(origin.absolutePath, recycled.absolutePath))
        assertFalse(origin.exists())
        assertEquals("hello", recycled.readText())

        assertEquals(0, manager.restoreToOriginPath(values(origin, recycled)))
        assertEquals("hello", origin.readText())
        assertFalse(recycled.exists())
    }

    @Test
    fun restoreKeepsAFileNowAtTheOriginalPlace() {
        val docs = folder.newFolder("docs")
        val recycled = File(folder.newFolder("bin"), "a.txt").apply { writeText("old") }
        // The original place now holds "new". Restoring "old" must not replace it, so the manager
        // is expected to pick a free name next to it.
        val origin = File(docs, "a.txt").apply { writeText("new") }
        val values = values(origin, recycled)

        assertEquals(0, manager.restoreToOriginPath(values))
        assertEquals("new", origin.readText())
        // The path actually used is read back from the same record, which restore is expected to
        // update. For example, a.txt is taken, so the expected name is a_1.txt, with the suffix
        // put before the extension.
        val restored = File(values.getAsString("origin_path"))
        assertEquals(File(docs, "a_1.txt"), restored)
        assertEquals("old", restored.readText())
    }

    @Test
    fun restoreMakesMissingFoldersAndFailsWithoutTheRecycledFile() {
        // The recycled entry is a folder b holding c.txt. Its target gone/deeper/b has no existing
        // parents, so restore must create both folders and move the whole tree.
        val recycled = File(folder.newFolder("bin"), "b").apply { mkdirs(); File(this, "c.txt").writeText("c") }
        val origin = File(folder.root, "gone/deeper/b")

        assertEquals(0, manager.restoreToOriginPath(values(origin, recycled)))
        assertTrue(File(origin, "c.txt").isFile)

        // No file exists at the recycle path, so restore is expected to fail with -1.
        assertEquals(-1, manager.restoreToOriginPath(values(File(folder.root, "x"), File(folder.root, "missing"))))
    }

    @Test
    fun aTargetThatExistsIsNeverOverwritten() {
        val source = folder.newFile("s.txt").apply { writeText("s") }
        val target = folder.newFile("t.txt").apply { writeText("t") }

        // Both files exist, so moveFile must return -1 and leave the source and target contents as
        // they were.
        assertEquals(-1, manager.moveFile(source.absolutePath, target.absolutePath))
        assertEquals("t", target.readText())
        assertEquals("s", source.readText())
    }

    @Test
    fun aFileUriGivesTheRecordOfItsFile() {
        // Only this test sets MyApplication.instance, and it does so before the Uri lookup runs.
        MyApplication.instance = RuntimeEnvironment.getApplication()
        val origin = File(folder.newFolder("notes"), "u.txt").apply { writeText("u") }

        // The result may be null. In that case the safe call gives null, and the assertion fails
        // against the absolute path.
        val values = manager.extractContentValuesFromUri(Uri.fromFile(origin))
        assertEquals(origin.absolutePath, values?.getAsString("origin_path"))
    }
}
