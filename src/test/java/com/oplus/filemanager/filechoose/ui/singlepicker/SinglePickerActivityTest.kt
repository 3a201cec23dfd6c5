/*
 * Tests the single-file picker that answers GET_CONTENT. openPicker registers one primary volume
 * at the external storage root and writes memo.txt there. It launches SinglePickerActivity, then
 * takes the SinglePickerFragment out of the bottom sheet fragment tagged
 * "BottomSheetDialogFragment". waitForRow lays the RecyclerView out by hand each round until a row
 * shows the name. okButton finds the button whose text is the framework OK string. The tests cover
 * the returned uri, the add button being disabled until a pick and the manifest resolving
 * GET_CONTENT to this activity.
 */
package com.oplus.filemanager.filechoose.ui.singlepicker

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class SinglePickerActivityTest {

    /** Opens the picker with one storage holding memo.txt, as another app's GET_CONTENT does. */
    private fun openPicker(): Pair<SinglePickerActivity, SinglePickerFragment> {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, null)
        grantAllFilesAccess()
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // The shadow StorageManager gets a single volume, mounted, primary and not removable, at
        // the external storage directory.
        shadowOf(app.getSystemService(Context.STORAGE_SERVICE) as StorageManager).addStorageVolume(
            StorageVolumeBuilder("primary", root, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsRemovable(false).build()
        )
        // The file is written before launch so the first listing already contains it.
        File(root, "memo.txt").writeText("memo")
        val activity = Robolectric.buildActivity(SinglePickerActivity::class.java, Intent(Intent.ACTION_GET_CONTENT).setType("*/*"))
            .setup().get()
        // The cast throws if no bottom sheet with that tag was added during setup.
        val sheet = activity.supportFragmentManager.findFragmentByTag("BottomSheetDialogFragment") as COUIBottomSheetDialogFragment
        return activity to sheet.mainPanelFragment as SinglePickerFragment
    }

    /**
     * With one storage the picker panel lists the phone storage; tapping a file and the add button
     * returns the file's URI (data and EXTRA_STREAM) as an OK result and closes the picker.
     */
    @Test
    fun pickingAFileReturnsItsUri() {
        val (activity, panel) = openPicker()
        val memo = File(Environment.getExternalStorageDirectory(), "memo.txt")

        // Clicking the row is the pick; the main looper is then run so the button's state follows.
        val row = waitForRow(panel.getRecyclerView()!!, memo.name)
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        okButton(panel.requireView())!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val data = result.resultIntent
        assertNotNull(data.data)
        // The same uri must be both the intent's data and its EXTRA_STREAM extra.
        assertEquals(data.data, data.getParcelableExtra(Intent.EXTRA_STREAM))
        // The read grant is tested as one bit of the flags.
        assertTrue(data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(android.net.Uri.fromFile(memo).toString(), data.getStringExtra("SELECT_PATH"))
        assertTrue(activity.isFinishing)
    }

    /** With nothing picked the add button is off, so a tap on it answers nothing; picking a file turns it on. */
    @Test
    fun theAddButtonWaitsForAPick() {
        val (activity, panel) = openPicker()
        val row = waitForRow(panel.getRecyclerView()!!, "memo.txt")
        val ok = okButton(panel.requireView())!!
        // Before any pick the button is disabled and the activity has not finished.
        assertFalse(ok.isEnabled)
        assertFalse(activity.isFinishing)

        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ok.isEnabled)
    }

    /** Another app's GET_CONTENT for any openable file reaches this picker, which answers with a uri. */
    @Test
    fun getContentOpensThePicker() {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits the lookup to this app's own activities, so the list must hold exactly
        // the picker.
        val ask = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).setPackage(app.packageName)
        val found = app.packageManager.queryIntentActivities(ask, 0).map { it.activityInfo.name }
        assertEquals(listOf(SinglePickerActivity::class.java.name), found)
    }

    private fun waitForRow(list: RecyclerView, name: String): View {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Each round measures the list at exactly 1080 by 1920 px and lays it out, so rows
            // whose data arrived since the last round get views.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            for (i in 0 until list.childCount) {
                val child = list.getChildAt(i)
                if (name in texts(child)) return child
            }
            Thread.sleep(20)
        }
        // After 10 s without a matching row the test fails, naming the row it looked for.
        throw AssertionError("no row $name")
    }

    private fun okButton(view: View): android.widget.Button? {
        // Matches by text against android.R.string.ok and returns the first such button in
        // depth-first order.
        if (view is android.widget.Button && view.text == view.context.getString(android.R.string.ok)) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) okButton(view.getChildAt(i))?.let { return it }
        return null
    }
}
