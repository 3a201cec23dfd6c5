/*
 * Checks that the clean progress screen, started with a clean type and a total size, hands its
 * work to CardMaker as a started service. Once that service runs the command, only the checked
 * large file is deleted and the released-size text is filled in. The test seeds LargeFileCard's
 * static list, builds the activity, takes the service intent Robolectric recorded, runs it by
 * hand, then polls the size view.
 */
package com.ixlalor.smart.ui.activity

import android.content.Intent
import android.os.Environment
import android.widget.TextView
import app.clean.model.SourceSelection
import app.smart.card.LargeFileCard
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.smart.service.CardMaker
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CleanProgressActivityTest {

    /**
     * Polls the condition for up to 10 seconds, running queued main-looper tasks and sleeping 20
     * ms between checks, so that results posted from background work reach the views. A condition
     * still false at the deadline fails the test with the given name.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun selection(file: File, checked: Boolean) =
        SourceSelection(FileItem(file.path, file.name, file.length(), file.lastModified())).apply { isChecked = checked }

    @Test
    fun runsTheCleanItWasStartedForAndShowsTheReleasedSize() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }
        val big = File(dir, "big.mp4").apply { writeBytes(ByteArray(50_000)) }
        val kept = File(dir, "kept.mp4").apply { writeBytes(ByteArray(40_000)) }
        // Only the checked entry may be cleaned, so the unchecked 40,000-byte file must survive.
        LargeFileCard.largeFiles = listOf(selection(big, true), selection(kept, false))

        val intent = Intent(app, CleanProgressActivity::class.java)
            .putExtra("clean_type", 110).putExtra("total_clean_size", big.length())
        val activity = Robolectric.buildActivity(CleanProgressActivity::class.java, intent).setup().get()
        val service = shadowOf(app).nextStartedService
        assertEquals(CardMaker::class.java.name, service.component!!.className)
        // The activity's start is only recorded by Robolectric, so the service has to be created
        // and its command delivered here, or nothing would be deleted.
        Robolectric.buildService(CardMaker::class.java, service).create().startCommand(0, 1)

        val size = activity.findViewById<TextView>(R.id.garbage_size)!!
        waitFor("the released size") { size.text.isNotEmpty() }
        assertFalse(big.exists())
        assertTrue(kept.exists())
    }
}
