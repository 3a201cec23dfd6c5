/*
 * Runs operate requests in two ways. The copy helper sends a copy request through a fresh
 * ServiceClient and waits for its done reply. rejectedRequestsAnswerWithTheirStatus instead calls
 * FileServiceImpl directly and reads the status each call returns. setUp registers free space for
 * the storage and makes a work folder. The conflict test copies one file into the same target
 * three times in order, and each copy sees what the one before it left.
 */
package com.oplus.fileservice.operate

import android.content.Context
import android.os.Bundle
import android.os.Environment
import app.fileops.operate.FileInfo
import com.oplus.fileservice.ServiceClient
import fileservice.FileServiceImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * The rules the operate service works by: what a copy does with a name the target already holds,
 * and the status codes its rejected requests answer with.
 */
@RunWith(RobolectricTestRunner::class)
class FileOperateRulesTest {
    private lateinit var root: File
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val storage = Environment.getExternalStorageDirectory()
        // Registers free space on the storage, as FileOperateServiceTest does, so the copies are
        // not refused for lack of space.
        ShadowStatFs.registerStats(storage, 262144, 262144, 262144)
        root = File(storage, "work").apply { mkdirs() }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun copy(source: File, dest: File, policy: Int) {
        // Operate type 3 is the copy request: one source given by path and name, the target folder
        // given by path, and conflictPolicy choosing what happens on a name clash.
        val request = hashMapOf<String, Any>(
            "operateType" to 3,
            "sourceFileInfo" to arrayListOf(hashMapOf<String, Any>("data" to source.path, "displayName" to source.name)),
            "targetFileInfo" to hashMapOf<String, Any>("data" to dest.path),
            "conflictPolicy" to policy
        )
        val client = ServiceClient(FileOperateService::class.java)
        client.send(2, Bundle().apply { putSerializable("operateInfo", request) })
        // Waits for reply 2, which comes once the work is done, so the files can be read right
        // after.
        assertTrue(client.await { client.replies.any { it.what == 2 } })
    }

    @Test
    fun copyOntoAnExistingNameKeepsBothReplacesOrSkips() {
        val source = File(root, "a.txt").apply { writeText("new") }
        val dest = File(root, "dest").apply { mkdir() }
        val existing = File(dest, "a.txt").apply { writeText("old, longer") }

        // Policy 3 leaves the existing file alone and adds nothing: the target still holds one
        // file.
        copy(source, dest, 3)
        assertEquals("old, longer", existing.readText())
        assertEquals(1, dest.list()!!.size)

        // Policy 1 keeps the old file and adds the copy under another name, so the target holds
        // both contents.
        copy(source, dest, 1)
        assertEquals("old, longer", existing.readText())
        assertEquals(listOf("new", "old, longer"), dest.listFiles()!!.map { it.readText() }.sorted())

        // The replaced file keeps no tail of its longer old content.
        copy(source, dest, 2)
        // Policy 2 writes the source over a.txt, the name both files share.
        assertEquals("new", existing.readText())
    }

    @Test
    fun rejectedRequestsAnswerWithTheirStatus() {
        val service = FileServiceImpl.instance
        val a = File(root, "a.txt").apply { writeText("a") }
        val missing = File(root, "missing.txt")
        // Builds a file's FileInfo from its name and path; the new names below are FileInfo values
        // that hold a name only.
        val info = { f: File -> FileInfo(f.name, f.path) }

        // Renaming a file that does not exist answers 105, and an empty new name answers 102.
        assertEquals(105, service.renameFile(context, info(missing), FileInfo("b.txt")))
        assertEquals(102, service.renameFile(context, info(a), FileInfo("")))
        // The target must be an existing folder.
        assertEquals(101, service.cutFiles(context, listOf(info(a)), info(a)))
        // Moving a file into the folder it is in.
        assertEquals(103, service.cutFiles(context, listOf(info(a)), info(root)))
        // The refused cut left the file in place, so the rename below can still find it.
        assertTrue(a.exists())
        // A valid rename answers 200, and the file is then found under its new name.
        assertEquals(200, service.renameFile(context, info(a), FileInfo("b.txt")))
        assertTrue(File(root, "b.txt").exists())
    }
}
