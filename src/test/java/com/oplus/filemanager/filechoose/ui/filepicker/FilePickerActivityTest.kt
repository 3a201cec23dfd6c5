/*
 * Drives the document picker from launch to result. One store row for a real temporary PDF is
 * served by DocumentLoaderTest's provider, and the real FileDataProvider keeps what is picked. The
 * test waits for the list and taps the first row with a synthetic down and up pair. It checks the
 * row's checkbox state, then fires the first navigation bar item. It reads back the result code
 * and the selected paths through FileDataProvider's query uri. tearDown clears SafeFileUtils'
 * cache and releases the thumbnail loader factory so the next test starts without them.
 */
package com.oplus.filemanager.filechoose.ui.filepicker

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import com.coui.appcompat.bottomnavigation.COUINavigationView
import com.coui.appcompat.checkbox.COUICheckBox
import com.oplus.filemanager.category.document.ui.DocumentLoaderTest
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.oplus.filemanager.provider.FileDataProvider
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.SafeFileUtils
import com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory
import org.junit.After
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
import org.robolectric.annotation.Config
import resources.Id
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FilePickerActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() {
        SafeFileUtils.clearCache()
        DocThumbnailLoaderFactory.release()
    }

    /**
     * The picker opened for documents lists the store's file; tapping its row ticks it, and the bar's item
     * closes the picker with OK, and the file's path is what the caller then reads from FileDataProvider.
     */
    @Test
    fun pickedFileIsHandedToTheCaller() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, null)
        grantAllFilesAccess()
        // Both providers must be registered before the activity starts, since the list loads from
        // the first and the pick is written to the second.
        Robolectric.setupContentProvider(DocumentLoaderTest.FilesProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(FileDataProvider::class.java, "com.oplus.filemanager.FileDataProvider")
        val file = File(folder.root, "report.pdf").apply { writeBytes(ByteArray(64)) }
        // The rows belong to the provider class, not an instance, so earlier contents are cleared
        // before this test's file is added.
        DocumentLoaderTest.FilesProvider.rows.clear()
        DocumentLoaderTest.FilesProvider.rows.add(arrayOf(7, file.path, file.name, file.length(), 100L, "application/pdf"))

        // The extra selected_current_file_type is set to 3 for this launch; the test expects the
        // list that follows to show the PDF.
        val controller = Robolectric.buildActivity(
            FilePickerActivity::class.java,
            Intent(app, FilePickerActivity::class.java).putExtra("selected_current_file_type", 3)
        ).setup()
        val activity = controller.get()
        val list = waitForList(activity)
        assertTrue(texts(list).toString(), file.name in texts(list))

        // The tap goes to the first child, the row expected to hold the only file.
        val row = list.getChildAt(0)
        // The touch lands at the row's vertical middle: its top plus half its height.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // A down at x 50 followed by an up 50 ms later, both dispatched to the list, forms a tap
        // that goes through the list's own touch handling.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50f, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50f, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // The list is fetched again through waitForList, and the checkbox is read from the first
        // row it returns.
        assertEquals(2, waitForList(activity).getChildAt(0).findViewById<COUICheckBox>(Id.listview_scrollchoice_checkbox).state)
        val bar = activity.findViewById<COUINavigationView>(Id.navigation_tool)
        // The selection handler is called directly with the bar's first menu item instead of
        // tapping the bar.
        activity.onNavigationItemSelected(bar.menu.getItem(0))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val paths = ArrayList<String>()
        // Every row FileDataProvider returns for this uri adds its col_select_path value, in
        // cursor order.
        app.contentResolver.query(
            Uri.parse("content://com.oplus.filemanager.FileDataProvider/file_select_get_all_data"), null, null, null, null
        )!!.use { while (it.moveToNext()) paths.add(it.getString(it.getColumnIndexOrThrow("col_select_path"))) }
        // Exactly one path must come back, the picked file's.
        assertEquals(listOf(file.absolutePath), paths)
        controller.destroy()
    }
}
