package com.oplus.filebrowser

import android.app.Activity
import android.app.Application
import android.os.Environment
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
class FileBrowserActivityTest {

    /** A folder opened through the browser API's intent lists its files and folders. */
    @Test
    fun opensTheFolderItsIntentNames() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val dir = File(Environment.getExternalStorageDirectory(), "Trips").apply { mkdirs() }
        File(dir, "Rome").mkdirs()
        File(dir, "ticket.pdf").writeText("ticket")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FileBrowserApi.startFileBrowserActivity(host, dir.absolutePath, false, false, false)
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(FileBrowserActivity::class.java, intent).setup().get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.containsAll(listOf("Rome", "ticket.pdf")))
    }
}
