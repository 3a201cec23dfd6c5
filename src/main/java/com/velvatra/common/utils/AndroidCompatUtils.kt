package com.velvatra.common.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View

/** Platform calls that differ between versions, and checks before touching a screen. */
object AndroidCompatUtils {
    private const val TAG = "AndroidCompatUtils"

    /** True for no context, or for a context of a screen that is finishing or destroyed. */
    @JvmStatic
    fun isContextDestroyed(context: Context?): Boolean {
        var current = context ?: return true
        while (current !is Activity && current is ContextWrapper) {
            current = current.baseContext ?: return false
        }
        return current is Activity && (current.isFinishing || current.isDestroyed)
    }

    @JvmStatic
    fun isActivityDestroyed(context: Context?): Boolean = isContextDestroyed(context)

    @JvmStatic
    fun closeQuietly(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "closeQuietly: ${e.message}")
        }
    }

    /** Registers for broadcasts; [exported] lets other apps send them (flag needed from API 33). */
    @JvmStatic
    @JvmOverloads
    fun registerReceiverCompat(
        context: Context,
        receiver: BroadcastReceiver?,
        filter: IntentFilter,
        exported: Boolean = false
    ): Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
    } else {
        context.registerReceiver(receiver, filter)
    }

    @JvmStatic
    fun clearAnimation(view: View) {
        view.animate().cancel()
        view.clearAnimation()
    }
}
