/*
 * Drives PickfileActivity the way another app's content request reaches it, and checks which file
 * comes back in the result. Each test sets up storage or a MediaStoreDouble, builds an
 * ACTION_GET_CONTENT intent with the OPENABLE category, starts the activity with Robolectric, then
 * taps list rows or grid cells. The tests then read the finished activity's result code and data
 * URI, and compare them with FileManagerProvider.getUriForPath of the expected file. Loading runs
 * off the main thread, so every wait repeats idle() and re-reads the views until they fill, giving
 * up after 100 rounds.
 */
package com.ixlalor.filemanager.pick

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.widget.GridView
import android.widget.ListView
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.cache.FileCacheManager
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.item.StorageVolume2
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.model.OPFile
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity
import com.ixlalor.filemanager.provider.FileManagerProvider
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.tap
import com.ixlalor.filemanager.utils.FileCategoryUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickfileActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Runs the posted main-looper tasks, then sleeps so that work on other threads can finish and
     * post its results for the next round.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /** Waits for the list to show an item that [match] accepts, and taps it. */
    private fun tap(activity: Activity, listId: Int, match: (Any?) -> Boolean) {
        // Each round is one idle of at least 50 ms, so the helper waits roughly five seconds
        // before it gives up.
        for (i in 0 until 100) {
            idle()
            val list = activity.findViewById<ListView>(listId) ?: continue
            val adapter = list.adapter ?: continue
            // Takes the first position whose adapter item match accepts; if the list, its adapter
            // or a match is missing, the loop idles again and retries.
            val position = (0 until adapter.count).firstOrNull { match(adapter.getItem(it)) } ?: continue
            // performItemClick passes the position and the adapter's own id, as a real tap would,
            // so the activity's item-click listener runs.
            list.performItemClick(null, position, adapter.getItemId(position))
            return
        }
        // Reached only when all 100 rounds pass without a matching item.
        throw AssertionError("nothing to tap in the list")
    }

    @Test
    fun anotherAppGetsTheFileItPicksFromTheStorageRoot() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val notes = File(storage, "notes.txt").apply { writeText("notes") }
        // Registers PrimaryRootProvider under the external-storage documents authority so the
        // picker's root list can offer the primary storage volume.
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        // Called after the provider is registered and the looper idled, so no earlier load state
        // for this authority carries into the new activity.
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")

        val app = RuntimeEnvironment.getApplication()
        val ask = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(ask, 0)!!.activityInfo
        assertEquals(PickfileActivity::class.java.name, target.name)
        val activity = Robolectric.buildActivity(PickfileActivity::class.java, ask).setup().get()

        // The first tap opens the storage volume from the roots list; the second picks the file
        // from the directory listing that replaces it.
        tap(activity, R.id.root_listview) { it is StorageVolume2 }
        tap(activity, R.id.directory_list_view) { it is FileItem && it.name == "notes.txt" }

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(FileManagerProvider.getUriForPath(notes.absolutePath), shadowOf(activity).resultIntent.data)
    }

    @Test
    fun anotherAppAskingForAPictureGetsTheOneTappedInThePhotoPicker() {
        // Media in a cache folder is left out of the picture lists: the storage is a folder of its own.
        val storage = folder.newFolder("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        // The 40 KB body keeps the picture above the size filter that leaves small photos out.
        val beach = File(storage, "DCIM/Camera/beach.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(40 * 1024)) }
        media.scan(beach, "image/jpeg")
        // Clears the cached picture category so the picker loads from the MediaStoreDouble that
        // was just filled.
        FileCacheManager.getInstance().clearByType(FileCategoryUtil.FileCategory.Picture)

        val app = RuntimeEnvironment.getApplication()
        val ask = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            .setPackage(app.packageName)
        val activity = Robolectric.buildActivity(PickfileActivity::class.java, ask).setup().get()
        val photos = activity.supportFragmentManager.fragments.single() as PickPhotoFragment
        // The grid lives in a child fragment tagged picture_grid_fragment; the !! means that
        // fragment and its view must already exist after setup().
        val grid = photos.childFragmentManager.findFragmentByTag("picture_grid_fragment")!!.view!!
            .findViewById<GridView>(R.id.image_grid_view)
        for (i in 0 until 100) {
            idle()
            if ((grid.adapter?.count ?: 0) > 0) break
        }
        // Checks that exactly one picture is listed and that it is the scanned beach.jpg.
        assertEquals(listOf(beach.absolutePath), (0 until (grid.adapter?.count ?: 0)).map { (grid.adapter.getItem(it) as OPFile).mPath })
        // Clicks a freshly bound cell view rather than the grid itself, so the cell's own click
        // handler picks the picture.
        grid.adapter.getView(0, null, grid).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(FileManagerProvider.getUriForPath(beach.absolutePath), shadowOf(activity).resultIntent.data)
    }

    @Test
    fun anotherAppAskingForAPictureGetsTheOneTappedInAGroupOfThePhotoPicker() {
        val storage = folder.newFolder("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        // Writes a 40 KB file at the given path under storage and scans it as a JPEG; returns the
        // File.
        fun picture(path: String) = File(storage, path).apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(40 * 1024)); media.scan(this, "image/jpeg")
        }
        picture("DCIM/Camera/beach.jpg")
        val cake = picture("Pictures/Party/cake.jpg")
        FileCacheManager.getInstance().clearByType(FileCategoryUtil.FileCategory.Picture)

        val app = RuntimeEnvironment.getApplication()
        val ask = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            .setPackage(app.packageName)
        val activity = Robolectric.buildActivity(PickfileActivity::class.java, ask).setup().get()
        val groups = activity.findViewById<ListView>(R.id.image_list_view)
        // Waits until the list shows two rows, matching the two pictures in their two separate
        // folders.
        for (i in 0 until 100) { idle(); if ((groups.adapter?.count ?: 0) == 2) break }
        // Switches to the group tab, found by its string resource text.
        tap(findByText(activity.window.decorView, app.getString(R.string.tab_group))!!)
        // The pager slides to the tab as it draws.
        activity.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
            activity.window.decorView.width, activity.window.decorView.height, android.graphics.Bitmap.Config.ARGB_8888)))
        idle()
        // Taps the row whose text is the Party folder name, the folder that holds cake.jpg.
        tap(findByText(groups, "Party")!!)

        // Robolectric records the started intent rather than launching it, so the test builds the
        // group activity from that intent itself.
        val open = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PictureGoupDeitalActivity::class.java.name, open.intent.component!!.className)
        val group = Robolectric.buildActivity(PictureGoupDeitalActivity::class.java, open.intent).setup().get()
        val grid = group.findViewById<GridView>(R.id.image_grid_view)
        for (i in 0 until 100) { idle(); if (grid.childCount > 0) break }
        tap(grid.getChildAt(0))
        assertTrue(group.isFinishing)
        // Hands the group activity's result back to the picker, as the system would on return, so
        // the picker can finish with the same file.
        shadowOf(activity).receiveResult(open.intent, shadowOf(group).resultCode, shadowOf(group).resultIntent)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(FileManagerProvider.getUriForPath(cake.absolutePath), shadowOf(activity).resultIntent.data)
    }

    @Test
    fun anotherAppThatAnswersTheSameAskIsListedAmongThePickerRoots() {
        val app = RuntimeEnvironment.getApplication()
        // A component of a separate package that declares a matching filter, so the picker has
        // another app to list.
        val notes = ComponentName("com.example.notes", "com.example.notes.PickActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(notes)
        shadowOf(app.packageManager).addIntentFilterForActivity(notes, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*")
        })
        // Unlike the other requests, this one has no setPackage.
        val ask = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        val activity = Robolectric.buildActivity(PickfileActivity::class.java, ask).setup().get()
        val roots = activity.findViewById<ListView>(R.id.root_listview)
        // Only rows whose item is a ResolveInfo count as apps; mapNotNull drops the volumes and
        // any other rows.
        fun apps() = (0 until (roots.adapter?.count ?: 0)).mapNotNull { (roots.adapter.getItem(it) as? ResolveInfo)?.activityInfo?.packageName }
        for (i in 0 until 100) { idle(); if (apps().isNotEmpty()) break }

        // Only the added app is expected, so this app's own picker is not among the listed apps.
        assertEquals(listOf("com.example.notes"), apps())
    }
}
