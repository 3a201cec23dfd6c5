/*
 * A Robolectric test builds three JPEGs in two folders and registers them with MediaStoreDouble,
 * then opens the pictures page through the home screen's picture tile. It switches to the group
 * tab and checks for one laid-out row per folder with its picture count. It then taps a folder and
 * checks that the detail grid lists only that folder's pictures. The 400×900 dp qualifier gives
 * the views real sizes, so childCount reflects rows that were actually laid out.
 */
package com.ixlalor.filemanager.classification.picture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.GridView
import android.widget.ListView
import com.ixlalor.filemanager.BrowseFragment
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.classification.ClassificationActivity
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity
import com.ixlalor.filemanager.selection.CategoryCache
import com.ixlalor.filemanager.tap
import com.ixlalor.filemanager.util.MediaCategories.Category
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PictureListFragmentTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * idleFor moves the main looper clock forward 100 ms and runs delayed tasks as well, unlike a
     * plain idle. The 50 ms sleep lets other threads post their results.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    @Test
    fun theGroupTabListsEachFolderOfPicturesAndATapOnOneShowsItsPictures() {
        val storage = folder.newFolder("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        // Each picture gets its parent folders created, 40 KiB of zero bytes and a media store
        // entry of type image/jpeg; its folder becomes its group.
        fun picture(path: String) = File(storage, path).apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(40 * 1024)); media.scan(this, "image/jpeg")
        }
        picture("Pictures/Trip/sea.jpg")
        picture("Pictures/Trip/hill.jpg")
        picture("Pictures/Party/cake.jpg")
        // Every category cache is invalidated so none keeps results from an earlier test in the
        // JVM.
        Category.values().forEach { CategoryCache.getInstance().invalidate(it) }
        val app = RuntimeEnvironment.getApplication()

        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        repeat(10) { idle() }
        val tiles = home.supportFragmentManager.fragments.first { it is BrowseFragment }.view!!
        // The tile only requests ClassificationActivity, so the recorded intent is taken and built
        // into the page.
        tap(tiles.findViewById(R.id.picture_container))
        val open = shadowOf(app).nextStartedActivity
        val pictures = Robolectric.buildActivity(ClassificationActivity::class.java, open).setup().get()
        val groups = pictures.findViewById<ListView>(R.id.image_list_view)
        // The list must hold two entries, one per folder (Trip and Party), before the tab is
        // switched.
        for (i in 0 until 100) { idle(); if ((groups.adapter?.count ?: 0) == 2) break }
        tap(findByText(pictures.window.decorView, app.getString(R.string.tab_group))!!)
        // The pager slides to the tab as it draws.
        pictures.window.decorView.draw(Canvas(Bitmap.createBitmap(400, 900, Bitmap.Config.ARGB_8888)))
        idle()

        // One row a folder, with its name and count, laid out in the page.
        assertEquals(2, groups.childCount)
        val trip = findByText(groups, "Trip")!!
        // The count TextView sits in the same row as the name, so the row is reached through the
        // name view's parent; Trip holds sea.jpg and hill.jpg, which gives "2".
        assertEquals("2", (trip.parent as android.view.ViewGroup).findViewById<android.widget.TextView>(R.id.list_item_count).text.toString())
        tap(trip)
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(PictureGoupDeitalActivity::class.java.name, detail.component!!.className)
        val group = Robolectric.buildActivity(PictureGoupDeitalActivity::class.java, detail).setup().get()
        val grid = group.findViewById<GridView>(R.id.image_grid_view)
        var names = emptySet<String>()
        for (i in 0 until 100) {
            idle()
            // Names are collected as a set because the grid's order is not checked.
            names = (0 until (grid.adapter?.count ?: 0)).map { (grid.adapter.getItem(it) as FileItem).name }.toSet()
            if (names.isNotEmpty()) break
        }
        assertEquals(setOf("sea.jpg", "hill.jpg"), names)
        // Both pictures have cells laid out in the grid, and cake.jpg from Party is not among
        // them.
        assertEquals(2, grid.childCount)
    }
}
