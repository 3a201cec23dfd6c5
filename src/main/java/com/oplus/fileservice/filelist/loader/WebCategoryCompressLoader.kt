/*
 * Loads archive files from the MediaStore files table for a web-facing file list. It can cover
 * every extension in StoragePaths.archiveExtensions or the single extension given as compressType.
 * The selection is built once at construction, and the base loader then queries with it, builds
 * items in createFromCursor and orders them in sortResults. Rows with an empty path or name,
 * hidden names and folders are skipped, as are missing files below SDK 30. setSortType changes the
 * order used by the next load.
 */
package com.oplus.fileservice.filelist.loader

import android.content.Context
import android.database.Cursor
import android.mtp.MtpConstants
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.fileutils.FileDisplayHelper
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import app.helper.MediaStoreConstants
import sort.SortHelper
import storage2.StoragePaths
import fileinfo.ApkFileInfo
import java.io.File

class WebCategoryCompressLoader(context: Context, private var compressType: String) :
    WebBaseUriLoader(context) {

    /**
     * Filled once by buildSelection during construction.
     */
    private var selection = ""
    private var sortType = 0
    private val limit = BlacklistParser.getCategoryCount(32)
    private val limited = limit > 0

    /**
     * registerObservers sets the base uri from getUri, here the files URI; getUris returns null,
     * so no observer is registered.
     */
    init {
        registerObservers()
        buildSelection()
    }

    private fun buildSelection() {
        val selectionBuilder = StringBuilder()
        // The value all selects every archive extension; any other value X becomes the one-element
        // list [X].
        if ("all" == compressType) {
            selectionBuilder.append(MediaStoreCompat.getMediaStoreSql(32, StoragePaths.archiveExtensions))
        } else {
            val list = ArrayList<String>()
            list.add(compressType)
            selectionBuilder.append(MediaStoreCompat.getMediaStoreSql(32, list))
        }

        selection = selectionBuilder.toString()
    }


    override fun getUris(): Array<Uri>? {
        return null
    }

    override fun getProjection(): Array<String>? {
        return PROJECTION
    }

    override fun getSelection(): String? {
        return selection
    }

    override fun getSortOrder(): String? {
        return buildSortOrder(sortType)
    }

    override fun getUri(): Uri? {
        return MediaStoreConstants.filesUri
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    /**
     * Types 9 and 7 keep the cursor order from buildSortOrder; other types are sorted by
     * SortHelper, and the same list is returned.
     */
    override fun sortResults(list: List<FileItem2>): List<FileItem2> {
        when (sortType) {
            9, 7 -> {
            }
            else -> SortHelper.sortFilesIgnoreHead(list, sortType, 32, true)
        }
        return list
    }

    /**
     * Path and name are checked before the other columns are read; column indexes follow
     * PROJECTION.
     */
    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        var dateModified: Long
        val path = cursor.getString(1)
        val name = cursor.getString(2)
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
            return null
        }

        if (!FileDisplayHelper.isHiddenFilesShown() && name != null && name.startsWith(".")) {
            FileManagerLog.debugWithTag(TAG, "ignore hidden object: $name")
            return null
        }
        val file = File(path)
        // Below SDK 30 a missing file or a directory is dropped; from SDK 30 on the file system is
        // not consulted here.
        if (!VersionUtils.isSdkAtLeast30()) {
            if (!file.exists() || file.isDirectory) {
                return null
            }
        }

        // A null format falls back to a directory check on the path; a format equal to
        // FORMAT_ASSOCIATION marks a folder entry and is skipped.
        if (cursor.isNull(6)) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor: format is null")
            if (file.isDirectory) {
                return null
            }
        } else {
            val type = cursor.getInt(6)
            if (type == MtpConstants.FORMAT_ASSOCIATION) {
                return null
            }
        }
        val id = cursor.getInt(0)
        val size = cursor.getLong(3)
        // Seconds become milliseconds, so 1234 becomes 1234000; a stored 0 falls back to the
        // file's own time, or 0 if unavailable.
        dateModified = cursor.getLong(4) * 1000
        val format: String? = cursor.getString(5)
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag(TAG, "dateModified is 0")
            dateModified = FileTimeUtil.getFileTimeMillis(path) ?: 0L
        }
        // Archives are returned as ApkFileInfo items tied to the files URI.
        return ApkFileInfo(id, path, name, format, size, dateModified, MediaStoreConstants.filesUri)
    }

    /**
     * Only stored here; getSortOrder and sortResults read it on the next load.
     */
    fun setSortType(sortType: Int) {
        this.sortType = sortType
    }

    companion object {
        private const val TAG = "WebCategoryCompressLoader"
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
