/*
 * Counts the APK files found in the media store and splits them into not-installed and installed.
 * getApkCountInfo queries the store and turns each row into an ApkFileInfo through
 * createFromCursor, which drops non-APK names, empty files and directories. It then removes paths
 * that FileDisplayHelper hides and passes the rest to filterInstalled. filterInstalled resolves
 * each package name through getPackageName and looks it up in the installed-package map. The
 * result is a pair of not-installed and installed counts, or zeros when anything throws.
 */
package com.oplus.filemanager.main.ui.usecase

import android.database.Cursor
import fileinfo.ApkFileInfo
import com.jakewharton.disklrucache.DiskLruCache
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.KtCacheManager
import com.velvatra.common.utils.VersionUtils
import app.compat.MediaStoreCompat
import app.helper.MediaStoreConstants
import java.io.File

class GetApkCountInfoUseCase {

    companion object {
        private const val TAG = "GetApkCountInfoUseCase"
    }

    private val columnNames = arrayOf(
        "_id",  // 0
        "_data",  // 1
        "_display_name",  // 2
        "_size",  // 3
        "date_modified",  // 4
        "mime_type",  // 5
        "format"
    )

    private fun createFromCursor(cursor: Cursor): ApkFileInfo? {
        // Indexes are looked up by name for every row; the names match columnNames, which
        // getApkCountInfo passes as the projection.
        val idColumn = cursor.getColumnIndex("_id")
        val dataColumn = cursor.getColumnIndex("_data")
        val nameColumn = cursor.getColumnIndex("_display_name")
        val sizeColumn = cursor.getColumnIndex("_size")
        val dateModifiedColumn = cursor.getColumnIndex("date_modified")
        val mimeTypeColumn = cursor.getColumnIndex("mime_type")
        val formatColumn = cursor.getColumnIndex("format")

        val id = cursor.getInt(idColumn)
        val data = cursor.getString(dataColumn)
        val name = cursor.getString(nameColumn)
        val size = cursor.getLong(sizeColumn)
        // The store keeps date_modified in seconds; multiplying by 1000 gives milliseconds, e.g. 5
        // becomes 5000.
        var dateModified = cursor.getLong(dateModifiedColumn) * 1000
        val mimeType = cursor.getString(mimeTypeColumn)
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag(TAG, "dateModified is 0")
            val fileTimeMillis = FileTimeUtil.getFileTimeMillis(data)
            dateModified = if (null != fileTimeMillis) {
                fileTimeMillis / 1000
            } else {
                0
            }
        }
        val fileInfo = ApkFileInfo(
            id, data, name, mimeType,
            size, dateModified,
            MediaStoreConstants.filesUri,
        )
        // A row is kept only if its name is an APK file name, its path is present and its size is
        // non-zero.
        return if (!ApkFileUtils.isApkFileName(data)) {
            null
        } else if (fileInfo.path == null || size == 0L) {
            null
        } else {
            // Below SDK 30 the store row alone is not relied on: the file must also exist on disk
            // and must not be a directory.
            if (!VersionUtils.isSdkAtLeast30() && (!JavaFileHelper.fileExists(fileInfo) || File(fileInfo.path!!).isDirectory)) {
                return null
            }
            val formatIndex = cursor.isNull(formatColumn)
            // With no format value, the row is kept unless its path points to a directory.
            if (formatIndex) {
                FileManagerLog.debugWithTag(TAG, "createFromCursor: format is null")
                if (fileInfo.path.isNullOrEmpty()) {
                    fileInfo
                } else if (!File(fileInfo.path!!).isDirectory) {
                    fileInfo
                } else {
                    null
                }
            } else if (cursor.getInt(formatColumn) != 12289) {
                fileInfo
            } else {
                null
            }
        }
    }

    /**
     * Keeps the input order and returns only APKs whose package is marked installed; a name that
     * cannot be resolved, or is missing from installedMap, counts as not installed.
     */
    fun filterInstalled(
        apkLists: List<ApkFileInfo>,
        packageMap: HashMap<String?, String?>,
        diskLruCache: DiskLruCache?, installedMap: HashMap<String, Boolean>,
    ): List<ApkFileInfo> {
        val installedApkLists: MutableList<ApkFileInfo> = ArrayList()
        for (fileInfo in apkLists) {
            val apkPackageName = getPackageName(fileInfo, packageMap, diskLruCache)
            if (apkPackageName.isNullOrEmpty()) {
                continue
            }
            val isInstalled = installedMap[apkPackageName] ?: false
            if (isInstalled) {
                installedApkLists.add(fileInfo)
            }
        }
        return installedApkLists
    }

    /**
     * Tries three sources in order and stops at the first non-empty one: packageMap under the disk
     * cache key, then the disk cache, then the archive itself. With no cache key, the result is
     * null.
     */
    fun getPackageName(it: ApkFileInfo, packageMap: HashMap<String?, String?>, diskLruCache: DiskLruCache?): String? {
        var apkPackageName: String? = null
        val diskCacheKey = KtCacheManager.getDiskCacheKey(it)
        if (!diskCacheKey.isNullOrEmpty()) {
            apkPackageName = packageMap[diskCacheKey]
            if (apkPackageName.isNullOrEmpty()) {
                apkPackageName = KtCacheManager.getPackageNameDiskCache(it, diskLruCache)
            }
            if (apkPackageName.isNullOrEmpty()) {
                apkPackageName = KtCacheManager.getPackageNameFromArchive(MyApplication.getAppContext(), it, diskLruCache)
            }
        }
        return apkPackageName
    }

    fun getApkCountInfo(): Pair<Int, Int> {
        val diskLruCache = KtCacheManager.getDiskLruCache(MyApplication.getAppContext(), "apk_cache", 1048576L)
        val installedMap = KtAppUtils.getInstalledPackageMap()
        val packageMap = HashMap<String?, String?>()
        val apkLists: MutableList<ApkFileInfo> = ArrayList()
        try {
            // The same category code, 16, picks both the query URI and its selection.
            val docCursor: Cursor? = MyApplication.getAppContext().contentResolver.query(
                UriHelper.getMediaUri(16),
                columnNames, MediaStoreCompat.getMediaStoreSql(16, ArrayList()),
                null, null
            )
            // use closes the cursor even if createFromCursor throws.
            docCursor?.use {
                while (docCursor.moveToNext()) {
                    val fileInfo = createFromCursor(docCursor)
                    if (fileInfo != null) {
                        apkLists.add(fileInfo)
                    }
                }
            }
            val infoList2 = mutableListOf<ApkFileInfo>()
            for (fileInfo in apkLists) {
                val path = fileInfo.path
                // Only paths that shouldShow rejects are skipped; a null path is kept.
                if (path != null && !FileDisplayHelper.shouldShow(path)) {
                    continue
                }
                infoList2.add(fileInfo)
            }
            val totalCount = infoList2.size
            val installCount = filterInstalled(infoList2, packageMap, diskLruCache, installedMap).size
            FileManagerLog.debugWithTag(TAG, "getApkCountInfo -> total = $totalCount ; installCount = $installCount")
            // The first value counts APKs not installed, e.g. 10 shown and 3 installed give (7,
            // 3).
            return Pair(totalCount - installCount, installCount)
        } catch (e: Exception) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "getApkCountInfo error ", e)
        }
        // Reached only after an exception, so a failed query reports zero of each.
        return Pair(0, 0)
    }

}
