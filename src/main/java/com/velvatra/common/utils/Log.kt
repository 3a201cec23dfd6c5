/*
 * Every call here is passed on unchanged to the matching LogUtils method, so the tags gain its
 * prefix and empty messages get its placeholder.
 */
package com.velvatra.common.utils

/**
 * Short log calls of some files; they go to [LogUtils].
 */
object Log {
    @JvmStatic
    fun d(tag: String?, msg: String?) = LogUtils.d(tag, msg)

    @JvmStatic
    fun i(tag: String?, msg: String?) = LogUtils.i(tag, msg)

    @JvmStatic
    fun w(tag: String?, msg: String?) = LogUtils.w(tag, msg)

    @JvmStatic
    fun w(tag: String?, msg: String?, tr: Throwable?) = LogUtils.w(tag, msg, tr)

    @JvmStatic
    fun e(tag: String?, msg: String?) = LogUtils.e(tag, msg)

    @JvmStatic
    fun e(tag: String?, msg: String?, tr: Throwable?) = LogUtils.e(tag, msg, tr)

    /**
     * debug is only a second name for d.
     */
    @JvmStatic
    fun debug(tag: String?, msg: String?) = LogUtils.d(tag, msg)
}
