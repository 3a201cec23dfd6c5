/*
 * Robolectric tests cover ReceiveFileActivity, the receiving screen of a file transfer. The first
 * test runs a sender over loopback, fakes a scanned hotspot already joined, picks the peer from
 * server_container, accepts the request on ConfirmDialogActivity, and checks that the file arrives
 * in the public Downloads folder with its bytes. The other two send Wi-Fi state broadcasts and
 * check the peer list and the result_toast message. Each test destroys the activity in finally;
 * the first also stops the sender and resets the download and directory singletons, so later tests
 * in the JVM start clean.
 */
package com.ixlalor.filemanager.filedash.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.filedash.server.ConfirmDialogActivity
import com.ixlalor.filemanager.filedash.server.serveOverLoopback
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.resumeEventBusMainThreadPosts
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReceiveFileActivityTest {

    @get:Rule val tmp = TemporaryFolder()


    /**
     * Up to 150 rounds: advance the looper by step, where ZERO runs only tasks already due, then
     * return the probe's first non-null value. Otherwise it sleeps 100 ms. After about 15 s it
     * throws an AssertionError naming what never showed up.
     */
    private fun <T> waitFor(what: String, step: Duration = Duration.ZERO, probe: () -> T?): T {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            probe()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun thePeerFoundOnTheRadarIsJoinedOnceTheSenderAcceptsAndItsFileArrivesWithItsBytes() {
        resumeEventBusMainThreadPosts()
        val app = RuntimeEnvironment.getApplication()
        val file = File(tmp.newFolder("storage"), "holiday.txt").apply { writeText("postcard from the sea") }
        // The sender, a second instance of the same code on this machine, shares the file.
        val service = serveOverLoopback(app, file)
        // Its hotspot is in the scan results, and joining it leaves this device on it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The scan result has SSID FD-47, an empty capabilities string, signal level -40 and
        // frequency 2412 MHz, which is 2.4 GHz channel 1.
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("FD-47", "02:00:00:00:00:02", "", -40, 2412)))
        // The connection info reports the same SSID, so joining the hotspot leaves the device on
        // it.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("FD-47") })
        // As the FileDash page's receive button opens it.
        val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java,
            Intent(app, ReceiveFileActivity::class.java).putExtra("download", false)).setup()
        try {
            val receive = controller.get()
            // Each poll advances the looper 600 ms, so timed scan and refresh tasks get to run.
            val peer = waitFor("peer on the radar", Duration.ofMillis(600)) {
                receive.findViewById<ViewGroup>(R.id.server_container)?.takeIf { it.childCount > 0 }?.getChildAt(0)
            }
            assertEquals("FD-47", peer.findViewById<TextView>(R.id.server_name).text.toString())
            peer.performClick()

            // The sender is asked, and accepts.
            val ask = waitFor("request to the sender") {
                // Started activities are drained until none remain, and the first request for
                // ConfirmDialogActivity is kept; any other intents are discarded.
                generateSequence { shadowOf(app).nextStartedActivity }
                    .firstOrNull { it.component?.className == ConfirmDialogActivity::class.java.name }
            }
            Robolectric.buildActivity(ConfirmDialogActivity::class.java, ask).setup()
            // The accept button is found by its text in the dialog the sender's screen showed.
            findByText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.client_request_accept))!!
                .performClick()

            val list = waitFor("download list") { receive.findViewById<ListView>(R.id.download_list)?.takeIf { it.adapter?.count == 1 } }
            assertEquals("holiday.txt", (list.adapter.getItem(0) as DownloadItem).fileName)
            val received = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.name)
            // Polling waits for the full length, so the content is not read from a partly written
            // file.
            waitFor("received file") { received.takeIf { it.length() == file.length() } }
            assertEquals("postcard from the sea", received.readText())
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
        // Wi-Fi starts off, so the screen must switch it on before it lists any peer.
        wifi.isWifiEnabled = false
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("FD-Phone", "02:00:00:00:00:01", "", -40, 2412)))
        val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java).setup()
        try {
            val screen = controller.get()
            val servers = screen.findViewById<ViewGroup>(R.id.server_container)
            // Wi-Fi is off: the screen turns it on and waits for the system's state broadcast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The screen has switched Wi-Fi on but lists nothing until an enabled-state broadcast
            // is received.
            assertTrue(wifi.isWifiEnabled)
            assertEquals(0, servers.childCount)

            // The test sends the enabled state itself, and only then is the scanned FD-Phone
            // listed.
            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("FD-Phone"), (0 until servers.childCount)
                .map { servers.getChildAt(it).findViewById<TextView>(R.id.server_name).text.toString() })

            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
            shadowOf(Looper.getMainLooper()).idle()
            // A disabled state clears the peers and shows the Wi-Fi-off message.
            assertEquals(0, servers.childCount)
            assertEquals(app.getString(R.string.result_disable_toast),
                screen.findViewById<TextView>(R.id.result_toast).text.toString())
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theWifiOffMessageStaysWhenTheSearchTimeRunsOut() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi is on from the start, so the search begins without waiting for a broadcast.
        wifi.isWifiEnabled = true
        val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java).setup()
        try {
            // Wi-Fi is on, so the search starts; then Wi-Fi goes off before its 45 s are up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
            // Fifty seconds is past the 45 s search time, so the timeout's work has run, and the
            // Wi-Fi-off message must still be shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
            assertEquals(app.getString(R.string.result_disable_toast),
                controller.get().findViewById<TextView>(R.id.result_toast).text.toString())
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
