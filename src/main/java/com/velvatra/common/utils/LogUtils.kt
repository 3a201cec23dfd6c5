/*
 * Every logging method ends in one android.util.Log call. Its tag is the prefix followed by the
 * given tag, and a null tag adds nothing. Its message passes through text. The long-named methods
 * only forward to v, d, i, w or e, and the one-argument forms pass a null tag. extractQuery stands
 * apart from logging: it splits text on question marks.
 */
package com.velvatra.common.utils

import android.util.Log

/**
 * The log facade most files call: the same "FileManager::" tags and placeholder for empty
 * messages as FileManagerLog, with the short d/i/w/e/v forms as well.
 */
object LogUtils {
    private const val PREFIX = "FileManager::"

    /**
     * Null and "" both become the placeholder, so the logged message is never blank.
     */
    private fun text(msg: String?): String = if (msg.isNullOrEmpty()) "null or empty" else msg

    @JvmStatic
    fun extractQuery(text: String?): String? {
        if (text.isNullOrEmpty()) return text
        val split = text.split("?").filter { it.isNotEmpty() || false }
        // The second non-empty piece is returned, so "a?b?c" gives "b" and "a??b" gives "b". With
        // fewer than two pieces, as for "?q" or "abc", the whole text comes back.
        return if (split.size > 1) split[1] else text
    }

    @JvmStatic
    fun v(tag: String?, msg: String?) {
        Log.v(PREFIX + tag.orEmpty(), text(msg))
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(PREFIX + tag.orEmpty(), text(msg))
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        Log.i(PREFIX + tag.orEmpty(), text(msg))
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        Log.w(PREFIX + tag.orEmpty(), text(msg))
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(PREFIX + tag.orEmpty(), text(msg))
    }

    @JvmStatic
    fun e(tag: String?, msg: String?, tr: Throwable?) {
        Log.e(PREFIX + tag.orEmpty(), text(msg), tr)
    }

    @JvmStatic
    fun w(tag: String?, msg: String?, tr: Throwable?) {
        Log.w(PREFIX + tag.orEmpty(), text(msg), tr)
    }

    /**
     * These log with a null tag, so their tag is just the prefix.
     */
    @JvmStatic
    fun verbose(msg: String?) = v(null, msg)

    @JvmStatic
    fun debug(msg: String?) = d(null, msg)

    @JvmStatic
    fun warn(msg: String?) = w(null, msg)

    @JvmStatic
    fun error(msg: String?) = e(null, msg)

    @JvmStatic
    fun debug(tag: String?, msg: String?) = d(tag, msg)

    @JvmStatic
    fun info(tag: String?, msg: String?) = i(tag, msg)

    @JvmStatic
    fun error(tag: String?, msg: String?) = e(tag, msg)

    @JvmStatic
    fun verboseWithTag(tag: String?, msg: String?) = v(tag, msg)

    @JvmStatic
    fun debugWithTag(tag: String?, msg: String?) = d(tag, msg)

    @JvmStatic
    fun warnWithTag(tag: String?, msg: String?) = w(tag, msg)

    @JvmStatic
    fun wTag(tag: String?, msg: String?) = w(tag, msg)

    @JvmStatic
    fun errorWithTag(tag: String?, msg: String?) = e(tag, msg)

    @JvmStatic
    fun warnWithTagAndThrowable(tag: String?, msg: String?, tr: Throwable?) = w(tag, msg, tr)

    @JvmStatic
    fun errorWithTagAndThrowable(tag: String?, msg: String?, tr: Throwable?) = e(tag, msg, tr)
}
