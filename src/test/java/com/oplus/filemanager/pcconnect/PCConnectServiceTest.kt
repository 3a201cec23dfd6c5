package com.oplus.filemanager.pcconnect

import android.content.Intent
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.helper.VolumeEnvironment
import com.velvatra.common.utils.Injector
import connectapi.IPCConnectApi
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The phone-PC connection on a device with no PC connected: the exported PCConnectService tells a
 * bound client that no PC can open a file, and the panel the screens are handed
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
    fun boundClientIsToldNoPcCanOpenTheFile() {
        val file = File(Environment.getExternalStorageDirectory(), "report.txt").apply { writeText("report") }

        val binder = Robolectric.buildService(PCConnectService::class.java).create().get().onBind(Intent())
        val client = PCConnectServiceInterface.Stub.Proxy().apply { iBinder = binder }

        assertFalse(client.canConnect(file.path, file.name))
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
