/*
 * Queries MediaStore for the files the picker lists and picks the query by category. Category 0
 * reads the audio collection limited to paths containing the internal storage path. Category 3
 * reads the files collection filtered by document extensions and by volume or path. Other
 * categories read the files collection with no selection. createFromCursor turns each row into an
 * ApkFileInfo and returns null for rows whose file is missing or that the document filter rejects.
 * Columns are read by position, so they depend on the order of PROJECTION.
 */
package com.oplus.filemanager.filechoose.ui.filepicker

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import app.activity.ActivityCallbacks
import app.helper.MediaStoreConstants
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.category.document.ui.DocumentFilter
import fileinfo.ApkFileInfo
import loader.ApkLoader2
import app.compat.MediaStoreCompat

class FilePickerLoader(context: Context, private val category: Int) : ApkLoader2<ApkFileInfo>(context) {
    /**
     * Used as a substring inside LIKE patterns, so any path that contains it anywhere matches.
     */
    val storagePath: String =
        VolumeEnvironment.getInternalSdPath(
            MyApplication.appContext
        )

    /**
     * Created only for category 3; it stays null otherwise, so the filter step in createFromCursor
     * is skipped.
     */
    private var documentFilter: DocumentFilter? = null

    init {
        super.initialize()
        if (category == 3) {
            documentFilter = DocumentFilter()
        }
    }

    override fun getProjection(): Array<String> {
        return PROJECTION
    }

    override fun getSelection(): String? {
        var selection: String? = null
        // For example, a storagePath of /a/b produces _data LIKE '%/a/b%'.
        if (category == 0) {
            // 查询出主存储的文件
            val where = ("_data LIKE '%" + storagePath
                    + "%'")
            selection = where
        } else if (category == 3) {
            selection = buildDocumentSelection()
        }
        LogUtils.d(TAG, "getSelection = $selection")
        return selection
    }

    override fun getUris(): Array<Uri>? {
        LogUtils.d(TAG, "getObserverUri(): Not yet implemented")
        return null
    }

    override fun getUri(): Uri? {
        val uri: Uri
        if (category == 0) {
            uri = MediaStoreConstants.audioUri
        } else {
            uri = MediaStore.Files.getContentUri("external")
        }
        LogUtils.d(TAG, "getUri = $uri")
        return uri
    }

    /**
     * No arguments are supplied, because every value is written directly into the selection
     * string.
     */
    override fun getSelectionArgs(): Array<String>? {
        LogUtils.d(TAG, "getSelectionArgs(): Not yet implemented")
        return null
    }

    override fun onReset() {
        super.onReset()
        // The document filter's options are set to -1 on each reset; for categories without a
        // filter this does nothing.
        documentFilter?.updateFilterOptions(-1)
    }

    override fun preHandleResultBackground(list: List<ApkFileInfo>): List<ApkFileInfo> {
        // The injected callback, if any, sees the full list; the list itself is returned
        // unchanged.
        InjectorUtils.injectFactory<ActivityCallbacks>()?.onListUpdated(list)
        return list
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        // The indexes follow PROJECTION: 0 id, 1 path, 2 display name, 3 size, 4 date modified, 5
        // MIME type.
        val id = cursor.getInt(0)
        val filePath = cursor.getString(1)
        val fileName = cursor.getString(2)
        val size = cursor.getLong(3)
        // DATE_MODIFIED is in seconds, so it is scaled to milliseconds; for example, 1,000 becomes
        // 1,000,000.
        var dateModify = cursor.getLong(4) * 1000
        val mimeType = cursor.getString(5)
        // A zero value falls back to the file's own time, or to 0 if that lookup returns null.
        if (dateModify == 0L) {
            LogUtils.d(TAG, "dateModified is 0")
            dateModify = FileTimeUtil.getFileTimeMillis(filePath) ?: 0L
        }
        val mediaFileWrapper = ApkFileInfo(
            id,
            filePath,
            fileName,
            mimeType,
            size,
            dateModify, MediaStoreConstants.filesUri
        )
        // Rows whose file is no longer on disk are dropped by returning null.
        if (!JavaFileHelper.fileExists(mediaFileWrapper)) {
            LogUtils.d(TAG, "createFromCursor: mediaFileWrapper not exists ")
            return null
        }
        if (documentFilter != null && documentFilter!!.filter(mediaFileWrapper)) {
            LogUtils.d(TAG, "createFromCursor filter file")
            return null
        }
        // For category 0, any fileType other than 1610612736 is replaced with 8.
        if (category == 0) {
            if (mediaFileWrapper.fileType != 1610612736) {
                mediaFileWrapper.fileType = 8
            }
        }
        return mediaFileWrapper
    }

    private fun buildDocumentSelection(): String {
        val docSelection = StringBuilder()
        val docExtensions = ArrayList<String>()
        docExtensions.addAll(DOCUMENT_EXTENSIONS)
        docSelection.append(
            MediaStoreCompat.getMediaStoreSql(
                3, docExtensions
            )
        )
        // The AND is added only when the extension clause is non-empty, so an empty clause does
        // not leave a leading AND.
        if (!TextUtils.isEmpty(docSelection)) {
            docSelection.append(" AND ")
        }
        // Below API 30 the query is limited by volume_name (external_primary or external); from
        // API 30 on it uses the same path substring as category 0.
        if (!AndroidVersion.isSdkAtLeast30()) {
            docSelection.append(" ( ")
            docSelection.append("volume_name = 'external_primary'")
            docSelection.append(" or ")
            docSelection.append("volume_name = 'external'")
            docSelection.append(" ) ")
        } else {
            docSelection.append("_data LIKE '%" + storagePath + "%'")
        }
        LogUtils.d(TAG, "getDocSelection: sql = $docSelection")
        return docSelection.toString()
    }

    override fun getItemKey(item: ApkFileInfo): Int? {
        // Items are keyed by their MediaStore id.
        return item.id
    }

    companion object {
        private const val TAG = "FileSelectionLoader"

        val PROJECTION: Array<String> = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE
        )

        /**
         * Copied into a fresh list in buildDocumentSelection and passed to getMediaStoreSql with
         * category 3.
         */
        private val DOCUMENT_EXTENSIONS = arrayListOf<String>().also {
            it.add(".txt")
            it.add(".doc")
            it.add(".docx")
            it.add(".xls")
            it.add(".xlsx")
            it.add(".ppt")
            it.add(".pptx")
            it.add(".pdf")
            it.add(".ofd")
        }
    }
}
