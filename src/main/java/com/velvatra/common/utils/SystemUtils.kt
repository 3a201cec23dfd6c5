package com.velvatra.common.utils

import android.os.Build

object SystemUtils {
    /** The system the older private safe runs on: Android 11 or earlier. */
    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
}
