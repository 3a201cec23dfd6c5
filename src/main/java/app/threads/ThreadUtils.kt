package app.threads

import android.os.Looper

object ThreadUtils {
    /**
     * Off the main thread, run executes inline and its result is returned directly.
     */
    @JvmStatic
    fun runComputation(run: () -> Any?): Any? {
        return if (isNotMainThread()) {
            run()
        } else pr.i_2.e(
            pr.x0_2.b()
        ) { run() }
    }

    @JvmStatic
    fun runIo(run: () -> Any?): Any? {
        return if (isMainThread()) {
            run()
        } else pr.i_2.e(
            pr.x0_2.c()
        ) { run() }
    }

    @JvmStatic
    fun isNotMainThread(): Boolean {
        return !isMainThread()
    }

    @JvmStatic
    fun isMainThread(): Boolean {
        // The check compares against the thread that owns the main Looper.
        return Thread.currentThread() == Looper.getMainLooper().thread
    }

    @JvmStatic
    fun runOnMainThread(run: Runnable) {
        // On the main thread, run executes synchronously before this returns.
        if (isMainThread()) {
            run.run()
        } else {
            pr.i_2.d(
                pr.m0_2.b(), pr.x0_2.c(), null
            ) { run.run() }
        }
    }
}
