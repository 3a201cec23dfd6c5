/*
 * Runs blocks off or on the main thread, where the main thread is the Android main Looper's
 * thread. Off the main thread, runComputation and runIo run the block inline. On it, they block
 * the main thread with runBlocking while the block runs on the Default or IO dispatcher, then
 * return its result. runOnMainThread runs at once on the main thread, and otherwise launches the
 * block through GlobalScope and returns before it runs.
 */
package app.threads

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object ThreadUtils {
    @JvmStatic
    fun <T> runComputation(run: () -> T): T {
        return if (isNotMainThread()) {
            run()
        } else runBlocking(Dispatchers.Default) { run() }
    }

    @JvmStatic
    fun <T> runIo(run: () -> T): T {
        return if (isNotMainThread()) {
            run()
        } else runBlocking(Dispatchers.IO) { run() }
    }

    @JvmStatic
    fun isNotMainThread(): Boolean {
        return !isMainThread()
    }

    @JvmStatic
    fun isMainThread(): Boolean {
        return Thread.currentThread() == Looper.getMainLooper().thread
    }

    @JvmStatic
    fun runOnMainThread(run: Runnable) {
        if (isMainThread()) {
            run.run()
        } else {
            GlobalScope.launch(Dispatchers.Main) { run.run() }
        }
    }
}
