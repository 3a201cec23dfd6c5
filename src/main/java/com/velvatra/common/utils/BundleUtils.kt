@file:JvmName("BundleUtils")

package com.velvatra.common.utils

import android.os.Bundle

fun Bundle.getBooleanOrNull(key: String): Boolean? {
    // containsKey separates an absent key from a stored false or 0.
    return if (containsKey(key)) getBoolean(key) else null
}

fun Bundle.getLongOrNull(key: String): Long? {
    return if (containsKey(key)) getLong(key) else null
}
