/*
 * Holds one app's package name, its ordering value and its on/off switch.
 */
package com.oplus.filemanager.bean

import androidx.annotation.Keep

@Keep
data class SuperAppBean(
    var packageName: String,
    val order: Int,
    val switchStatus: Boolean
)
