/*
 * Robolectric tests of ReceiveFileActivity opened with the "download" extra, under which the
 * fragment tagged download_fragment is shown. Each test first turns the shadow Wi-Fi on. The
 * second and third also report the loopback server address through DHCP, clear
 * HotspotAddressUtils's cached address, and hold a ServerSocket on loopback port 5678 that is
 * never accepted, so the receive finds a peer that never answers. Broadcasts and clicks take
 * effect only once the main looper is idled, so each check follows an idle(), and each test ends
 * by destroying its activity.
 */
package com.ixlalor.filemanager.filedash.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.TextView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import com.ixlalor.filemanager.share.HotspotAddressUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ReceiveFileDownloadFragmentTest {

    @Test
    fun tappingTheDownloadNotificationReopensTheReceiveScreenOnItsDownloads() {
        val app = RuntimeEnvironment.getApplication()
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        // setup() runs create, start and resume, so the fragment is already attached when it is
        // looked up by tag.
        val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java,
            Intent(app, ReceiveFileActivity::class.java).putExtra("download", true)).setup()
        val receive = controller.get()
        assertNotNull(receive.supportFragmentManager.findFragmentByTag("download_fragment"))

        // The click broadcast is handled only when the main looper is idled; the activity is then
        // expected to start itself again with the download extra.
        app.sendBroadcast(Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"))
        shadowOf(Looper.getMainLooper()).idle()
        val again = shadowOf(receive).nextStartedActivity
        assertEquals(ReceiveFileActivity::class.java.name, again.component!!.className)
        assertTrue(again.getBooleanExtra("download", false))
        // Flags form a bit set, so only FLAG_ACTIVITY_NEW_TASK is masked out; other flags may be
        // set alongside it.
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        controller.pause().stop().destroy()
    }

    @Test
    fun wifiGoingOffWhileReceivingStopsTheReceiveAndOffersARetry() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        // The same loopback server address that serveOverLoopback sets, so the receive connects to
        // the ServerSocket below.
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = 0x0100007f })
        // Cleared after setDhcpInfo, so the address read next comes from this test's DHCP info
        // rather than from an earlier test.
        HotspotAddressUtils.clearCachedAddress()
        // The sender on loopback has taken the connection but not yet answered with its file list.
        ServerSocket(5678, 1, InetAddress.getLoopbackAddress()).use {
            // The socket is never accepted, but with a backlog of 1 the connect still completes,
            // so the screen stays in its receiving state instead of failing to connect.
            val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java,
                Intent(app, ReceiveFileActivity::class.java).putExtra("download", true)).setup()
            try {
                // The view is fetched once, so the same button is checked before and after the
                // broadcast.
                val button = controller.get().findViewById<TextView>(R.id.dash_cancel)
                shadowOf(Looper.getMainLooper()).idle()
                // The button must not offer a retry yet; otherwise the later check would pass
                // without any Wi-Fi change.
                assertNotEquals(app.getString(R.string.retry_connect), button.text.toString())

                // WIFI_STATE_DISABLED in EXTRA_WIFI_STATE marks Wi-Fi as off; this broadcast alone
                // is expected to stop the receive and turn the button into the retry label.
                app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(app.getString(R.string.retry_connect), button.text.toString())
            } finally {
                // Destroyed in finally, so a failed assertion does not leave the activity alive;
                // use closes the ServerSocket after this.
                controller.pause().stop().destroy()
            }
        }
    }

    @Test
    fun leavingTheReceiveRejoinsTheWifiTheDeviceWasOnBefore() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = true
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = 0x0100007f })
        HotspotAddressUtils.clearCachedAddress()
        // The network the device was on before it joined the sender, as saved then.
        val home = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        // Counted after Home is added, so the later check proves that leaving adds no configured
        // network and removes none.
        val saved = wifi.configuredNetworks.size
        // The saved SSID keeps its surrounding quotes, the same form as the configuration's SSID
        // above.
        SharePreferenceUtil.setClientSsid(app, "\"Home\"")
        // The sender on loopback has taken the connection, so the receive is under way.
        ServerSocket(5678, 1, InetAddress.getLoopbackAddress()).use {
            val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java,
                Intent(app, ReceiveFileActivity::class.java).putExtra("download", true)).setup()
            try {
                // Cancelled while receiving, and confirmed.
                controller.get().findViewById<TextView>(R.id.dash_cancel).performClick()
                // Cancelling while receiving opens a confirmation dialog; its OK button is found
                // by the platform's OK text in the dialog's decor view.
                findByText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(android.R.string.ok))!!
                    .performClick()
                // Lets the main-thread work queued by the confirmation run before the Wi-Fi state
                // is read.
                shadowOf(Looper.getMainLooper()).idle()
                // lastEnabledNetwork is a pair of network id and the disable-others flag; only the
                // id is compared.
                assertEquals(home, shadowOf(wifi).lastEnabledNetwork.first)
                assertEquals(saved, wifi.configuredNetworks.size)
            } finally {
                controller.pause().stop().destroy()
                // The saved SSID lives in shared preferences, so it is reset for the tests that
                // follow.
                SharePreferenceUtil.setClientSsid(app, null)
            }
        }
    }
}
