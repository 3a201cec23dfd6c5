package transfer

import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the copies and moves the file service is running, entered when one starts and left
 * when it ends.
 */
object TransferGuard {
    private val running = AtomicInteger(0)

    @JvmStatic
    fun enter() {
        running.incrementAndGet()
    }

    @JvmStatic
    fun exit() {
        running.updateAndGet { if (it > 0) it - 1 else 0 }
    }
}
