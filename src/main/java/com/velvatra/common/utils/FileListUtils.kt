package com.velvatra.common.utils

/**
 * Helpers for the folder lists a category item carries (MainCategoryItem.extraPaths).
 */
object FileListUtils {
    /**
     * The folders with [dir] added at the end when it is not among them yet; a null [dir] leaves
     * them as they are.
     */
    @JvmStatic
    fun updateDirs(dirs: Array<String>, dir: String?): Array<String> =
        if (dir == null || dirs.contains(dir)) dirs else dirs + dir
}
