package com.velvatra.common.utils

import android.content.Context
import android.util.Log
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import remotedevice.DeviceManager
import java.io.File
import org.koin.core.component.inject
import kotlin.text.Regex

object PathUtils {
    private const val LOG_TAG = "PathUtils"

    /**
     * Computed on first read and cached for the process. Lowercase "android" still matches
     * "Android/data" paths because isSameOrChildPath compares case-insensitively.
     */
    private val androidDataPathLazy = lazy {
        VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + File.separator + "android" + File.separator + "data"
    }

    private val obbPathLazy = lazy {
        VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + File.separator + "android" + File.separator + "obb"
    }

    @JvmStatic
    val androidDataPath: String
        get() = androidDataPathLazy.value

    @JvmStatic
    val obbPath: String
        get() = obbPathLazy.value

    /**
     * Check if the path is a remote MAC path.
     */
    @JvmStatic
    fun isRemoteMacPath(path: String): Boolean {
        return path.startsWith("/remote_mac")
    }

    /**
     * Convert UI path to SDK expected format:
     * - Removes the remote device prefix "/remote_mac"
     * - Returns "RECENT_USE_DIR" when the last path element is the recent usage directory
     *
     * @param inputPath The input UI path
     * @return Converted SDK path
     */
    @JvmStatic
    fun convertUiPathToSdkPath(inputPath: String): String {
        var path = inputPath

        // Remove remote device prefix "/remote_mac" from path
        if (path.startsWith("/remote_mac")) {
            // Drops exactly the 11 characters of "/remote_mac" and keeps the separator after it,
            // e.g. "/remote_mac/a/b" becomes "/a/b".
            path = path.substring(11)
        }

        // Split path by File.separator, dropping the leading empty elements
        val elements = path.split(Regex(File.separator))
        // Only leading empty elements are dropped. An empty or separator-only path leaves no
        // elements, and is returned as it is.
        val result = elements.dropWhile { it.isEmpty() }

        // Handle recent usage case
        if (result.lastOrNull().equals("RECENT_USE_DIR", ignoreCase = true)) {
            path = "RECENT_USE_DIR"
        }

        FileManagerLog.debugWithTag(
            LOG_TAG,
            "convertUIPathToSdkPath inputPath $inputPath, result: $path"
        )

        return path
    }

    @JvmStatic
    fun getCurrentRootPath(): String? {
        // Injection failures are logged and return null instead of propagating.
        val deviceManager = runCatching<DeviceManager> {
            Injector.inject<DeviceManager>().value
        }.onFailure { throwable ->
            FileManagerLog.errorWithTag("Injector", "inject has error:" + throwable.message)
        }.getOrNull() ?: return null
        val data = deviceManager.getRootDirInfo(null, true)
        Log.d("PathUtils", "getCurrentRootPath $data")
        return data.getPath()
    }

    @JvmStatic
    fun removeRootPrefix(context: Context, absolutePath: String): String {
        val rootPath = VolumeEnvironment.getInternalSdPath(context)
        // Every occurrence of root plus separator is removed, not only a leading one. The bare
        // root path without a trailing separator is returned unchanged.
        return absolutePath.replace(rootPath + File.separator, "", ignoreCase = false)
    }

    /**
     * Check if the childPath is the same as or a nested sub-path of rootPath,
     * ignoring differences in trailing separators.
     */
    @JvmStatic
    private fun isSameOrChildPath(rootPath: String, childPath: String): Boolean {
        var root = rootPath
        // The added separator keeps "/x/data2" from counting as a child of "/x/data".
        if (!root.endsWith(File.separator)) {
            root += File.separator
        }
        return rootPath.equals(childPath, ignoreCase = true)
                || childPath.startsWith(root, ignoreCase = true)
    }

    /**
     * Check if the path is a DocumentUI path.
     */
    @JvmStatic
    fun isDocumentUiPath(path: String): Boolean {
        FileManagerLog.debugWithTag(LOG_TAG, "isDocumentUIPath path:$path")
        // Below API 30 no path is treated as a DocumentUI path.
        if (!VersionUtils.isSdkAtLeast30()) {
            FileManagerLog.warnWithTag(
                LOG_TAG,
                "isDocumentUIPath os version < R,path: $path"
            )
            return false
        }
        return isSameOrChildPath(androidDataPath, path) || isSameOrChildPath(obbPath, path)
    }
}
