/*
 * Checks the storage-space tab of the home page. After its navigation title is tapped, the
 * StorageDetailFragment must be visible and show the free space, the total space and the share in
 * use. A tap on its status block must then start the detail activity. The setup matches the
 * detail-activity test: a static total is set by reflection, the root provider is installed and
 * the root cache is invalidated before the home page loads.
 */
package com.ixlalor.filemanager.storagedetail

import android.os.Environment
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.tap
import com.ixlalor.filemanager.task.LoadRootsTask
import com.ixlalor.filemanager.util.StorageUtil
import com.ixlalor.filemanager.utils.MediaStorageUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageDetailFragmentTest {

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun theStorageSpaceTabShowsTheFreeAndTotalSpaceAndTheShareInUse() {
        Environment.getExternalStorageDirectory().mkdirs()
        // 1 GB free of 4 GB (the total the storage stats service would give; it has no volume under Robolectric).
        LoadRootsTask::class.java.getDeclaredField("totalBytes").apply { isAccessible = true }.setLong(null, 4L shl 30)
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        // Twenty idle rounds, about one second of real time, let the roots load before the tab is
        // opened.
        repeat(20) { idle() }

        tap(findByText(home.window.decorView, app.getString(R.string.navigation_title_space))!!)
        repeat(3) { idle() }
        val tab = home.supportFragmentManager.fragments.first { it is StorageDetailFragment }
        // Hidden fragments stay in the manager, so the test checks that the tab is shown, not just
        // present.
        assertEquals(false, tab.isHidden)
        val view = tab.view!!
        assertEquals(MediaStorageUtil.getOnlyFormatSize(1L shl 30) + " " + MediaStorageUtil.getOnlyFormatUnit(app, 1L shl 30),
            view.findViewById<TextView>(R.id.phone_available_size).text.toString() + " " +
                view.findViewById<TextView>(R.id.phone_available_unit).text)
        // The total line is the total_size string with the formatted 4L shl 30 bytes filled in.
        assertEquals(app.getString(R.string.total_size, StorageUtil.formatFileSize(app, 4L shl 30)),
            view.findViewById<TextView>(R.id.phone_total_size).text.toString())
        // Share in use: (4 GiB - 1 GiB) / 4 GiB = 75 percent.
        assertEquals(75, view.findViewById<ProgressBar>(R.id.phone_storage_progressbar).progress)
        // A tap on the status block opens the detail.
        tap(view.findViewById(R.id.phone_storage_status))
        assertEquals(StorageDetailActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
