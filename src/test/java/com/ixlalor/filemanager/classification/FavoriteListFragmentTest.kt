package com.ixlalor.filemanager.classification

import android.os.Environment
import android.os.Looper
import android.widget.ListView
import com.ixlalor.filemanager.BrowseFragment
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FavoriteListFragmentTest {

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun favouritesTileListsTheFavouriteFilesThatStillExist() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val report = File(storage, "report.pdf").apply { writeText("report") }
        val gone = File(storage, "gone.pdf").apply { writeText("gone") }
        File(storage, "other.pdf").writeText("not a favourite")
        val app = RuntimeEnvironment.getApplication()
        SharePreferenceUtil.addFavorites(listOf(report.absolutePath, gone.absolutePath), app)
        gone.delete()
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")

        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        repeat(20) { idle() }
        val browse = home.supportFragmentManager.fragments.first { it is BrowseFragment }
        browse.view!!.findViewById<android.view.View>(R.id.favorite_container).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ClassificationActivity::class.java.name, open.component!!.className)
        val page = Robolectric.buildActivity(ClassificationActivity::class.java, open).setup().get()

        var names = emptyList<String>()
        for (i in 0 until 100) {
            idle()
            val adapter = page.findViewById<ListView>(R.id.file_list_view)?.adapter ?: continue
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            if (names.isNotEmpty()) break
        }
        assertEquals(listOf("report.pdf"), names)
        assertEquals(listOf(report.absolutePath), SharePreferenceUtil.getFavorites(app))

        // A favourite added elsewhere shows once the refresh broadcast (as settings send it) arrives.
        val plan = File(storage, "plan.pdf").apply { writeText("plan") }
        SharePreferenceUtil.addFavorites(listOf(plan.absolutePath), app)
        app.sendBroadcast(android.content.Intent("filemanager.refreshaction.broadcast"))
        for (i in 0 until 100) {
            idle()
            val adapter = page.findViewById<ListView>(R.id.file_list_view).adapter
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            if (names.size > 1) break
        }
        assertEquals(setOf("report.pdf", "plan.pdf"), names.toSet())
    }
}
