package com.velvatra.common

import android.net.Uri
import android.provider.MediaStore
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileFactory
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KtAppUtils
import app.compat.StoragePathUtil
import java.io.File

object RecycleStore {
    private const val TAG = "RecycleStore"

    /**
     * 不区分大小写，最外层为对媒体库屏蔽，内部文件夹名字
     */
    internal const val RECYCLER_ROOT_PATH = ".FileManagerRecycler"

    internal const val RECYCLE_ROOT_VOLUME_NAME = "recycleroot"

    internal const val RECYCLE_FILE_VOLUME_NAME = "file"

    val authorityUri: Uri by lazy { Uri.parse("content://${buildAuthority()}") }

    /**
     * 文件管理回收站名,外置存储"Android/data/包名/files/"下
     */
    private const val EXTERNAL_RECYCLE_BIN_NAME = ".recycler"

    object RecycleUri {
        internal val internalRootUri by lazy { getRecycleRootUri(MediaStore.VOLUME_INTERNAL) }
        internal val internalFileUri by lazy { getFileUri(MediaStore.VOLUME_INTERNAL) }

        @JvmStatic
        fun getRecycleRootUri(volumeName: String): Uri {
            return buildRecycleRootUri(volumeName)
        }

        @JvmStatic
        fun getInternalFileUri(): Uri = internalFileUri

        @JvmStatic
        fun getFileUri(volumeName: String): Uri {
            return authorityUri.buildUpon().appendPath(volumeName).appendPath(RECYCLE_FILE_VOLUME_NAME)
                .build()
        }

        @JvmStatic
        private fun buildRecycleRootUri(volumeName: String): Uri {
            return authorityUri.buildUpon().appendPath(volumeName).appendPath(RECYCLE_ROOT_VOLUME_NAME).build()
        }

        /**
         * 解析uri的volume段
         */
        @JvmStatic
        internal fun getVolumeNameFromUri(uri: Uri): String? {
            // The volume is the first path segment, so a URI with no path gives null rather than
            // throwing.
            val pathSegments = uri.pathSegments ?: return null
            return if (pathSegments.size > 0) {
                pathSegments[0]
            } else {
                null
            }
        }

        @JvmStatic
        internal fun isInternalUri(uri: Uri): Boolean {
            return MediaStore.VOLUME_INTERNAL == getVolumeNameFromUri(uri)
        }

        @JvmStatic
        internal fun getMediaType(path: String, isDir: Boolean): Int {
            // Codes returned: 0 for an empty path or an unmapped type, 100 for a path that is
            // really a directory, and otherwise the category numbers labelled below.
            if (path.isEmpty()) {
                return 0
            }
            // A caller may pass isDir=false for a directory, so the disk is checked. A failure
            // here is only logged, and the type is then taken from the path alone.
            if (!isDir) {
                try {
                    val file = FileFactory.newFile(path)
                    if (file.isDirectory) {
                        return 100
                    }
                } catch (e: Throwable) {
                    FileManagerLog.warnWithTag(TAG, "extractMediaTypeByPath new File failed, err=$e")
                }
            }
            val mainType: Int = FileTypeHelper.getFileType(path)
            return when (mainType) {
                4 -> 1 // 图片
                8 -> 3 // 视频
                16 -> 2 // 音频
                32768, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 33554433 -> 4 // 文档
                64 -> 5 // 其他
                128, 536870912, 1073741824, 1342177280 -> 6 // 安装包
                else -> 0
            }
        }

        @JvmStatic
        internal fun getFileSize(path: String): Long {
            if (path.isEmpty()) {
                return 0
            }
            try {
                val file = FileFactory.newFile(path)
                // Returns the byte length for a regular file, -1 for a directory or a missing
                // path, and 0 for an empty path or when the check throws.
                return if (file.isFile) {
                    file.length()
                } else {
                    -1
                }
            } catch (e: Throwable) {
                FileManagerLog.warnWithTag(TAG, "getFileSize get size failed: $e")
                return 0
            }
        }

        /**
         * 文件夹分类要特殊处理
         */
        @JvmStatic
        internal fun isDirectoryCategory(path: String): Boolean {
            return 1610612736 == FileTypeHelper.getFileType(path)
        }
    }

