/*
 * Loads APK entries from MediaStore for a list. Each cursor row becomes an ApkFileInfo and is
 * filtered by file name, by existence on older SDKs, by directory format, by install state and by
 * optional minimum size; the survivors are sorted and announced before being returned. prepareLoad
 * must run first, because it builds the installed-package map, creates the path-to-package map and
 * opens the disk cache that createFromCursor reads; preHandleResultBackground closes that cache
 * afterwards. Package names come from the in-memory map, then the disk cache, then archive
 * parsing, and each name found is stored back in the map. setSort overrides the stored sort
 * preference.
 */
package com.oplus.filemanager.category.apk.ui

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import app.activity.ActivityCallbacks
import app.compat.MediaStoreCompat
import app.helper.MediaStoreConstants
import com.jakewharton.disklrucache.DiskLruCache
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.KtCacheManager
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.VersionUtils
import loader.ApkLoader2
import java.io.File
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory
import fileinfo.ApkFileInfo

class ApkLoader(
    context: Context,
    uri: Uri?,
    selection: String?,
    private var filterMode: Int,
    private var limitEnabled: Boolean
) : ApkLoader2<ApkFileInfo>(context) {

    private var mDiskLruCache: DiskLruCache? = null
    private var mSelection: String? = null
    /**
     * Installed package names, fetched again in every prepareLoad; a name absent from it counts as
     * not installed.
     */
    private var mInstalledMap: HashMap<String, Boolean>? = null
    /**
     * Maps a disk cache key to a package name. It survives across loads because prepareLoad
     * creates it only when it is null.
     */
    private var mPackageMap: HashMap<String, String>? = null
    private var reloadRequired = true
    /**
     * Minimum size, compared with the file size, applied only when limitEnabled is true and the
     * value is positive.
     */
    private val sizeLimit = BlacklistParser.getCategoryCount(16)
    /**
     * -1 means no override, so sorting uses the stored preference for the category.
     */
    private var sortType = -1
    private var sortDesc = -1

    init {
        mSelection = selection
        setUri(uri)
        initialize()
    }

    override fun getItemKey(item: ApkFileInfo): Int? {
        return item.id
    }

    override fun getProjection(): Array<String> {
        return projection
    }

    override fun getSelection(): String? {
        // An empty selection, or on SDK 30 and later one containing media_type=10002, is replaced
        // by the category's MediaStore SQL with no extra conditions.
        if (mSelection.isNullOrEmpty() || (VersionUtils.isSdkAtLeast30() && mSelection?.contains("media_type=10002") == true)) {
            return MediaStoreCompat.getMediaStoreSql(16, ArrayList())
        }
        return mSelection
    }

    override fun getUri(): Uri {
        // Falls back to the external files URI when no URI was set.
        return getLoaderUri() ?: MediaStore.Files.getContentUri("external")
    }

    override fun getUris(): Array<Uri>? {
        return null
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    override fun prepareLoad() {
        super.prepareLoad()
        if (mPackageMap == null) {
            mPackageMap = HashMap()
        }
        reloadRequired = true
        mInstalledMap = KtAppUtils.getInstalledPackageMap()
        // Opened for each load and closed in preHandleResultBackground, so createFromCursor must
        // run between the two.
        mDiskLruCache = KtCacheManager.getDiskLruCache(
            MyApplication.getAppContext(),
            DISK_CACHE_NAME,
            1048576L
        )
    }

    override fun preHandleResultBackground(list: List<ApkFileInfo>): List<ApkFileInfo>? {
        try {
            // All rows have been converted by now, so the cache is closed before sorting; a
            // failure to close is only logged.
            mDiskLruCache?.close()
        } catch (e: Exception) {
            LogUtils.warnWithTag(TAG, "preHandleResultBackground: mDiskLruCache close error, ${e.message}")
        }
        // Only sortDesc 0 passes true as the order flag; any other value passes false.
        if (sortType != -1) {
            SortHelper.sortFilesIgnoreHead(list, sortType, 16, sortDesc == 0)
        } else {
            SortHelper.sortFilesIgnoreHead(
                list,
                SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getCategoryKey(16)),
                16,
                SortPrefs.isOrderEnabled(SortRecordModeFactory.getCategoryKey(16))
            )
        }
        Injector.injectFactory<ActivityCallbacks>()?.onListUpdated(list)
        return list
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        // Column indexes follow the projection order: id, path, name, size, date_modified, mime
        // type, format.
        val id = cursor.getInt(0)
        val filePath = cursor.getString(1)
        val name = cursor.getString(2)
        val size = cursor.getLong(3)
        // date_modified is in seconds, so 1700 becomes 1700000 ms. A zero value is replaced by the
        // file's own time when that lookup returns non-null.
        var date = cursor.getLong(4) * 1000L
        val mime = cursor.getString(5)
        val baseUri = MediaStoreConstants.filesUri

        if (date == 0L) {
            LogUtils.debugWithTag(TAG, "dateModified is 0")
            FileTimeUtil.getFileTimeMillis(filePath)?.let { date = it }
        }

        val fileInfo = ApkFileInfo(id, filePath, name, mime, size, date, baseUri)

        val isInstall: Boolean
        var packName: String? = null
        if (!ApkFileUtils.isApkFileName(filePath)) {
            return null
        }
        // Below SDK 30 the file is checked on disk, and missing files or directories are skipped.
        if (!VersionUtils.isSdkAtLeast30()) {
            if (!JavaFileHelper.fileExists(fileInfo)) {
                return null
            }
            val path = fileInfo.path
            if (path != null) {
                val file = File(path)
                if (file.isDirectory) {
                    return null
                }
            }
        }
        // A null format is derived from the path: a directory counts as an association and is
        // dropped below, and anything else gets 0.
        val format = if (cursor.isNull(6)) {
            LogUtils.debugWithTag(TAG, "createFromCursor: format is null")
            val path = fileInfo.path
            if (path.isNullOrEmpty()) {
                0
            } else {
                val file = File(path)
                if (file.isDirectory) {
                    FORMAT_ASSOCIATION
                } else {
                    0
                }
            }
        } else {
            cursor.getInt(6)
        }
        if (format == FORMAT_ASSOCIATION) {
            return null
        }
        val key = KtCacheManager.getDiskCacheKey(fileInfo)
        LogUtils.debugWithTag(TAG, "createFromCursor: key：$key")
        // An empty key skips all three lookups, which leaves the package unknown and the APK
        // treated as not installed.
        if (!key.isNullOrEmpty()) {
            packName = mPackageMap?.get(key)
            LogUtils.debugWithTag(TAG, "createFromCursor: mPackageMap：$mPackageMap ,packName $packName")
            if (TextUtils.isEmpty(packName)) {
                packName = KtCacheManager.getPackageNameDiskCache(fileInfo, mDiskLruCache)
                if (TextUtils.isEmpty(packName)) {
                    packName = KtCacheManager.getPackageNameFromArchive(MyApplication.getAppContext(), fileInfo, mDiskLruCache)
                }
            }
        }
        if (!packName.isNullOrEmpty()) {
            // A null map or an absent name gives false.
            isInstall = mInstalledMap?.get(packName) ?: false
            LogUtils.debugWithTag(
                TAG,
                "isInstall: $isInstall ,packName $packName ,mInstalledMapSize ${mInstalledMap?.size}"
            )
            // key is non-null here because a package name is only found inside the non-empty key
            // branch.
            mPackageMap?.put(key!!, packName)
        } else {
            isInstall = false
            LogUtils.debugWithTag(
                TAG,
                "Failed to parse apk: $key  ${fileInfo.path}"
            )
        }
        // filterMode 1 keeps only installed apks, 0 keeps only not installed ones
        if (filterMode == 1 && !isInstall) {
            return null
        }
        // Any filterMode other than 0 or 1 keeps both installed and not-installed APKs.
        if (filterMode == 0 && isInstall) {
            return null
        }
        if (fileInfo.fileType != 1610612736) {
            fileInfo.fileType = 64
        }
        // For example, with a limit of 100 and limitEnabled true, a 99-byte APK is dropped and a
        // 100-byte one is kept.
        if (limitEnabled && sizeLimit > 0 && fileInfo.size < sizeLimit) {
            return null
        }
        return fileInfo
    }

    companion object {
        private const val TAG = "ApkLoader"
        private const val DISK_CACHE_NAME = "apk_cache"

        // MTP format code of an association (directory)
        private const val FORMAT_ASSOCIATION = 12289
        /**
         * This order must match the cursor indexes read in createFromCursor.
         */
        private val projection =
            arrayOf(
                "_id",
                "_data",
                "_display_name",
                "_size",
                "date_modified",
                "mime_type",
                "format"
            )
    }

    /**
     * Read by the next preHandleResultBackground; a sortType of -1 goes back to the stored
     * preference.
     */
    fun setSort(sortType: Int, sortDesc: Int) {
        this.sortType = sortType
        this.sortDesc = sortDesc
    }

}
