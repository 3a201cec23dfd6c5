/*
 * Wraps Object.wait and notify on a shared lock object. notify wakes at most one waiting thread
 * and is not remembered, so a releaseLock that comes before waitLock starts waiting leaves the
 * waiter sleeping until its timeout.
 */
package app.threads

import com.velvatra.common.utils.LogUtils

object LockUtils {
    @JvmStatic
    fun releaseLock(lock: Any) {
        runCatching {
            synchronized(lock) {
                (lock as java.lang.Object).notify()
            }
        }.onFailure {
            LogUtils.errorWithTagAndThrowable("LockUtils", "releaseLock exception", it)
        }
    }

    /**
     * timeout is in milliseconds, and 0 waits until notified.
     */
    @JvmStatic
    fun waitLock(lock: Any, timeout: Long) {
        // A thread that is already interrupted returns at once without waiting.
        if (!Thread.currentThread().isInterrupted) {
            runCatching {
                synchronized(lock) {
                    (lock as java.lang.Object).wait(timeout)
                }
            }.onFailure {
                // Sets the interrupt flag again, since wait clears it, so callers can still see
                // the interruption.
                if (it is InterruptedException) Thread.currentThread().interrupt()
                LogUtils.errorWithTagAndThrowable("LockUtils", "waitLock exception", it);
            }
        }
    }
}
