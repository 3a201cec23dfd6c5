package com.velvatra.common.fileutils

import java.io.File

object FileAccessHelper {

    /** Whether the path exists and this app may read it. */
    @JvmStatic
    fun canAccess(path: String): Boolean {
        val file = File(path)
        return file.exists() && file.canRead()
    }
}
