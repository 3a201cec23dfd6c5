/*
 * Each getter runs its intent lookup inside read, which catches any RuntimeException from the
 * lookup, logs a warning naming the key and returns that getter's default; a null intent reaches
 * the same default through the safe call, without a log.
 */
package com.velvatra.common.utils

import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

/**
 * Reads extras from an intent another app may have sent: a missing intent or a bad extra
 * (BadParcelableException and the like) gives the default instead of a crash.
 */
object IntentExtras {
    private const val TAG = "IntentExtras"

    /**
     * Being inline, the block runs in the caller's frame; only RuntimeException is caught, so
     * Errors still propagate.
     */
    private inline fun <T> read(key: String?, default: T, block: () -> T): T = try {
        block()
    } catch (e: RuntimeException) {
        LogUtils.w(TAG, "read extra $key failed: ${e.message}")
        default
    }

    @JvmStatic
    fun getStringExtra(intent: Intent?, key: String?): String? = read(key, null) { intent?.getStringExtra(key) }

    /**
     * The default serves twice: getIntExtra returns it for a missing key, and the elvis returns it
     * for a null intent, so a null intent with default 5 gives 5.
     */
    @JvmStatic
    fun getIntExtra(intent: Intent?, key: String?, default: Int): Int =
        read(key, default) { intent?.getIntExtra(key, default) ?: default }

    @JvmStatic
    fun getBooleanExtra(intent: Intent?, key: String?, default: Boolean): Boolean =
        read(key, default) { intent?.getBooleanExtra(key, default) ?: default }

    @JvmStatic
    fun getStringArrayListExtra(intent: Intent?, key: String?): ArrayList<String>? =
        read(key, null) { intent?.getStringArrayListExtra(key) }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getSerializableExtra(intent: Intent?, key: String?): Serializable? = read(key, null) { intent?.getSerializableExtra(key) }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getParcelableExtra(intent: Intent?, key: String?): Parcelable? = read(key, null) { intent?.getParcelableExtra(key) }
}