    /**
     * 内部存储回收站本地路径，不存在返回null
     */
    @JvmStatic
    internal fun getInternalRecyclePath(): String? {
        // Returns null when no internal SD directory is available, so callers must skip this root.
        val internalDir = StoragePathUtil.getInternalSdDirectory(MyApplication.appContext)
            ?: return null
        return internalDir.absolutePath + File.separator + RECYCLER_ROOT_PATH
    }

    /**
     * sd存储回收站本地路径，不存在返回null
     */
    @JvmStatic
    internal fun getExternalRecyclePath(): String? {
        val sdPath = StoragePathUtil.getInternalPath(MyApplication.appContext) ?: return null
        // The sd path is joined with "Android/data/", the package name and "files/.recycler".
        // Capacity 50 is only the starting size of the builder.
        return StringBuilder(50).apply {
            append(sdPath).append(File.separator)
            append("Android/data/").append(MyApplication.appContext.packageName).append(File.separator)
            append("files/").append(EXTERNAL_RECYCLE_BIN_NAME)
        }.toString()
    }

    /**
     * 获取[RECYCLER_ROOT_PATH]这层的回收站路径根目录,一般是内部存储.
     */
    @JvmStatic
    internal fun getRootPaths(): ArrayList<String> {
        // Internal root first, then sd. An absent or empty path is left out, so the list can hold
        // zero, one or two entries.
        val rootPaths = ArrayList<String>()

        //内部存储回收站路径
        val internalPath = getInternalRecyclePath()
        if (!internalPath.isNullOrEmpty()) {
            rootPaths.add(internalPath)
        }

        //sd存储回收站路径
        val sdCardPath = getExternalRecyclePath()
        if (!sdCardPath.isNullOrEmpty()) {
            rootPaths.add(sdCardPath)
        }
        return rootPaths
    }

    /**
     * 简单的构建sql查询selection字段，用于查询回收站路径根目录的文件信息
     */
    @JvmStatic
    internal fun getRootQuerySelection(): String? {
        val recycleRootPaths = getRootPaths()
        if (recycleRootPaths.isEmpty()) {
            FileManagerLog.warnWithTag(TAG, "getRootQuerySelection ROOT PATHS EMPTY")
            return null
        }
        val sbd = StringBuilder()
        for (rootPath in recycleRootPaths) {
            sbd.append(getPathHash(rootPath)).append(",")
        }
        // Removes the trailing comma from the loop. This is only reached when at least one root
        // exists, so the builder is never empty here. Two roots with hashes 12 and -7 give
        // "recycle_bucket_id IN (12,-7 )".
        sbd.deleteCharAt(sbd.length - 1)
        val recycleRootArray = sbd.toString()

        return "recycle_bucket_id IN ($recycleRootArray )"
    }

    /**
     * 获取路径的hash值，相同路径得到值相同，最终表现为出现在相同的文件夹下面
     */
    @JvmStatic
    internal fun getPathHash(path: String): Int {
        // Lower-casing first makes "/A/B" and "/a/b" share a bucket. Being a String hashCode, two
        // different paths can also collide.
        return File(path.lowercase()).absolutePath.hashCode()
    }

    @JvmStatic
    @Synchronized
    internal fun ensureRecycleRootPath(): String? {
        // Fast path: once a directory has been cached it is returned without touching the disk.
        // @Synchronized keeps concurrent first calls from racing on mkdirs and the cache.
        var recycleDirectory = peekRecycleDirectory()
        if (recycleDirectory != null) {
            return recycleDirectory
        }

        try {
            val rootPath = StoragePathUtil.getInternalSdDirectory(MyApplication.appContext)
            FileManagerLog.debugWithTag(TAG, "ensureRecycleRootPath rootPath: ${rootPath?.absolutePath}")

            if (rootPath != null) {
                val recycleDir = FileFactory.newChildFile(rootPath, RECYCLER_ROOT_PATH)
                recycleDirectory = recycleDir.absolutePath
                if (!recycleDir.exists()) {
                    if (!recycleDir.mkdirs()) {
                        FileManagerLog.warnWithTag(TAG, "ensureRecycleRootPath MAKE ROOT PATH FAILED")
                        // When mkdirs fails the path is still returned but not cached, so the next
                        // call tries again.
                        return recycleDirectory
                    }
                }
                // Only reached when the folder already exists or was just created, so the cache
                // never holds a path that failed creation.
                cacheRecycleRootPath(recycleDirectory)
            }
        } catch (e: Throwable) {
            FileManagerLog.warnWithTag(TAG, "ensureRecycleRootPath error: $e")
        }
        return recycleDirectory
    }

