/*
 * Drives a single-thread PriorityExecutor whose queue is a PriorityBlockingQueue. Work is
 * submitted as DefaultPriorityTask or plain NamedRunnable, and the executor reports each task's
 * key. In the first test a blocker holds the thread while a LOW task and then a HIGH task wait,
 * and the HIGH task must run first. The second test checks that a plain NamedRunnable is wrapped
 * into a DefaultPriorityTask and that its callback gets a key ending in its name. Any other
 * Runnable is refused with null.
 */
package app.threads

import com.velvatra.common.thread.ThreadPriority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PriorityExecutorTest {

    @Test
    fun queuedTasksRunByPriorityAndReportTheirKey() {
        val executor = PriorityExecutor(ThreadPoolConfig(1, 1, 1L), BaseThreadFactory(), PriorityBlockingQueue(8))
        val gate = CountDownLatch(1)
        val done = CountDownLatch(3)
        val order = Collections.synchronizedList(ArrayList<String>())
        val removed = Collections.synchronizedList(ArrayList<String>())
        val listener = object : TaskKeyListener {
            override fun removeTask(key: String) {
                removed.add(key)
            }
        }
        // Wraps the body in a NamedRunnable tagged with its name, leaves the two middle arguments
        // null and sets the priority before submitting.
        fun task(tag: String, priority: ThreadPriority, body: () -> Unit) =
            DefaultPriorityTask(NamedRunnable(Runnable { body() }, tag), null, null, listener).apply {
                this.priority = priority
            }

        // The first task holds the only thread, so the next two wait in the queue.
        executor.submit(task("blocker", ThreadPriority.HIGH) { gate.await(); order.add("blocker"); done.countDown() })
        val low = task("low", ThreadPriority.LOW) { order.add("low"); done.countDown() }
        val high = task("high", ThreadPriority.HIGH) { order.add("high"); done.countDown() }
        executor.submit(low)
        executor.submit(high)
        // The blocker is released only after both tasks are queued, so their run order depends on
        // priority and not on submission order.
        gate.countDown()

        assertTrue(done.await(5, TimeUnit.SECONDS))
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        // high runs before low even though it was submitted after it.
        assertEquals(listOf("blocker", "high", "low"), order)
        // removeTask receives each queued task's taskId; containsAll also allows further keys,
        // such as the blocker's.
        assertTrue(removed.containsAll(listOf(low.taskId, high.taskId)))
    }

    @Test
    fun aPlainNamedRunnableIsWrappedAndItsCallbackGetsTheKey() {
        val executor = PriorityExecutor(ThreadPoolConfig(1, 1, 1L), BaseThreadFactory(), PriorityBlockingQueue(8))
        val keys = CountDownLatch(1)
        var key: String? = null
        // The trailing lambda is the NamedRunnable's key callback; it records the key and opens
        // the latch.
        val future = executor.submit(NamedRunnable(Runnable { }, "scan") { key = it; keys.countDown() })
        assertTrue(future is DefaultPriorityTask)
        assertTrue(keys.await(5, TimeUnit.SECONDS))
        // Only the suffix is checked, so whatever comes before "scan" in the key may vary.
        assertTrue(key!!.endsWith("scan"))
        // Anything but a NamedRunnable is refused.
        assertEquals(null, executor.submit(Runnable { }))
        executor.shutdown()
    }
}
