/*
 * Searches the media store's file table for rows whose display name matches the search key and
 * turns them into list items. The selection builds the query, `createFromCursor` filters rows, and
 * `search` runs the query. `search` splits the results into folders and files, sorts each group,
 * and returns folders first. The internal storage path and the ignored-path list are loaded once
 * at construction, and `createFromCursor` uses them to drop type-512 items under ignored
 * directories. The header and footer hooks add an optional card, a folder header, and a "more"
 * footer to grouped lists.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore.Files.FileColumns
import android.text.TextUtils
import android.util.SparseArray
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.RecycleBinPaths
import com.velvatra.common.utils.SearchQueryUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.category.globalsearch.bean.FolderItem
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import com.oplus.filemanager.category.globalsearch.bean.SearchCardItem
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import app.filelist.MediaStoreFileBean
import app.helper.CategoryHelper
import app.helper.VolumeEnvironment
import sort.SortHelper
import java.util.Locale

/**
 * `showCard` only gates the `SearchCardItem` in `addCategoryHeader`; it has no effect on querying
 * or filtering.
 */
open class GlobalSearchNormalLoader(private var showCard: Boolean = true) : GlobalSearchLoader() {

    /**
     * Loaded once in init with argument 3. Each entry is prefixed with `mInternalPath` and matched
     * by `isIgnoredPath`.
     */
    private var mIgnoredPathByUriString: SparseArray<String?>? = null

    private var mInternalPath: String? = null

    init {
        mInternalPath = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
        mIgnoredPathByUriString =
            CategoryHelper.loadIgnoredPaths(MyApplication.getContext(), 3)
    }

    companion object {
        private const val TAG = "GlobalSearchNormalLoader"
    }

    /**
     * The selection is rebuilt on every read, so it always reflects the current `mSearchKey`. When
     * `buildLikeClause` returns empty, the name filter is skipped and every row with a non-empty
     * name matches. With hidden files not shown, any path containing "/." is excluded. For
     * example, "/storage/x/.thumbs/a.jpg" is dropped.
     */
    override val selection: String get() {
        val builder = StringBuilder()
        val likePattern = SearchQueryUtils.buildLikeClause(mSearchKey)
        if (!TextUtils.isEmpty(likePattern)) {
            builder.append(FileColumns.DISPLAY_NAME)
                .append(likePattern)
                .append(" AND ")
        }
        builder.append("${FileColumns.DISPLAY_NAME} <> ''")
        if (FileDisplayHelper.isHiddenFilesShown()) {
            builder.append(RecycleBinPaths.getExclusionClause())
        } else {
            builder.append(" AND ${FileColumns.DATA} NOT LIKE '%/.%'")
        }
        // The extra media-store conditions and the positive-size filter are added only on SDK 30
        // and above.
        if (VersionUtils.isSdkAtLeast30()) {
            MediaStoreCompat.appendCommonSelection(builder)
            MediaStoreCompat.appendSizeGreaterThanZero(builder)
        }
        FileManagerLog.debugWithTag(TAG, "getSelection: $builder")
        return builder.toString()
    }

    override val isSupportSpecialAllTab get() = true

    override val projection: Array<String> get() {
        return MediaStoreFileBean.FILE_PROJECTION
    }

