/*
 * Drives FileListHandler directly, with no service around it. The request helper sends message 1
 * with a replyTo messenger, idles the main looper until the reply arrives, and unzips its "data"
 * bytes into JSON. Each test builds a small folder with two text files and a subfolder, then
 * checks the page that one scanner produces. The plain Application config keeps the app's own
 * start-up from running, so startApp gives the context to the common library by hand.
 */
package com.oplus.fileservice.filelist

import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.oplus.fileservice.filelist.scanner.FilePathScanner
import com.velvatra.common.MyApplication
import com.oplus.fileservice.filelist.scanner.SelectPathScanner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileListHandlerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun startApp() {
        // The application hands its context to the common library at start.
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
    }

    /** Sends request 1 to [handler] as a bound client does and waits for the gzipped reply. */
    private fun request(handler: FileListHandler): JSONObject {
        // Set by the reply handler on the main looper; the loop below idles that looper so the
        // handler can run.
        var reply: Bundle? = null
        val replyTo = Messenger(Handler(Looper.getMainLooper()) { reply = it.data; true })
        Messenger(handler).send(Message.obtain(null, 1).apply { this.replyTo = replyTo })
        // Waits at most ten seconds; after that, the null check below fails the test instead of
        // letting it hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val data = reply?.getByteArray("data")
        assertNotNull(data)
        return JSONObject(String(GZIPInputStream(data!!.inputStream()).readBytes()))
    }

    private fun names(page: JSONObject): List<String> {
        val items = page.getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it).getString("fileName") }
    }

    private fun folderWithFiles(): File {
        val dir = folder.newFolder("docs")
        // b.txt is written before a.txt, so an order by name cannot come from the order of
        // creation.
        File(dir, "b.txt").writeText("bb")
        File(dir, "a.txt").writeText("a")
        File(dir, "photos").mkdir()
        return dir
    }

    @Test
    fun folderPageListsFoldersFirstThenByName() {
        val dir = folderWithFiles()
        // Page 1 with page size 50 fits all three entries on one page.
        val json = request(FileListHandler(FilePathScanner(dir.path, 0, 1, 50, false)))
        assertEquals(0, json.getInt("code"))
        val page = json.getJSONObject("data")
        assertEquals(dir.path, page.getString("path"))
        assertEquals(3, page.getInt("total"))
        assertEquals(listOf("photos", "a.txt", "b.txt"), names(page))
    }

    @Test
    fun secondPageHoldsTheRest() {
        val dir = folderWithFiles()
        // With page size 2, the sorted list photos, a.txt, b.txt splits into two pages, and page 2
        // holds only the third entry.
        val page = request(FileListHandler(FilePathScanner(dir.path, 0, 2, 2, false))).getJSONObject("data")
        assertEquals(2, page.getInt("page"))
        assertEquals(listOf("b.txt"), names(page))
    }

    @Test
    fun selectPathScanKeepsOnlyFolders() {
        val dir = folderWithFiles()
        // SelectPathScanner takes no trailing flag, and it leaves out both text files.
        val page = request(FileListHandler(SelectPathScanner(dir.path, 0, 1, 50))).getJSONObject("data")
        assertEquals(listOf("photos"), names(page))
    }
}
