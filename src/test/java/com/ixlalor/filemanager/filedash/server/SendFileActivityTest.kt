/*
 * Drives SendFileActivity with one selected file and checks the count label, the file landing in
 * DirectoryCache, OPFileService starting on the hotspot broadcast, and a rescan when a card is
 * mounted and then unmounted. The selection set, DirectoryCache and transfer state are
 * process-wide, so they are reset before the activity starts and cleared in finally. waitFor polls
 * because loading and rescans finish off the main thread and post their results back.
 */
package com.ixlalor.filemanager.filedash.server

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.selection.DirectoryCache
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import com.ixlalor.filemanager.share.transfer.TransferStateManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SendFileActivityTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Up to 100 rounds of idle and a 50 ms sleep (about 5 s), then an assertion, so a wrong label
     * fails showing both texts.
     */
    private fun waitFor(view: TextView, text: String) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.text.toString() == text) break
            Thread.sleep(50)
        }
        assertEquals(text, view.text.toString())
    }

    @Test
    fun theSelectedFilesAreCountedAndServedOnceTheHotspotIsUpAndRescannedOnMediaChanges() {
        val app = RuntimeEnvironment.getApplication()
        // No transfer running, nothing selected or shared yet (all process-wide).
        TransferStateManager.getInstance(app).reset()
        FileSelectionSet.getInstance().clear()
        DirectoryCache.getInstance().clear()
        val file = File(tmp.newFolder("storage"), "report.txt").apply { writeText("twelve bytes") }
        FileSelectionSet.getInstance().toggle(FileItem.fromFile(file))
        // As the search screen's send action opens it.
        val intent = Intent(app, SendFileActivity::class.java).putExtra("mark_flag", true)
        val controller = Robolectric.buildActivity(SendFileActivity::class.java, intent).setup()
        try {
            val activity = controller.get()
            val count = activity.findViewById<TextView>(R.id.count_toast)
            val expected = app.resources.getQuantityString(R.plurals.sendfile_count_toast, 1, 1)
            waitFor(count, expected)
            // Once counting is done, DirectoryCache must hold exactly the selected file's absolute
            // path.
            assertEquals(listOf(file.absolutePath), DirectoryCache.getInstance().directories.map { it.absolutePath })

            // The hotspot reports itself enabled: the file service starts for the loaded files.
            app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedService returns the first service the activity started, and it must be
            // OPFileService.
            assertEquals(OPFileService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

            // The card holding a shared file goes away: the rescan on the unmount drops it.
            val onCard = File(tmp.newFolder("card"), "photo.jpg").apply { writeText("photo") }
            // The card file joins the selection before the mount broadcast, so the rescan it
            // triggers counts two files.
            FileSelectionSet.getInstance().toggle(FileItem.fromFile(onCard))
            // ACTION_MEDIA_MOUNTED carries the card folder's file URI; the label must move to the
            // two-file form.
            app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(onCard.parentFile)))
            waitFor(count, app.resources.getQuantityString(R.plurals.sendfile_count_toast, 2, 2))
            // The folder is deleted before the unmount broadcast, so the rescan finds photo.jpg
            // gone even though it is still in the selection set.
            onCard.parentFile!!.deleteRecursively()
            app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(onCard.parentFile)))
            waitFor(count, expected)
            assertEquals(listOf(file.absolutePath), DirectoryCache.getInstance().directories.map { it.absolutePath })
        } finally {
            // clearFdFiles also removes the FileDash file list saved in preferences, so later
            // tests start without it.
            controller.pause().stop().destroy()
            FileSelectionSet.getInstance().clear()
            DirectoryCache.getInstance().clear()
            SharePreferenceUtil.clearFdFiles(app)
        }
    }
}