    override val uri: Uri get() {
        return UriHelper.FILE_URI
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2? {
        // 第1列为文件路径
        val path = cursor.getString(1)
        // Only type-512 items are checked against the ignored paths. Every other type is kept
        // whatever its path. Returning null tells callers to skip the row.
        return if (FileTypeHelper.getFileType(path) == 512 &&
            isIgnoredPath(path, mInternalPath, mIgnoredPathByUriString)
        ) {
            null
        } else {
            MediaStoreFileBean(cursor, uri)
        }
    }

    override val sortOrder: String get() {
        return FileColumns.DATE_MODIFIED + " DESC"
    }

    /**
     * The query runs synchronously. A null cursor, early cancellation, or any Throwable yields an
     * empty or partial-free result. Items are added to `items` only after both groups are sorted,
     * so an exception during collection returns an empty list.
     */
    override fun search(): List<FileItem2> {
        val items = mutableListOf<FileItem2>()
        val folderItems = mutableListOf<FileItem2>()
        val fileItems = mutableListOf<FileItem2>()
        try {
            val cursor = context.contentResolver.query(
                uri,
                projection,
                selection,
                null,
                sortOrder
            )
            if (cursor == null) {
                FileManagerLog.errorWithTag(TAG, "search cursor null, return");
                return items
            }
            // `use` closes the cursor even when collecting throws.
            cursor.use {
                if (!isCancelled) {
                    collectCursorItems(it, folderItems, fileItems)
                }
            }
            // The groups are sorted separately so folders always precede files, whatever the sort
            // key puts first.
            SortHelper.sortByFileOrder(folderItems)
            SortHelper.sortByFileOrder(fileItems)
            items.addAll(folderItems)
            items.addAll(fileItems)
        } catch (t: Throwable) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "search error", t)
        }
        return items
    }

    /**
     * Appends to the caller's lists, so repeated calls accumulate. Cancellation is checked before
     * each row, so rows already added stay. A null cursor adds nothing. Rows rejected by
     * `createFromCursor` or `isFileExit` are dropped.
     */
    fun collectCursorItems(
        cursor: Cursor?,
        folders: MutableList<FileItem2>,
        files: MutableList<FileItem2>
    ) {
        while (cursor != null && cursor.moveToNext()) {
            if (isCancelled) {
                break
            }
            val item = createFromCursor(cursor, uri)
            if (item != null && isFileExit(item)) {
                if (item.isDir) {
                    folders.add(item)
                } else {
                    files.add(item)
                }
            }
        }
    }

    /**
     * Returns how many header items were appended. For example, with the card enabled,
     * `checkNeedInit` true and `isFolder` true, it appends a card and `FolderItem(2055)` and
     * returns 2. With `showCard` false and `isFolder` false it returns 0.
     */
    override fun addCategoryHeader(items: ArrayList<FileItem2>, isFolder: Boolean): Int {
        var index = 0
        if (showCard && CommonUtil.checkNeedInit()) {
            index = 1
            items.add(SearchCardItem())
        }
        if (isFolder) {
            index++
            items.add(FolderItem(2055))
        }
        return index
    }

    override fun addMoreFooter(items: ArrayList<FileItem2>, count: Int, position: Int) {
        // For example, a count of 8 appends `GroupFileBean(2055, 3)`, while a count of 5 or less
        // appends nothing.
        val moreNumber = count - 5
        if (moreNumber > 0) {
            items.add(GroupFileBean(2055, moreNumber))
        }
    }

    /**
     * An empty or null path counts as ignored. Matching is a case-insensitive substring test
     * against internal path plus entry, so a match can occur anywhere in the path. For example,
     * internal "/storage/emulated/0" with entry "/Foo" matches "/storage/emulated/0/FOO/a" and
     * also "/storage/emulated/0/foo2/b". A null array never matches.
     */
    fun isIgnoredPath(
        path: String?,
        internalPath: String?,
        ignorePathArray: SparseArray<String?>?
    ): Boolean {
        if (TextUtils.isEmpty(path)) {
            FileManagerLog.warnWithTag(TAG, "isIgnoredPath path is empty")
            return true
        }
        if (ignorePathArray != null) {
            val size = ignorePathArray.size()
            for (i in 0 until size) {
                val ignorePath = internalPath + ignorePathArray.get(i)
                if (path?.lowercase(Locale.getDefault())
                        ?.contains(ignorePath.lowercase(Locale.getDefault())) == true
                ) {
                    FileManagerLog.verboseWithTag(TAG, "isIgnoredPath path = $path")
                    return true
                }
            }
        }
        return false
    }
}
