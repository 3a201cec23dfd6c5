package com.oplus.interconnect.share.sdk.logger

/**
 * Where the share SDK's log entries go; SdkLogger adds its tag prefix before handing them on.
 */
interface Logger {
    fun log(level: Level, tag: String, msg: String)

    enum class Level {
        DEBUG, INFO, WARNING, ERROR
    }
}
