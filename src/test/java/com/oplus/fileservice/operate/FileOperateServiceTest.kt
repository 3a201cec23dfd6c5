/*
 * Each test lays out files under a work folder in the external storage, sends one operate request
 * through start or operate, and checks the files once the done reply has come. Sources carry a
 * path under "data" and a name under "displayName". The target carries a path for copy or cut, or
 * a new name for rename and create. The types used here are 1 rename, 2 create folder, 3 copy, 4
 * cut, 5 delete and 6 restore, as the tests show them. One test cancels a copy while it blocks on
 * a pipe, and one restores a file found in the recycle bin list.
 */
package com.oplus.fileservice.operate

import android.os.Bundle
import android.os.Environment
import com.oplus.fileservice.ServiceClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowStatFs
import com.oplus.fileservice.filelist.CategoryFilesService
import java.io.File
import java.io.FileOutputStream

/**
 * A client binds FileOperateService, sends an operate request (message 2, the request as a map
 * under "operateInfo"), gets the request's id at once (reply 1) and a second reply (2) when the
 * work on the files is done.
 */
@RunWith(RobolectricTestRunner::class)
class FileOperateServiceTest {
    private lateinit var root: File

    @Before
    fun setUp() {
        val storage = Environment.getExternalStorageDirectory()
        // 1 GiB free on the internal storage, so the space checks pass.
        ShadowStatFs.registerStats(storage, 262144, 262144, 262144)
        root = File(storage, "work").apply { mkdirs() }
    }

    /** The application starts Koin once per test's application. */
    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * A source entry: the file's path and a display name, which defaults to the file's own name.
     */
    private fun info(file: File, name: String = file.name) =
        hashMapOf<String, Any>("data" to file.path, "displayName" to name)

    /** Sends the request; the first reply names it. */
    private fun start(type: Int, sources: List<HashMap<String, Any>>, target: HashMap<String, Any>? = null,
                      option: Int? = null): ServiceClient {
        // The sources go in as an ArrayList inside a HashMap, so the whole request can travel as
        // one Serializable in the bundle.
        val request = hashMapOf<String, Any>("operateType" to type, "sourceFileInfo" to ArrayList(sources))
        target?.let { request["targetFileInfo"] = it }
        option?.let { request["option"] = it }
        val client = ServiceClient(FileOperateService::class.java)
        client.send(2, Bundle().apply { putSerializable("operateInfo", request) })
        assertTrue("no reply", client.await { client.replies.isNotEmpty() })
        // Reply 1 must come first and carry the request id under result; the cancel test reads
        // that id back.
        assertEquals(1, client.replies[0].what)
        assertNotNull(client.replies[0].data.getString("result"))
        return client
    }

    /** Sends the request and waits for the reply that tells the work is done. */
    private fun operate(type: Int, sources: List<HashMap<String, Any>>, target: HashMap<String, Any>? = null,
                        option: Int? = null): ServiceClient = start(type, sources, target, option).also { client ->
        assertTrue("not done", client.await { client.replies.any { it.what == 2 } })
    }

