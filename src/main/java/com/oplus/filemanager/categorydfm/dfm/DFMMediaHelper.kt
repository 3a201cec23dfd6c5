/*
 * Queries a distributed media provider for per-tab item counts and for file entries matching given
 * relative paths and names. Counts use getContentUri and getSelectionForTab, which joins a
 * category condition, a filter limiting _data to seven standard folders under the internal root,
 * and a format filter, each added only for certain tabs. Path lookups build an OR selection from
 * (relative path, name) pairs, query the files URI with the shared projection, and turn each row
 * into a FileItem through readCursorInto and buildMediaItem. Failures are logged and give -1 or
 * whatever items were read.
 */
package com.oplus.filemanager.categorydfm.dfm

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.core.net.toUri
import extension.FileExtensionConfig
import app.compat.MediaStoreCompat
import app.filelist.FileItem
import app.helper.CategoryHelper
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.Injector
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File

class DFMMediaHelper(private val context: Context) {

    companion object {
        /**
         * Column order is fixed: buildMediaItem reads columns 0 to 5 by position, so reordering
         * here breaks it.
         */
        private val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE
        )
        /**
         * Each folder becomes one _data like clause in appendPathFilter.
         */
        private val mediaFolders = listOf(
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_DOCUMENTS,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_RECORDINGS
        )
    }

    /**
     * Returns the row count for a tab, or -1 when the query yields no cursor or throws. Only _ID
     * is projected since rows are counted, not read.
     */
    fun queryItemCountIO(tabPosition: Int): Int {
        var cursor: Cursor? = null
        val contentUri = getContentUri(tabPosition) ?: return -1
        var itemCount = -1
        try {
            val startTime = System.currentTimeMillis()
            val projection = arrayOf(MediaColumns._ID)
            val selection = getSelectionForTab(tabPosition)
            cursor = context.contentResolver.query(contentUri, projection, selection, null, null)
            itemCount = cursor?.count ?: -1
            FileManagerLog.debugWithTag(
                "DFMMediaHelper",
                "queryItemCountIO tabPosition $tabPosition itemCount $itemCount spend ${System.currentTimeMillis() - startTime} ms"
            )
            cursor?.close()
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("DFMMediaHelper", "queryItemCountIO $e")
        } finally {
            cursor?.let { AndroidCompatUtils.closeQuietly(it) }
        }
        return itemCount
    }

    fun queryByDataPaths(dataPathList: ArrayList<Pair<String?, String?>>): ArrayList<FileItem> {
        var cursor: Cursor? = null
        val list = ArrayList<FileItem>()
        val filesUri = "content://com.oplus.dfs.mediaprovider/files".toUri()
        try {
            val startTime = System.currentTimeMillis()
            val selection = buildRelativePathSelection(dataPathList)
            // With no usable pair, returning early avoids a query whose selection would not be
            // limited to the given pairs.
            if (selection.isEmpty()) return list
            cursor = context.contentResolver.query(
                filesUri,
                projection,
                selection,
                null,
                null
            )
            FileManagerLog.debugWithTag(
                "DFMMediaHelper", "queryDataByPath tabPosition itemCount ${cursor?.count ?: -1} " +
                        "spend ${System.currentTimeMillis() - startTime} ms"
            )
            // The finally block closes the cursor even if reading stops early with an exception.
            readCursorInto(cursor, list)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("DFMMediaHelper", "queryItemCountIO $e")
        } finally {
            cursor?.let { AndroidCompatUtils.closeQuietly(it) }
        }
        return list
    }

    /**
     * Pairs with a null or empty path are skipped and the rest are ORed. Example: [("DCIM/",
     * "a.jpg"), (null, "b.jpg"), ("Download/", "c.pdf")] gives (relative_path = 'DCIM/' AND
     * _display_name = 'a.jpg') OR (relative_path = 'Download/' AND _display_name = 'c.pdf'). An
     * empty list, or one where every path is skipped, gives an empty string.
     */
    fun buildRelativePathSelection(
        selectionArg: ArrayList<Pair<String?, String?>>):String {
        if(selectionArg.isEmpty()) return ""
        val selection = StringBuilder()
        selectionArg.forEach { pair ->
            val path = pair.first
            val name = pair.second
            if (path.isNullOrEmpty()) return@forEach
            if (selection.isNotEmpty()) {
                selection.append(" OR ")
            }
            // Single quotes are doubled so names like "it's.txt" stay inside the SQL literal
            selection.append("(${MediaColumns.RELATIVE_PATH}").append(" = '").append(path.replace("'", "''")).append("'")
                .append(" AND ").append(MediaColumns.DISPLAY_NAME).append(" = '")
                .append(name?.replace("'", "''")).append("'").append(")")
        }
        return selection.toString()
    }

    /**
     * Each row is built inside runCatching, so a row that throws is skipped, as is one where
     * buildMediaItem returns null; items are appended to the caller's list.
     */
    fun readCursorInto(cursor: Cursor?, list: ArrayList<FileItem>) {
        cursor?.let {
            while (it.moveToNext()) {
                runCatching {
                    buildMediaItem(it)?.let { item ->
                        list.add(item)
                    }
                }
            }
        }
    }

    fun getContentUri(tabPosition: Int): Uri? {
        // 1 image, 2 video, 3 audio; every other tab queries all files
        return when (tabPosition) {
            1 -> "content://com.oplus.dfs.mediaprovider/image".toUri()
            2 -> "content://com.oplus.dfs.mediaprovider/video".toUri()
            3 -> "content://com.oplus.dfs.mediaprovider/audio".toUri()
            else -> "content://com.oplus.dfs.mediaprovider/files".toUri()
        }
    }

    /**
     * Joins up to three parts with AND. Example: tab 4 gives document condition AND (folder
     * filter) AND (format != 12289); tab 2 has no category condition, so it starts with the folder
     * filter; tab 3 gets only the audio condition; tab 0 and unlisted tabs get the folder and
     * format filters.
     */
    fun getSelectionForTab(tabPosition: Int): String {
        val selectionBuilder = StringBuilder()
        val selection = when (tabPosition) {
            1 -> getImageFilterSelection()
            3 -> getAudioSelection()
            4 -> getDocumentSelection()
            5 -> getFavoriteSelection()
            6 -> getArchiveSelection()
            else -> null
        }
        selectionBuilder.append(selection ?: "")
        appendPathFilter(selectionBuilder, tabPosition)
        appendFormatFilter(selectionBuilder, tabPosition)
        return selectionBuilder.toString()
    }

    /**
     * Excludes four image MIME types from the image tab.
     */
    fun getImageFilterSelection(): String {
        return "((mime_type != 'image/x-photoshop') AND (mime_type != 'image/vnd.dxf') AND (mime_type != 'image/x-dwg') AND (mime_type != 'image/x-dxf'))"
    }

    fun getAudioSelection(): String {
        return CategoryHelper.getAudioFilterCondition(MyApplication.getAppContext())
    }

    fun getDocumentSelection(): String {
        val fileExtensionConfig =
            Injector.injectFactory<FileExtensionConfig>()
        val docModeIndex = SortPrefs.getDocMode(SortRecordModeFactory.getDefaultCategoryKey())
        // Mode 0 uses the config's full document query, which becomes an empty string when the
        // config or its query is null.
        if (docModeIndex == 0) {
            var query = ""
            fileExtensionConfig?.getDocumentCountSqlQuery(MyApplication.getAppContext())?.let {
                query = it
                FileManagerLog.debugWithTag("DFMMediaHelper", "getDocumentSelection: $query")
            }
            return query
        }
        // Any other mode filters by the single extension at docModeIndex - 1
        val currentDocItems = ArrayList<String>().apply {
            add(".doc")
            add(".xls")
            add(".ppt")
            add(".pdf")
            add(".ofd")
            add(".iwork")
            add(".xmind")
            add(".visio")
            add(".txt")
            add(".cad")
            add(".psd")
            add(".ai")
            add(".md")
        }
        val extensionPathList =
            fileExtensionConfig?.getAllSelectionArgs(arrayListOf(currentDocItems[docModeIndex - 1])) ?: ArrayList()
        return fileExtensionConfig?.getDocumentSqlQuery(extensionPathList) ?: ""
    }

    fun getArchiveSelection(): String {
        // Extensions are given without a leading dot, unlike the document list.
        val archiveExtensions = arrayListOf("rar", "zip", "ozip", "7z", "jar")
        return MediaStoreCompat.getMediaStoreSql(
            0x20,
            archiveExtensions
        )
    }

    private fun appendPathFilter(selectionBuilder: StringBuilder, tabIndex: Int) {
        // The audio tab is not limited to the media folders.
        if (tabIndex == 3) return
        val internalRootPath = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + File.separator
        val pathCount = mediaFolders.size
        val lastIndex = pathCount - 1
        if (selectionBuilder.isNotEmpty()) {
            selectionBuilder.append(" AND ")
        }
        // Produces (_data like '<root>DCIM/%' OR ... OR _data like '<root>Recordings/%'), seven
        // clauses joined by six ORs; the root already ends with a separator.
        selectionBuilder.append("(")
        mediaFolders.forEachIndexed { index, folder ->
            val path = "$internalRootPath${folder}/%"
            selectionBuilder.append("_data like '$path'")
            if (index < lastIndex) {
                selectionBuilder.append(" OR ")
            }
        }
        selectionBuilder.append(")")
    }

    private fun appendFormatFilter(builder: StringBuilder, tabPosition: Int) {
        // Only tabs other than image, video and audio add the format 12289 exclusion.
        if (tabPosition == 1 ||
            tabPosition == 2 ||
            tabPosition == 3
        ) {
            return
        }
        if (builder.isNotEmpty()) {
            builder.append(" AND ")
        }
        builder.append("(format != 12289)")
    }

    fun getFavoriteSelection():String {
        return MediaStoreCompat.getMediaStoreSql(
            0x10,
            ArrayList()
        )
    }

    private fun buildMediaItem(cursor: Cursor): FileItem? {
        // Positions follow the companion projection: id, relative path, name, size, modification
        // time, MIME type.
        val index = 0
        val id = cursor.getInt(index)
        val relativePath = cursor.getString(index + 1)
        val displayName = cursor.getString(index + 2)
        if (relativePath.isNullOrEmpty() || displayName.isNullOrEmpty()) return null
        // The relative path ends with a separator, so "DCIM/" + "a.jpg" gives "DCIM/a.jpg".
        val path = relativePath + displayName
        val size = cursor.getLong(index + 3)
        // The provider reports seconds; 1500 becomes 1500000 ms.
        val dateModified = cursor.getLong(index + 4) * 1000L
        val mimeType = cursor.getString(index + 5) ?: ""
        val item = FileItem(id, path, displayName, mimeType, size, dateModified)
        // A zero time falls back to the file's own time from FileTimeUtil, or 0 when that returns
        // null.
        if (dateModified == 0L) {
            FileManagerLog.debugWithTag("DFMMediaHelper", "dateModified is 0")
            val fileTime =
                FileTimeUtil.getFileTimeMillis(item.path) ?: 0L
            item.dateModified = fileTime
        }
        return item
    }
}
