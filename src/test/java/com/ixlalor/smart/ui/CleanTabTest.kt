/*
 * Tests the home page's cleaning tab end to end. Screens start CardMaker through intents that
 * Robolectric only records, so the helpers run each recorded request through a real service
 * instance while polling. The main test resets all card and scan state and plants files in a
 * hidden cache folder, in Download, in the app's own cache and in the camera folder. It then
 * accepts the permission dialog, waits for the junk card, cleans, and checks that only the junk
 * files are deleted. The second test checks that a deep link selects the same tab.
 */
package com.ixlalor.smart.ui

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.View
import app.smart.card.AppDataCard
import app.smart.card.JunkCard
import app.smart.card.PhotoCard
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.resumeEventBusMainThreadPosts
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.smart.service.CardMaker
import com.ixlalor.smart.service.CardManager
import com.ixlalor.smart.ui.activity.CleanProgressActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CleanTabTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the card service for each request the screens started, as the system would. */
    private fun runStartedServices() {
        while (true) {
            // Drains the queue: each call removes one recorded request, and null ends the loop.
            val request = shadowOf(app).nextStartedService ?: return
            // Each request gets a freshly created service and one start command with start id 1.
            Robolectric.buildService(CardMaker::class.java, request).create().startCommand(0, 1)
        }
    }

    /**
     * Polls the condition for up to 10 seconds. Each round runs any started services, advances the
     * main looper by 20 ms and sleeps 20 ms of real time for background threads.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun theCleanTabsCardsFindTheJunkAndItsCleanDeletesExactlyThatJunk() {
        // Event bus posts to the main thread are enabled before the screen starts.
        resumeEventBusMainThreadPosts()
        // A model that has the cleaning tab; no scan or storage roots of an earlier test are held.
        ShadowBuild.setModel("GM1901")
        CardManager.getInstance().clearRemovableCards()
        CardMaker.rubbishHolder = null
        JunkCard.resetRubbish()
        AppDataCard.resetRubbish()
        PhotoCard.clearResults()
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        val root = Environment.getExternalStorageDirectory()
        val junk = File(root, ".cache/junk1.tmp").apply { parentFile!!.mkdirs(); writeText("junk") }
        // The log is 900 bytes; the card's expected text below is 0.90 kB.
        val log = File(root, "Download/app.log").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(900)) }
        val cache = File(root, "Android/data/${app.packageName}/cache/c1.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(7000)) }
        val photo = File(root, "DCIM/Camera/d1.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(6000)) }

        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_proposal
        ShadowLooper.idleMainLooper()
        // The first visit asks for the cleaning permissions.
        val ask = ShadowDialog.getLatestDialog()
        // Robolectric keeps the latest dialog, and pressing its Always allow button accepts the
        // cleaning permissions.
        findByText(ask.window!!.decorView, "Always allow")!!.performClick()
        val cards = home.findViewById<View>(R.id.card_list)!!
        waitFor("the junk card") { findByText(cards, "Clean now") != null }
        assertTrue(findByText(cards, "0.90 kB can be cleaned") != null)
        // The scan must also produce an app-data card, though its files are not cleaned here.
        assertTrue(CardManager.getInstance().cards.any { it is AppDataCard })

        findByText(cards, "Clean now")!!.performClick()
        val progress = shadowOf(home).nextStartedActivity
        assertEquals(CleanProgressActivity::class.java.name, progress.component!!.className)
        // Building the progress activity starts the clean, and waitFor runs the service requests
        // it makes.
        Robolectric.buildActivity(CleanProgressActivity::class.java, progress).setup()
        waitFor("the clean") { !junk.exists() && !log.exists() }
        // The app cache and the camera photo are outside the junk card and must survive the clean.
        assertTrue(cache.exists())
        assertTrue(photo.exists())
    }

    @Test
    fun aLinkToTheCleanPageChecksTheCleanTab() {
        ShadowBuild.setModel("GM1901")
        // The page=clean query of the deep link is expected to check the proposal item of the
        // bottom navigation.
        val link = Intent(app, HomePageActivity::class.java).setData(Uri.parse("filemanager://home/browse?page=clean"))
        val home = Robolectric.buildActivity(HomePageActivity::class.java, link).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.navigation_proposal, home.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId)
    }
}