    @Test
    fun copyPutsFilesAndFoldersIntoTheTarget() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        val dir = File(root, "dir").apply { mkdir() }
        File(dir, "b.txt").writeText("beta")
        val dest = File(root, "dest").apply { mkdir() }
        // Copies a file and a folder: the folder arrives with its content, and the source file
        // stays where it was.
        operate(3, listOf(info(a), info(dir)), hashMapOf("data" to dest.path))
        assertEquals("alpha", File(dest, "a.txt").readText())
        assertEquals("beta", File(dest, "dir/b.txt").readText())
        assertTrue(a.exists())
    }

    @Test
    fun copyOfAFolderIntoItsOwnSubfolderIsRefused() {
        val dir = File(root, "own").apply { mkdir() }
        val sub = File(dir, "sub").apply { mkdir() }
        // The copy still answers done, but nothing lands in the subfolder.
        operate(3, listOf(info(dir)), hashMapOf("data" to sub.path))
        assertFalse(File(sub, "own").exists())
    }

    @Test
    fun cutMovesTheFile() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        val dest = File(root, "dest").apply { mkdir() }
        // After the cut, the content is at the target and nothing is left at the source.
        operate(4, listOf(info(a)), hashMapOf("data" to dest.path))
        assertEquals("alpha", File(dest, "a.txt").readText())
        assertFalse(a.exists())
    }

    @Test
    fun deleteRemovesTheFiles() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        val dir = File(root, "dir").apply { mkdir() }
        File(dir, "b.txt").writeText("beta")
        // Option 1 is the delete after which the tests expect the file and the folder with its
        // content to be gone.
        operate(5, listOf(info(a), info(dir)), option = 1)
        assertFalse(a.exists())
        assertFalse(dir.exists())
    }

    @Test
    fun renameGivesTheFileItsNewName() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        // Rename takes the new name from the target's displayName, and the file stays in its
        // folder.
        operate(1, listOf(info(a)), hashMapOf("displayName" to "b.txt"))
        assertEquals("alpha", File(root, "b.txt").readText())
        assertFalse(a.exists())
    }

    @Test
    fun createDirMakesTheFolderInTheParent() {
        // Create folder takes the parent as its source and the new folder's name as the target's
        // displayName.
        operate(2, listOf(info(root)), hashMapOf("displayName" to "New"))
        assertTrue(File(root, "New").isDirectory)
    }

    @Test
    fun cancelServiceStopsTheCopyBeforeTheFilesItHasNotReached() {
        // Reading a pipe waits for a writer, so the copy holds at the pipe until the test writes.
        val pipe = File(root, "pipe")
        // Needs a mkfifo command on the machine running the test; an exit code of 0 means the pipe
        // was made.
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())
        val a = File(root, "a.txt").apply { writeText("alpha") }
        val dest = File(root, "dest").apply { mkdir() }
        // The pipe comes before a.txt, so the copy reaches the pipe first and waits there.
        val client = start(3, listOf(info(pipe), info(a)), hashMapOf("data" to dest.path))
        // The pipe's target file exists once the copy has begun on it, so the copy is now blocked
        // and has not reached a.txt.
        assertTrue(client.await { File(dest, "pipe").exists() })

        val requestId = client.replies[0].data.getString("result")
        // The cancel service gets the request id in its extras and, for this request, answers with
        // result "true".
        val cancel = ServiceClient(FileCancelOperateService::class.java, Bundle().apply { putString("requestId", requestId) })
        cancel.send(1)
        assertTrue(cancel.await { cancel.replies.isNotEmpty() })
        assertEquals("true", cancel.replies[0].data.getString("result"))

        // Opening the pipe for writing lets the copy open it and go on.
        FileOutputStream(pipe).close()
        // The done reply still arrives after the cancel, and a.txt was never copied.
        assertTrue(client.await { client.replies.any { it.what == 2 } })
        assertFalse(File(dest, "a.txt").exists())
    }

    @Test
    fun recycledFileIsListedInTheRecycleBinAndRestoredFromIt() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        // Option 2 sends the file to the recycle bin, where the category list below finds it.
        operate(5, listOf(info(a)), option = 2)
        assertFalse(a.exists())

        val items = ServiceClient(
            CategoryFilesService::class.java, Bundle().apply { putInt("categoryId", 1001) }
        ).request().getJSONObject("data").getJSONArray("items")
        // The recycled file alone, without the recycle bin screen's footer row.
        assertEquals(1, items.length())
        val bin = items.getJSONObject(0)
        assertEquals("a", bin.getString("fileName"))
        // The restore request takes the recycled path and id from the bin's list, plus the file's
        // original name; the id goes in as a string.
        val recycled = hashMapOf<String, Any>(
            "data" to bin.getString("filePath"), "displayName" to "a.txt", "recycleId" to bin.getInt("fileId").toString()
        )
        operate(6, listOf(recycled))
        // Restore puts the content back at the file's old path.
        assertEquals("alpha", a.readText())
    }
}
