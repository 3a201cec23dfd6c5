/*
 * Runs ActionNotifier subclasses against a lifecycle owner and a recorder of callbacks. run() does
 * the file work and sends steps with notifyAction, sendDelayed and postResult. Those steps reach
 * the ActionCallback through the main looper. finish() first waits for run() to end and then
 * advances that looper, so delayed steps are delivered before the test asserts. The second test
 * shows that destroying the owner cancels the action and silences every later step and the final
 * result.
 */
package app.fileaction

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.filelist2.ActionCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActionNotifierTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The owner starts RESUMED; the second test moves it to DESTROYED while the action is still
     * working.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * Keeps each onNotify code and data in arrival order, and the last onActionDone result; done
     * stays null if onActionDone is never called.
     */
    private class Recorder : ActionCallback {
        val steps = mutableListOf<Pair<Int, Any?>>()
        var done: Boolean? = null
        override fun onNotify(code: Int, data: Any?) {
            steps.add(code to data)
        }
        override fun onActionDone(result: Boolean, data: Any?) {
            done = result
        }
    }

    /**
     * Polls isRunning until the background run() returns, then advances the main looper by one
     * second, enough for the 300 ms postResult to arrive.
     */
    private fun finish(action: ActionNotifier) {
        while (action.isRunning()) Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun actionWorksOffTheMainThreadAndAWithdrawnDelayedStepNeverArrives() {
        val target = File(tmp.root, "made")
        val action = object : ActionNotifier(Owner()) {
            override fun run(): Boolean {
                // The progress dialog is posted late and withdrawn when the work ends first.
                sendDelayed(-2000, "progress", 200L)
                val made = target.mkdir()
                // Removing -2000 before its 200 ms delay lapses means it never reaches the
                // recorder, as the steps assertion below shows.
                removeMessage(-2000)
                notifyAction(-1000, target.path)
                postResult(7, "late", 300L)
                return made
            }
        }
        val recorder = Recorder()
        action.execute(recorder)
        finish(action)

        assertTrue(target.isDirectory)
        assertEquals(listOf(-1000 to target.path, 7 to "late"), recorder.steps)
        assertEquals(true, recorder.done)
    }

    @Test
    fun destroyedScreenCancelsTheActionAndHearsNothing() {
        val owner = Owner()
        // Holds run() until the owner is destroyed, so the cancel happens while the action is
        // still in progress.
        val gate = CountDownLatch(1)
        val action = object : ActionNotifier(owner) {
            override fun run(): Boolean {
                gate.await()
                notifyAction(-1000)
                return true
            }
        }
        val recorder = Recorder()
        action.execute(recorder)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        gate.countDown()
        finish(action)

        assertTrue(action.isCancelled())
        // Neither the notifyAction sent after the cancel nor the true returned by run() reaches
        // the callback.
        assertTrue(recorder.steps.isEmpty())
        assertNull(recorder.done)
    }
}
