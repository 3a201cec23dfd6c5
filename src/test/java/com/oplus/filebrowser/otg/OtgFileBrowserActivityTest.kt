/*
 * Checks that the USB drive browser lists what sits in a drive's root folder. The test builds a
 * folder on the emulated external storage and puts a subfolder and a file in it. A plain host
 * activity asks the browser API to open that folder, and the intent the API starts is taken from
 * Robolectric's record. The OTG activity is then built from that intent, so it reads the same
 * extras the API wrote.
 */
package com.oplus.filebrowser.otg

import android.app.Activity
import android.app.Application
import android.os.Environment
import com.oplus.filebrowser.FileBrowserApi
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class OtgFileBrowserActivityTest {

    /** A USB drive's root, opened through the browser API's intent, lists its files and folders. */
    @Test
    fun opensTheDrivesRoot() {
        // This setup and the access grant on the next line come before the files are written and
        // the screen is built.
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val drive = File(Environment.getExternalStorageDirectory(), "usbotg").apply { mkdirs() }
        File(drive, "Photos").mkdirs()
        // A folder and a file are used so that both kinds of entry must appear in the list.
        File(drive, "backup.zip").writeText("zip")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FileBrowserApi.startOtgBrowserActivity(host, listOf(drive.absolutePath), false, false)
        // nextStartedActivity takes the intent the API started from the host; it is null if the
        // API started nothing.
        val controller = Robolectric.buildActivity(OtgFileBrowserActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()

        val shown = texts(waitForList(screen))
        // containsAll ignores order and any other rows, and the message prints every text that was
        // shown.
        assertTrue(shown.toString(), shown.containsAll(listOf("Photos", "backup.zip")))
        controller.pause().stop().destroy()
    }
}
