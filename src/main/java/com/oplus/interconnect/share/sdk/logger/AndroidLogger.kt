/*
 * Sends SDK log messages to the Android system log, mapping each of the four Logger levels to the
 * matching android.util.Log priority.
 */
package com.oplus.interconnect.share.sdk.logger

class AndroidLogger : Logger {
    override fun log(level: Logger.Level, tag: String, msg: String) {
        android.util.Log.println(level.getPriority(), tag, msg)
    }

    private fun Logger.Level.getPriority() =
        when (this) {
            Logger.Level.DEBUG -> android.util.Log.DEBUG
            Logger.Level.INFO -> android.util.Log.INFO
            Logger.Level.WARNING -> android.util.Log.WARN
            Logger.Level.ERROR -> android.util.Log.ERROR
        }
}
