/*
 * Launches AddLabelPanelActivity under Robolectric and inspects the dialog fragment it adds under
 * "ADD_LABEL_DIALOG_FRAGMENT_TAG". setUp must run before any launch: it initialises the shared
 * MyApplication and sets the AppOps all-files mode to allowed. The start helper wraps the given
 * paths in the "files" string-list extra and drives the activity through setup. It then idles the
 * main looper, so work posted during startup has run before a test reads the fragment manager.
 */
package com.oplus.labelmanager

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import privacy.PrivacyPolicyController
import java.io.File

/**
 * The add-label panel entry: the paths in the "files" extra become the panel's files (folders and
 * missing paths left out); with none left the activity closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddLabelPanelActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, null)
        // What agreeing to the privacy statement stores, and the all-files access.
        PrivacyPolicyController.setShouldShowPrivacyPolicyAlert(false)
        PrivacyPolicyController.setRequestedAdditionalFunctions(true)
        // The mode is keyed to this process's uid and the application's package name.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    }

    private fun start(paths: List<String>) = Robolectric.buildActivity(
        AddLabelPanelActivity::class.java,
        Intent().putStringArrayListExtra("files", ArrayList(paths))
    ).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun panelShowsTheGivenFiles() {
        // Forty-two bytes, so the size assertion below shows that the length is read from the real
        // file.
        val file = File(folder.root, "photo.jpg").apply { writeBytes(ByteArray(42)) }
        val dir = folder.newFolder("album")

        // A regular file, a folder and a path that was never created; only the first is expected
        // to survive the filtering.
        val activity = start(listOf(file.path, dir.path, File(folder.root, "gone.txt").path))

        // The cast throws if the tag holds some other fragment type, and a null lookup fails here
        // as well.
        val panel = activity.supportFragmentManager.findFragmentByTag("ADD_LABEL_DIALOG_FRAGMENT_TAG") as AddLabelDialogFragment
        assertEquals(listOf(file.path), panel.mFileList.map { it.filePath })
        // single() also fails if more than one file was kept.
        assertEquals(42L, panel.mFileList.single().fileSize)
    }

    @Test
    fun closesWhenNoFileIsLeft() {
        // The only path is a folder, so nothing is left once folders are dropped.
        val activity = start(listOf(folder.newFolder("only-a-folder").path))

        assertNull(activity.supportFragmentManager.findFragmentByTag("ADD_LABEL_DIALOG_FRAGMENT_TAG"))
        // isFinishing is true once finish() has been called on the activity.
        assertTrue(activity.isFinishing)
    }
}
