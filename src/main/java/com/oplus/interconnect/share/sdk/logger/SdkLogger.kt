/*
 * Wraps a Logger with a fixed tag and offers one method per level, all routed through the private
 * logger helper, which passes "empty" in place of a null message.
 */
package com.oplus.interconnect.share.sdk.logger

class SdkLogger private constructor(
    private val tag: String,
    private val logger: Logger,
) {
    fun error(msg: String?) {
        logger(msg, Logger.Level.ERROR)
    }

    fun error(
        msg: String?,
        tr: Throwable?,
    ) {
        // The throwable's message is appended directly after msg, and string templates render a
        // null msg or null message as "null".
        logger("$msg${tr?.message}", Logger.Level.ERROR)
    }

    fun debug(msg: String?) {
        logger(msg, Logger.Level.DEBUG)
    }

    fun info(msg: String?) {
        logger(msg, Logger.Level.INFO)
    }

    private fun logger(
        msg: String?,
        level: Logger.Level,
    ) {
        logger.log(level, tag, msg ?: "empty")
    }

    fun warning(msg: String?) {
        logger(msg, Logger.Level.WARNING)
    }

    fun warning(
        msg: String?,
        tr: Throwable?,
    ) {
        logger("$msg${tr?.message}", Logger.Level.WARNING)
    }

    /**
     * The constructor is private, so instances come only from getDefault.
     */
    companion object {
        /**
         * @param [tag] : user can pass shorter tag, will auto combine "INTER_SHARE.SDK." as prefix
         */
        @JvmStatic
        fun getDefault(
            tag: String,
            logger: Logger = AndroidLogger(),
        ) = SdkLogger("INTER_SHARE.SDK.$tag", logger)
    }
}
