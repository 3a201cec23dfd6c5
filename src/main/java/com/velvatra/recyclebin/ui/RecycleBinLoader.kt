/*
 * Loads recycle-bin entries as FileEntity rows from the RecycleStore internal file URI. The
 * ApkLoader2 base uses getUri, getProjection, getSelection and getSortOrder for the query, then
 * calls createFromCursor for each row. A row is dropped when its path or name is empty, when the
 * file no longer exists on disk, or when its name does not match mSearchKey. After loading,
 * preHandleResultBackground rereads the saved sort mode, sorts the list with labels and appends a
 * footer entry that carries the file count. mSortType is shared by getSortOrder and the background
 * step, and setSortType refreshes both it and sortOrder.
 */
package com.velvatra.recyclebin.ui

import app.activity.ActivityCallbacks
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import entity.FileEntity
import app.filelist.FileItem2
import loader.ApkLoader2
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File
import java.util.Locale

class RecycleBinLoader(context: Context) : ApkLoader2<FileEntity>(context) {

    /**
     * Read once here from the recycle-bin sort key, then read again in preHandleResultBackground
     * and in setSortType.
     */
    private var mSortType: Int? = SortPrefs.getRecordSortMode(
        MyApplication.getAppContext(),
        SortRecordModeFactory.getRecycleBinKey()
    )


    /**
     * Name filter for createFromCursor; a null or empty key keeps every row.
     */
    var mSearchKey: String? = null

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so mSortType and
        // mSearchKey are already set when this runs.
        initialize()
    }


    override fun getUri(): Uri {
        return RecycleStore.RecycleUri.getInternalFileUri()
    }

    override fun getProjection(): Array<String> {
        return FileEntity.getProjection()
    }

    override fun getSelection(): String {
        val currentTime = System.currentTimeMillis()
        // 只查询最近30天内放入回收站的文件
        val fileDeleteDuration: Long = 30L * 24 * 60 * 60 * 1000
        // Both bounds are written into the string as numbers, which is why getSelectionArgs
        // returns null.
        var selection: String = " recycle_date between " + (currentTime - fileDeleteDuration) + " and " + currentTime + " AND "

        selection += " ( recycle_date IS NOT NULL ) "

        FileManagerLog.debugWithTag(TAG, "getSelection: $selection")
        return selection
    }

    override fun getSelectionArgs(): Array<String>? {
        return null
    }

    override fun getSortOrder(): String {
        // Mode 99 puts the newest recycle_date first and mode 7 the largest size first; any other
        // value, including null, sorts by display name.
        val sortValue: String = when (mSortType) {
            99 -> {
                "recycle_date DESC"
            }

            7 -> {
                "_size DESC"
            }

            else -> {
                "_display_name"
            }
        }

        FileManagerLog.debugWithTag(TAG, "getSortOrder  $sortValue")
        return sortValue
    }

    override fun getUris(): Array<Uri>? {
        return null
    }

    /**
     * The key that identifies an item, and the same value updateSelection in the view model stores
     * as a selection key.
     */
    override fun getItemKey(fileData: FileEntity): Int? {
        return getSortValue(fileData as FileEntity)
    }


    override fun preHandleResultBackground(fileList: List<FileEntity>): List<FileEntity> {
        // 重新读取回收站的排序方式
        mSortType = SortPrefs.getRecordSortMode(
            MyApplication.getAppContext(),
            SortRecordModeFactory.getRecycleBinKey()
        )

        val sortOrderEnable: Boolean = SortPrefs.isOrderEnabled(SortRecordModeFactory.getRecycleBinKey())

        val result: MutableList<FileEntity> = ArrayList<FileEntity>()
        val fileDataSize = fileList.size

        // Sorting a copy leaves fileList in cursor order; that unsorted list is what updateList
        // receives below.
        val tempList = ArrayList<FileEntity>(fileList)

        FileManagerLog.debugWithTag(TAG, "preHandleResultBackground data size $fileDataSize")
        val sortMode = mSortType
        // With a null mode the list keeps the order the query returned.
        if (sortMode != null) {
            SortHelper.sortWithLabels(tempList, sortMode, sortOrderEnable)
            FileManagerLog.debugWithTag(
                TAG,
                "preHandleResultBackground after sort add label size ${tempList.size}"
            )
        }

        result.addAll(tempList)


        // 追加结束列表项
        if (fileDataSize > 0) {
            result.add(
                FileEntity(
                    "",
                    0,
                    3,
                    fileDataSize
                )
            )
            FileManagerLog.debugWithTag(TAG, "preHandleResultBackground add Tips footer")
        }

        // Receives the loaded rows without the footer; the call is skipped when no
        // ActivityCallbacks is injected.
        Injector.injectFactory<ActivityCallbacks>()?.updateList(fileList)

        FileManagerLog.debugWithTag(TAG, "preHandleResultBackground result size  " + result.size + ", fileCount =" + fileDataSize)
        return result
    }

    override fun createFromCursor(cursor: Cursor, fileUri: Uri?): FileEntity? {
        // Column 0 is taken as the path and column 1 as the display name, so this depends on the
        // order of FileEntity.getProjection.
        val realPath = cursor.getString(0)
        val fileName = cursor.getString(1)
        if (TextUtils.isEmpty(realPath)) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor file is empty")
            return null
        }

        if (TextUtils.isEmpty(fileName)) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor file is empty")
            return null
        }

        // This check touches the disk once per row.
        if (!File(realPath).exists()) {
            FileManagerLog.debugWithTag(TAG, "createFromCursor file not exists")
            return null
        }

        // Only the name is lowercased, and the key is compared as it is. For example, the key
        // "rep" keeps "Report.pdf" because "report.pdf" contains it.
        mSearchKey?.let {
            val lowerFileName = fileName.lowercase(Locale.getDefault())
            if (it.isNotEmpty()) {
                if (!lowerFileName.contains(it)) {
                    return null
                }
            }
        }

        return FileEntity(cursor, fileUri)
    }

    fun normalizeKeyword(keyword: String?): String {
        return keyword ?: ""
    }

    fun getSortValue(fileData: FileEntity): Int? {
        return fileData.getSortValue()
    }

    fun setSortType(sortType: Int) {
        // -1 means reread the saved mode, which is what reloadAll passes. sortOrder is reassigned
        // so the next query uses the new order.
        mSortType = if (sortType == -1) {
            SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getRecycleBinKey())
        } else {
            sortType
        }
        sortOrder = getSortOrder()
    }

    companion object {
        private const val TAG = "RecycleBinLoader"
    }
}
