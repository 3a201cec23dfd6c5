package com.velvatra.thumbnail.appicon

/**
 * The model of an installer package's icon: the apk's path.
 */
data class AppIconThumbnail(val path: String)
