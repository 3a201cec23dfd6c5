package com.velvatra.common.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.oplus.anim.EffectiveAnimationView

/**
 * Close resource safely.
 */
fun closeQuietly(closeable: AutoCloseable?) {
    try {
        // A null argument does nothing. Exceptions from close() are swallowed, but Errors still
        // propagate.
        closeable?.close()
    } catch (ignored: Exception) {
        // ignore
    }
}

/**
 * Release the animation view and clear its drawable, ignoring any error.
 */
fun EffectiveAnimationView.releaseAnimation() {
    try {
        l()
        setImageDrawable(null)
    } catch (ignored: Exception) {
        // ignore
    }
}

/**
 * Check if context is destroyed.
 */
fun Context.isContextDestroyed(): Boolean {
    if (this is Activity) {
        // Non-Activity contexts, such as Application or Service, are never reported as destroyed.
        return isFinishing || isDestroyed
    }
    return false
}

/**
 * Check if activity is destroyed.
 */
fun Activity.isActivityDestroyed(): Boolean {
    return isFinishing || isDestroyed
}

/**
 * Safely register broadcast receiver (handles Android 13+ export flags).
 */
@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver?,
    filter: IntentFilter,
    exported: Boolean = true
): Intent? {
    // From API 33 the export flag must be passed explicitly. Older releases take no flag, so
    // exported is ignored there. A null receiver only reads the current sticky Intent.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(
            receiver,
            filter,
            if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
        )
    } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        registerReceiver(receiver, filter)
    }
}