    @JvmStatic
    private fun peekRecycleDirectory(): String? {
        return _recycleDirectory
    }

    /**
     * 没有外部调用，都用getRecycleRootPath替代
     */
    private var _recycleDirectory: String? = null

    @JvmStatic
    private fun cacheRecycleRootPath(recycleDirectory: String) {
        this._recycleDirectory = recycleDirectory
    }

    @JvmStatic
    fun getRecycleRootPath(cache: Boolean = true): String? {
        // Always runs ensureRecycleRootPath first. With cache=true the cached value is returned,
        // which stays null if creation failed. With cache=false the computed path is returned even
        // when the folder could not be made.
        val recyclePath = ensureRecycleRootPath()
        return if (cache) {
            peekRecycleDirectory()
        } else {
            recyclePath
        }
    }

    internal fun buildAuthority(flavorBand: String = MyApplication.getRomName(), flavorRegion: String = MyApplication.getProcessName()): String {
        // The defaults read ROM and process names from MyApplication on every call unless
        // arguments are passed.
        return KtAppUtils.getApplicationId(flavorBand, flavorRegion) + ".recycleprovider"
    }

    /**
     * 相同路径应该得到同样的结果(除非文件放超过100个了),不同路径也可能得到同样的结果
     */
    @JvmStatic
    fun getUniqueRecyclePath(originDir: String, displayName : String, folder: Boolean): String {
        var baseName: String = displayName
        var suffix = ""
        if (!folder) {
            // Only the first dot splits the name, so "a.tar.gz" keeps ".tar.gz" as the suffix. A
            // leading dot (index 0) or no dot keeps the whole name as the base, and folders are
            // never split.
            val index = baseName.indexOf('.')
            if (index > 0) {
                suffix = baseName.substring(index)
                baseName = baseName.substring(0, index)
            }
        }
        // Tries base_1 up to base_100 against the disk and returns the first name not present. For
        // "a.tar.gz" the first try is "a_1.tar.gz".
        for (i in 1..100) {
            val tempName = makeSafeFileName(baseName, i.toString(), suffix)
            val pathname = File(originDir, tempName)
            if (!pathname.exists()) {
                return originDir + File.separator + tempName
            }
        }
        // Once all 100 candidates exist, the current time in milliseconds becomes the tag. Its
        // existence is not checked.
        return originDir + File.separator + makeSafeFileName(baseName, System.currentTimeMillis().toString(), suffix)
    }

    @JvmStatic
    private fun makeSafeFileName(origName: String, appendName: String, suffix: String): String {
        var appendSuffix = "_$appendName$suffix"
        // A suffix of 255 UTF-8 bytes or more is cut to half its character count.
        if (appendSuffix.toByteArray(Charsets.UTF_8).size >= 255) {
            appendSuffix = appendSuffix.substring(0, appendSuffix.length / 2)
            FileManagerLog.debugWithTag(TAG, "checkNameIsOutOfLength suffix to long, cut out result $appendSuffix")
        }
        // For a suffix of "_1.txt" (6 bytes) the limit is 249, and the loop below drops one
        // trailing character of the base at a time until it is under 249 bytes. The joined name
        // therefore stays below 255 bytes.
        val size = 255 - appendSuffix.toByteArray(Charsets.UTF_8).size
        var fileName = origName
        var checked = false
        while (fileName.toByteArray(Charsets.UTF_8).size >= size) {
            checked = true
            fileName = fileName.substring(0, fileName.length - 1)
        }
        fileName += appendSuffix
        if (checked) {
            FileManagerLog.debugWithTag(TAG, "checkNameIsOutOfLength fileName to long, cut out result $fileName")
        }
        return fileName
    }
}
