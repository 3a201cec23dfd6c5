/*
 * Runs the add-file activity against a fake media store and the application's real Koin modules.
 * setUp installs FilesProvider under the MediaStore authority, empties its shared rows and
 * restarts Koin. The test adds one row for a real temporary file and launches AddFileActivity. It
 * then searches every fragment manager for the panel and waits for RecentFilesViewModel to load.
 * Next it checks that the file's row is laid out, selects it by id and clicks the add button.
 * Last, it compares the result's clip data with the uri UriHelper gives for the loaded file.
 */
package com.oplus.filemanager.filechoose.ui.addFile

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.files.recent.RecentFilesViewModel
import com.oplus.filemanager.AppModules
import com.oplus.filemanager.addfilepanel.ui.AddFilePanelFragment
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.UriHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import privacy.PrivacyPolicyController
import resid.ViewIds
import java.io.File

/**
 * The add-file entry for other apps: the application's Koin graph hands it the add-file panel,
 * which lists the recent files of the media store; the files picked there come back as the
 * activity's result, one content uri each.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddFileActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** The media store's files table, answering by column name. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        // Rows are stored as maps keyed by column name, so the cursor follows whatever projection
        // the caller asks for.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            val cursor = MatrixCursor(projection)
            // The projection must be non-null; each requested column is looked up in the row map,
            // and a column the map lacks yields null.
            rows.forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Robolectric creates the provider instance, so the rows live in the companion, where
             * the test can fill them and the provider can read them.
             */
            val rows = ArrayList<Map<String, Any?>>()
        }
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, null)
        PrivacyPolicyController.setShouldShowPrivacyPolicyAlert(false)
        PrivacyPolicyController.setRequestedAdditionalFunctions(true)
        // The rows outlive each test, so they are emptied here after the provider is registered.
        Robolectric.setupContentProvider(FilesProvider::class.java, MediaStore.AUTHORITY)
        FilesProvider.rows.clear()
        // Koin is stopped first because a context left running would make startKoin throw.
        stopKoin()
        startKoin {
            androidContext(app)
            modules(AppModules.modules())
        }
    }

    /** The list's thumbnails pick the document thumbnail loader once; the next test picks its own. */
    @After
    fun tearDown() {
        stopKoin()
        com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory.release()
    }

    /**
     * Searches depth first for a shown TextView whose text equals the given text. A view that is
     * not shown returns null at once, so hidden subtrees are skipped.
     */
    private fun shownText(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shownText(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Walks each fragment and then its child fragment manager, depth first, and returns the first
     * AddFilePanelFragment it meets.
     */
    private fun find(fm: FragmentManager): AddFilePanelFragment? {
        for (f: Fragment in fm.fragments) {
            if (f is AddFilePanelFragment) return f
            find(f.childFragmentManager)?.let { return it }
        }
        return null
    }

    @Test
    fun pickedFileComesBackAsTheResult() {
        // The 64 bytes give the file a non-zero size, which the row's SIZE column reports.
        val file = File(folder.root, "voice-memo.mp3").apply { writeBytes(ByteArray(64)) }
        // The _ID 7 is the id the test later selects as the string "7".
        FilesProvider.rows.add(mapOf(
            MediaStore.Files.FileColumns._ID to 7, MediaStore.Files.FileColumns.DATA to file.path,
            MediaStore.Files.FileColumns.DISPLAY_NAME to file.name, MediaStore.Files.FileColumns.MIME_TYPE to "audio/mpeg",
            MediaStore.Files.FileColumns.SIZE to file.length(), MediaStore.Files.FileColumns.DATE_MODIFIED to 1_700_000_000L
        ))
        val activity = Robolectric.buildActivity(AddFileActivity::class.java).setup().get()
        // Running queued main looper work lets the fragment transactions from setup complete
        // before the panel is looked for.
        shadowOf(Looper.getMainLooper()).idle()
        val panel = find(activity.supportFragmentManager)
        assertNotNull("add-file panel not shown", panel)

        // The list's selection filters the loaded files by id; the add button hands them on.
        val model = ViewModelProvider(activity)[RecentFilesViewModel::class.java]
        val deadline = System.currentTimeMillis() + 10_000
        // The loaded list is awaited for up to 10 s, running the main looper every 20 ms.
        while (model.allFiles.value.isNullOrEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // the panel's list has the room to show the file
        val row = shownText(panel!!.requireView(), file.name)
        // A height above 0 shows the row was actually measured and laid out, not just created.
        assertTrue("${file.name} not laid out in the panel", row != null && row.height > 0)
        // Selecting by the id "7" picks the one row added above.
        model.filterByIds(setOf("7"))
        panel!!.requireView().findViewById<View>(ViewIds.btn_add_file).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val clip = shadowOf(activity).resultIntent.clipData!!
        assertEquals(1, clip.itemCount)
        // The single loaded file is expected to come back as exactly this content uri.
        assertEquals(UriHelper.getFileUri(model.allFiles.value!!.single()), clip.getItemAt(0).uri)
        assertTrue(activity.isFinishing)
    }
}
