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
import java.io.File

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

    private fun info(file: File, name: String = file.name) =
        hashMapOf<String, Any>("data" to file.path, "displayName" to name)

    /** Sends the request and waits for the reply that tells the work is done. */
    private fun operate(type: Int, sources: List<HashMap<String, Any>>, target: HashMap<String, Any>? = null,
                        option: Int? = null): ServiceClient {
        val request = hashMapOf<String, Any>("operateType" to type, "sourceFileInfo" to ArrayList(sources))
        target?.let { request["targetFileInfo"] = it }
        option?.let { request["option"] = it }
        val client = ServiceClient(FileOperateService::class.java)
        client.send(2, Bundle().apply { putSerializable("operateInfo", request) })
        assertTrue("no reply", client.await { client.replies.any { it.what == 2 } })
        assertEquals(1, client.replies[0].what)
        assertNotNull(client.replies[0].data.getString("result"))
        return client
    }

    @Test
    fun copyPutsFilesAndFoldersIntoTheTarget() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        val dir = File(root, "dir").apply { mkdir() }
        File(dir, "b.txt").writeText("beta")
        val dest = File(root, "dest").apply { mkdir() }
        operate(3, listOf(info(a), info(dir)), hashMapOf("data" to dest.path))
        assertEquals("alpha", File(dest, "a.txt").readText())
        assertEquals("beta", File(dest, "dir/b.txt").readText())
        assertTrue(a.exists())
    }

    @Test
    fun cutMovesTheFile() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        val dest = File(root, "dest").apply { mkdir() }
        operate(4, listOf(info(a)), hashMapOf("data" to dest.path))
        assertEquals("alpha", File(dest, "a.txt").readText())
        assertFalse(a.exists())
    }

    @Test
    fun deleteRemovesTheFiles() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        val dir = File(root, "dir").apply { mkdir() }
        File(dir, "b.txt").writeText("beta")
        operate(5, listOf(info(a), info(dir)), option = 1)
        assertFalse(a.exists())
        assertFalse(dir.exists())
    }

    @Test
    fun renameGivesTheFileItsNewName() {
        val a = File(root, "a.txt").apply { writeText("alpha") }
        operate(1, listOf(info(a)), hashMapOf("displayName" to "b.txt"))
        assertEquals("alpha", File(root, "b.txt").readText())
        assertFalse(a.exists())
    }

    @Test
    fun createDirMakesTheFolderInTheParent() {
        operate(2, listOf(info(root)), hashMapOf("displayName" to "New"))
        assertTrue(File(root, "New").isDirectory)
    }
}
