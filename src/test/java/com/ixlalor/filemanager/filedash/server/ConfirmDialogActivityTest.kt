/*
 * Tests that ConfirmDialogActivity answers a client's connection request over EventBus. Accepting
 * posts a connected ConnectionState; a dialog left unanswered posts a refusal once 15 s of looper
 * time have passed. Both activities report to one ConnectionAnswers, so the list holds both
 * answers in the order they were posted.
 */
package com.ixlalor.filemanager.filedash.server

import android.content.Intent
import android.os.Looper
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Records each ConnectionState's connected flag as it is posted, so one list shows both answers in
 * order.
 */
class ConnectionAnswers {
    val answers = mutableListOf<Boolean>()
    @Subscribe fun onAnswer(state: ConnectionState) { answers += state.connected }
}

@RunWith(RobolectricTestRunner::class)
class ConfirmDialogActivityTest {


    @Test
    fun acceptingTheClientAnswersConnectedAndTheSilentRequestIsRefusedOnTimeout() {
        val app = RuntimeEnvironment.getApplication()
        // Registered before the first dialog so that no answer is missed; unregistered in finally
        // because the default bus is process-wide.
        val listener = ConnectionAnswers().also { EventBus.getDefault().register(it) }
        try {
            // As the file service asks when a client knocks.
            val intent = Intent(app, ConfirmDialogActivity::class.java).putExtra("dialog_title", "Ann's phone")
            val controller = Robolectric.buildActivity(ConfirmDialogActivity::class.java, intent).setup()
            val asked = controller.get()
            findByText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.client_request_accept))!!
                .performClick()
            // 300 ms of looper time lets work delayed after the click run; exactly one answer,
            // true, must then be recorded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(listOf(true), listener.answers)
            assertTrue(asked.isFinishing)
            controller.destroy()

            // The same intent again, with no click: after 15 s of looper time the second answer
            // must be false and the dialog must be finishing.
            val silent = Robolectric.buildActivity(ConfirmDialogActivity::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            assertEquals(listOf(true, false), listener.answers)
            assertTrue(silent.isFinishing)
        } finally {
            EventBus.getDefault().unregister(listener)
        }
    }
}
