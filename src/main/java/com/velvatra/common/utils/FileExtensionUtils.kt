/*
 * Keeps a fixed list of dotted file extensions and checks whether a path ends in one of them.
 * hasSupportedExtension takes the text from the path's last dot and compares it with each array
 * entry in turn.
 */
package com.velvatra.common.utils

object FileExtensionUtils {
    @JvmField
    val supportedExtensions = arrayOf(
        ".dot",
        ".wps",
        ".wpt",
        ".dotx",
        ".docm",
        ".dotm",
        ".rtf",
        ".xlt",
        ".et",
        ".ett",
        ".xltx",
        ".csv",
        ".xlsm",
        ".xltm",
        ".xlsb",
        ".ppsm",
        ".pot",
        ".potx",
        ".pps",
        ".ppsx",
        ".dps",
        ".dpt",
        ".pptm",
        ".potm",
        ".log",
        ".lrc",
        ".c",
        ".cpp",
        ".h",
        ".js",
        ".asm",
        ".s",
        ".java",
        ".asp",
        ".bat",
        ".bas",
        ".prg",
        ".cmd",
        ".xml",
        ".htm",
        ".chm",
        ".mht",
        ".mhtml",
        ".mhtm",
        ".svg",
        ".mm",
        ".py",
        ".c",
        ".cpp",
        ".h",
        ".js",
        ".asm",
        ".s",
        ".java",
        ".asp",
        ".htm",
        ".chm",
        ".mht",
        ".mhtml",
        ".mhtm",
        ".html",
    )

    @JvmStatic
    fun hasSupportedExtension(path: String): Boolean {
        // A name with no dot (-1) fails this test, and so does a dot only at index 0 as in ".log".
        // A dot inside a directory name, as in "dir.x/file", gives ".x/file", which matches no
        // entry.
        if (path.lastIndexOf(".") > 0) {
            // The extension runs from the last dot, so "a.b.log" gives ".log";
            // matching is exact and case-sensitive.
            val extension = path.subSequence(path.lastIndexOf("."), path.length)
            for (element in supportedExtensions) {
                if (extension == element) return true
            }
        }
        // Reached when there is no usable dot or when no entry matched.
        return false
    }
}
