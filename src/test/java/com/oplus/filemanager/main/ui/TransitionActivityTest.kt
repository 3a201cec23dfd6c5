/*
 * Covers two launches of the transition activity. A default intent should end in
 * RecycleBinActivity with a title resolved from a resource id, and the EXTERNAL_APP action should
 * end in SuperAppActivity with the same action. The recycle bin hand-off is not queued when
 * setup() returns, so that test polls. The other test reads the started intent right away. Koin is
 * stopped after each test.
 */
package com.oplus.filemanager.main.ui

import android.content.Intent
import android.os.Looper
import com.velvatra.recyclebin.ui.RecycleBinActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** TransitionActivity: the recycle bin entry (no password set) and the remote-file entry. */
@RunWith(RobolectricTestRunner::class)
class TransitionActivityTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun withoutAPrivacyPasswordItOpensTheRecycleBinAndCloses() {
        val activity = Robolectric.buildActivity(TransitionActivity::class.java).setup().get()

        // Idles the main looper and polls every 20 ms for up to 10 seconds. A null at the deadline
        // fails assertNotNull below.
        var started: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(activity).nextStartedActivity
            if (started == null) Thread.sleep(20)
        }
        assertNotNull("nothing started", started)
        assertEquals(RecycleBinActivity::class.java.name, started!!.component!!.className)
        // TITLE must equal the string whose resource id travels in TITLE_RES_ID. A missing id
        // extra falls back to 0, which is not a valid resource id.
        assertEquals(activity.getString(started.getIntExtra("TITLE_RES_ID", 0)), started.getStringExtra("TITLE"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theExternalAppActionOnAPhoneOpensTheRemoteFileScreen() {
        // setPackage ties the intent to this application's package. The same action string is
        // expected on the intent the activity starts.
        val intent = Intent("oplus.intent.action.filemanager.EXTERNAL_APP")
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        val activity = Robolectric.buildActivity(TransitionActivity::class.java, intent).setup().get()

        val started = shadowOf(activity).nextStartedActivity
        // The expected class is compared by its name as a string.
        assertEquals("com.velvatra.superapp.ui.superapp.SuperAppActivity", started.component!!.className)
        assertEquals("oplus.intent.action.filemanager.EXTERNAL_APP", started.action)
        assertTrue(activity.isFinishing)
    }
}
