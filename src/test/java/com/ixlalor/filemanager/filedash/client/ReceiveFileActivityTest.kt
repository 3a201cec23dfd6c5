package com.ixlalor.filemanager.filedash.client

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.filedash.server.serveOverLoopback
import com.ixlalor.filemanager.selection.DirectoryCache
import com.ixlalor.filemanager.share.download.DownloadCenter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceiveFileActivityTest {

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun theReceiveScreenListsTheFilesThePeerOnLoopbackShares() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(tmp.newFolder("storage"), "holiday.txt").apply { writeText("postcard") }
        val service = serveOverLoopback(app, file)
        // As the menu's receive action opens it once connected.
        val intent = Intent(app, ReceiveFileActivity::class.java).putExtra("download", true)
        val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java, intent).setup()
        try {
            val list = controller.get().findViewById<ListView>(R.id.download_list)
            var names = emptyList<String>()
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                val adapter = list.adapter
                names = (0 until adapter.count).map { (adapter.getItem(it) as DownloadItem).fileName }
                if (names.isNotEmpty()) break
                Thread.sleep(100)
            }
            assertEquals(listOf("holiday.txt"), names)
        } finally {
            controller.pause().stop().destroy()
            service.destroy()
            DownloadCenter.getInstance().resetDownloads(true)
            DirectoryCache.getInstance().clear()
        }
    }
}
