package com.velvatra.common.controller

import androidx.activity.ComponentActivity

/**
 * Told which entry of the "more" popup (MoreItemController) was tapped, one callback per entry.
 */
interface MoreItemClickListener {
    /** Copy. */
    fun onActivityConfigured(activity: ComponentActivity)

    /** Compress. */
    fun onActivityStopped(activity: ComponentActivity)

    /** Decompress. */
    fun onActivitySaved(activity: ComponentActivity)

    /** Rename. */
    fun onActivityCreated(activity: ComponentActivity)

    /** Encryption. */
    fun createPresenter(activity: ComponentActivity)

    /** Details. */
    fun onDetailAction(activity: ComponentActivity)

    /** Open with. */
    fun onActivityResumed(activity: ComponentActivity)

    /** Cloud drive. */
    fun onActivityStarted(activity: ComponentActivity)

    /** Create shortcut. */
    fun onActivityDestroyed(activity: ComponentActivity)
}
