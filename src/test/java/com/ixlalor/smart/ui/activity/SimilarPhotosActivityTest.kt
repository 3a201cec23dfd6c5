/*
 * Tests the similar-photos screen end to end. Three files are written to DCIM/Camera, two with
 * identical bytes and one with different bytes, and a photo scan must group the identical pair
 * into exactly one similar group. SimilarPhotosActivity, reached through the published PhotoCard's
 * serial number, lists the header, both photos and a split row, with Clean enabled at once.
 * Clicking Clean starts the progress screen with clean_type 108 and a total of 3000 bytes. The
 * CardMaker command then removes one copy and leaves both the best photo and the different one.
 */
package com.ixlalor.smart.ui.activity

import android.content.Intent
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.widget.Button
import app.smart.card.PhotoCard
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import com.ixlalor.smart.service.CardMaker
import com.ixlalor.smart.service.CardManager
import com.ixlalor.smart.service.PhotoScanListener
import com.ixlalor.smart.ui.util.IntentSerialNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SimilarPhotosActivityTest {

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
    fun keepsTheFirstOfSamePhotosAndCleansTheCopies() {
        val app = RuntimeEnvironment.getApplication()
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        // ByteArray(3000) { 1 } sets every byte to 1, so a.jpg and b.jpg hold the same 3000 bytes,
        // while c.jpg's bytes are all 2 and stay out of the group.
        val first = File(dcim, "a.jpg").apply { writeBytes(ByteArray(3000) { 1 }) }
        val copy = File(dcim, "b.jpg").apply { writeBytes(ByteArray(3000) { 1 }) }
        val other = File(dcim, "c.jpg").apply { writeBytes(ByteArray(3000) { 2 }) }

        PhotoCard.clearResults()
        CardMaker.getSpaceManager().photoScan(PhotoScanListener(CardMaker.getSpaceManager()))
        waitFor("the similarity pass") { PhotoCard.similarResults != null }
        assertEquals(1, PhotoCard.similarResults.size)

        SharePreferenceUtil.setNotShowSmartCleanConfirm(app, true)
        // the scan's end publishes the photo card
        waitFor("the photo card") { CardManager.getInstance().cards.any { it is PhotoCard } }
        val card = CardManager.getInstance().cards.first { it is PhotoCard }
        val intent = Intent(app, SimilarPhotosActivity::class.java)
        IntentSerialNumber.setSerialNumber(intent, card)
        val activity = Robolectric.buildActivity(SimilarPhotosActivity::class.java, intent).setup().get()
        // the date header, the two same photos and the split row
        assertEquals(4, activity.findViewById<RecyclerView>(android.R.id.list)!!.adapter!!.itemCount)
        val clean = activity.findViewById<Button>(R.id.clean)!!
        // Unlike the screenshot screen, Clean is enabled without any selection step, so the copy
        // is already chosen when the screen opens.
        assertTrue(clean.isEnabled)

        clean.performClick()
        val progress = shadowOf(activity).nextStartedActivity
        assertEquals(108, progress.getIntExtra("clean_type", 0))
        // Of the two 3000-byte photos one is kept, so only one copy's 3000 bytes are counted as
        // the total clean size.
        assertEquals(3000L, progress.getLongExtra("total_clean_size", 0))

        Robolectric.buildService(CardMaker::class.java, Intent().putExtra("operation", 3).putExtra("task_type", 108))
            .create().startCommand(0, 1)
        // the first photo of the group is kept as the best one, its copy goes
        val best = File(PhotoCard.similarResults[0].mItemList[0].mPath)
        // Which of a.jpg and b.jpg comes first is read from the scan result at run time, so the
        // file expected to be removed is not assumed to be b.jpg.
        val removed = if (best == first) copy else first
        waitFor("the clean") { !removed.exists() }
        assertTrue(best.exists())
        assertTrue(other.exists())
    }
}
