/*
 * Queries a MediaStore content URI for file rows and turns each row into an ApkFileInfo, dropping
 * rows that fail its checks. The constructor stores its arguments and runs initSelection, which
 * builds one SQL WHERE string from either a caller selection or a format-based document query,
 * plus a storage-volume condition. getSelection hands that string to the ApkLoader2 base.
 * createFromCursor reads each row by column position in PROJECTION order.
 */
package com.oplus.selronor

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.VersionUtils
import extension.FileExtensionConfig
import fileinfo.ApkFileInfo
import app.helper.MediaStoreConstants
import app.helper.VolumeEnvironment
import loader.ApkLoader2
import java.util.Locale

class FileTimeLoader(
    context: Context,
    uri: Uri?,
    userSelection: String?,
    selectionType: Int,
    fileFormat: String?,
    formatFilters: ArrayList<String>?
) :
    ApkLoader2<ApkFileInfo>(context) {

    private var mBaseQuerySelection: String = ""
    private var mNameFilter: String? = null
    private var mFileFormat: String? = null
    private var mFormatFilters: ArrayList<String>? = null
    /**
     * Read once at construction; when true, initSelection adds no volume or path condition.
     */
    private var mSkipVolumeSelection: Boolean = AppState.isEnabled()
    private var mSelection: String? = null
    private var mStoragePath: String? = null

    /*
        Explanation : Filter type.
    */
    private var mSelectionType = 0

    /**
     * Fields are assigned before initSelection because it reads mSelectionType, mSelection,
     * mFileFormat, mFormatFilters and mStoragePath; its result is stored in mBaseQuerySelection.
     */
    init {
        mSelectionType = selectionType
        mSelection = userSelection
        mStoragePath = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())
        mFileFormat = fileFormat
        mFormatFilters = formatFilters
        mBaseQuerySelection = ""
        setUri(uri)
        initSelection()
        initialize()
    }


    override fun getProjection(): Array<String>? {
        return PROJECTION
    }

    override fun getSelection(): String? {
        return mBaseQuerySelection
    }

    override fun getUri(): Uri? {
        if (getLoaderUri() != null) {
            val videoUri = MediaStoreConstants.videoUri
        }
        return getLoaderUri()
    }

    override fun getUris(): Array<Uri>? {
        FileManagerLog.warn("Not yet implemented")
        return null
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        var dateModified: Long
        // Indices 0 to 5 follow PROJECTION order (_id, _data, _display_name, _size, date_modified,
        // mime_type), so reordering PROJECTION needs matching changes here.
        val fileId: Int = cursor.getInt(0)
        val path = cursor.getString(1)
        val fileName = cursor.getString(2)
        val size: Long = cursor.getLong(3)
        // MediaStore date_modified is in seconds, so 1,234 becomes 1,234,000 ms. A stored 0 stays
        // 0 and triggers the file-time fallback below, which itself falls back to 0 when it
        // returns null.
        val createTime: Long = cursor.getLong(4) * 1000
        val mimeType = cursor.getString(5)
        if (createTime == 0L) {
            FileManagerLog.debugWithTag("FileTimeLoader", "dateModified is 0")
            dateModified = FileTimeHelper.getFileTimeMillis(path) ?: 0L
        } else {
            dateModified = createTime
        }
        val fileData =
            ApkFileInfo(fileId, path, fileName, mimeType, size, dateModified, MediaStoreConstants.filesUri)

        val empty =
            TextUtils.isEmpty(fileData.filePath) || TextUtils.isEmpty(fileData.displayName)
        if (empty) {
            FileManagerLog.debugWithTag("FileTimeLoader", "createFromCursor file is empty")
            return null
        }
        // Below API 30, each row is checked against the file system and dropped when
        // JavaFileHelper.fileExists reports false.
        if (!VersionUtils.isSdkAtLeast30()) {
            if (!JavaFileHelper.fileExists(fileData)) {
                FileManagerLog.debugWithTag(
                    "FileTimeLoader",
                    "createFromCursor file not exists or isDirectory"
                )
                return null
            }
        }
        // Case-insensitive substring match in the default locale: a filter of "Rep" keeps
        // "report.pdf", and a null or empty filter keeps every row.
        if (!mNameFilter.isNullOrEmpty() && !fileData.displayName!!.lowercase(Locale.getDefault())
                .contains(mNameFilter!!.lowercase(Locale.getDefault()), false)
        ) {
            return null
        }
        return fileData
    }

    override fun getItemKey(item: ApkFileInfo): Int? {
        return item.id
    }

    companion object {
        private const val TAG = "FileTimeLoader"

        /**
         * Column order here fixes the cursor indices read in createFromCursor.
         */
        private val PROJECTION: Array<String> = arrayOf<String>(
            "_id",
            "_data",
            "_display_name",
            "_size",
            "date_modified",
            "mime_type"
        )

        private val FILE_FORMATS: ArrayList<String> = ArrayList()

        /**
         * Runs once, on first use of the companion, filling the shared list from the file_format
         * string array.
         */
        init {
            FILE_FORMATS.addAll(
                MyApplication.getAppContext().getResources()
                    .getStringArray(R.array.file_format)
            )
        }

        /**
         * Always returns a new list: a copy of the default formats when the filter is null or
         * empty, otherwise a copy of the filter entries in order.
         */
        fun resolveFileFormats(formatFilters: ArrayList<String>?): ArrayList<String> {
            val fileFormats: ArrayList<String> = ArrayList()
            if (formatFilters == null || formatFilters.isEmpty()) {
                fileFormats.addAll(defaultFormats)
            } else {
                for (filter in formatFilters) {
                    fileFormats.add(filter)
                }
            }
            return fileFormats
        }

        /**
         * Exposes the shared FILE_FORMATS list itself, not a copy.
         */
        val defaultFormats: ArrayList<String>
            get() = FILE_FORMATS
    }

    private fun initSelection() {
        val builder = StringBuilder()
        // Type 0 uses a non-empty caller selection verbatim, or else a document query over the
        // resolved formats. Any other type turns mFileFormat into one lower-case dotted extension,
        // so "PDF" becomes ".pdf", and a null mFileFormat leaves the builder empty.
        if (mSelectionType == 0) {
            if (TextUtils.isEmpty(mSelection)) {
                /*
                    Explanation : Init the selection by File Types.
                 */
                builder.append(
                    Injector.injectFactory<FileExtensionConfig>()
                        ?.getDocumentSqlQuery(resolveFileFormats(mFormatFilters))
                )
            } else {
                builder.append(mSelection)
            }
        } else {
            mFileFormat?.let {
                val FileFormat = ArrayList<String>()
                FileFormat.add("." + it.lowercase(Locale.getDefault()))
                builder.append(
                    Injector.injectFactory<FileExtensionConfig>()
                        ?.getDocumentSqlQuery(resolveFileFormats(FileFormat))
                )
            }
        }

        // When mSkipVolumeSelection is true, no volume condition is added
        if (!mSkipVolumeSelection) {
            // The AND joiner is added only when a format clause exists, so a volume clause on its
            // own starts the string.
            if (!TextUtils.isEmpty(builder)) {
                builder.append(" AND ")
            }
            // Below API 30, rows are limited by volume_name; from API 30, by a substring match of
            // the internal storage path on _data, giving for example "X AND _data LIKE
            // '%<path>%'".
            if (!VersionUtils.isSdkAtLeast30()) {
                builder.append(" ( ")
                builder.append("volume_name = 'external_primary'")
                builder.append(" or ")
                builder.append("volume_name = 'external'")
                builder.append(" ) ")
            } else {
                /*
                    Explanation : Select by SdPaths.
                 */
                builder.append("_data LIKE '%" + mStoragePath + "%'")
            }
        }
        mBaseQuerySelection = builder.toString()
        FileManagerLog.debugWithTag(TAG, "mBaseQuerySelection = " + mBaseQuerySelection)
    }
}
