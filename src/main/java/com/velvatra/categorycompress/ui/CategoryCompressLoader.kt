/*
 * Queries the MediaStore files table for archive entries and turns each row into an ApkFileInfo.
 * Rows without a path or a name are skipped, and so are rows treated as directories. The selection
 * is built once in the constructor from compressType: "all" uses the view model's archive
 * extension list, and any other value filters by that one format. After loading, the list is
 * sorted by the values from setSortParams or, if none were set, by the saved sort mode for
 * category 32, and then it is handed to an injected ActivityCallbacks.
 */
package com.velvatra.categorycompress.ui

import app.activity.ActivityCallbacks
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.VersionUtils
import app.compat.MediaStoreCompat
import app.helper.MediaStoreConstants
import loader.ApkLoader2
import fileinfo.ApkFileInfo
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File

/**
 * CategoryCompressLoader：压缩文件加载器
 *
 * 从 MediaStore 查询压缩文件，返回 ApkFileInfo 列表。
 * 支持按 compressType 过滤（"all" 表示全部压缩格式）。
 */
class CategoryCompressLoader(context: Context, private var compressType: String) : ApkLoader2<ApkFileInfo>(context) {

    /**
     * Filled by buildSelection during init and never rebuilt afterwards.
     */
    private var selection: String = ""
    /**
     * -1 means no explicit sort; setSortParams replaces both values.
     */
    private var sortType = -1
    private var sortDesc = -1

    companion object {
        /**
         * createFromCursor reads by index in this order: 0 id, 1 path, 2 name, 3 size, 4 modified
         * seconds, 5 mime type, 6 format.
         */
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.FORMAT
        )
    }

    private val limit: Int
    private val hasLimit: Boolean

    init {
        initialize()
        buildSelection()
        limit = BlacklistParser.getCategoryCount(32)
        // A count of zero or less leaves hasLimit false.
        hasLimit = limit > 0
    }

    override fun getProjection(): Array<String> = projection

    override fun getSelection(): String = selection

    override fun getUri(): Uri = MediaStoreConstants.filesUri

    override fun getUris(): Array<Uri>? = null

    fun getGroupColumns(): Array<String>? = null

    override fun preHandleResultBackground(list: List<ApkFileInfo>): List<ApkFileInfo> {
        // Example: setSortParams(9, 0) leads to sortFilesIgnoreHead(list, 9, 32, true), and any
        // sortOrder other than 0 gives false.
        if (sortType != -1) {
            // Explicit params take precedence. sortDesc 0 is passed as true, in the same position
            // as isDesc below.
            SortHelper.sortFilesIgnoreHead(list, sortType, 32, sortDesc == 0)
        } else {
            val recordMode = SortPrefs.getRecordSortMode(
                MyApplication.getAppContext(),
                SortRecordModeFactory.getCategoryKey(32)
            )
            val isDesc = SortPrefs.isOrderEnabled(
                SortRecordModeFactory.getCategoryKey(32)
            )
            SortHelper.sortFilesIgnoreHead(list, recordMode, 32, isDesc)
        }
        // The list goes to the callbacks only when a factory is injected; the same list object is
        // returned in either case.
        val injector = Injector.injectFactory<ActivityCallbacks>()
        injector?.onListUpdated(list)
        return list
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        val path = cursor.getString(1)
        val title = cursor.getString(2)

        // Rows missing a path or display name yield null and are dropped.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(title)) return null

        val file = File(path)

        // Below SDK 30 the file must exist and must not be a directory; from 30 on this
        // file-system check is skipped.
        if (!VersionUtils.isSdkAtLeast30() && (!file.exists() || file.isDirectory)) return null

        // Skip directories
        if (cursor.isNull(6)) {
            FileManagerLog.debugWithTag("CategoryCompressLoader", "createFromCursor: format is null")
            // With a null FORMAT column the file system decides; otherwise a format value of 12289
            // drops the row.
            if (file.isDirectory) return null
        } else {
            val format = cursor.getInt(6)
            if (format == 12289) return null
        }

        val id = cursor.getInt(0)
        val fileSize = cursor.getLong(3)
        // DATE_MODIFIED is in seconds and is scaled to milliseconds, e.g. 1000 becomes 1000000.
        var dateModified = cursor.getLong(4) * 1000L
        val formatStr = cursor.getString(5)

        if (dateModified == 0L) {
            FileManagerLog.debugWithTag("CategoryCompressLoader", "dateModified is 0")
            // A zero timestamp falls back to the file's own time, and to 0 if that is unavailable.
            dateModified = FileTimeUtil.getFileTimeMillis(path) ?: 0L
        }

        return ApkFileInfo(id, path, title, formatStr, fileSize, dateModified, MediaStoreConstants.filesUri)
    }

    /**
     * Item key and item id are both the MediaStore _ID.
     */
    override fun getItemKey(item: ApkFileInfo): Int? = getItemId(item)

    fun getItemId(item: ApkFileInfo): Int? = item.id

    private fun buildSelection() {
        val sb = StringBuilder()
        // Example: compressType "zip" gives getMediaStoreSql(32, ["zip"]), while "all" passes the
        // whole archiveExtensions list.
        if (compressType == "all") {
            sb.append(MediaStoreCompat.getMediaStoreSql(
                32,
                CategoryCompressViewModel.archiveExtensions
            ))
        } else {
            val filterFormats = ArrayList<String>()
            filterFormats.add(compressType)
            sb.append(MediaStoreCompat.getMediaStoreSql(32, filterFormats))
        }
        selection = sb.toString()
    }

    fun setSortParams(sortType: Int, sortOrder: Int) {
        // Takes effect on the next preHandleResultBackground call.
        this.sortType = sortType
        this.sortDesc = sortOrder
    }
}
