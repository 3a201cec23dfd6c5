package com.velvatra.common.utils

/** A file's last modified and last access times, in milliseconds (0 when unknown). */
data class FileTimeData(val dateModified: Long, val dateAccess: Long)
