/*
 * Tests the junk card's detail screen. The first test runs a real scan over planted files and
 * opens the screen for the resulting JunkCard. It selects all, cleans, and then runs the clean
 * service by hand with the task type the screen asked for. The other two tests build a JunkCard
 * straight from a list of RubbishEntity objects: one posts a scan-end event and expects the list
 * unchanged, and the other recreates the screen after its card is removed and expects it to
 * finish.
 */
package com.ixlalor.smart.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.ListView
import app.event.Span
import app.smart.card.AppDataCard
import app.smart.card.JunkCard
import com.ixlalor.filemanager.R
import com.ixlalor.smart.service.CardMaker
import com.ixlalor.smart.service.CardManager
import com.ixlalor.smart.ui.util.IntentSerialNumber
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tmsdk.fg.module.cleanV2.RubbishEntity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardDetailActivityTest {

    /**
     * Polls for up to 10 seconds, running main-looper work between 20 ms sleeps; unlike the
     * clean-tab helper, it starts no services.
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
    fun showsTheJunkCardAndCleansTheSelectedJunk() {
        val app = RuntimeEnvironment.getApplication()
        val root = Environment.getExternalStorageDirectory()
        val tmp = File(root, "Download/part.tmp").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2000)) }
        val log = File(root, "debug.log").apply { writeBytes(ByteArray(1000)) }
        val doc = File(root, "Download/report.pdf").apply { writeBytes(ByteArray(3000)) }

        CardManager.getInstance().clearRemovableCards()
        // The held rubbish and the junk list are cleared, so only this scan's results make up the
        // card.
        CardMaker.rubbishHolder = null
        JunkCard.junkRubbish = null
        AppDataCard.startScan()
        // the scan's end publishes the junk card
        waitFor("the junk card") { CardManager.getInstance().cards.any { it is JunkCard } }
        val card = CardManager.getInstance().cards.first { it is JunkCard } as JunkCard
        // The card size sums the junk files: 2000 bytes of part.tmp plus 1000 of debug.log. The
        // 3000-byte PDF is not junk, which is also why the list below has 2 rows.
        assertEquals(3000L, card.size)
        val intent = Intent(app, CardDetailActivity::class.java)
        // The detail screen finds its card through the serial number stored in the intent.
        IntentSerialNumber.setSerialNumber(intent, card)
        val activity = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()
        assertEquals(2, activity.findViewById<ListView>(android.R.id.list)!!.adapter.count)

        shadowOf(activity).clickMenuItem(R.id.actionbar_selectall)
        activity.findViewById<Button>(R.id.clean)!!.performClick()
        // The screen only records the progress activity's start, and its clean_type extra is read
        // back here.
        assertEquals(103, shadowOf(activity).nextStartedActivity.getIntExtra("clean_type", 0))

        // The service runs the clean directly with the same task type the screen asked for.
        Robolectric.buildService(CardMaker::class.java, Intent().putExtra("operation", 3).putExtra("task_type", 103))
            .create().startCommand(0, 1)
        waitFor("the clean") { !tmp.exists() && !log.exists() }
        assertTrue(doc.exists())
    }

    /**
     * Replaces the junk list with a copy of the given entities and builds a card from it. It makes
     * that card the only removable card and returns it with an intent carrying its serial number.
     */
    private fun openJunkCard(junk: List<RubbishEntity>): Pair<JunkCard, Intent> {
        JunkCard.junkRubbish = ArrayList(junk)
        val card = JunkCard.buildCard()
        CardManager.getInstance().clearRemovableCards()
        CardManager.getInstance().addCard(card)
        val intent = Intent(RuntimeEnvironment.getApplication(), CardDetailActivity::class.java)
        IntentSerialNumber.setSerialNumber(intent, card)
        return card to intent
    }

    @Test
    fun aSecondJunkScanEndKeepsTheJunkListAsItWas() {
        // Of the three entities, only the two built with true appear in the list, giving a count
        // of 2.
        val (_, intent) = openJunkCard(listOf(RubbishEntity("part.tmp", "", true),
            RubbishEntity("debug.log", "", true), RubbishEntity("report.pdf", "", false)))
        val activity = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)!!
        assertEquals(2, list.adapter.count)

        // A scan-end event arriving while the screen is open must not rebuild or extend the shown
        // list.
        EventBus.getDefault().post(Span(100, 3))
        assertEquals(2, list.adapter.count)
    }

    @Test
    fun aRecreatedScreenWhoseCardIsGoneCloses() {
        val (card, intent) = openJunkCard(listOf(RubbishEntity("part.tmp", "", true)))
        val first = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup()
        val state = Bundle()
        // The saved state comes from a full pause, save, stop and destroy, as when the system
        // recreates the screen.
        first.pause().saveInstanceState(state).stop().destroy()
        // a new scan round has replaced the cards meanwhile
        CardManager.getInstance().removeCard(card)

        // Restored with the saved state while its card is gone, the screen finishes itself.
        val again = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup(state).get()
        assertTrue(again.isFinishing)
    }
}
