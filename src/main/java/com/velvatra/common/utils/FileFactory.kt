package com.velvatra.common.utils

import java.io.File

/**
 * Makes the File objects of paths, in one place.
 */
object FileFactory {
    @JvmStatic
    fun newFile(path: String): File = File(path)

    @JvmStatic
    fun newChildFile(parent: File, child: String): File = File(parent, child)
}
