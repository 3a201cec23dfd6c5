/*
 * Works out which folder a file browser opens in, and its title, from an Intent's extras.
 * resolveCurrentPath falls back to the internal storage root in several cases: the path is
 * missing, it contains a ".." segment, it is hidden while hidden files are off, or it does not
 * exist. An existing file resolves to its parent folder, and results pass through normalizePath.
 * resolveTitle prefers a string resource id to a plain title extra, then falls back to the "all
 * files" string.
 */
package com.oplus.filebrowser

import android.content.Intent
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.StringResourceUtils
import java.io.File

class FileBrowserPathResolver(private val activity: FileBrowserActivity) {

    companion object

    fun resolveCurrentPath(intent: Intent): String {
        // Lazy, so the storage root is looked up only when a fallback branch actually returns it.
        val defalutPath by lazy { VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) }
        val currentPath = IntentUtils.getStringExtra(intent, "CurrentDir")
        FileManagerLog.debugWithTag("FileBrowserActivityCompanion", "currentPath = $currentPath")
        if (currentPath.isNullOrEmpty()) {
            FileManagerLog.info("FileBrowserActivityCompanion", "null path, use root path")
            return defalutPath
        }
        // Any path containing "../" or ending with a ".." segment falls back to the internal
        // storage root, for example "/a/../b" or "/a/..".
        if (currentPath.contains("../") || currentPath.endsWith("/..") || currentPath == "..") {
            FileManagerLog.info("FileBrowserActivityCompanion", "Illegal characters, use root path")
            return defalutPath
        }
        // Hidden paths are rejected only when getShowHiddenFiles() returns false.
        if (FileDisplayHelper.getShowHiddenFiles() == false && FileDisplayHelper.isHiddenPath(currentPath)) {
            FileManagerLog.info("FileBrowserActivityCompanion", "not allow show hide dir, use root path")
            return defalutPath
        }
        val currentFile = toFile(currentPath)
        return if (currentFile.exists()) {
            if (currentFile.isDirectory) {
                FileManagerLog.debugWithTag("FileBrowserActivityCompanion", "currentPath is isDirectory, just return self")
                normalizePath(currentFile.absolutePath)
            } else {
                // A path with no parent component, such as a bare name like "a.txt", gives a null
                // parent and falls back to the root.
                var parent = currentFile.parent?.let { normalizePath(it) }
                FileManagerLog.debugWithTag("FileBrowserActivityCompanion", "currentPath is file, parent = $parent")
                if (parent == null) {
                    parent = defalutPath
                }
                parent
            }
        } else {
            FileManagerLog.errorWithTag("FileBrowserActivityCompanion", "file not exists, back root path")
            defalutPath
        }
    }

    fun resolveTitle(intent: Intent): String {
        val titleByRes = IntentUtils.getIntExtra(intent, "TITLE_RES_ID", -1)
        // Only positive ids count as resources, so the default -1 and 0 both fall through to the
        // "TITLE" extra.
        val title = if (titleByRes > 0) {
            StringResourceUtils.getStringSafely(activity, titleByRes)
        } else {
            IntentUtils.getStringExtra(intent, "TITLE")
        }
        // A null or empty title from either source gives the "all files" string.
        return if (title.isNullOrEmpty()) activity.resources.getString(StringRes.string_all_files) else title
    }

    /**
     * The Regex is turned into a string through its pattern, so the prefix tested is
     * "storage/emulated/". For example, "storage/emulated/0/DCIM" becomes
     * "/storage/emulated/0/DCIM", and paths that already start with "/" come back unchanged.
     */
    fun normalizePath(filePath: String): String {
        val seperator = Regex(File.separator)
        return if (filePath.startsWith("storage" + seperator + "emulated" + seperator)) {
            "$seperator$filePath"
        } else {
            filePath
        }
    }

    fun toFile(filename: String?) = File(filename)

}
