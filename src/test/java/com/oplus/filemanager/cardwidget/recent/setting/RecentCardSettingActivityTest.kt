/*
 * Saves a recent card with a Downloads source, opens the recent card setting activity for the same
 * card, waits for the sheet's source list, picks the first row and fires save. It then reads the
 * stored card back and expects the picked source's type and title. As in the label card test, the
 * list is found by polling with main looper idling, because it fills asynchronously.
 */
package com.oplus.filemanager.cardwidget.recent.setting

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.cardwidget.recent.RecentCardUtils
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.oplus.filemanager.cardwidget.recent.data.RecentCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecentCardSettingActivityTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** The recent card's setting lists the sources it can show; the one picked and saved is the card's source. */
    @Test
    fun savingAPickedSourceStoresItForTheCard() {
        // The id "3&7" is the cardType and cardId extras below joined by '&'. The stored type 4
        // and the name "Downloads" must be replaced by the save.
        RecentCardUtils.getInstance().saveCard(RecentCard("3&7", 4, name = "Downloads", type = 4))
        val intent = Intent(ApplicationProvider.getApplicationContext(), RecentCardSettingActivity::class.java)
            .putExtra("cardType", 3).putExtra("cardId", 7)
        val activity = Robolectric.buildActivity(RecentCardSettingActivity::class.java, intent).setup().get()

        var sources: RecyclerView? = null
        // Polls at most 200 rounds of 20 ms. The list is taken as the first child of the panel's
        // contentView, so a change to that view tree breaks the lookup.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = activity.supportFragmentManager.findFragmentByTag("recent_settings") as? COUIBottomSheetDialogFragment
            sources = (sheet?.mainPanelFragment?.contentView as? ViewGroup)?.getChildAt(0) as? RecyclerView
            if ((sources?.adapter?.itemCount ?: 0) > 0) break
            Thread.sleep(20)
        }
        val list = sources!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
        // Rows are created only after measure and layout; the 4000 px height leaves room for every
        // source row.
        list.layout(0, 0, 1000, 4000)
        // The card shows a category now; the first row is the recent files.
        list.getChildAt(0).performClick()
        val panel = (activity.supportFragmentManager.findFragmentByTag("recent_settings") as COUIBottomSheetDialogFragment).mainPanelFragment
        panel.toolbar.menu.performIdentifierAction(cardwidget.R.id.save, 0)

        // The `!!` throws if nothing is stored under the key the extras form.
        val stored = RecentCardUtils.getInstance().getCardDataByCardId("3&7")!!
        // The type changes from the seeded 4 to 1003, which shows the save overwrote the existing
        // card.
        assertEquals(1003, stored.type)
        // The name becomes the recent file title string, not the seeded "Downloads".
        assertEquals(activity.getString(cardwidget.R.string.label_add_recent_file_title), stored.name)
    }
}
