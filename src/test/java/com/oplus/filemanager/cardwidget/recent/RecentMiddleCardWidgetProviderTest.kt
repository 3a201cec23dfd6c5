/*
 * Subscribes a recent files seedling card and shows it while the privacy alert is pending, which
 * must give the not-agreed page. After agreeWithMediaFiles places two documents, it updates the
 * card, waits for the data page and checks the item names, the showMore flag and the first item's
 * date.
 */
package com.oplus.filemanager.cardwidget.recent

import android.app.Application
import android.os.Bundle
import android.os.Environment
import android.text.format.DateFormat
import androidx.test.core.app.ApplicationProvider
import com.oplus.filemanager.cardwidget.agreeWithMediaFiles
import com.oplus.filemanager.cardwidget.waitForCard
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.util.SeedlingTool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import privacy.PrivacyPolicyController as PrivacyPrefs
import java.io.File
import java.util.Date

/**
 * A placed recent files card asks for the privacy statement first; once agreed and granted it
 * shows the recent files the media store holds.
 */
@RunWith(RobolectricTestRunner::class)
class RecentMiddleCardWidgetProviderTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun placedCardShowsTheRecentFilesOnceAgreed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val card = SeedlingCard(31, 0)
        val provider = RecentMiddleCardWidgetProvider()
        // The card is subscribed before onShow and onUpdateData are called for it.
        provider.onSubscribed(app, card)

        PrivacyPrefs.setShouldShowPrivacyPolicyAlert(true)
        provider.onShow(app, card)
        // The page is read right after onShow, so the not-agreed page has to be set without
        // waiting.
        assertEquals("pages/not_agree_privacy", SeedlingTool.getPage(card))

        agreeWithMediaFiles(app, "Documents", listOf("plan.pdf", "notes.txt"))
        provider.onUpdateData(app, card, Bundle())
        waitForCard { SeedlingTool.getPage(card) == "pages/data" }
        assertEquals("pages/data", SeedlingTool.getPage(card))
        val data = SeedlingTool.getData(card)!!
        val items = data.getJSONArray("items")
        // Only the last path segment of each item's filePath is compared, in item order.
        assertEquals(listOf("plan.pdf", "notes.txt"), (0 until 2).map { items.getJSONObject(it).getString("filePath").substringAfterLast('/') })
        // With only two files in the store, showMore is false.
        assertFalse(data.getBoolean("showMore"))
        // The media store's date_modified is in seconds; the card shows the file's own day.
        val made = File(Environment.getExternalStorageDirectory(), "Documents/plan.pdf").lastModified()
        assertEquals(DateFormat.getDateFormat(app).format(Date(made)), items.getJSONObject(0).getString("date"))
    }
}
