/*
 * Robolectric tests for the global search screen and its history chips, with the SQLite-backed
 * media store that the more-results test also uses. SearchableFiles runs each query's projection,
 * selection, arguments and order against an in-memory table, so the search's own filtering decides
 * which rows come back. Each test opens the screen from the intent the API records, drives it, and
 * then calls waitForText. That helper advances the main looper, lays out the whole window and
 * collects its texts until the wanted text shows.
 */
package com.oplus.filemanager.category.globalsearch.ui

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.oplus.filemanager.provider.SearchHistoryDBHelper
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.velvatra.common.MyApplication
import globalsearch.GlobalSearchApiImpl
import globalsearch.IdRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlobalSearchScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val files = SearchableFilesRule()

    /** The search screen, opened as the main screen's search entry opens it, lists the file whose name holds the typed text. */
    @Test
    fun typedNameFindsTheFile() {
        // Only report.pdf contains "repo", so notes.txt serves as the negative check.
        SearchableFiles.add(File(folder.root, "report.pdf"))
        SearchableFiles.add(File(folder.root, "notes.txt"))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GlobalSearchApiImpl.INSTANCE.startGlobalSearch(host, Int.MIN_VALUE, null, null)
        val controller = Robolectric.buildActivity(GlobalSearchActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()
        // Lets the screen finish the work it posted at startup before the search field is used.
        shadowOf(Looper.getMainLooper()).idle()

        // Setting text on the real edit text makes the screen's own text handling start the
        // search.
        screen.getSearchController().getSearchEditText2()!!.setText("repo")
        val shown = waitForText(screen, "report.pdf")
        assertTrue(shown.toString(), shown.contains("report.pdf"))
        assertFalse(shown.toString(), shown.contains("notes.txt"))
        controller.destroy()
    }

    /** A word searched while every history chip fits prunes nothing when a later, narrower layout hides chips. */
    @Test
    fun laterOverflowKeepsTheHistory() {
        // Database calls run on a separate thread because Room rejects main-thread queries by
        // default. join waits for both inserts.
        thread { listOf("alpha", "beta").forEach { SearchHistoryDBHelper.insertKeyword(it) } }.join()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        GlobalSearchApiImpl.INSTANCE.startGlobalSearch(host, Int.MIN_VALUE, null, null)
        val controller = Robolectric.buildActivity(GlobalSearchActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()
        // Seeing "beta" as a chip shows the stored history has loaded.
        waitForText(screen, "beta")
        // A third word is added while the chips still fit the full-width layout. The count stored
        // once this settles is the baseline.
        screen.updateSearchHistory("gamma")
        waitForText(screen, "gamma")
        // An extra 100 ms lets any history write from the update finish before the baseline is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val stored = storedWords()

        val chips = screen.findViewById<ViewGroup>(IdRes.search_history_list)
        // Measuring the chip group 1 pixel wide makes the chips overflow. This is the narrower
        // layout the test is named for.
        chips.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // Twenty rounds of 50 ms looper time plus 20 ms of real sleep give any pruning the
        // overflow might post time to run before the count is compared.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        assertEquals(stored, storedWords())
        controller.destroy()
    }

    /** The search history's size, read off the main thread as Room asks. */
    private fun storedWords(): Int {
        var count = 0
        // join waits for the thread, so the assignment to count is visible before it is returned.
        thread { count = SearchHistoryDBHelper.countAll() }.join()
        return count
    }

    /** MediaStore's files table in a real SQLite table, so the search's own selection picks the rows. */
    class SearchableFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * The selection, arguments and order go straight to SQLite, so the search's own WHERE
         * clause filters by name.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            db.query("files", projection, selection, args, null, null, order)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            lateinit var db: SQLiteDatabase

            /**
             * The companion initialiser creates the table before the first add or query.
             */
            init { reset() }

            fun reset() {
                // A null path gives an in-memory database, and its contents are gone once it is
                // closed.
                db = SQLiteDatabase.create(null)
                // The column names follow the media store's, so the search's projection and
                // selection resolve against this table.
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, date_modified INTEGER, mime_type TEXT, format INTEGER)")
            }

            /** Writes the file and its row. */
            fun add(file: File) {
                // The rule closes db after each test. The next test's first add then starts a
                // fresh, empty table instead of writing to a closed one.
                if (!db.isOpen) reset()
                // Sixteen bytes, so the size column is non-zero.
                file.writeBytes(ByteArray(16))
                db.insert("files", null, ContentValues().apply {
                    put("_data", file.path)
                    put("_display_name", file.name)
                    put("_size", file.length())
                    // lastModified is in milliseconds, and dividing by 1000 stores seconds, as the
                    // media store column holds.
                    put("date_modified", file.lastModified() / 1000)
                })
            }
        }
    }
}

/** Puts [GlobalSearchScreenTest.SearchableFiles] in as the media store, with all-files access, and closes it after the test. */
class SearchableFilesRule : ExternalResource() {
    override fun before() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        Robolectric.setupContentProvider(GlobalSearchScreenTest.SearchableFiles::class.java, MediaStore.AUTHORITY)
        grantAllFilesAccess()
    }

    override fun after() {
        // Closing here leaves db closed until the next add calls reset().
        GlobalSearchScreenTest.SearchableFiles.db.close()
    }
}

/** Runs the main looper on (typing waits 500 ms; the search runs off it) until the screen shows [text]; gives the texts shown last. */
internal fun waitForText(activity: Activity, text: String): List<String> {
    val deadline = System.currentTimeMillis() + 10_000
    var shown = emptyList<String>()
    while (System.currentTimeMillis() < deadline) {
        // Each pass advances simulated time by 50 ms, so delayed posts fire as the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val root = activity.window.decorView
        // The whole window is laid out each pass, so newly bound rows and chips have views for
        // texts() to read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shown = texts(root)
        if (text in shown) return shown
        Thread.sleep(20)
    }
    // On timeout the last texts are still returned, and the caller's asserts then fail with that
    // list in the message.
    return shown
}
