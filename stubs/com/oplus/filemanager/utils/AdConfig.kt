// Stands in for the ad switch and its server-side cloud config, which can't be had: ads are never enabled.
package com.oplus.filemanager.utils

fun isSwitchAndCloudConfigEnabled(default: Boolean): Boolean = false
