/*
 * Drives the new files seedling card provider twice with the same card. The first call comes while
 * the privacy alert is still pending and expects the empty state. The second comes after
 * agreeWithMediaFiles has placed two files in Download and expects a count of two with the unit
 * shown. Results are read back through SeedlingTool, and the second check waits with waitForCard
 * because its data may arrive later.
 */
package com.oplus.filemanager.cardwidget.newfiles

import android.app.Application
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.oplus.filemanager.cardwidget.agreeWithMediaFiles
import com.oplus.filemanager.cardwidget.waitForCard
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.util.SeedlingTool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import privacy.PrivacyPolicyController as PrivacyPrefs

/**
 * The new files card shows the empty state until the user agreed and granted storage access, then
 * the count of the files the media store has newly seen.
 */
@RunWith(RobolectricTestRunner::class)
class NewFilesSeedlingCardWidgetProviderTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun cardCountsTheNewFilesOnceAgreed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val card = SeedlingCard(21, 0)
        val provider = NewFilesSeedlingCardWidgetProvider()

        PrivacyPrefs.setShouldShowPrivacyPolicyAlert(true)
        provider.onUpdateData(app, card, Bundle())
        // This is read right after the call, so the empty state must be set without any waiting.
        assertTrue(SeedlingTool.getData(card)!!.getBoolean("showEmpty"))

        agreeWithMediaFiles(app, "Download", listOf("a.pdf", "b.txt"))
        provider.onUpdateData(app, card, Bundle())
        // Waits until number_value shows up; this key is how the filled state is told apart from
        // the empty one.
        waitForCard { SeedlingTool.getData(card)?.has("number_value") == true }
        val data = SeedlingTool.getData(card)!!
        assertEquals(false, data.getBoolean("showEmpty"))
        assertEquals(2, data.getInt("number_value"))
        assertTrue(data.getBoolean("showUnit"))
    }
}
