package com.velvatra.common.utils

import org.apache.commons.io.FilenameUtils
import java.io.File

/**
 * Pieces of file names.
 */
object FileNameUtils {
    /** The text after the last dot of the file name ("a/b.tar.GZ" gives "GZ"); null when there is none. */
    @JvmStatic
    fun getFileExtension(path: String?): String? {
        val name = path?.substringAfterLast('/') ?: return null
        val dot = name.lastIndexOf('.')
        return if (dot < 0 || dot == name.length - 1) null else name.substring(dot + 1)
    }

    /** The name a row shows: the name itself, empty when there is none. */
    @JvmStatic
    fun getDisplayName(name: String?): String = name ?: ""

    /** The file's name without its extension ("a.txt" gives "a"). */
    @JvmStatic
    fun getBaseName(file: File): String = FilenameUtils.getBaseName(file.name)

    /** The file's extension without the dot; empty when there is none. */
    @JvmStatic
    fun getExtension(file: File): String = FilenameUtils.getExtension(file.name)
}
