/*
 * Searches the recycle bin store by display name and returns each row as a `FileEntity`, newest
 * modification first. Only rows with a non-empty name and original path, recycled within the last
 * 30 days, are included. Labels are reported as unsupported for these results.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore.Files.FileColumns
import android.text.TextUtils
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.SearchQueryUtils
import app.filelist.FileItem2
import entity.FileEntity

class GlobalSearchRecycleBinLoader : GlobalSearchLoader() {

    companion object {
        private const val TAG = "GlobalSearchRecycleBinLoader"
    }

    override val selection: String get() {
        val builder = StringBuilder()
        val likePattern = SearchQueryUtils.buildLikeClause(mSearchKey)
        if (!TextUtils.isEmpty(likePattern)) {
            builder.append(FileColumns.DISPLAY_NAME)
                .append(likePattern)
                .append(" AND ")
        }
        builder.append("${FileColumns.DISPLAY_NAME} <> '' AND origin_path <> ''")
        // 只展示30天内的数据
        val currentTime = System.currentTimeMillis()
        // 30 days equals 2,592,000,000 ms, which is more than Int's 2,147,483,647. The `1000L`
        // literal makes the product a Long instead of overflowing.
        val range = 30 * 24 * 60 * 60 * 1000L
        builder.append("AND recycle_date between ${currentTime - range} and $currentTime ")
        FileManagerLog.debugWithTag(TAG, "getSelection: $builder")
        return builder.toString()
    }

    override val projection: Array<String> get() {
        return FileEntity.getProjection()
    }

    override val uri: Uri get() {
        return RecycleStore.RecycleUri.getInternalFileUri()
    }

    override val isSupportLabel: Boolean get() {
        return false
    }

    /**
     * Every row becomes an item; unlike the normal loader, nothing is filtered here.
     */
    override fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2 {
        return FileEntity(cursor, uri)
    }

    override val sortOrder: String get() {
        return FileColumns.DATE_MODIFIED + " DESC"
    }
}
