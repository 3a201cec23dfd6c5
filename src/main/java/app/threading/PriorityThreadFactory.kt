package app.threading

import callback.OneArgCallback
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * @Description  A ThreadFactory that creates threads with a priority between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY.</p>
 * If the passed in priority is not [Thread.MIN_PRIORITY,Thread.MAX_PRIORITY] then
 * the priority is set to either Thread.MIN_PRIORITY or Thread.MAX_PRIORITY, depending on what priority was below
 * or above the set priority bounds.</p>
 * @constructor Create priority threadfactory with given priority; each thread is named by [threadName] applied to an
 * incrementing counter
 */
class PriorityThreadFactory(
    private var priority: Int,
    private var threadName: OneArgCallback
): ThreadFactory {

    companion object {}

    init {
        // Out-of-range values are clamped, so 0 becomes MIN_PRIORITY and 15 becomes MAX_PRIORITY,
        // and setting the thread priority never throws.
        if (priority < Thread.MIN_PRIORITY) {
            priority = Thread.MIN_PRIORITY
        } else if (priority > Thread.MAX_PRIORITY) {
            priority = Thread.MAX_PRIORITY
        }
    }

    /**
     * Starts at 1, so the first thread is named threadName("1"). getAndIncrement gives each
     * concurrent caller its own number.
     */
    val threadCounter = AtomicInteger(1);


    override fun newThread(r: Runnable): Thread {
        // threadName must return a String; any other result throws ClassCastException here.
        val threadTag = threadName(threadCounter.getAndIncrement().toString()) as String
        val thread = Thread(r,threadTag)
        thread.priority = priority
        return thread
    }
}
