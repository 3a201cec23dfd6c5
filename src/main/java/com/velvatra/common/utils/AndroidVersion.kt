package com.velvatra.common.utils

import android.os.Build

/**
 * Platform level checks. The "Os" checks compare the Android API level; a plain Android build
 * has no vendor OS 16, so isAtLeastOs16 is false.
 */
object AndroidVersion {
    @JvmStatic
    fun isSdkAtLeast30(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @JvmStatic
    fun isSdkAtLeast33(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    @JvmStatic
    fun isAndroidR(): Boolean = Build.VERSION.SDK_INT == Build.VERSION_CODES.R

    @JvmStatic
    fun isOsAtLeast23(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @JvmStatic
    fun isOsAtLeast26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @JvmStatic
    fun isOsAtLeast27(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1

    @JvmStatic
    fun isOsAtLeast33(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    @JvmStatic
    fun isAtLeastOs16(): Boolean = false
}
