/*
 * Tests the apk category against MediaFiles, a Robolectric content provider registered under the
 * "media" authority whose rows come from real temporary files. One test asks the open provider's
 * request for the count of apk files that are not installed; the other drives ApkViewModel's
 * not-installed list through select all and clearing it. Both fill the shared static file list
 * first, and both idle the main looper while they wait, because the results arrive asynchronously.
 * ApkActivityTest reuses MediaFiles and its file list.
 */
package com.oplus.filemanager.category.apk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.oplus.filemanager.category.apk.provider.KEY_UNINSTALL_APK_COUNT
import com.oplus.filemanager.category.apk.provider.requestUnInstallApkCount
import com.oplus.filemanager.category.apk.ui.ApkViewModel
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.UriHelper
import app.compat.MediaStoreCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApkCategoryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** The media store's files table, holding the rows the test puts in. */
    class MediaFiles : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            // A null projection falls back to COLUMNS.
            val cursor = MatrixCursor(projection ?: COLUMNS)
            // Ids are 1-based: game.apk is 1, tool.apk is 2 and notes.txt is 3. The size is the
            // file's length, date_modified is in seconds, mime_type is null and format is 0. Every
            // row has seven values, so a projection with a different column count makes addRow
            // throw.
            files.forEachIndexed { i, f -> cursor.addRow(arrayOf<Any?>(i + 1, f.path, f.name, f.length(), f.lastModified() / 1000, null, 0)) }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            val COLUMNS = arrayOf("_id", "_data", "_display_name", "_size", "date_modified", "mime_type", "format")
            /**
             * Static, so the list is shared across tests and with ApkActivityTest, and each user
             * clears it first.
             */
            val files = ArrayList<File>()
        }
    }

    @Before
    fun setUp() {
        MyApplication.instance = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(MediaFiles::class.java, "media")
    }

    private fun fillMediaStore() {
        // Cleared before refilling, since earlier tests may have left files in the static list.
        MediaFiles.files.clear()
        for (name in listOf("game.apk", "tool.apk", "notes.txt")) {
            // Each file holds plain text rather than a package archive.
            MediaFiles.files.add(tmp.newFile(name).apply { writeText("not a real package: $name") })
        }
    }

    /**
     * Waits at most ten seconds, running the main looper's pending work every 20 ms until done()
     * is true.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The open provider's "getUnInstallApkCount": the apk files of the media store that no installed app matches. */
    @Test
    fun countsTheApkFilesNotInstalled() {
        fillMediaStore()
        var answer: Bundle? = null
        // The suspending request runs on a worker so that the test thread stays free to idle the
        // main looper until the worker ends. The later join makes the worker's write to answer
        // visible.
        val worker = Thread { answer = runBlocking { requestUnInstallApkCount() } }
        worker.start()
        idleUntil { !worker.isAlive }
        worker.join(1_000)
        // Two of the three files end in .apk, and the expected count is 2.
        assertEquals(2, answer?.getInt(KEY_UNINSTALL_APK_COUNT))
    }

    /** The not-installed tab lists the apk files; select all checks every one of them, a second select all clears them. */
    @Test
    fun notInstalledTabSelectsAllItsApks() {
        fillMediaStore()
        val model = ApkViewModel()
        // The 16 passed to getMediaUri and getMediaCountSql is used as given; the model loads the
        // store's rows through the LoaderController.
        model.init(LoaderController(), UriHelper.getMediaUri(16), MediaStoreCompat.getMediaCountSql(16), 0, false)
        // Blocks until the model publishes its first selection state, which happens
        // asynchronously.
        idleUntil { model.selectionState.value != null }
        assertEquals(listOf("game.apk", "tool.apk"), model.selectionState.value?.fileList?.mapNotNull { it.displayName }?.sorted())

        model.setSelectionMode(2)
        model.toggleSelectAll()
        // Keys 1 and 2 are the provider's row ids for game.apk and tool.apk.
        assertEquals(listOf(1, 2), model.getSelectedKeys().sorted())
        assertEquals(listOf("game.apk", "tool.apk"), model.getSelectedFiles().mapNotNull { it.displayName }.sorted())
        model.toggleSelectAll()
        // A second select all clears every key, leaving an empty list.
        assertEquals(emptyList<Int>(), model.getSelectedKeys())
    }
}
