/*
 * Checks what the card's open activity does with a tapped slot. The test puts two entries straight
 * into the provider's static recent file list, a text file and then a folder. It starts the
 * activity with the extra index 1, which picks the second entry, the folder. It then reads the
 * intent the activity launched, expects the browse action with the folder as its current
 * directory, and expects the activity to close itself.
 */
package com.oplus.filemanager.cardwidget.activity

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.filelist.FileItem2
import com.oplus.filemanager.cardwidget.provider.RecentFilesCardWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tap on a recent files card's slot opens what that slot holds: a folder opens in the browser. */
@RunWith(RobolectricTestRunner::class)
class CardWidgetOpenFileActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun tappedSlotOpensItsFolderInTheBrowser() {
        val other = tmp.newFile("note.txt")
        val folder = tmp.newFolder("Trips")
        // The index extra is a position in this list, so entry order matters: index 0 would pick
        // the text file instead.
        RecentFilesCardWidgetProvider.mRecentFiles = listOf(
            FileItem2().apply { path = other.path; displayName = other.name; fileType = 512 },
            FileItem2().apply { path = folder.path; displayName = folder.name; isDirectory = true; fileType = 2 }
        )
        val intent = Intent(ApplicationProvider.getApplicationContext(), CardWidgetOpenFileActivity::class.java)
            .putExtra("index", 1)
        val activity = Robolectric.buildActivity(CardWidgetOpenFileActivity::class.java, intent).setup().get()

        // If the activity started nothing this is null, and the next line fails on it.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("oplus.intent.action.filemanager.BROWSER_FILE", started.action)
        assertEquals(folder.path, started.getStringExtra("CurrentDir"))
        // The activity only hands over to the browser and finishes in its own start.
        assertTrue(activity.isFinishing)
    }
}
