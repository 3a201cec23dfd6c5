/*
 * Tests copying and cutting in CopyOrCropActivity and the classes under it. Two tests drive the
 * picker screen over a PrimaryRootProvider registered for the external storage documents
 * authority. One calls FileOperations.copyItem directly with a cancellation signal, and three run
 * CopyOrCropDocTask against MakingDocsProvider. The screen tests poll with idle(), which runs the
 * main looper and then sleeps 50 ms so that work on other threads can post back.
 * MakingDocsProvider's companion lists are static and shared by every test that uses them.
 */
package com.ixlalor.filemanager.operation

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.EditText
import android.widget.ListView
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.item.CropParams
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.util.FileOperations
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/**
 * A documents provider ("docs") that makes each document asked for, as new:<its name>, and notes
 * each call as <its method> <document id>[/<name>]. A folder's children are its rows in [folders].
 */
class MakingDocsProvider : ContentProvider() {
    /**
     * Static so the tests can seed and read them whichever provider instance Robolectric creates;
     * they keep their contents across tests.
     */
    companion object {
        val calls = ArrayList<String>()
        val folders = HashMap<String, List<Array<Any?>>>()
    }
    override fun onCreate() = true
    /**
     * Each call records one line and returns the URI of new: plus the display name, whatever the
     * method. createDocument of Trip in dest records "android:createDocument dest/Trip" and
     * returns new:Trip's URI; a call without a display name records only the method and id.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        val name = extras!!.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        calls.add(method + " " + DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI))
            + (if (name == null) "" else "/$name"))
        putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri("docs", "new:$name"))
    }
    /**
     * Only ids seeded in folders answer, with rows of id, display name and MIME type; any other
     * id, a file for instance, yields null.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        folders[DocumentsContract.getDocumentId(uri)]?.let { rows ->
            MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE)).apply { rows.forEach { addRow(it) } }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CopyOrCropActivityTest {

    /**
     * Runs queued main-thread work, then gives other threads 50 ms to post more; loops call it
     * repeatedly until their condition holds.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun theSelectedFileIsCopiedIntoTheFolderOpenedOnTheScreen() {
        // Created if missing, since the test writes straight into the external storage directory.
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // The volume has room (400 MB free): the copy goes ahead.
        ShadowStatFs.registerStats(storage, 100_000, 100_000, 100_000)
        val source = File(storage, "report.txt").apply { writeText("quarterly") }
        val backup = File(storage, "Backup").apply { mkdirs() }
        // Registered under the external storage documents authority, so the picker lists this
        // storage as a root.
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        // The roots the application looked up at its start (before the provider was there) are dropped.
        repeat(10) { idle() }
        // Run only after ten idle rounds, so a root load still running earlier cannot store its
        // result after the invalidation.
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        FileSelectionSet.getInstance().clear()
        // The selection holds report.txt alone, so exactly one file is pasted.
        FileSelectionSet.getInstance().toggle(FileItem.fromFile(source))

        // The search screen's "copy to" starts the picker with mode 4.
        val activity = Robolectric.buildActivity(CopyOrCropActivity::class.java,
            Intent().putExtra("mode", 4)).setup().get()
        // Waits for the roots list to fill, then opens its first row.
        val roots = activity.findViewById<ListView>(R.id.storagevolume_listview)
        for (i in 0 until 100) { idle(); if ((roots.adapter?.count ?: 0) > 0) break }
        roots.performItemClick(null, 0, 0)
        val list = activity.findViewById<ListView>(R.id.directory_list_view)
        var at = -1
        // Polls until a row named Backup appears; continue skips rounds in which the adapter is
        // not yet set, and at stays -1 if Backup never appears.
        for (i in 0 until 100) {
            idle()
            val adapter = list.adapter ?: continue
            at = (0 until adapter.count).firstOrNull { (adapter.getItem(it) as FileItem).name == "Backup" } ?: -1
            if (at >= 0) break
        }
        // Opening Backup makes it the folder whose path comes back as file_path.
        list.performItemClick(null, at, 0)
        idle()

        // Copying, the screen's bar offers the two pastes alone.
        val bar = activity.findViewById<android.widget.Toolbar>(R.id.toolbar)
        // Only visible items are compared, in menu order: in copy mode the bar must show exactly
        // paste and paste into a new folder.
        assertEquals(listOf(R.id.actionbar_paster, R.id.actionbar_paster_new),
            (0 until bar.menu.size()).map { bar.menu.getItem(it) }.filter { it.isVisible }.map { it.itemId })
        // Runs the paste item's handler as a tap would; the screen is expected to finish once the
        // copy is done.
        bar.menu.performIdentifierAction(R.id.actionbar_paster, 0)
        // Up to 100 idle rounds, about 5 s of sleeping, for the activity to finish.
        for (i in 0 until 100) { idle(); if (activity.isFinishing) break }

        // The result must be OK, name the Backup folder in file_path, and the copy must hold the
        // source's text.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(backup.path, shadowOf(activity).resultIntent.getStringExtra("file_path"))
        assertEquals("quarterly", File(backup, "report.txt").readText())
    }


    @Test
    fun cutMovesTheSelectedFileIntoANewFolderMadeOnTheScreen() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        ShadowStatFs.registerStats(storage, 100_000, 100_000, 100_000)
        val source = File(storage, "draft.txt").apply { writeText("draft") }
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        repeat(10) { idle() }
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        FileSelectionSet.getInstance().clear()
        FileSelectionSet.getInstance().toggle(FileItem.fromFile(source))

        // The category page's "cut" starts the picker with mode 5. The volume's only file is the
        // one being cut (every row selected): a local folder, not a cloud one, so new folder works.
        val activity = Robolectric.buildActivity(CopyOrCropActivity::class.java,
            Intent().putExtra("mode", 5)).setup().get()
        val roots = activity.findViewById<ListView>(R.id.storagevolume_listview)
        for (i in 0 until 100) { idle(); if ((roots.adapter?.count ?: 0) > 0) break }
        roots.performItemClick(null, 0, 0)
        val list = activity.findViewById<ListView>(R.id.directory_list_view)
        // Waits for the directory list to have rows, so the folder view is loaded before the
        // new-folder action.
        for (i in 0 until 100) { idle(); if ((list.adapter?.count ?: 0) > 0) break }

        // paster_new opens a name dialog; Drafts is typed and confirmed with OK.
        shadowOf(activity).clickMenuItem(R.id.actionbar_paster_new)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.file_name_editor).setText("Drafts")
        findByText(dialog.window!!.decorView, activity.getString(android.R.string.ok))!!.performClick()
        val drafts = File(storage, "Drafts")
        // Waits until the folder exists on disk before the delayed open runs.
        for (i in 0 until 100) { idle(); if (drafts.isDirectory) break }
        // The screen opens the new folder 200 ms after it is made.
        repeat(5) { idle() }
        // 300 ms of looper time covers the 200 ms delay, with idle rounds before and after for
        // work posted from other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        repeat(5) { idle() }

        // The paste now goes into the opened Drafts folder.
        shadowOf(activity).clickMenuItem(R.id.actionbar_paster)
        for (i in 0 until 100) { idle(); if (activity.isFinishing) break }

        assertEquals(drafts.path, shadowOf(activity).resultIntent.getStringExtra("file_path"))
        assertEquals("draft", File(drafts, "draft.txt").readText())
        // Because this is a cut, the source must be gone once the move is done.
        assertEquals(false, source.exists())
    }

    @Test
    fun aCopyCanceledAfterItsFirstChunkIsReportedFailed() {
        // A cut deletes its source once the copy reports success. 11 MiB go in 10 MiB chunks; the
        // cancel comes after the first one.
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // 11 shl 20 is 11 × 1,048,576 = 11,534,336 bytes: one full 10 MiB chunk of 10,485,760
        // bytes and 1,048,576 left over, so there is a second chunk after the cancel.
        val source = File(storage, "canceled-cut.bin").apply { writeBytes(ByteArray(11 shl 20)) }
        val target = File(storage, "CanceledCut").apply { mkdirs() }
        // The same signal is passed to copyItem and cancelled by the ProgressListener when it is
        // called.
        val signal = CancellationSignal()
        // CropParams carries the authority, the target's document id primary:CanceledCut, its path
        // and its name.
        val copied = FileOperations.copyItem(FileItem.fromFile(source), source.name,
            CropParams("com.android.externalstorage.documents", "primary:CanceledCut", target.path, target.name),
            ProgressListener { signal.cancel() }, signal)
        // copyItem must return false, since a cut deletes its source only on success.
        assertEquals(false, copied)
    }

    @Test
    fun aPasteOfDocumentsCanceledDuringItsFirstFileCopiesNoFurtherFile() {
        // The docs provider answers create calls, and the resolver shadow supplies each document's
        // streams.
        Robolectric.setupContentProvider(MakingDocsProvider::class.java, "docs")
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        FileSelectionSet.getInstance().clear()
        for (name in listOf("a.txt", "b.txt")) {
            // Two 4-byte documents are selected, and each copy target new:<name> gets an output
            // stream to write into.
            FileSelectionSet.getInstance().toggle(FileItem().apply { authority = "docs"; documentId = name; this.name = name; size = 4 })
            resolver.registerOutputStream(DocumentsContract.buildDocumentUri("docs", "new:$name"), ByteArrayOutputStream())
        }
        // b.txt's stream is kept so the test can see whether anything read from it.
        val second = "bbbb".byteInputStream()
        resolver.registerInputStream(DocumentsContract.buildDocumentUri("docs", "b.txt"), second)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // true is the copy flag, as pasteTripFolder passes it, and the listener ignores every
        // callback.
        val task = CopyOrCropDocTask(host, CropParams("docs", "dest", null, "Dest"), true, object : OperationListener {
            override fun showMessageResId(messageResId: Int) {}
            override fun onOperationDone(destinationDir: String?, type: OperationListener.OperationType?) {}
            override fun onOperationStart(destinationDir: String?, type: OperationListener.OperationType?) {}
        })
        // The user presses cancel while the first file is read.
        resolver.registerInputStreamSupplier(DocumentsContract.buildDocumentUri("docs", "a.txt")) {
            // The supplier runs when a.txt is opened, so the cancel happens during the first
            // file's copy.
            task.cancelCopying()
            "aaaa".byteInputStream()
        }
        // The executor runs the task on the calling thread, so its background work has finished
        // when executeOnExecutor returns.
        task.executeOnExecutor({ it.run() })
        // All four bytes of b.txt are still unread, so the cancel stopped the paste before the
        // second file.
        assertEquals(4, second.available())
        FileSelectionSet.getInstance().clear()
    }

    /** Pastes the documents folder Trip (its folder Day1 holds a.jpg) into Dest, a copy or a cut. */
    private fun pasteTripFolder(copy: Boolean) {
        // The calls and folders lists are static, so calls is cleared and both folders are set
        // again before each paste.
        Robolectric.setupContentProvider(MakingDocsProvider::class.java, "docs")
        MakingDocsProvider.calls.clear()
        // Trip holds the folder Day1 with MIME_TYPE_DIR and Day1 holds a.jpg; each row follows the
        // provider's columns: id, name, type.
        MakingDocsProvider.folders["trip"] = listOf(arrayOf("day1", "Day1", DocumentsContract.Document.MIME_TYPE_DIR))
        MakingDocsProvider.folders["day1"] = listOf(arrayOf("a.jpg", "a.jpg", "image/jpeg"))
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        // Only a.jpg has data, and its copy is written to the stream registered for new:a.jpg.
        resolver.registerInputStream(DocumentsContract.buildDocumentUri("docs", "a.jpg"), "jpeg".byteInputStream())
        resolver.registerOutputStream(DocumentsContract.buildDocumentUri("docs", "new:a.jpg"), ByteArrayOutputStream())
        FileSelectionSet.getInstance().clear()
        FileSelectionSet.getInstance().toggle(FileItem().apply {
            authority = "docs"; documentId = "trip"; name = "Trip"; mimeType = DocumentsContract.Document.MIME_TYPE_DIR })
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The same calling-thread executor as above, so the whole paste has run when this returns.
        CopyOrCropDocTask(host, CropParams("docs", "dest", null, "Dest"), copy, object : OperationListener {
            override fun showMessageResId(messageResId: Int) {}
            override fun onOperationDone(destinationDir: String?, type: OperationListener.OperationType?) {}
            override fun onOperationStart(destinationDir: String?, type: OperationListener.OperationType?) {}
        }).executeOnExecutor({ it.run() })
        FileSelectionSet.getInstance().clear()
    }

    @Test
    fun aCopiedDocumentsFolderKeepsItsSubfolder() {
        // Each folder is created inside the one made just before it: Trip in dest, Day1 in
        // new:Trip, a.jpg in new:Day1, in that exact order.
        pasteTripFolder(true)
        assertEquals(listOf("android:createDocument dest/Trip", "android:createDocument new:Trip/Day1",
            "android:createDocument new:Day1/a.jpg"), MakingDocsProvider.calls)
    }

    @Test
    fun aCutDocumentsFolderIsDeletedFromWhereItWas() {
        // Only delete calls are compared, and their order must be exact: a.jpg, then trip, then
        // day1.
        pasteTripFolder(false)
        assertEquals(listOf("android:deleteDocument a.jpg", "android:deleteDocument trip", "android:deleteDocument day1"),
            MakingDocsProvider.calls.filter { it.startsWith("android:deleteDocument") })
    }
}
