/*
 * UI tests of the Browse page. Each test writes files under the emulated external storage and
 * scans them into the media store that MediaStoreFiles installs. It then opens the main screen on
 * the Browse tab and taps into a category or the search screen. next() reads the intent the last
 * tap recorded, checks its target class and builds that activity, so each step starts from what
 * the previous screen actually sent. Assertions read only shown views, through helpers that skip
 * any subtree whose root is not shown.
 */
package com.oplus.filemanager.main.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.oplus.filemanager.R
import com.oplus.filemanager.category.album.ui.AlbumActivity
import com.oplus.filemanager.category.albumset.ui.AlbumSetActivity
import com.oplus.filemanager.category.audiovideo.ui.CategoryAudioActivity
import com.oplus.filemanager.category.document.ui.DocumentActivity
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.globalsearch.manager.filter.ConnectStateHelper
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchActivity
import com.oplus.fileservice.MediaStoreFiles
import android.os.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The Browse page's categories and search, from the launcher by taps: each screen lists its own
 * files in the room the screen gives its list (a row the window does not lay out is not seen).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class BrowseCategoriesTest {

    /**
     * Installed on first use, inside scanned(). JUnit makes a new instance of the class for each
     * test, so one store serves all of a test's scans.
     */
    private val store by lazy { MediaStoreFiles.install() }

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** Makes the file under the storage and has the media store scan it. */
    private fun scanned(path: String, mimeType: String) =
        File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeText(name) }.also { store.scan(it, mimeType) }

    /** Opens the screen the last tap started, as the system does, and lets it load. */
    private fun <T : Activity> next(from: Activity, screen: Class<T>): T {
        // Fails if the tap started no activity, as the intent is then null.
        val intent = shadowOf(from).nextStartedActivity
        // Fails early, naming both classes, when the tap led to another screen.
        assertEquals(screen.name, intent.component?.className)
        // settle runs after setup so the rows the screen loads off the main thread are shown.
        return Robolectric.buildActivity(screen, intent).setup().get().also { settle() }
    }

    private fun browsePage(): Activity {
        // Runs before the launch.
        grantAllFilesAccess()
        return launchMainScreen().also { showTab(it, R.id.tab_browse) }
    }

    @Test
    fun documentsListTheDocumentsAndARowOpensOne() {
        val report = scanned("Documents/report.pdf", "application/pdf")
        scanned("Documents/notes.txt", "text/plain")
        // The song is the negative case: it must not show among the documents.
        scanned("Music/song.mp3", "audio/mpeg")

        val main = browsePage()
        tapText(main, "Documents")
        val documents = next(main, DocumentActivity::class.java)
        val texts = visibleText(documents.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("report.pdf", "notes.txt")) && "song.mp3" !in texts)

        tapText(documents, "report.pdf")
        // Tapping a row records an ACTION_VIEW intent; its File_Path extra must hold the file's
        // absolute path.
        val opened = shadowOf(documents).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(report.absolutePath, opened.getStringExtra("File_Path"))
    }

    @Test
    fun audioListsTheSongsAndItsBackArrowCloses() {
        scanned("Music/song.mp3", "audio/mpeg")
        scanned("Documents/notes.txt", "text/plain")

        val main = browsePage()
        tapText(main, "Audio")
        val audio = next(main, CategoryAudioActivity::class.java)
        val texts = visibleText(audio.window.decorView)
        assertTrue(texts.toString(), "song.mp3" in texts && "notes.txt" !in texts)

        val toolbar = audio.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it.contentDescription == toolbar.navigationContentDescription }.performClick()
        settle()
        // isFinishing shows the arrow closed the screen.
        assertTrue(audio.isFinishing)
    }

    @Test
    fun photosListTheAlbumsAndAnAlbumItsPictures() {
        // Two pictures in Trip and one in Camera give two albums of different sizes.
        scanned("Trip/beach.jpg", "image/jpeg")
        scanned("Trip/dunes.jpg", "image/jpeg")
        scanned("Camera/cat.jpg", "image/jpeg")

        val main = browsePage()
        tapText(main, "Photos")
        val albums = next(main, AlbumSetActivity::class.java)
        assertTrue(visibleText(albums.window.decorView).toString(), visibleText(albums.window.decorView).containsAll(listOf("Trip", "Camera")))

        tapText(albums, "Trip")
        val album = next(albums, AlbumActivity::class.java)
        val pictures = shownLists(album.window.decorView).single()
        // Counts the cells whose icon is shown: 2 means the album holds the two Trip pictures and
        // not cat.jpg.
        assertEquals(2, (0 until pictures.childCount).count { pictures.getChildAt(it).findViewById<View>(R.id.file_grid_item_icon)?.isShown == true })
    }

    @Test
    fun searchListsTheMatchesOnlyAndAnEmptyQueryTheHistory() {
        scanned("Documents/report.pdf", "application/pdf")
        scanned("Documents/report_final.docx", "application/msword")
        scanned("Documents/notes.txt", "text/plain")

        val main = browsePage()
        (main.findViewById<View>(R.id.toolbar) as androidx.appcompat.widget.Toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        settle()
        val search = next(main, GlobalSearchActivity::class.java)
        // The first shown EditText, depth-first, is the field the user would type into.
        val field = shownEditText(search.window.decorView)!!
        field.setText("report")
        settle()
        val results = visibleText(search.window.decorView)
        assertTrue(results.toString(), results.containsAll(listOf("report.pdf", "report_final.docx")))
        assertFalse(results.toString(), "notes.txt" in results)

        // the field the user sees after a search takes the next query, and an empty one shows the history
        val shown = shownEditText(search.window.decorView)!!
        // After the search, the shown field still holds the query.
        assertEquals("report", shown.text.toString())
        shown.setText("notes")
        settle()
        val notes = visibleText(search.window.decorView)
        assertTrue(notes.toString(), "notes.txt" in notes && "report.pdf" !in notes)

        shown.setText("")
        settle()
        val history = visibleText(search.window.decorView)
        // The history lists both earlier queries but none of their result rows.
        assertTrue(history.toString(), history.containsAll(listOf("report", "notes")) && "report.pdf" !in history)
        // as the search screen's onDestroy does: the process-wide connection state lets go of the receivers it registered here
        ConnectStateHelper.release()
    }

    /**
     * Depth-first, collects the RecyclerViews that are shown; a hidden view contributes nothing,
     * nor do its children.
     */
    private fun shownLists(view: View): List<RecyclerView> = when {
        !view.isShown -> emptyList()
        view is RecyclerView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { shownLists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first, returns the first shown EditText, skipping hidden subtrees; null if there is
     * none.
     */
    private fun shownEditText(view: View): EditText? = when {
        !view.isShown -> null
        view is EditText -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shownEditText(view.getChildAt(it)) }
        else -> null
    }
}
