/*
 * Loads non-empty files from the external MediaStore, newest first, into allFiles, and derives
 * filteredFiles from it by id. loadRecentFiles queries on the IO dispatcher and publishes with
 * postValue. clearFiles and filterByIds write with setValue, so they belong on the main thread.
 * filterByIds only sees what the last completed load posted, so it should run after allFiles has a
 * value.
 */
package app.files.recent

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.filelist.BaseViewModel
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import app.filelist.FileItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecentFilesViewModel : BaseViewModel() {
    // 记录全部文件
    val allFiles = MutableLiveData<List<FileItem>>()

    // 过滤后的文件
    val filteredFiles = MutableLiveData<List<FileItem>>()

    fun loadRecentFiles(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
            )

            // Zero-byte rows are excluded by the query itself, and rows come back ordered by
            // modification time, newest first.
            val selection = "${MediaStore.Files.FileColumns.SIZE} > 0"
            val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

            val cursor: Cursor? = context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                null,
                sortOrder
            )

            val fileList = mutableListOf<FileItem>()
            // use closes the cursor after the loop; a null cursor leaves the list empty, and that
            // empty list is still posted.
            cursor?.use {
                while (it.moveToNext()) {
                    val id = it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                    val path = it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                    val name = it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
                    it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE))
                    val size = it.getLong(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
                    val dateModified = it.getLong(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED))
                    val fileItem = FileItem().apply {
                        dbId = id!!.toLong()
                        this.size = size
                        this.path = path
                        // An extension with no category index falls back to 1, and categoryName is
                        // then derived from that index.
                        fileType = (
                            FileTypeHelper.getCategoryIndex(
                                ApkFileUtils.getFileExtension(name)
                            ) ?: 1
                        )
                        categoryName = (
                            FileTypeHelper.getCategoryName(fileType)
                        )
                        displayName = name
                        // MediaStore stores seconds, so 1700000000 becomes 1700000000000.
                        this.dateModified = dateModified * 1000 // 转换为毫秒
                    }
                    // The item is built before this check, so a row with null DATA is dropped only
                    // after building.
                    if (path == null) {
                        continue
                    }
                    // Skip directories
                    val file = File(path)
                    // Folder rows are dropped by asking the file system about each path.
                    if (file.isDirectory) {
                        continue
                    }

                    // FileDisplayHelper makes the final visibility decision for each remaining
                    // path.
                    if (FileDisplayHelper.shouldShow(path!!)) {
                        fileList.add(fileItem)
                    }
                }
            }

            // postValue is needed because this runs on an IO thread; observers receive the list on
            // the main thread.
            allFiles.postValue(fileList)
        }
    }

    fun clearFiles() {
        allFiles.value = null
        filteredFiles.value = null
    }

    /**
     * Keeps files whose getFileId() is in the set and preserves the newest-first order. If
     * allFiles is null, the result is an empty list rather than null.
     */
    fun filterByIds(listFileID: Set<String>) {
        filteredFiles.value = allFiles.value?.filter { fileItem ->
            listFileID.contains(fileItem.getFileId())
        } ?: emptyList()
    }

    companion object
}
