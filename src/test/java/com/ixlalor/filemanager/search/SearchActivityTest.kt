/*
 * Drives the search screen against a fake media store. Files are written under a temporary
 * external storage root and registered with the store with a MIME type, and then the query is
 * typed into the screen's SearchView. Results arrive asynchronously, so each test polls the result
 * list's adapter and reads FileItem names until enough appear. One test opens the search with the
 * document category and expects only matching documents; the other opens it from the file picker's
 * menu with no category and expects matches of every type.
 */
package com.ixlalor.filemanager.search

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.operation.CopyOrCropActivity
import com.ixlalor.filemanager.util.MediaCategories
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Advances the main looper by 100 ms of virtual time, then sleeps 50 ms of real time so that
     * background threads can post results.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    /**
     * Walks the view tree depth first and returns the first SearchView found, or null if there is
     * none.
     */
    private fun findSearchView(view: View): android.widget.SearchView? = when (view) {
        is android.widget.SearchView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSearchView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun searchingTheDocumentsFindsTheDocumentsWhoseNameHoldsTheWords() {
        // The program leaves out paths naming a cache; the test's storage is not one.
        val storage = folder.newFolder("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val budget = File(storage, "Documents/budget-2026.pdf").apply { parentFile!!.mkdirs(); writeText("sums") }
        val letter = File(storage, "letter.pdf").apply { writeText("dear") }
        val photo = File(storage, "budget.jpg").apply { writeText("jpeg") }
        // The store knows only the files scanned here: budget.jpg holds the word but is an image,
        // and letter.pdf is a document whose name lacks the word.
        media.scan(budget, "application/pdf")
        media.scan(letter, "application/pdf")
        media.scan(photo, "image/jpeg")

        // As the documents page's search opens it.
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)
            .putExtra("search_type", MediaCategories.getCategoryIndex(MediaCategories.Category.Doc))
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        repeat(5) { idle() }
        // Five idle rounds first let the screen finish setting up; submit is false, so the results
        // must come from the text change alone.
        findSearchView(activity.window.decorView)!!.setQuery("budget", false)

        var names = emptyList<String>()
        // Up to 100 polls; a missing list or adapter just skips to the next round, and the loop
        // stops at the first non-empty result.
        for (i in 0 until 100) {
            idle()
            val adapter = activity.findViewById<ListView>(R.id.search_result_list)?.adapter ?: continue
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            if (names.isNotEmpty()) break
        }
        // Of the three files, only budget-2026.pdf is both a document and named with the word.
        assertEquals(listOf("budget-2026.pdf"), names)
    }

    @Test
    fun searchingEverythingFindsFilesOfEveryKindWhoseNameHoldsTheWords() {
        val storage = folder.newFolder("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        media.scan(File(storage, "budget-2026.pdf").apply { writeText("sums") }, "application/pdf")
        media.scan(File(storage, "budget.jpg").apply { writeText("jpeg") }, "image/jpeg")
        media.scan(File(storage, "letter.pdf").apply { writeText("dear") }, "application/pdf")

        // The file picker's menu opens the search over every file (no category).
        val picker = Robolectric.buildActivity(CopyOrCropActivity::class.java, Intent().putExtra("mode", 4)).setup().get()
        shadowOf(picker).clickMenuItem(R.id.actionbar_search)
        // The menu click only records the intent to open the search, so the test builds the search
        // activity from that intent itself.
        val open = shadowOf(picker).nextStartedActivity
        val activity = Robolectric.buildActivity(SearchActivity::class.java, open).setup().get()
        repeat(5) { idle() }
        findSearchView(activity.window.decorView)!!.setQuery("budget", false)

        var names = emptySet<String>()
        for (i in 0 until 100) {
            idle()
            val adapter = activity.findViewById<ListView>(R.id.search_result_list)?.adapter ?: continue
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }.toSet()
            // Stops once more than one name is seen, because a single early result would not show
            // that both types are matched.
            if (names.size > 1) break
        }
        // Both budget files match whatever their type, and letter.pdf lacks the word.
        assertEquals(setOf("budget-2026.pdf", "budget.jpg"), names)
    }
}
