/*
 * A Robolectric test that the more-results search screen runs the word it is started with.
 * SearchableFilesRule installs the SQLite-backed media store. Two files are added, the screen is
 * built from the intent GlobalSearchMoreActivity.start records on the host, and waitForText
 * advances the main looper until a match shows.
 */
package com.oplus.filemanager.category.globalsearch.ui.more

import android.app.Activity
import android.app.Application
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchScreenTest.SearchableFiles
import com.oplus.filemanager.category.globalsearch.ui.SearchableFilesRule
import com.oplus.filemanager.category.globalsearch.ui.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlobalSearchMoreScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val files = SearchableFilesRule()

    /** The "more" screen, opened as a result list's more button opens it, searches the word it was given. */
    @Test
    fun searchesTheGivenWord() {
        // Only holiday.jpg contains "holi", so budget.xlsx must not appear.
        SearchableFiles.add(File(folder.root, "holiday.jpg"))
        SearchableFiles.add(File(folder.root, "budget.xlsx"))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GlobalSearchMoreActivity.start(host, Int.MIN_VALUE, "holi")
        val controller = Robolectric.buildActivity(GlobalSearchMoreActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()

        val shown = waitForText(screen, "holiday.jpg")
        assertTrue(shown.toString(), shown.contains("holiday.jpg"))
        assertFalse(shown.toString(), shown.contains("budget.xlsx"))
        // The screen is destroyed inside the test, before the rule's after() closes the shared
        // database.
        controller.destroy()
    }
}
