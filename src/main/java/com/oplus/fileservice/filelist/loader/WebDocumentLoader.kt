/*
 * Loads document files from the MediaStore for a web-facing file list. The selection is built once
 * at construction. In match mode 0 it is the caller's nameQuery or a generated query for the
 * extensions list, in other modes a query for the single extension, and it is limited to internal
 * storage while filtering is off. For each row, createFromCursor drops hidden, empty and (below
 * SDK 30) missing files, files DocumentFilter rejects while filtering is on, and names that do not
 * contain keyword. prepareQuery updates the filter options only on the first load, with the sort
 * type current then.
 */
package com.oplus.fileservice.filelist.loader

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.oplus.filemanager.category.document.ui.DocumentFilter
import app.filelist.FileItem2
import app.helper.MediaStoreConstants
import app.helper.VolumeEnvironment
import extension.FileExtensionConfig
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory
import fileinfo.ApkFileInfo
import java.util.Locale

class WebDocumentLoader(
    context: Context, uri: Uri?, private var nameQuery: String?,
    private var matchMode: Int,
    private var extension: String?,
    private var extensions: ArrayList<String>?
) : WebBaseUriLoader(context) {
    /**
     * Read at construction to pick the volume clause in buildSelection and read again in the first
     * prepareQuery; the selection is not rebuilt when it changes.
     */
    private var filterEnabled = AppState.enabled
    /**
     * Starts at -1, but init sets it to 0 before any load.
     */
    private var sortType = -1
    private var selection = ""
    private val storagePath: String = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())
    /**
     * Limits the filter refresh in prepareQuery to the first load of this loader.
     */
    private var needsFilterUpdate = true

    /**
     * Case-insensitive substring that names must contain; null or empty keeps every name. It is
     * read for each row, so a change applies from the next row checked.
     */
    var keyword: String? = null
    private var documentFilter: DocumentFilter? = null

    /**
     * setUri comes before registerObservers because registerObservers replaces uri with getUri,
     * which returns the base uri set here.
     */
    init {
        setUri(uri)
        registerObservers()
        buildSelection()
        sortType = 0
        documentFilter = DocumentFilter()
    }

    private fun buildSelection() {
        val selectionBuilder = StringBuilder()
        val extensionConfig: FileExtensionConfig? = Injector.injectFactory<FileExtensionConfig>()
        when (matchMode) {
            0 -> {
                if (TextUtils.isEmpty(nameQuery)) {
                    // With an empty nameQuery the document query covers the extensions list;
                    // otherwise nameQuery is used unchanged as the SQL selection.
                    selectionBuilder.append(extensionConfig?.getDocumentSqlQuery(extensionConfig.getAllSelectionArgs(extensions)))
                } else {
                    selectionBuilder.append(nameQuery)
                }
            }
            else -> {
                extension?.let {
                    // The extension is lowercased and given a leading dot, e.g. PDF becomes .pdf;
                    // a null extension leaves the selection empty.
                    val suffixes = arrayListOf(".${it.lowercase(Locale.getDefault())}")
                    selectionBuilder.append(extensionConfig?.getDocumentSqlQuery(extensionConfig.getAllSelectionArgs(suffixes)))
                }
            }
        }

        // Only show files in useable volumes.
        if (!filterEnabled) {
            // AND is added only after an existing condition, so an empty selection becomes just
            // the volume clause.
            if (!TextUtils.isEmpty(selectionBuilder)) {
                selectionBuilder.append(" AND ")
            }
            if (!VersionUtils.isSdkAtLeast30()) {
                selectionBuilder.append(" ( ")
                    .append("volume_name")
                    .append(" = 'external_primary'")
                    .append(" or ")
                    .append("volume_name")
                    .append(" = 'external'")
                    .append(" ) ")
            } else {
                // From SDK 30 on, the clause matches any _data containing the internal storage
                // path, e.g. a path /sdcard gives _data LIKE '%/sdcard%'.
                selectionBuilder.append("_data LIKE '%$storagePath%'")
            }
        }

        selection = selectionBuilder.toString()
    }

    /**
     * Returns the base uri given to the constructor, which may be null; with null the base loader
     * runs no query.
     */
    override fun getUri(): Uri? {
        if (getBaseUri() != null) {
            MediaStoreConstants.videoUri
        }

        return getBaseUri()
    }

    override fun getUris(): Array<Uri>? {
        FileManagerLog.warn("Not yet implemented")
        return null
    }

    override fun getProjection(): Array<String>? {
        return PROJECTION
    }

    override fun getSelection(): String? {
        return selection
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    override fun getSortOrder(): String? {
        return buildSortOrder(sortType)
    }

    /**
     * Types 9 and 7 keep the SQL order from buildSortOrder; other types are sorted by SortHelper,
     * and the same list is returned.
     */
    override fun sortResults(list: List<FileItem2>): List<FileItem2> {
        when (sortType) {
            9, 7 -> {
            }

            else -> SortHelper.sortFilesIgnoreHead(list, sortType,
                32, true)
        }
        return list
    }

    /**
     * All six columns are read first, and index 5 is the MIME type handed to ApkFileInfo.
     */
    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        val id = cursor.getInt(0)
        val path = cursor.getString(1)
        val name = cursor.getString(2)
        val size = cursor.getLong(3)
        var dateModified = cursor.getLong(4) * 1000
        val mimeType = cursor.getString(5)
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag(TAG, "dateModified is 0")
            dateModified = FileTimeUtil.getFileTimeMillis(path) ?: 0L
        }
        if (!FileDisplayHelper.isHiddenFilesShown() && name != null && name.startsWith(".")) {
            FileManagerLog.debugWithTag(TAG, "ignore hidden object: $name")
            return null
        }
        val item = ApkFileInfo(id, path, name, mimeType, size, dateModified, MediaStoreConstants.filesUri)
        if (TextUtils.isEmpty(item.path) || TextUtils.isEmpty(item.name)) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor file is empty")
            return null
        }
        // From SDK 30 on the existence check is skipped; below it, a file that does not exist
        // drops the row.
        if (!(VersionUtils.isSdkAtLeast30() || JavaFileHelper.fileExists(item))) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor file not exists or isDirectory")
            return null
        }
        // DocumentFilter runs only while filtering is enabled, and a true result excludes the
        // item.
        if (filterEnabled && documentFilter?.filter(item) == true) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor filter file")
            return null
        }
        val k = keyword
        if (!k.isNullOrEmpty()) {
            // name is non-empty here because empty names returned earlier; e.g. keyword rep
            // matches Report.docx.
            if (!item.name!!.lowercase(Locale.getDefault()).contains(k.lowercase(Locale.getDefault()))) {
                return null
            }
        }
        return item
    }

    /**
     * A negative value loads the stored sort mode for category key 3. The resulting SQL order is
     * also written to the base sortOrder field, and loadInBackground reads getSortOrder again at
     * query time.
     */
    fun setSortType(sortType: Int) {
        this.sortType = if (sortType < 0) {
            SortPrefs.getRecordSortMode(MyApplication.getAppContext(),
                SortRecordModeFactory.getCategoryKey(3))
        } else {
            sortType
        }

        setSortOrder(getSortOrder())
    }

    /**
     * Called from loadInBackground after the selection was read, so a new filterEnabled value
     * changes row filtering in createFromCursor but not the volume clause already in the
     * selection.
     */
    override fun prepareQuery() {
        super.prepareQuery()
        if (needsFilterUpdate) {
            documentFilter?.updateFilterOptions(sortType)
            filterEnabled = AppState.enabled
            needsFilterUpdate = false
        }
    }

    companion object {
        private const val TAG = "WebDocumentLoader"
        /**
         * There is no FORMAT column here, so createFromCursor reads only indexes 0 to 5.
         */
        val PROJECTION = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE
        )
    }
}
