/*
 * Covers the recent files card provider for widget codes that were enabled and subscribed. The
 * first test hands loadSucc a group of three files directly and checks the 2x2 layout, the first
 * two names, the size read from disk and the click data carrying each slot's index. The second
 * test goes through onResume with files placed by agreeWithMediaFiles, polls with waitForCard, and
 * checks that a picture gets a thumbnail while a pdf gets its type drawable.
 */
package com.oplus.filemanager.cardwidget.provider

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.filelist.FileItem2
import com.oplus.cardwidget.domain.action.CardWidgetAction
import com.oplus.filemanager.cardwidget.agreeWithMediaFiles
import com.oplus.filemanager.cardwidget.waitForCard
import model.RecentFileGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * A placed recent files card gets the recent files the loader found: their names, one slot each
 * up to what the card size holds, each slot opening its file by index.
 */
@RunWith(RobolectricTestRunner::class)
class RecentFilesCardWidgetProviderTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each file's content is its own name, so its size on disk equals the name's length: "a.txt"
     * is 5 bytes, the 5L checked below.
     */
    private fun recent(name: String): FileItem2 {
        val file = File(tmp.root, name).apply { writeText(name) }
        return FileItem2().apply {
            path = file.path
            displayName = name
            // fileType is passed as it stands for every file.
            fileType = 512
        }
    }

    @Test
    fun loadedRecentFilesArePackedIntoEachPlacedCard() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val provider = RecentFilesCardWidgetProvider()
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        val widgetCode = "0&7&0"
        provider.subscribed(context, widgetCode)

        val group = RecentFileGroup().apply { files = listOf(recent("a.txt"), recent("b.txt"), recent("c.txt")) }
        // The card data is read right after this call without waiting, so loadSucc must fill the
        // card synchronously.
        provider.loadSucc(1, listOf(group))

        assertEquals(RecentFilesCardWidgetProvider.LAYOUT_NAME_2_TO_2, CardWidgetAction.getLayout(widgetCode))
        val data = CardWidgetAction.getData(widgetCode)!!
        assertEquals("a.txt", data.getJSONObject("item_0_file_name_text").getString("text"))
        assertEquals("b.txt", data.getJSONObject("item_1_file_name_text").getString("text"))
        // A 2x2 card holds two files; the third is left out and the size was read from disk.
        assertFalse(data.has("item_2_file_name_text"))
        // mRecentFiles is read from the provider class, not from the instance, and its first
        // entry's size has to come from the file written on disk.
        assertEquals(5L, RecentFilesCardWidgetProvider.mRecentFiles[0].size)
        val click = data.getJSONObject("item_1_container").getJSONObject("onClick")
        assertEquals("com.oplus.filemanager.cardwidget.open.file", click.getString("action"))
        // The slot index travels as the string "1", not as a number.
        assertEquals("1", click.getJSONObject("params").getString("index"))
    }

    @Test
    fun aShownCardDrawsEachRecentFileWithItsTypesIcon() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        agreeWithMediaFiles(app, "Pictures", listOf("cat.jpg", "report.pdf"))
        val provider = RecentFilesCardWidgetProvider()
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        val widgetCode = "0&8&0"
        provider.subscribed(app, widgetCode)
        provider.onResume(app, widgetCode)

        // Waits for the second slot's icon, which means both slots are drawn.
        waitForCard { CardWidgetAction.getData(widgetCode)?.has("item_1_file_icon") == true }
        val data = CardWidgetAction.getData(widgetCode)!!
        // The map goes from file name to icon src, so the check does not depend on which slot
        // holds which file.
        val icons = (0..1).associate {
            data.getJSONObject("item_${it}_file_name_text").getString("text") to data.getJSONObject("item_${it}_file_icon").getString("src")
        }
        // A picture shows its thumbnail, a document its type's icon.
        assertTrue(icons.toString(), icons["cat.jpg"]!!.contains("card_thumbnail") && icons["report.pdf"] == "@drawable/ic_file_pdf")
    }
}
