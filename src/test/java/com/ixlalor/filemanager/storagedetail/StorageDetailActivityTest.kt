/*
 * Follows the home screen's storage summary to the storage detail screen and waits until its
 * free-space fields show the expected amount. Before the home page loads, the test needs storage
 * roots served by the primary root provider and a fixed volume total. It also resets the root
 * cache, so that the home page reloads roots instead of reusing an earlier test's.
 */
package com.ixlalor.filemanager.storagedetail

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.ixlalor.filemanager.utils.MediaStorageUtil
import com.ixlalor.filemanager.BrowseFragment
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.task.LoadRootsTask
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageDetailActivityTest {

    /**
     * Runs pending main-looper work, then sleeps 50 ms of real time for background loaders.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun storageSummaryOnTheHomeScreenOpensTheSpaceOfTheStorageVolume() {
        Environment.getExternalStorageDirectory().mkdirs()
        // The volume has 1 GB free of 4 GB (the total the storage stats service would give; it has no
        // volume under Robolectric).
        LoadRootsTask::class.java.getDeclaredField("totalBytes").apply { isAccessible = true }.setLong(null, 4L shl 30)
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        // Dropping the cached load state for this authority makes the next load go to the provider
        // just set up.
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        repeat(20) { idle() }

        // The summary on the home page opens the detail screen, whose presenter shows the free space.
        val browse = home.supportFragmentManager.fragments.first { it is BrowseFragment }
        browse.view!!.findViewById<android.view.View>(R.id.phone_storage_status).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(StorageDetailActivity::class.java.name, open.component!!.className)
        val detail: Activity = Robolectric.buildActivity(StorageDetailActivity::class.java, open).setup().get()
        // The expected text is built with the same formatter the screen uses: the size and unit of
        // 1L shl 30 bytes, joined by a space.
        val free = MediaStorageUtil.getOnlyFormatSize(1L shl 30) + " " +
            MediaStorageUtil.getOnlyFormatUnit(app, 1L shl 30)
        var shown = ""
        // Up to 100 rounds of about 50 ms while the presenter fills the fields.
        for (i in 0 until 100) {
            idle()
            shown = detail.findViewById<TextView>(R.id.available_size).text.toString() + " " +
                detail.findViewById<TextView>(R.id.available_unit).text
            if (shown == free) break
        }
        assertEquals(free, shown)
    }
}
