/*
 * Checks that removing an installed package turns its external data folder into residual rubbish
 * in the app-data scan. It plants a 100-byte file under the program's own Android/data folder and
 * scans once while the package counts as installed, expecting nothing. It then broadcasts the
 * package as removed and scans again.
 */
package com.ixlalor.smart.service

import android.content.Intent
import android.net.Uri
import android.os.Environment
import app.smart.card.AppDataCard
import com.ixlalor.smart.ui.util.SmartPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardMakerTest {

    /**
     * Clears the held rubbish and the card's results and starts a scan. It then waits up to 10
     * seconds until results exist and CardMaker is no longer scanning, running main-looper work
     * between 20 ms sleeps.
     */
    private fun scanDisk() {
        CardMaker.rubbishHolder = null
        AppDataCard.resetRubbish()
        AppDataCard.startScan()
        val end = System.currentTimeMillis() + 10_000
        while (AppDataCard.residualRubbish == null || CardMaker.isScanning) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the disk scan" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun packageReceiverTurnsARemovedAppsDataIntoResidualRubbish() {
        val app = RuntimeEnvironment.getApplication()
        SmartPreferences.setFlag(app, SmartPreferences.ALLOW_GET_APP_LIST, true)
        File(Environment.getExternalStorageDirectory(), "Android/data/${app.packageName}/files/own.bin")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        Robolectric.buildService(CardMaker::class.java).create()
        CardMaker.getCleanManager()

        scanDisk()
        // The package is still installed here, so its data is not residual.
        assertEquals(0, AppDataCard.residualRubbish.size)

        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:${app.packageName}")))
        ShadowLooper.idleMainLooper()
        scanDisk()
        // Each residual entry's description is the package name.
        assertEquals(listOf(app.packageName), AppDataCard.residualRubbish.map { it.description })
        // the clean manager outlives the test in the JVM: the package is put back as installed
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${app.packageName}")))
        ShadowLooper.idleMainLooper()
    }
}
