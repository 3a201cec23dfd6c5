/*
 * Checks the USB-attached activity against the Settings.Global DEVICE_PROVISIONED value. With 1 it
 * starts ExportMainActivity with FLAG_ACTIVITY_CLEAR_TOP set; with 0 it starts nothing. In both
 * cases it finishes.
 */
package com.oplus.filemanager.main.ui

import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The USB-attached entry opens the main screen once setup is done, and always closes itself. */
@RunWith(RobolectricTestRunner::class)
class UsbAttachedActivityTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /**
     * Must run before buildActivity(...).setup(), because onCreate runs inside setup().
     */
    private fun provisioned(value: Int) =
        Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.DEVICE_PROVISIONED, value)

    @Test
    fun aProvisionedSupportedDeviceOpensTheExportMainScreenOnTopOfItsTask() {
        provisioned(1)
        val activity = Robolectric.buildActivity(UsbAttachedActivity::class.java).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ExportMainActivity::class.java.name, started.component!!.className)
        // This is a bit test, true whenever CLEAR_TOP is among the flags, even if other flags are
        // also set.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun beforeSetupIsDoneItOnlyCloses() {
        provisioned(0)
        val activity = Robolectric.buildActivity(UsbAttachedActivity::class.java).setup().get()

        // A null here means no intent was started at all, not just a different one.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
