package com.velvatra.common.utils

import android.os.Bundle

/**
 * Makes the Bundle a provider call answers with.
 */
object BundleUtils2 {
    @JvmStatic
    fun createBundle(): Bundle = Bundle()
}
