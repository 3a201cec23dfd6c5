/*
 * Holds no state of its own. List arguments are copied with toMutableList before forwarding, so
 * the callee works on its own lists and the caller's later changes to theirs do not reach it.
 * getAllFile is the only blocking call, and bindLifecycle is the only one that starts a load.
 */
package com.oplus.selronor.api

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.selronor.AllFileLoader
import app.filetime.FileTimeUtil
import fileinfo.ApkFileInfo
import kotlinx.coroutines.runBlocking
import opentime.AbstractDecompressor
import opentime.AllFileQuery

/**
 * Facade that forwards ISelroNor calls to FileTimeUtil, AllFileLoader, AllFileQuery and
 * AbstractDecompressor.
 */
object SelroNorApi : ISelroNor {
    override fun getLastOpenedPath(): String {
        // Returns a fixed SQL statement that creates the file_open_time table if absent. The table
        // has an autoincrement _id, a required path, open time and create time, and five spare
        // text columns.
        return "CREATE TABLE IF NOT EXISTS file_open_time (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT NOT NULL, file_open_time INTEGER NOT NULL, file_create_time INTEGER NOT NULL, temp1 TEXT, temp2 TEXT, temp3 TEXT, temp4 TEXT, temp5 TEXT);"
    }

    override fun saveOpenTime(oldFilePath: String, newFilePath: String) {
        FileTimeUtil.renameFilePathAsync(oldFilePath, newFilePath)
    }

    override fun recordOpenTimes(oldFilePath: List<String>, newFilePath: List<String>) {
        FileTimeUtil.batchRenameFilePathsAsync(oldFilePath.toMutableList(), newFilePath.toMutableList())
    }

    override fun updateOpenTime(path: String, time: Long) {
        FileTimeUtil.addOrUpdateFileTime(path, time)
    }

    override fun removeOpenRecord(filePath: String) {
        FileTimeUtil.deleteFileByFilePathAsync(filePath)
    }

    override fun deleteOpenRecords(list: List<ApkFileInfo>) {
        FileTimeUtil.syncFileOpenTimes(list)
    }

    override fun queryOpenRecords(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        FileManagerLog.debugWithTag("SelroNorApi", "query")
        return FileTimeUtil.query(uri, projection, selection, selectionArgs, sortOrder)
    }

    override fun recordOpenDuration(path: String, openTime: Long, createTime: Long) {
        FileTimeUtil.addSelroNorAsync(path, openTime, createTime)
    }

    override fun bindLifecycle(owner: LifecycleOwner) {
        // Starts the full-file load tied to owner, which must also be a ViewModelStoreOwner.
        AllFileLoader.loadAllFiles(owner)
    }

    @Keep
    override fun getAllFile(uri: String?, filter: Bundle?): Bundle? {
        var result: Bundle? = null
        runBlocking {
            result = AllFileQuery.queryAllFile()
        }
        return result
    }

    override fun mergeOpenRecords(path: List<String>, lastModifyTime: List<Long>) {
        FileTimeUtil.addOrUpdateFileTimes(path.toMutableList(), lastModifyTime.toMutableList())
    }

    override fun clearOpenRecords() {
        AbstractDecompressor.clearAll()
    }
}
