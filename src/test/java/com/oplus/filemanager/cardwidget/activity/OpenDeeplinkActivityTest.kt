/*
 * Checks the deep link activity for the remote PC link in two cases. When the intent carries a
 * file path and the is_dfm flag, the activity must open the file browser and then finish. When the
 * link has no file path, it must still finish, and setup() must not throw.
 */
package com.oplus.filemanager.cardwidget.activity

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.oplus.filebrowser.FileBrowserActivity
import com.oplus.filemanager.dfm.DfmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A remote PC file link opens the file browser on the remote device's downloads, then closes. */
@RunWith(RobolectricTestRunner::class)
class OpenDeeplinkActivityTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun remotePcLinkOpensTheDownloadsFolderInTheBrowser() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("filemanager://deeplink.super.remotepc"))
            .putExtra("file_path", "/remote/pc/Download/report.txt")
            .putExtra("is_dfm", true)
        val controller = Robolectric.buildActivity(OpenDeeplinkActivity::class.java, intent).setup()

        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(FileBrowserActivity::class.java.name, started.component?.className)
        // The expected folder is built from the DFM root plus the downloads folder name; it is not
        // the folder in the link's file_path extra.
        assertEquals(
            DfmManager.getDfmRootPath() + File.separator + Environment.DIRECTORY_DOWNLOADS,
            started.getStringExtra("CurrentDir")
        )
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun remotePcLinkWithoutAFileClosesWithoutACrash() {
        // Only the "from" extra is set, with no file_path and no is_dfm, so the activity gets no
        // file to open.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("filemanager://deeplink.super.remotepc"))
            .putExtra("from", "card")
        val controller = Robolectric.buildActivity(OpenDeeplinkActivity::class.java, intent).setup()

        // Passing means both that setup() threw nothing and that the activity closed itself; the
        // test does not check whether anything was started.
        assertTrue(controller.get().isFinishing)
    }
}
