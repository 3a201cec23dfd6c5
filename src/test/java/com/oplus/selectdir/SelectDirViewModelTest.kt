/*
 * Runs SelectDirViewModel in shortcut mode over a real temporary folder tree. setUp points
 * MyApplication.instance at the Robolectric application. The loaded helper then asks the model to
 * load a path and waits for currentPath to report it, and only after that does the test read the
 * files and select by key.
 */
package com.oplus.selectdir

import android.app.Application
import android.os.Looper
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelectDirViewModelTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.instance = RuntimeEnvironment.getApplication()
    }

    private fun loaded(model: SelectDirViewModel, path: String) {
        model.loadPath(path)
        // Polls every 20 ms for up to ten seconds, idling the main looper on each round so values
        // posted to it are delivered; on timeout the assert below fails.
        val end = System.currentTimeMillis() + 10_000
        while (model.currentPath.value != path && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(path, model.currentPath.value)
    }

    /** Picking shortcut folders: a row's checkbox key (the adapter's path hash) selects that folder. */
    @Test
    fun checkedShortcutRowSelectsItsFolder() {
        val root = tmp.newFolder("root")
        val music = java.io.File(root, "Music").apply { mkdir() }
        java.io.File(root, "Docs").mkdir()
        val model = SelectDirViewModel()
        model.enterShortcutMode()
        loaded(model, root.absolutePath)

        assertEquals(setOf("Music", "Docs"), model.getFiles().map { it.displayName }.toSet())
        // The key is the hash of the lower-cased absolute path in the default locale; a path in
        // any other casing gives a different key.
        val key = music.absolutePath.lowercase(Locale.getDefault()).hashCode()
        model.selectItems2(listOf(key))
        assertEquals(listOf(music.absolutePath), model.getSelectedFiles().map { it.path })
    }
}
