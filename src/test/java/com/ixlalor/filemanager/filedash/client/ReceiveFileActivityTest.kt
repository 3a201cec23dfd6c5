package com.ixlalor.filemanager.filedash.client

import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.ListView
import com.ixlalor.filemanager.filedash.server.OPFileService
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.StorageVolume2
import com.ixlalor.filemanager.selection.DirectoryCache
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.share.HotspotAddressUtils
import com.ixlalor.filemanager.share.download.DownloadCenter
import com.ixlalor.filemanager.util.StorageUtils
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
        // The receiver's Wi-Fi is on and reports this machine (127.0.0.1) as the server it joined.
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = 0x0100007f })
        HotspotAddressUtils.clearCachedAddress()
        val shared = tmp.newFolder("storage")
        val file = File(shared, "holiday.txt").apply { writeText("postcard") }
        DirectoryCache.getInstance().add(file)
        // The sending side: the file service as SendFileActivity starts it.
        val service = Robolectric.buildService(OPFileService::class.java, Intent(app, OPFileService::class.java)).create()
        LoadStateCache.getInstance().putList(StorageUtils.STORAGE_PROVIDER_AUTHORITIES[0],
            arrayListOf(StorageVolume2().apply { path = shared.absolutePath }))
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
