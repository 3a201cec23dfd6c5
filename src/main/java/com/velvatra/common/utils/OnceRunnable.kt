/*
 * Runs the wrapped action on the first run() only; ran is set first, so reentrant calls skip.
 */
package com.velvatra.common.utils

/**
 * @Description 只执行一次的Runnable
 */
class OnceRunnable(private val action: Runnable) : Runnable {
    var ran = false
    override fun run() {
        if (!ran) {
            ran = true
            action.run()
        }
    }
}
