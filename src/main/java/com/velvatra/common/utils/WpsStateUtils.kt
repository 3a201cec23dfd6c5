package com.velvatra.common.utils

/**
 * Whether the WPS document services (thumbnails, preview, opening in WPS) may be used. The
 * cloud white list can close them ("isWpsClose" 1); they are open until it does.
 */
object WpsStateUtils {
    @Volatile
    private var wpsClosed = false

    @JvmStatic
    fun setWpsClosed(closed: Boolean) {
        wpsClosed = closed
    }

    @JvmStatic
    fun isEnabled(): Boolean = !wpsClosed

    @JvmStatic
    fun isWpsPreviewSupported(): Boolean = !wpsClosed

    @JvmStatic
    fun isWpsEngEnabled(): Boolean = !wpsClosed
}
