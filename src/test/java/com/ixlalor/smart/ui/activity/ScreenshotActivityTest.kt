/*
 * Covers the screenshot cleanup screen. A real photo scan through CardMaker's space manager fills
 * PhotoCard's static results and publishes a PhotoCard in CardManager, and the intent carries that
 * card's serial number into ScreenshotActivity. The tests check that only the ten-day-old
 * screenshot is listed and that select-all enables Clean and starts the progress screen. They also
 * check that CardMaker deletes the old file, and that the screen opens with no results, opens a
 * tapped file, and lays out right-to-left rows flush under their header. PhotoCard's results are
 * static and shared between tests, so each test clears them first.
 */
package com.ixlalor.smart.ui.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import app.smart.card.PhotoCard
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import com.ixlalor.filemanager.util.FileOpener
import com.ixlalor.smart.service.CardMaker
import com.ixlalor.smart.service.CardManager
import com.ixlalor.smart.service.PhotoScanListener
import com.ixlalor.smart.ui.util.IntentSerialNumber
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
import tmsdk.fg.module.spacemanager.PhotoScanResult
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreenshotActivityTest {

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
    fun listsScreenshotsOlderThanAWeekAndCleansThem() {
        val app = RuntimeEnvironment.getApplication()
        val shots = File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").apply { mkdirs() }
        // One day is 86,400,000 ms, so the old file is dated 864,000,000 ms back, past a week,
        // while the freshly written one is dated now.
        val day = 24 * 3600 * 1000L
        val old = File(shots, "Screenshot_old.png").apply { writeBytes(ByteArray(500)); setLastModified(System.currentTimeMillis() - 10 * day) }
        val recent = File(shots, "Screenshot_new.png").apply { writeBytes(ByteArray(700)) }

        PhotoCard.clearResults()
        CardMaker.getSpaceManager().photoScan(PhotoScanListener(CardMaker.getSpaceManager()))
        // The wait relies on clearResults leaving similarResults null until the scan sets it;
        // photoItems is read only after that point.
        waitFor("the photo scan") { PhotoCard.similarResults != null }
        assertEquals(listOf(old.path), PhotoCard.photoItems.map { it.mPath })

        // With the smart-clean confirmation turned off, the Clean click starts the progress screen
        // directly, which the assertions below rely on.
        SharePreferenceUtil.setNotShowSmartCleanConfirm(app, true)
        // the scan's end publishes the photo card
        waitFor("the photo card") { CardManager.getInstance().cards.any { it is PhotoCard } }
        val card = CardManager.getInstance().cards.first { it is PhotoCard }
        val intent = Intent(app, ScreenshotActivity::class.java)
        // Ties the intent to the published card through IntentSerialNumber, the same way the
        // screen receives its card.
        IntentSerialNumber.setSerialNumber(intent, card)
        val activity = Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get()
        // a date header and the old screenshot
        assertEquals(2, activity.findViewById<RecyclerView>(android.R.id.list)!!.adapter!!.itemCount)
        val clean = activity.findViewById<Button>(R.id.clean)!!
        // Nothing is selected when the screen opens, so Clean stays disabled until select-all.
        assertFalse(clean.isEnabled)

        shadowOf(activity).clickMenuItem(R.id.actionbar_selectall)
        assertTrue(clean.isEnabled)
        clean.performClick()
        val progress = shadowOf(activity).nextStartedActivity
        // The progress screen receives clean_type 109, and the service below is started with that
        // same value as task_type, so the clean it runs is the one the screen asked for.
        assertEquals(109, progress.getIntExtra("clean_type", 0))

        Robolectric.buildService(CardMaker::class.java, Intent().putExtra("operation", 3).putExtra("task_type", 109))
            .create().startCommand(0, 1)
        // The delete happens on the service's side, so the test polls for the file to disappear
        // rather than checking once.
        waitFor("the clean") { !old.exists() }
        assertTrue(recent.exists())
    }

    @Test
    fun opensBeforeAnyPhotoScanResult() {
        PhotoCard.clearResults()
        val intent = Intent(RuntimeEnvironment.getApplication(), ScreenshotActivity::class.java)
        // The results are cleared and the intent carries no serial number, so the screen must
        // still build, with an empty list.
        val activity = Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get()
        assertEquals(0, activity.findViewById<RecyclerView>(android.R.id.list)!!.adapter!!.itemCount)
    }

    @Test
    fun aTapOnAScreenshotOpensItAndKeepsTheFile() {
        val shot = File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/Screenshot_tap.png")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(500)) }
        PhotoCard.clearResults()
        // Sets photoItems directly, without a scan, so the list holds exactly this one screenshot.
        PhotoCard.photoItems = listOf(PhotoScanResult.PhotoItem().apply { mPath = shot.path })
        val intent = Intent(RuntimeEnvironment.getApplication(), ScreenshotActivity::class.java)
        val activity = Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(android.R.id.list)!!
        // An explicit measure and layout make the RecyclerView bind its holders, so position 1 has
        // a view to click.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)

        // the date header, then the screenshot; FileOpener's rapid-click time outlives a test in the JVM
        val lastClickTime = FileOpener::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }
        // Zeroing the field before the click keeps the tap from being taken as a repeat, and
        // zeroing it after keeps a later test's first open from being refused.
        lastClickTime.setLong(null, 0L)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        lastClickTime.setLong(null, 0L)
        // A tap only opens the file with ACTION_VIEW; it must not delete it.
        assertTrue(shot.exists())
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun inARightToLeftLayoutTheRowUnderADateHeaderGetsNoTopSpacing() {
        val shots = File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").apply { mkdirs() }
        PhotoCard.clearResults()
        PhotoCard.photoItems = listOf("Screenshot_r1.png", "Screenshot_r2.png").map {
            PhotoScanResult.PhotoItem().apply { mPath = File(shots, it).apply { writeBytes(ByteArray(500)) }.path }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), ScreenshotActivity::class.java)
        // Only create() runs here, so the right-to-left flag and the list direction are set before
        // start, resume and layout place the rows.
        val controller = Robolectric.buildActivity(ScreenshotActivity::class.java, intent).create()
        val activity = controller.get()
        // the layout of an Arabic or Hebrew user: span index 0 is drawn at the right
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        val list = activity.findViewById<RecyclerView>(android.R.id.list)!!
        list.layoutDirection = View.LAYOUT_DIRECTION_RTL
        controller.start().postCreate(null).resume().visible()
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)

        // the date header, then both screenshots in its first row
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Both screenshots' tops must equal the header's bottom, e.g. a header ending at 120 gives
        // tops of 120 and 120, so no row item gets extra top spacing on either side.
        assertEquals(listOf(header.bottom, header.bottom),
            (1..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.top })
    }
}
