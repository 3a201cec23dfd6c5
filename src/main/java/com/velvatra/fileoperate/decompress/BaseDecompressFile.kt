package com.velvatra.fileoperate.decompress

import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem2
import java.io.File

abstract class BaseDecompressFile : FileItem2() {

    var decompressMode: Int = 0

    /**
     * For a folder of the archive: how many entries lie directly in it, held in [decompressMode],
     * which the preview's rows show.
     */
    var decompressSubCount: Int
        get() = decompressMode
        set(value) {
            decompressMode = value
        }

    /** The name the entry is extracted under in a destination folder: its path inside the archive. */
    val tempName: String?
        get() = path

    fun withPath(path: String): BaseDecompressFile {
        this.fileType = 2
        this.path = path
        normalizePath(true)
        return this
    }

    /**
     * 根据path重新设置Path、FileName、FileType
     */
    fun normalizePath(toChange: Boolean) {
        val mPath = path
        if (mPath != null) {
            // The pattern matches one backslash. For example, "a\b\c.zip" becomes "a/b/c.zip" when
            // File.separator is "/".
            val normalizedPath = mPath.replace("\\\\".toRegex(), File.separator)
            this.path = normalizedPath
            val paths: List<String> =
                normalizedPath.split(File.separator)
            if (paths.isNotEmpty()) {
                // A trailing separator leaves an empty last element. For "a/b/" the split is
                // ["a","b",""], so displayName is "b".
                for (i in paths.indices.reversed()) {
                    if (paths[i].isNotEmpty()) {
                        this.displayName = paths[i]
                        break
                    }
                }
            }
            if (toChange && !this.path!!.endsWith(File.separator)) {
                this.path = this.path + File.separator
            }
        }
        isDirectory = toChange
        // toChange forces type 2. Otherwise the type comes from the extension, falling back to 1
        // when there is no category.
        fileType =
            if (toChange) {
                2
            } else {
                FileTypeHelper.getFileType(
                    ApkFileUtils.getFileExtension(displayName) ?: ""
                )
            }
        FileManagerLog.debugWithTag(
            "BaseDecompressFile",
            "[$path]  [$displayName]"
        )
    }
}
