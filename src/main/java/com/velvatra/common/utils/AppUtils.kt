package com.velvatra.common.utils

import android.os.Build

object AppUtils {
    /**
     * The device's model name, reported with statistics events as the device name.
     */
    @JvmStatic
    fun getDevice(): String = Build.MODEL ?: ""
}
