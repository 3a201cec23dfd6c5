package com.oplus.filemanager.pcconnect

import android.content.Intent
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.helper.VolumeEnvironment
import com.velvatra.common.utils.Injector
import connectapi.IPCConnectApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The phone-PC connection on a device with no PC connected: the exported PCConnectService moves a
 * file saved from the PC into place for a bound client, and the panel the screens are handed
 * (PCConnectAction) answers not connected and finds the PC connect folder.
 */
@RunWith(RobolectricTestRunner::class)
class PCConnectServiceTest {

    /** The application starts Koin once per test's application. */
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun boundClientMovesTheSavedFileOverTheTarget() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download/PC Connect").apply { mkdirs() }
        val saved = File(dir, "report.tmp").apply { writeText("edited on the PC") }
        val target = File(dir, "report.txt").apply { writeText("old") }

        val binder = Robolectric.buildService(PCConnectService::class.java).create().get().onBind(Intent())
        val client = PCConnectServiceInterface.Stub.Proxy().apply { iBinder = binder }

        assertTrue(client.canConnect(saved.path, target.path))
        assertFalse(saved.exists())
        assertEquals("edited on the PC", target.readText())
    }

    @Test
    fun injectedPanelAnswersNotConnectedAndFindsThePcConnectFolder() {
        val panel = Injector.injectFactory<IPCConnectApi>()!!
        assertFalse(panel.isPcSynergyOn())
        assertFalse(panel.isConnectSupported())
        assertFalse(panel.hasPCConnectDirectory())

        val root = VolumeEnvironment.getInternalSdPath(ApplicationProvider.getApplicationContext())
        File(root, "Download/PC Connect/").mkdirs()
        assertTrue(panel.hasPCConnectDirectory())
    }
}
