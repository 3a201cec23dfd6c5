/*
 * Tests cleaning the leftover data of apps that are not installed. One file is written under
 * Android/data for a package that is not installed, and another under the cache of this app's own
 * package. TMSDKContext is set up with CardMaker and AppDataCard runs the disk scan.
 * SelectCleanPackageActivity must then list one entry, enable Clean after select-all, and start
 * CleanProgressActivity. Once CardMaker runs the command, only the uninstalled package's file may
 * be deleted.
 */
package com.ixlalor.smart.ui.activity

import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.ListView
import app.smart.card.AppDataCard
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import com.ixlalor.smart.service.CardMaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import tmsdk.common.TMSDKContext

@RunWith(RobolectricTestRunner::class)
class SelectCleanPackageActivityTest {

    /**
     * Polls the condition for up to 10 seconds, idling the main looper and sleeping 20 ms between
     * checks, and fails with the given name if the condition is still false at the deadline.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun listsTheDataOfRemovedAppsAndCleansWhatIsSelected() {
        val app = RuntimeEnvironment.getApplication()
        val data = File(Environment.getExternalStorageDirectory(), "Android/data")
        // The 4096-byte file sits under a package that is not installed, while the 1024-byte file
        // belongs to this app's own installed package and so must not be counted as leftover data.
        val removed = File(data, "com.example.removed/files/left.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val cache = File(data, "${app.packageName}/cache/kept.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }

        // as the application's TMS setup does: the stand-in then asks the package manager which apps are installed
        TMSDKContext.init(app, CardMaker::class.java, null)
        CardMaker.rubbishHolder = null
        // no list of an earlier test's scan is held
        AppDataCard.resetRubbish()
        AppDataCard.startScan()
        // Both conditions must hold before the screen is built: the leftover list has been
        // published and CardMaker reports that no scan is running.
        waitFor("the disk scan") { AppDataCard.residualRubbish != null && !CardMaker.isScanning }

        SharePreferenceUtil.setNotShowSmartCleanConfirm(app, true)
        val intent = Intent(app, SelectCleanPackageActivity::class.java).putExtra("task_type", 106)
        val activity = Robolectric.buildActivity(SelectCleanPackageActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)!!
        // Only the uninstalled package is listed, so the adapter holds exactly one entry.
        assertEquals(1, list.adapter.count)
        val clean = activity.findViewById<Button>(R.id.clean)!!
        assertFalse(clean.isEnabled)

        shadowOf(activity).clickMenuItem(R.id.actionbar_selectall)
        assertTrue(clean.isEnabled)
        clean.performClick()
        val progress = shadowOf(activity).nextStartedActivity
        assertEquals(CleanProgressActivity::class.java.name, progress.component!!.className)
        // The screen is opened with task_type 106 but must hand clean_type 104 to the progress
        // screen, and the service run below is given that same 104.
        assertEquals(104, progress.getIntExtra("clean_type", 0))

        Robolectric.buildService(CardMaker::class.java, Intent().putExtra("operation", 3).putExtra("task_type", 104))
            .create().startCommand(0, 1)
        waitFor("the clean") { !removed.exists() }
        // The cache file of the installed package survives the clean.
        assertTrue(cache.exists())
    }
}
