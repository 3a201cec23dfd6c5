/*
 * Tests the application base class with a subclass that records each version-code change it is
 * told of, and with an activity marked for a transparent gesture button. One test checks that the
 * change hook fires once per new version code; the other checks that low-memory handling leaves
 * the gesture setting in force for activities opened afterwards.
 */
package com.ixlalor.lib.app

import android.app.Activity
import android.provider.Settings
import app.annotation.GestureTransparent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class RecordingApplication : GestureBarApplication() {
    val codeChanges = mutableListOf<Pair<Int, Int>>()

    override fun onCodeChanged(previousVersionCode: Int, currentVersionCode: Int) {
        codeChanges.add(previousVersionCode to currentVersionCode)
    }
}

@GestureTransparent(transparentGestureButton = true)
class TransparentBarActivity : Activity()

@RunWith(RobolectricTestRunner::class)
@Config(application = RecordingApplication::class)
class GestureBarApplicationTest {
    @Test
    fun codeChangeHookRunsOncePerNewVersion() {
        val app = RuntimeEnvironment.getApplication() as RecordingApplication
        // The application already ran onCreate when Robolectric set it up, and clearing drops
        // anything recorded then.
        app.codeChanges.clear()
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 7
        app.onCreate()
        app.onCreate()
        // Only the first onCreate sees a new code, reported as 0 to 7; the second sees 7 again and
        // records nothing.
        assertEquals(listOf(0 to 7), app.codeChanges)
    }

    @Test
    fun activitiesOpenedAfterLowMemoryStillGetTheTransparentGestureBar() {
        val app = RuntimeEnvironment.getApplication() as RecordingApplication
        Settings.Secure.putInt(app.contentResolver, "navigation_mode", 2)
        // The low-memory callback runs before the activity is built, so the flag check covers an
        // activity opened after it.
        app.onLowMemory()
        val activity = Robolectric.buildActivity(TransparentBarActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        assertTrue((activity.window.decorView.systemUiVisibility and 512) != 0)
    }
}
