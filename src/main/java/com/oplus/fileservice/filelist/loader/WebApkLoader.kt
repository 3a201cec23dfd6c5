/*
 * Loads APK entries from the MediaStore files table for a web-facing file list. WebBaseUriLoader
 * drives each load. It reads the projection, selection and sort order, then calls prepareQuery,
 * which sets up the in-memory and on-disk package-name caches and the installed-package map. It
 * then calls createFromCursor for each row and finally sortResults. createFromCursor drops rows
 * that are not APK names, hidden, folders or below the minimum size, and resolves each APK's
 * package name from the in-memory map, then the disk cache, then by parsing the archive.
 * sortResults closes the disk cache, so it must follow every createFromCursor call of a load.
 */
package com.oplus.fileservice.filelist.loader

import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.mtp.MtpConstants
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import com.jakewharton.disklrucache.DiskLruCache
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.KtCacheManager
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import app.helper.MediaStoreConstants
import app.helper.VolumeEnvironment
import sort.SortHelper
import fileinfo.ApkFileInfo
import java.io.File
import java.io.IOException

class WebApkLoader(
    context: Context, uri: Uri?,
    private var presetSelection: String?,
    private var sortType: Int, private var minSizeEnabled: Boolean
) : WebBaseUriLoader(context) {

    private val storagePath: String = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
    private val externalPath = VolumeEnvironment.getExternalSdPath(MyApplication.getContext())
    private var initialized: Boolean = true
    /**
     * Package names keyed by disk-cache key. The map is created once in prepareQuery and kept
     * across loads, so a file resolved on an earlier load is found here first.
     */
    private var parseCache: HashMap<String, String>? = null
    /**
     * Obtained again in prepareQuery on every load and closed in sortResults; createFromCursor
     * uses it between those two calls.
     */
    private var diskCache: DiskLruCache? = null
    private var appInfoMap: HashMap<String, Boolean>? = null

    /**
     * Read once at construction; a value of 0 or less turns the size check in createFromCursor off
     * even when minSizeEnabled is true.
     */
    private val minSize:Int = BlacklistParser.getCategoryCount(16)

    /**
     * setUri must run before registerObservers, because registerObservers replaces uri with
     * getUri, which falls back to the external files URI only when no uri was passed; getUris
     * returns null, so no observer is registered.
     */
    init {
        setUri(uri)
        registerObservers()
    }

    override fun getUri(): Uri? {
        return getBaseUri() ?: MediaStore.Files.getContentUri("external")
    }

    override fun getUris(): Array<Uri>? {
        return null
    }

    override fun getProjection(): Array<String>? {
        return PROJECTION
    }

    override fun getSelection(): String? {
        // Uses the generated query when no selection was preset, or on SDK 30 and above when the
        // preset contains media_type=10002; otherwise the preset selection is passed through
        // unchanged.
        return if (presetSelection.isNullOrEmpty() || (VersionUtils.isSdkAtLeast30() && presetSelection?.contains("media_type=10002") == true)) {
            MediaStoreCompat.getMediaStoreSql(16, java.util.ArrayList<String>())
        } else {
            presetSelection
        }
    }

    override fun getSortOrder(): String? {
        return buildSortOrder(sortType)
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    override fun prepareQuery() {
        super.prepareQuery()
        if (parseCache == null) {
            parseCache = HashMap()
        }

        initialized = true
        appInfoMap = KtAppUtils.getInstalledPackageMap()
        // A new disk cache handle is taken for each load; sortResults closes it once all rows are
        // built.
        diskCache = KtCacheManager.getDiskLruCache(MyApplication.getContext(), "apk_cache", 1048576L)
    }

    /**
     * Runs after the cursor loop in loadInBackground, so closing the disk cache here ends its use
     * for this load; a close failure is only logged and sorting still happens.
     */
    override fun sortResults(list: List<FileItem2>): List<FileItem2> {
        try {
            diskCache?.close()
        } catch (e: IOException) {
            FileManagerLog.warnWithTag(TAG, "preHandleResultBackground: mDiskLruCache close error, ${e.message}")
        }
        // Types 9 and 7 keep the cursor order, and buildSortOrder already gave type 7 a
        // size-descending SQL order; every other type goes through SortHelper, and the same list
        // object is returned.
        when (sortType) {
            9, 7 -> {
            }
            else -> SortHelper.sortFilesIgnoreHead(list, sortType, 16, true)
        }
        return list
    }

    /**
     * Column indexes follow PROJECTION: 0 id, 1 path, 2 display name, 3 size, 4 modification time
     * in seconds, 5 MIME type, 6 MTP format.
     */
    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        var dateModified: Long
        val id = cursor.getInt(0)
        val path = cursor.getString(1)
        val name = cursor.getString(2)
        val size = cursor.getLong(3)
        // MediaStore stores seconds, so 1234 becomes 1234000 ms; a stored 0 falls back to the
        // file's own time, or stays 0 if that is unavailable.
        dateModified = cursor.getLong(4) * 1000
        val format: String? = cursor.getString(5)
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag(TAG, "dateModified is 0")
            dateModified = FileTimeUtil.getFileTimeMillis(path) ?: 0L
        }
        // The item is built before the filters so the existence check below can work on it.
        val item = ApkFileInfo(id, path, name, format, size, dateModified, MediaStoreConstants.filesUri)

        if (!ApkFileUtils.isApkFileName(path)) {
            return null
        }
        if (!FileDisplayHelper.isHiddenFilesShown() && name != null && name.startsWith(".")) {
            FileManagerLog.debugWithTag(TAG, "ignore hidden object: $name")
            return null
        }
        // Below SDK 30 the file system is checked directly and rows whose file is gone or is a
        // directory are dropped; from SDK 30 on this check is skipped.
        if (!VersionUtils.isSdkAtLeast30()) {
            if (!JavaFileHelper.fileExists(item) || File(item.path).isDirectory) {
                return null
            }
        }

        // A null format gives no type information, so a directory check on the path stands in for
        // it; a format equal to FORMAT_ASSOCIATION marks a folder entry and is skipped.
        if (cursor.isNull(6)) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor: format is null")
            if (!item.path.isNullOrEmpty() && File(item.path).isDirectory) {
                return null
            }
        } else {
            val type = cursor.getInt(6)
            if (type == MtpConstants.FORMAT_ASSOCIATION) {
                return null
            }
        }
        // Lookup order is the in-memory map, then the disk cache, then parsing the archive, with
        // the disk cache handed to both helpers; with a null or empty key no lookup happens and
        // packageName stays null.
        val parseKey = KtCacheManager.getDiskCacheKey(item)
        var packageName: String? = null
        if (!parseKey.isNullOrEmpty()) {
            if (null != parseCache) {
                packageName = parseCache?.get(parseKey)
            }
            if (TextUtils.isEmpty(packageName)) {
                packageName = KtCacheManager.getPackageNameDiskCache(item, diskCache)
                if (TextUtils.isEmpty(packageName)) {
                    packageName = KtCacheManager.getPackageNameFromArchive(MyApplication.getContext(), item, diskCache)
                }
            }
        }

        if (!packageName.isNullOrEmpty()) {
            // parseKey cannot be null here, since packageName is only set inside the non-empty-key
            // branch. A failed lookup is only logged and the item is still returned.
            parseCache?.put(parseKey!!, packageName)
        } else {
            FileManagerLog.debugWithTag(TAG, "Failed to parse apk: $parseKey  ${item.path}")
        }

        // Keeps the file type only when it equals 1610612736 and otherwise sets it to 64.
        if (item.fileType != 1610612736) {
            item.fileType = 64
        }

        // Example: with minSizeEnabled and minSize 1024, an item of size 500 is dropped; with
        // minSize 0 it is kept.
        if (minSizeEnabled && minSize > 0 && item.size < minSize) {
            return null
        }

        return item
    }

    companion object {
        private const val TAG = "WebApkLoader"
        /**
         * Column order must match the indexes read in createFromCursor.
         */
        val PROJECTION = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.FORMAT
        )

    }
}
