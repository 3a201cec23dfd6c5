/*
 * Checks that SafeBoxSearchActivity filters the safe box by file name. Two files are moved in with
 * AddSafeTask, text is typed into the search field, and the result list is polled until it holds
 * an answer. The second query is a single letter that also occurs in the safe folder's path but in
 * only one of the two names, so a match on full paths would list both files.
 */
package com.ixlalor.filemanager.safebox

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.operation.AddSafeTask
import com.ixlalor.filemanager.operation.OperationListener
import com.ixlalor.filemanager.operation.OperationListener.OperationType
import com.ixlalor.filemanager.selection.FileSelectionSet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SafeBoxSearchActivityTest {

    private fun idle() {
        // Unlike the other tests' helper, this one advances the looper clock by 100 ms, so work
        // posted with a delay also runs, not only work that is due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(50)
    }

    @Test
    fun searchInTheSafeBoxFindsASafeFileByName() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val files = listOf(File(storage, "holiday.jpg"), File(storage, "taxes.pdf"))
        files.forEach { it.writeText("x") }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FileSelectionSet.getInstance().clear()
        // Both files are selected, so that one task moves the two of them into the box.
        files.forEach { FileSelectionSet.getInstance().toggle(FileItem.fromFile(it)) }
        var done = false
        AddSafeTask(host, object : OperationListener {
            override fun showMessageResId(messageResId: Int) {}
            override fun onOperationDone(destinationDir: String?, type: OperationType?) { done = true }
            override fun onOperationStart(destinationDir: String?, type: OperationType?) {}
        }).execute()
        for (i in 0 until 100) { if (done) break; idle() }
        // The selection is cleared after the move so that the selected files do not stay in the
        // shared set.
        FileSelectionSet.getInstance().clear()

        // The safe box opens its search screen with a plain intent.
        val search = Robolectric.buildActivity(SafeBoxSearchActivity::class.java,
            Intent(host, SafeBoxSearchActivity::class.java).setFlags(0x04000000)).setup().get()
        // Lets the search screen's start-up work run before any text is typed.
        idle()
        // Typing "holi" is meant to match only "holiday.jpg"; the loop below waits for the first
        // non-empty result.
        search.findViewById<EditText>(R.id.search_src_text)!!.setText("holi")
        val list = search.findViewById<ListView>(R.id.search_result_list)
        var names = emptyList<String?>()
        for (i in 0 until 100) {
            idle()
            val adapter = list.adapter ?: continue
            names = (0 until adapter.count).map { (adapter.getItem(it) as? SafeItemEntry)?.fileItem?.name }
            if (names.isNotEmpty()) break
        }
        assertEquals(listOf("holiday.jpg"), names)

        // A letter of the safe box's folder path ("/.safe/files/") finds only the names holding it.
        search.findViewById<EditText>(R.id.search_src_text)!!.setText("s")
        for (i in 0 until 100) {
            idle()
            names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as? SafeItemEntry)?.fileItem?.name }
            // The loop stops once the result differs from the previous query's, so the old list is
            // not taken as the answer for "s".
            if (names != listOf("holiday.jpg")) break
        }
        // "taxes.pdf" contains an "s" and "holiday.jpg" does not, so this single result rules out
        // matching on the path.
        assertEquals(listOf("taxes.pdf"), names)
    }
}
