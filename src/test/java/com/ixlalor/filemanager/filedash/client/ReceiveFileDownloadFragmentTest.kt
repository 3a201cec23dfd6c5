package com.ixlalor.filemanager.filedash.client

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiveFileDownloadFragmentTest {

    @Test
    fun tappingTheDownloadNotificationReopensTheReceiveScreenOnItsDownloads() {
        val app = RuntimeEnvironment.getApplication()
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        val controller = Robolectric.buildActivity(ReceiveFileActivity::class.java,
            Intent(app, ReceiveFileActivity::class.java).putExtra("download", true)).setup()
        val receive = controller.get()
        assertNotNull(receive.supportFragmentManager.findFragmentByTag("download_fragment"))

        app.sendBroadcast(Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"))
        shadowOf(Looper.getMainLooper()).idle()
        val again = shadowOf(receive).nextStartedActivity
        assertEquals(ReceiveFileActivity::class.java.name, again.component!!.className)
        assertTrue(again.getBooleanExtra("download", false))
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        controller.pause().stop().destroy()
    }
}
