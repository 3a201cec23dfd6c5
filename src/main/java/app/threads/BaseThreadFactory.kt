/*
 * Names each new thread "BaseThreadFactory #n", with n counting up from 1 through an atomic
 * counter so concurrent calls never share a number.
 */
package app.threads

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class BaseThreadFactory() : ThreadFactory {
    private val mThreadCounter: AtomicInteger
    private var mNamePrefix = "BaseThreadFactory"

    init {
        mThreadCounter = AtomicInteger(1)
    }

    override fun newThread(r: Runnable): Thread {
        return Thread(r, "$mNamePrefix #${mThreadCounter.getAndIncrement()}")
    }
}
