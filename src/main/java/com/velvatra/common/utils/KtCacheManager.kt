/*
 * Caches APK package names on disk through DiskLruCache so an archive need not be parsed again.
 * Entries are keyed by an MD5 hex of the file path joined with its size, so the same path with a
 * different size gives a new key. getDiskLruCache opens a cache in a named subfolder of the app
 * data "KtCache" directory, with one value per entry and the app versionCode as the cache version.
 * getPackageNameFromArchive parses the archive and stores the result through addPackageNameToDisk,
 * and getPackageNameDiskCache reads it back; callers should pass the same cache instance to both.
 */
package com.velvatra.common.utils

import android.content.Context
import android.content.pm.PackageManager
import com.jakewharton.disklrucache.DiskLruCache
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import java.io.File
import org.apache.commons.codec.digest.DigestUtils.md5Hex
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object KtCacheManager {

    private const val TAG = "KtCacheManager"

    /**
     * Falls back to 1 when the package lookup fails, so the cache version is then 1.
     */
    fun getAppVersion(context: Context): Int {
        val packageMgr = context.packageManager
        try {
            return packageMgr.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            FileManagerLog.errorWithTag(TAG, "getAppVersion : ${e.message}")
        }
        return 1
    }

    /**
     * @param uniqueName 文件夹名字
     * @return 返回文件夹
     */
    fun getDiskCacheDir(context: Context, uniqueName: String): File {
        // mkdirs failure is only logged, so the returned File may not exist; getDiskLruCache
        // checks for that.
        val cachePath = VolumeEnvironment.buildAppDataPath(context, "KtCache")
        val file = File(cachePath + File.separator + uniqueName)
        if (!file.exists() && !file.mkdirs()) {
            FileManagerLog.errorWithTag(TAG, "mkdirs error")
        }
        return file
    }

    /**
     * Returns null if the directory is missing or opening throws IOException. DiskLruCache
     * discards existing entries when the stored version differs, so a new versionCode starts an
     * empty cache.
     */
    fun getDiskLruCache(context: Context, dirName: String, maxSize: Long): DiskLruCache? {
        val cacheDir = getDiskCacheDir(context, dirName)
        if (!cacheDir.exists()) {
            return null
        }
        val appVersion = getAppVersion(context)
        var diskLruCache: DiskLruCache? = null
        try {
            diskLruCache = DiskLruCache.open(cacheDir, appVersion, 1, maxSize)
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, "getDiskLruCache : ${e.message}")
        }
        return diskLruCache
    }

    /**
     * Returns null for a null or empty path. For example, path "/sdcard/a.apk" with size 1024
     * hashes the string "/sdcard/a.apk1024".
     */
    fun getDiskCacheKey(file: FileItem2): String? {
        val filePath = file.path
        if (!filePath.isNullOrEmpty()) {
            val value = filePath + file.size
            return md5Hex(value)
        }
        return null
    }

    /**缓存packageName*/
    fun addPackageNameToDisk(
        file: FileItem2,
        packageName: String,
        diskLruCache: DiskLruCache?
    ) {
        // A null cache or a null key makes this a logged no-op.
        if(diskLruCache==null){
            FileManagerLog.debugWithTag(TAG, "Failed to addPackageNameToDisk: diskLruCache is null")
            return
        }
        val key: String? = getDiskCacheKey(file)
        if (key.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(TAG, "Failed to addPackageNameToDisk: key is null")
            return
        }
        // Kotlin encodes this as UTF-8, matching the String(bytes) decode in
        // getPackageNameDiskCache.
        val bytes = packageName.toByteArray()

        var outputStream: OutputStream? = null
        try {
            // edit returns null while another edit of the same key is in progress; the safe calls
            // then skip the write and the commit.
            val editor = diskLruCache.edit(key)

            outputStream = editor?.newOutputStream(0)
            outputStream?.write(bytes)
            outputStream?.flush()

            // Only a committed edit becomes visible to later reads of the key.
            editor?.commit()
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, "addPackageNameToDisk : ${e.message}")
        } finally {
            try {
                outputStream?.close()
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * Returns null on a null cache, an empty key, a cache miss or an IOException. On a hit it
     * returns the stored UTF-8 string.
     */
    fun getPackageNameDiskCache(file: FileItem2, diskLruCache: DiskLruCache?): String? {
        if (diskLruCache == null) {
            return null
        }
        val key: String? = getDiskCacheKey(file)
        if (key.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(
                TAG,
                "Failed to getPackageNameDiskCache: key is null"
            )
            return null
        }
        var inputStream: InputStream? = null
        var snapShot: DiskLruCache.Snapshot? = null
        try {
            // A missing key yields a null snapshot, which leads to the null return below.
            snapShot = diskLruCache[key]
            inputStream = snapShot?.getInputStream(0)

            if (inputStream == null || snapShot == null) {
                return null
            }

            // The buffer is sized from available() and filled by a single read.
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            return String(bytes)
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, "getPackageNameDiskCache : ${e.message}")
        } finally {
            try {
                inputStream?.close()
                // Both the stream and the snapshot are closed even on the early null return,
                // because finally runs.
                snapShot?.close()
            } catch (ignored: IOException) {
            }
        }
        return null
    }

    /**
     * Returns "" when the path is empty, the archive cannot be parsed, or any exception is thrown.
     * Only a successful parse writes to the cache.
     */
    fun getPackageNameFromArchive(
        context: Context, file: FileItem2, diskLruCache: DiskLruCache?
    ): String {

        val filePath: String? = file.path
        if (!filePath.isNullOrEmpty()) {
            try {
                val packageMgr = context.packageManager
                val realInfo = packageMgr.getPackageArchiveInfo(
                    filePath,
                    PackageManager.GET_CONFIGURATIONS
                )
                if (realInfo != null) {

                    val packageName = realInfo.packageName
                    addPackageNameToDisk(file, packageName, diskLruCache)
                    return packageName
                }
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(TAG, e.message)
            }
        }

        return ""
    }

}
