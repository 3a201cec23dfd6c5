/*
 * Opens PictureGoupDeitalActivity for a single folder, as a row of the picker would, and checks
 * that it lists only that folder's pictures and returns the one clicked. Two 40 KB images are
 * scanned into the MediaStoreDouble in different folders, and the picture category cache is
 * invalidated. The activity is started with the Camera folder's extras, the grid is polled until
 * it fills, and the first cell is clicked.
 */
package com.ixlalor.filemanager.picturedetail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.GridView
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.selection.CategoryCache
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
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PictureGoupDeitalActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun idle() {
        // idleFor also moves the main looper clock ahead by 100 ms, so tasks posted with a delay
        // run as well as ready ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    @Test
    fun anAlbumShowsOnlyItsOwnPicturesAndPickingOneReturnsIt() {
        val storage = folder.newFolder("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val camera = File(storage, "DCIM/Camera").apply { mkdirs() }
        // Photos under 30 KB are left out by default: these are larger.
        val beach = File(camera, "beach.jpg").apply { writeBytes(ByteArray(40 * 1024)) }
        val other = File(storage, "Pictures/meme.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(40 * 1024)) }
        media.scan(beach, "image/jpeg")
        media.scan(other, "image/png")
        CategoryCache.getInstance().invalidate(Category.Picture)

        // As an album row of the picker opens it.
        val intent = Intent(RuntimeEnvironment.getApplication(), PictureGoupDeitalActivity::class.java)
            .putExtra("bucket_name", "Camera").putExtra("bucket_id", camera.path.hashCode().toLong())
            .putExtra("request_file", true)
        val activity = Robolectric.buildActivity(PictureGoupDeitalActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<GridView>(R.id.image_grid_view)
        var names = emptyList<String>()
        for (i in 0 until 100) {
            idle()
            // Re-reads every item name each round and stops at the first non-empty list.
            names = (0 until (grid.adapter?.count ?: 0)).map { (grid.adapter.getItem(it) as FileItem).name }
            if (names.isNotEmpty()) break
        }
        // meme.png sits in Pictures rather than DCIM/Camera, so it must not appear.
        assertEquals(listOf("beach.jpg"), names)

        // Position 0 with id 0 is the beach.jpg cell checked above.
        grid.performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries the picked file's MIME type, the one it was scanned with.
        assertEquals("image/jpeg", shadowOf(activity).resultIntent.type)
    }
}
