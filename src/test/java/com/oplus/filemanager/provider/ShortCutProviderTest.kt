package com.oplus.filemanager.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShortCutProviderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** The media store: one row per file the test puts in, its id being its place + 1. */
    class MediaFiles : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            val cursor = MatrixCursor(arrayOf("_data", "_display_name", "_size", "date_modified"))
            val f = files.getOrNull(uri.lastPathSegment!!.toInt() - 1) ?: return cursor
            cursor.addRow(arrayOf<Any?>(f.path, f.name, f.length(), f.lastModified() / 1000))
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            val files = ArrayList<File>()
        }
    }

    @Before
    fun setUp() {
        MyApplication.instance = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(MediaFiles::class.java, "media")
    }

    @Test
    fun aFileMovedInTheMediaStoreGetsItsPinnedShortcutUpdated() {
        val context = RuntimeEnvironment.getApplication()
        val shortcuts = context.getSystemService(ShortcutManager::class.java)
        val old = ShortcutInfo.Builder(context, "pinned-report").setShortLabel("old name")
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/file/7"))).build()
        shortcuts.requestPinShortcut(old, null)
        MediaFiles.files.clear()
        MediaFiles.files.add(tmp.newFile("report.txt").apply { writeText("quarterly") })

        // The media side hands over the old and new content ids of the moved file.
        val extras = Bundle().apply { putSerializable(ShortCutProvider.KEY_URI_PAIR_LIST, hashMapOf(7L to 1L)) }
        context.contentResolver.call(Uri.parse("content://com.oplus.filemanager.shortcut"), "update_short_cut", null, extras)

        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("pinned-report", pinned.id)
        assertEquals("report.txt", pinned.shortLabel)
        assertEquals(MediaFiles.files[0].lastModified() / 1000, pinned.intent!!.getLongExtra("fileModified", -1))
    }
}
