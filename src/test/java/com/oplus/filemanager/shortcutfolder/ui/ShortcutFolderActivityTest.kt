package com.oplus.filemanager.shortcutfolder.ui

import android.app.Activity
import android.app.Application
import android.os.Environment
import app.shortcut.bridge.FragmentBridge
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidDataHelper
import org.junit.Assert.assertEquals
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
class ShortcutFolderActivityTest {

    /** A shortcut folder opened through the shortcut API lists the folder's files and subfolders. */
    @Test
    fun aShortcutFolderListsItsFiles() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val dir = File(Environment.getExternalStorageDirectory(), "Receipts").apply { mkdirs() }
        File(dir, "2025").mkdirs()
        File(dir, "rent.pdf").writeText("rent")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FragmentBridge().startShortcutFolderActivity(host, 7L, "Receipts", dir.absolutePath, -1)
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(ShortcutFolderActivity::class.java, intent).setup().get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.containsAll(listOf("2025", "rent.pdf")))
    }

    /** A loader given a new folder checks that folder, not its first one, against Android/data. */
    @Test
    fun aLoaderGivenANewPathListsIt() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        val dir = File(Environment.getExternalStorageDirectory(), "Bills").apply { mkdirs() }
        File(dir, "gas.pdf").writeText("gas")
        val loader = ShortcutFolderLoader(RuntimeEnvironment.getApplication(), "${AndroidDataHelper.androidDataPath}/com.example")
        loader.path = dir.absolutePath
        assertEquals(listOf("gas.pdf"), loader.loadInBackground().resultList.map { it.displayName })
    }
}
