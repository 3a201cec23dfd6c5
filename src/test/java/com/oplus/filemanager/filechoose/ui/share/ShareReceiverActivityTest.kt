package com.oplus.filemanager.filechoose.ui.share

import android.app.Application
import android.content.Intent
import com.oplus.filemanager.category.document.ui.startAppKoin
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tap-share receiver: an intent that resolves to no shared file opens nothing and closes the
 * activity (it has no screen of its own).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareReceiverActivityTest {

    @Before
    fun setUp() {
        startAppKoin()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun closesWhenTheShareCarriesNoFile() {
        val intent = Intent("com.oplus.interconnect.action.SHARED_DATA")
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()

        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
