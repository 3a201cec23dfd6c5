/*
 * Tests UninstallProvider's "allow_uninstall" call. For a caller with uid 1000, and with
 * CLEAR_APP_USER_DATA granted, the returned "allowed" flag is true while the safe files directory
 * is empty. Once a file is in it, the flag is false and NoticeDialogActivity is started. A caller
 * with another uid gets a bundle without the flag.
 */
package com.ixlalor.filemanager.safebox

import android.content.pm.ProviderInfo
import android.os.Looper
import com.ixlalor.filemanager.NoticeDialogActivity
import com.ixlalor.filemanager.safebox.storage.StorageLocations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UninstallProviderTest {

    /**
     * Creates the provider under the uninstall authority; each test builds its own instance.
     */
    private fun provider(): UninstallProvider {
        val info = ProviderInfo().apply { authority = "com.ixlalor.filemanager.uninstall" }
        return Robolectric.buildContentProvider(UninstallProvider::class.java).create(info).get()
    }

    @Test
    fun systemMayUninstallOnlyWhileTheSafeBoxIsEmptyElseTheNoticeOpens() {
        val app = RuntimeEnvironment.getApplication()
        // Grants CLEAR_APP_USER_DATA to the app and sets the calling uid before any call is made.
        shadowOf(app).grantPermissions("android.permission.CLEAR_APP_USER_DATA")
        ShadowBinder.setCallingUid(1000)
        val provider = provider()
        val box = File(StorageLocations.getCurrent().getSafeFilesDirectory(app)).apply { mkdirs() }
        // The directory is emptied first, so the first call sees no files.
        box.listFiles()?.forEach { it.deleteRecursively() }

        assertTrue(provider.call("allow_uninstall", null, null)!!.getBoolean("allowed"))

        File(box, "hidden.jpg").writeText("photo")
        // One file in the box turns the answer to false.
        assertFalse(provider.call("allow_uninstall", null, null)!!.getBoolean("allowed"))
        var started = shadowOf(app).nextStartedActivity
        // The notice can start after the call returns, so the test polls for it.
        for (i in 0 until 100) {
            if (started != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(app).nextStartedActivity
        }
        assertEquals(NoticeDialogActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun otherCallersGetNoAnswer() {
        ShadowBinder.setCallingUid(10123)
        // For uid 10123, the result bundle is still returned but holds no "allowed" key.
        assertFalse(provider().call("allow_uninstall", null, null)!!.containsKey("allowed"))
    }
}
