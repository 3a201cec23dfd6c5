package com.velvatra.common.utils

import java.io.File

/** Times read from the file system. */
object FileTimeHelper {
    /** The last-modified time (ms) of the file at [path]; null when there is no such file. */
    @JvmStatic
    fun getFileTimeMillis(path: String?): Long? {
        val file = File(path ?: return null)
        return if (file.exists()) file.lastModified() else null
    }
}
