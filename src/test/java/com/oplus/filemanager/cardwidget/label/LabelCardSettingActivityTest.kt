/*
 * Inserts a label into the label database, opens the card setting activity with card extras, waits
 * for the bottom sheet's label list to fill, clicks the row showing the inserted label and fires
 * the save menu item. It then checks that the widget code cache binds the card to that label's id
 * and that the activity is finishing. The list fills asynchronously, so the test alternates main
 * looper idling with short sleeps before it touches any view.
 */
package com.oplus.filemanager.cardwidget.label

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.labelcard.LabelCardWidgetCodeUtils
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.oplus.filemanager.provider.FileLabelDbHelper
import entity.FileLabel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LabelCardSettingActivityTest {

    /**
     * Stops the global Koin context after each test, so the next test's application does not find
     * one already started.
     */
    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** The card's setting panel lists the labels; the one picked and saved is the card's label from then on, and the screen ends. */
    @Test
    fun savingAPickedLabelBindsItToTheCard() {
        var labelId = 0L
        // The insert runs on a worker thread that is joined at once, so the row exists and labelId
        // holds its generated id before the activity starts loading its list.
        thread { labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Card setting label")) }.join()
        val intent = Intent(ApplicationProvider.getApplicationContext(), LabelCardSettingActivity::class.java)
            .putExtra("cardType", 11).putExtra("cardId", 5).putExtra("hostId", 0)
        val activity = Robolectric.buildActivity(LabelCardSettingActivity::class.java, intent).setup().get()

        var labels: RecyclerView? = null
        // Polls at most 200 rounds of 20 ms, about four seconds, and runs the main looper's
        // pending work in each round before it looks for the sheet tagged "settings".
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = activity.supportFragmentManager.findFragmentByTag("settings") as? COUIBottomSheetDialogFragment
            labels = sheet?.mainPanelFragment?.view?.findViewById(cardwidget.R.id.label_recycler)
            // Stops at the first non-empty adapter; if none appears, labels may stay null and the
            // `!!` below throws.
            if ((labels?.adapter?.itemCount ?: 0) > 0) break
            Thread.sleep(20)
        }
        val list = labels!!
        // A RecyclerView creates child rows only after measure and layout: width is exactly 1000,
        // and a spec of 0 means UNSPECIFIED height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(cardwidget.R.id.label_name).text == "Card setting label" }.performClick()
        val panel = (activity.supportFragmentManager.findFragmentByTag("settings") as COUIBottomSheetDialogFragment).mainPanelFragment
        panel.toolbar.menu.performIdentifierAction(cardwidget.R.id.save, 0)

        // The cache key "11&5&0" is the cardType, cardId and hostId extras joined by '&', in that
        // order; it is checked before the looper is idled again.
        assertEquals(labelId, LabelCardWidgetCodeUtils.instance.getCacheByWidgetCode("11&5&0")?.labelId)
        // The activity is expected to be finishing only after the work posted to the main looper
        // has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
