/*
 * Checks pinned shortcuts made with ShortCutUtils. Both tests install MediaStoreFiles at the media
 * authority and scan their file into it first. One test moves the pinned file and calls the
 * shortcut provider's update_short_cut with a map from the old id to the new one. It expects the
 * label, the data uri id and the fileModified extra to follow the moved file, while the shortcut
 * id stays the old path. The other test checks that a vCard shortcut's intent carries the path as
 * EXTRA_STREAM with the vCard type.
 */
package com.oplus.filemanager.provider

import android.app.Application
import android.content.ContentUris
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import app.filelist.FileItem2
import com.oplus.fileservice.MediaStoreFiles
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.ShortCutUtils
import com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShortCutProviderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.instance = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        // The shortcut's document icon asked for a thumbnail loader; the factory remembers the answer.
        DocThumbnailLoaderFactory.release()
    }

    @Test
    fun aFileMovedInTheMediaStoreGetsItsPinnedShortcutUpdated() {
        val context = RuntimeEnvironment.getApplication()
        val shortcuts = context.getSystemService(ShortcutManager::class.java)
        val media = MediaStoreFiles.install()
        val report = tmp.newFile("report.txt").apply { writeText("quarterly") }
        // oldId is the row the file has when it is pinned; the update later maps it to the moved
        // file's row.
        val oldId = media.scan(report, "text/plain")
        // Pinned as the program's file screens pin a file.
        ShortCutUtils.createShortCut(context, FileItem2(0, report.path, report.name, "text/plain", report.length(), report.lastModified()),
            object : ShortCutUtils.ResultCallback { override fun onResult(success: Boolean) = assertTrue(success) })

        // The media side moves the file (the moved file gets a new id, the old row goes) and hands over both ids.
        val moved = File(tmp.newFolder("archive"), "report-2024.txt").also { report.renameTo(it) }
        val newId = media.scan(moved, "text/plain")
        context.contentResolver.delete(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), oldId), null, null)
        // KEY_URI_PAIR_LIST carries a HashMap, which is Serializable, from old id to new id; here
        // it holds a single pair.
        val extras = Bundle().apply { putSerializable(ShortCutProvider.KEY_URI_PAIR_LIST, hashMapOf(oldId to newId)) }
        context.contentResolver.call(Uri.parse("content://com.oplus.filemanager.shortcut"), "update_short_cut", null, extras)

        val pinned = shortcuts.pinnedShortcuts.single()
        // The shortcut id stays the path it was created with; only the label, data uri and
        // modified time follow the move.
        assertEquals(report.path, pinned.id)
        assertEquals("report-2024.txt", pinned.shortLabel)
        assertEquals(newId, ContentUris.parseId(pinned.intent!!.data!!))
        // fileModified is compared in seconds, so the file's millisecond lastModified is divided
        // by 1000, e.g. 12345 ms gives 12.
        assertEquals(moved.lastModified() / 1000, pinned.intent!!.getLongExtra("fileModified", -1))
    }

    @Test
    fun aPinnedContactCardOpensAsAVcard() {
        val context = RuntimeEnvironment.getApplication()
        val media = MediaStoreFiles.install()
        val card = tmp.newFile("team-card.vcf").apply { writeText("BEGIN:VCARD\nFN:Ada\nEND:VCARD\n") }
        media.scan(card, "text/x-vcard")
        ShortCutUtils.createShortCut(context, FileItem2(0, card.path, card.name, "text/x-vcard", card.length(), card.lastModified()),
            object : ShortCutUtils.ResultCallback { override fun onResult(success: Boolean) = assertTrue(success) })

        val intent = context.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single().intent!!
        // For a vCard, the intent carries the path itself as a string EXTRA_STREAM, and its type
        // is text/x-vcard.
        assertEquals(card.path, intent.getStringExtra(android.content.Intent.EXTRA_STREAM))
        assertEquals("text/x-vcard", intent.type)
    }
}
