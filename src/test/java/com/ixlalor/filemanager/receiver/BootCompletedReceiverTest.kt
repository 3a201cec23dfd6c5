/*
 * Sends a boot-completed broadcast after the preferences record that FileDash opened the hotspot.
 * It then checks that BootCompletedReceiver clears that flag and the server AP name and disables
 * its own component. Because the receiver's work may finish off the main thread, the test idles
 * and polls the flag until it clears.
 */
package com.ixlalor.filemanager.receiver

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {

    @Test
    fun aBootAfterFileDashLeftTheHotspotOnClearsItsStateAndDisablesTheReceiver() {
        val app = RuntimeEnvironment.getApplication()
        // Seeds the state a boot would find if the hotspot had been left on.
        SharePreferenceUtil.setApOpenedByFileDash(app, true)
        SharePreferenceUtil.setServerApName(app, "FD-server")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idles first so the broadcast is delivered, then stops as soon as the flag reads false;
        // otherwise it sleeps 50 ms and tries again, up to 100 times.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!SharePreferenceUtil.isApOpenedByFileDash(app)) break
            Thread.sleep(50)
        }
        assertFalse(SharePreferenceUtil.isApOpenedByFileDash(app))
        // The stored name is expected to be reset to an empty string.
        assertEquals("", SharePreferenceUtil.getServerApName(app))
        // The receiver is expected to disable itself, so later boots no longer reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BootCompletedReceiver::class.java)))
    }
}
