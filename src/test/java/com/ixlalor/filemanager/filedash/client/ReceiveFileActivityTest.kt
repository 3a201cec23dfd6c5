package com.ixlalor.filemanager.filedash.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.filedash.server.serveOverLoopback
import com.ixlalor.filemanager.selection.DirectoryCache
import com.ixlalor.filemanager.share.download.DownloadCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import java.io.File
import java.time.Duration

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

    @Test
    fun theConnectScreenShowsTheSendersNetworkOnceWifiIsOnAndClearsItWhenWifiGoesOff() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = false
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("FD-Phone", "02:00:00:00:00:01", "", -40, 2412)))
        val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java).setup()
        try {
            val screen = controller.get()
            val servers = screen.findViewById<ViewGroup>(R.id.server_container)
            // Wi-Fi is off: the screen turns it on and waits for the system's state broadcast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertTrue(wifi.isWifiEnabled)
            assertEquals(0, servers.childCount)

            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("FD-Phone"), (0 until servers.childCount)
                .map { servers.getChildAt(it).findViewById<TextView>(R.id.server_name).text.toString() })

            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, servers.childCount)
            assertEquals(app.getString(R.string.result_disable_toast),
                screen.findViewById<TextView>(R.id.result_toast).text.toString())
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
