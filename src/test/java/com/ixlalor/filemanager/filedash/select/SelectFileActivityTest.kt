/*
 * Checks that a document picked on SelectFileActivity's documents tab and then sent is handed to
 * SendFileActivity. The test points external storage at a temporary folder, registers
 * MediaStoreDouble as the "media" provider and scans one PDF into it. It then invalidates the
 * process-wide category and load-state caches and clears the selection set, so entries from
 * earlier tests are not shown. The list loads off the main thread, so the test polls it before
 * clicking.
 */
package com.ixlalor.filemanager.filedash.select

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.filedash.server.SendFileActivity
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.selection.CategoryCache
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.util.MediaCategories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class SelectFileActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aDocumentPickedOnTheDocumentsTabIsHandedToTheSendScreen() {
        val app = RuntimeEnvironment.getApplication()
        val storage = folder.newFolder("storage")
        // External storage is pointed at the temporary folder, so plan.pdf sits on the storage the
        // app reads.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val plan = File(storage, "plan.pdf").apply { writeText("plan") }
        media.scan(plan, "application/pdf")
        // These caches are singletons that outlive a test; they are invalidated so the documents
        // tab loads anew from this test's provider.
        CategoryCache.getInstance().invalidate(MediaCategories.Category.Doc)
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        FileSelectionSet.getInstance().clear()

        // Opened as the FileDash page's send button opens it.
        val intent = Intent(app, SelectFileActivity::class.java).putExtra("mark_flag", true)
        val select = Robolectric.buildActivity(SelectFileActivity::class.java, intent).setup().get()
        val docs = select.supportFragmentManager.findFragmentByTag("document_fragment_fd")!!
        val list = docs.view!!.findViewById<ListView>(R.id.file_list_view)
        var names = emptyList<String>()
        // Up to 100 rounds, each of 100 ms of looper time and a 50 ms real sleep (about 5 s of
        // wall time), give the background load time to post; the loop stops at the first non-empty
        // list.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as FileItem).name }
            if (names.isNotEmpty()) break
            Thread.sleep(50)
        }
        assertEquals(listOf("plan.pdf"), names)
        // Clicking row 0 marks the file; with one file marked, the action bar title is the
        // one-item form of select_file_toast.
        list.performItemClick(null, 0, 0)
        assertEquals(app.resources.getQuantityString(R.plurals.select_file_toast, 1, 1), select.actionBar!!.title)

        // The send item must start SendFileActivity, pass mark_flag on, and leave only plan.pdf's
        // path in the selection set.
        shadowOf(select).clickMenuItem(R.id.actionbar_send)
        val send = shadowOf(select).nextStartedActivity
        assertEquals(SendFileActivity::class.java.name, send.component!!.className)
        assertTrue(send.getBooleanExtra("mark_flag", false))
        assertEquals(listOf(plan.absolutePath), FileSelectionSet.getInstance().list.map { it.path })
    }
}
