/*
 * Loads document entries from the MediaStore files table as ApkFileInfo items for the document
 * category list. The constructor stores its arguments, calls super.initialize() and then builds
 * the WHERE clause once in initSelection; getSelection adds a mime_type clause to it on each
 * query. Each cursor row goes through createFromCursor, which drops rows with an empty path or
 * name, rows for missing files below API 30, rows rejected by DocumentFilter, and rows whose name
 * does not contain keyword. preHandleResultBackground then removes open records, sorts the list in
 * place and hands it to ActivityCallbacks. onLoadFinish refreshes the filter state only after the
 * first load.
 */
package com.oplus.filemanager.category.document.ui

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import app.activity.ActivityCallbacks
import app.filelist.FileItem2
import app.helper.MediaStoreConstants
import app.helper.VolumeEnvironment
import extension.FileExtensionConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.category.document.utils.DocumentSortHelper
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import loader.ApkLoader2
import sort.SortPrefs
import sort.SortRecordModeFactory
import fileinfo.ApkFileInfo
import java.util.Locale

class DocumentLoader(
    context: Context,
    uri: Uri?,
    selection: String?,
    filterMode: Int,
    extension: String?,
    categorys: ArrayList<String>?,
    lastOpenTimeOrder: Boolean
) : ApkLoader2<ApkFileInfo>(context) {

    /**
     * Read from AppState.enabled at construction. When false, initSelection adds a volume or path
     * restriction; when true, createFromCursor applies DocumentFilter instead. It is re-read only
     * in the first onLoadFinish, and finalSelection is not rebuilt afterwards.
     */
    private var isFilterOn: Boolean = AppState.enabled
    /**
     * Built only by initSelection. It stays empty when filterMode is nonzero, extension is null
     * and the filter is on.
     */
    private var finalSelection: String = ""   // 最终WHERE
    private val sdPath: String
    private var rawSelection: String? = null // 外部传入的where
    private var extension: String? = null
    private var categories: ArrayList<String>? = null
    private val filterMode: Int
    private val filter: DocumentFilter
    /**
     * Initialised from stored prefs and replaced by setSortOrder. It is also passed to
     * DocumentFilter on the first onLoadFinish.
     */
    var sortMode = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getCategoryKey(3))
    private var keyword: String? = null
    private var initialLoad = true
    private var lastOpenTimeOrder = false

    init {
        setUri(uri)
        this.filterMode = filterMode
        rawSelection = selection
        filter = DocumentFilter()
        sdPath = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())
        this.extension = extension
        this.categories = categorys
        this.lastOpenTimeOrder = lastOpenTimeOrder
        // initSelection runs last because it reads filterMode, rawSelection, extension, categories
        // and sdPath, all of which are assigned above.
        super.initialize()
        initSelection()
    }

    override fun getUri(): Uri? {
        if (getLoaderUri() != null) {
            MediaStoreConstants.videoUri
        }
        return getLoaderUri()
    }

    override fun getProjection(): Array<String> = PROJECTION

    /**
     * Example: with filterMode 1 and extension "PDF", the list [".pdf"] is passed to
     * getDocumentSqlQuery. With filterMode 0, a non-empty rawSelection is used verbatim; an empty
     * one falls back to the categories query. A nonzero filterMode with a null extension adds no
     * clause.
     */
    private fun initSelection() {
        val sb = StringBuilder()
        val injector = Injector.injectFactory<FileExtensionConfig>()
        if (filterMode == 0) {
            if (TextUtils.isEmpty(rawSelection)) {
                sb.append(injector?.getDocumentSqlQuery(injector.getAllSelectionArgs(categories)))
            } else {
                sb.append(rawSelection)
            }
        } else if (extension != null) {
            val extension: ArrayList<String> = ArrayList()
            extension.add(
                "." + this.extension!!.lowercase(
                    Locale.getDefault()
                )
            )
            sb.append(injector?.getDocumentSqlQuery(injector.getAllSelectionArgs(extension)))
        }
        if (!isFilterOn) {
            // " AND " is added only after an existing clause, so no leading AND is produced when
            // sb is empty.
            if (!TextUtils.isEmpty(sb)) {
                sb.append(" AND ")
            }
            // Below API 30 rows are limited by volume name; from API 30 onward they are limited to
            // paths containing the internal SD path.
            if (!VersionUtils.isSdkAtLeast30()) {
                sb.append(" ( ")
                sb.append("volume_name = 'external_primary'")
                sb.append(" or ")
                sb.append("volume_name = 'external'")
                sb.append(" ) ")
            } else {
                sb.append("_data LIKE '%$sdPath%'") // 带有sd卡路径
            }
        }
        this.finalSelection = sb.toString()
    }

    /**
     * Example: a finalSelection of "X" gives "X AND (mime_type <> 2)", while an empty one gives
     * just "(mime_type <> 2)".
     */
    override fun getSelection(): String? {
        val builder = StringBuilder()
        if (finalSelection.isNotEmpty()) {
            builder.append(finalSelection).append(" AND ")
        }
        builder.append("(").append("mime_type <> 2").append(")")
        return builder.toString()
    }

    override fun getItemKey(item: ApkFileInfo): Int? {
        return getItemId(item)
    }

    fun getItemId(item: ApkFileInfo): Int? {
        return item.id
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): ApkFileInfo? {
        // Column indexes follow the order of PROJECTION.
        val id = cursor.getInt(0)
        val path = cursor.getString(1)
        val name = cursor.getString(2)
        val size = cursor.getLong(3)
        // MediaStore date_modified is in seconds, so 1700000000 becomes 1700000000000 ms. A value
        // of 0 falls back to the file's own time, or to 0 if that is null.
        var dateModified = cursor.getLong(4) * 1000L
        val mimeType = cursor.getString(5)
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag(TAG, "dateModified is 0")
            dateModified = FileTimeUtil.getFileTimeMillis(path) ?: 0L
        }
        val fileInfo = ApkFileInfo(
            id,
            path,
            name,
            mimeType,
            size,
            dateModified,
            MediaStoreConstants.filesUri
        )
        // Returning null drops the row from the result.
        if (TextUtils.isEmpty(fileInfo.path) || TextUtils.isEmpty(fileInfo.displayName)) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor file is empty")
            return null
        }
        // The existence check on disk is done only below API 30.
        if (!VersionUtils.isSdkAtLeast30()) {
            if (!JavaFileHelper.fileExists(fileInfo)) {
                FileManagerLog.debugWithTag(TAG, "createFromCursor file not exists or isDirectory")
                return null
            }
        }
        // A true result from filter.filter means the file is excluded.
        if (isFilterOn && filter.filter(fileInfo)) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor filter file")
            return null
        }
        // The match is a case-insensitive substring check in the default locale. For example,
        // keyword "Rep" keeps "Q3 report.docx".
        if (!keyword.isNullOrEmpty()) {
            val name_lower = (fileInfo.displayName ?: "").lowercase(Locale.getDefault())
            val keyword_lower = keyword!!.lowercase(Locale.getDefault())
            if (!name_lower.contains(keyword_lower)) {
                return null
            }
        }
        return fileInfo
    }

    override fun getUris(): Array<Uri>? {
        FileManagerLog.warn("Not yet implemented")
        return null
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    /**
     * The list is sorted in place and the same instance is returned. When lastOpenTimeOrder is
     * true, a fixed mode of 10 is used with the flag set to true. Otherwise, the stored mode and
     * order flag for the category key are used, not sortMode.
     */
    override fun preHandleResultBackground(result: List<ApkFileInfo>): List<ApkFileInfo> {
        val selroNor = Injector.injectFactory<ISelroNor>()
        // Open records are removed through ISelroNor before sorting. Nothing happens if the
        // injector returns null.
        selroNor?.deleteOpenRecords(result)
        FileManagerLog.debugWithTag(TAG, "preHandleResultBackground isLastOpenTimeOrder = $lastOpenTimeOrder")
        if (lastOpenTimeOrder) {
            DocumentSortHelper.sortFiles(result as MutableList<FileItem2>, 10, true)
        } else {
            val model = SortPrefs.getRecordSortMode(
                MyApplication.getAppContext(),
                SortRecordModeFactory.getCategoryKey(3)
            )
            val isOrderDesc = SortPrefs.isOrderEnabled(SortRecordModeFactory.getCategoryKey(3))
            DocumentSortHelper.sortFiles(result as MutableList<FileItem2>, model, isOrderDesc)
        }
        val injector = Injector.injectFactory<ActivityCallbacks>()
        injector?.onListUpdated(result)
        return result
    }

    override fun onLoadFinish() {
        super.onLoadFinish()
        // The initialLoad flag limits this block to the first finished load, so later loads keep
        // the filter options set then.
        if (initialLoad) {
            filter.updateFilterOptions(sortMode)
            isFilterOn = AppState.enabled
            initialLoad = false
        }
    }

    /**
     * A negative mode falls back to the stored mode. Clearing lastOpenTimeOrder makes the next
     * preHandleResultBackground sort by stored prefs.
     */
    fun setSortOrder(mode: Int) {
        var newMode = mode
        lastOpenTimeOrder = false
        if (newMode < 0) {
            newMode = SortPrefs.getRecordSortMode(
                MyApplication.getAppContext(), SortRecordModeFactory.getCategoryKey(3)
            )
        }
        sortMode = newMode
        sortOrder = getSortOrder()
    }

    companion object {
        private const val TAG = "DocumentLoader"

        /**
         * This order must match the cursor indexes read in createFromCursor.
         */
        private val PROJECTION = arrayOf(
            MediaStore.Files.FileColumns._ID, // 0
            MediaStore.Files.FileColumns.DATA, // 1
            MediaStore.Files.FileColumns.DISPLAY_NAME, // 2
            MediaStore.Files.FileColumns.SIZE, // 3
            MediaStore.Files.FileColumns.DATE_MODIFIED,  // 4
            MediaStore.Files.FileColumns.MIME_TYPE // 5
        )

        /**
         * Each extension is kept, and ext + "x" is added unless ".pdf", ".ofd" or ".txt" ends with
         * it (ignoring case). For example, [".doc", ".PDF"] becomes [".doc", ".docx", ".PDF"]. A
         * null or empty list returns DocumentViewModel.documentExtensions.
         */
        fun appendVariants(exts: ArrayList<String>?): ArrayList<String> {
            val result: ArrayList<String> = ArrayList()
            if (exts != null && !exts.isEmpty()) {
                for (ext in exts) {
                    result.add(ext)
                    if (!".pdf".endsWith(ext, true) && !".ofd".endsWith(ext, true) && !".txt".endsWith(
                            ext, true
                        )
                    ) {
                        result.add("${ext}x")
                    }
                }
            } else {
                result.addAll(DocumentViewModel.documentExtensions)
            }
            return result
        }
    }
}
