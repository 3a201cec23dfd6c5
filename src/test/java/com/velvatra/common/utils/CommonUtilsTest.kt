/*
 * Checks CommonUtils' repeat-click check, its byte-size text and its free-space lookup.
 */
package com.velvatra.common.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommonUtilsTest {
    @Test
    fun repeatClickIsPerKeyAndEndsAfterTheWindow() {
        assertFalse(CommonUtils.isRepeatClick(7001))
        // A second call with the same key inside the window counts as a repeat, while key 7002 is
        // tracked on its own.
        assertTrue(CommonUtils.isRepeatClick(7001))
        assertFalse(CommonUtils.isRepeatClick(7002))
        // Robolectric's system clock moves 600 ms ahead, which the test expects to be past the
        // window, so key 7001 counts as a fresh click again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        assertFalse(CommonUtils.isRepeatClick(7001))
    }

    @Test
    fun sizeTextSwitchesUnitAt1024() {
        assertEquals("1023 B", CommonUtils.byteCountToDisplaySize(1023))
        assertEquals("1.0 KB", CommonUtils.byteCountToDisplaySize(1024))
        // 1024 × 1024 × 3 / 2 = 1,572,864 bytes, shown with one decimal as 1.5 MB.
        assertEquals("1.5 MB", CommonUtils.byteCountToDisplaySize(1024L * 1024 * 3 / 2))
    }

    @Test
    fun availableSizeOfAMissingPathIsZero() {
        assertEquals(0L, CommonUtils.getAvailableSize("/no/such/dir"))
        // A null path gives 0, the same as a path that does not exist.
        assertEquals(0L, CommonUtils.getAvailableSize(null))
    }
}
