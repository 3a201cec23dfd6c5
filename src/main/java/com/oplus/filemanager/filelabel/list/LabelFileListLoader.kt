/*
 * Loads the files attached to one label in the background. It reads label-to-file mappings either
 * from a JSON file in app storage or from the mapping database, and keeps only paths that exist
 * and pass the display filter. Each kept path becomes a FileItem2 marked as labeled and is indexed
 * by a lower-cased display-name hash. The list is then sorted in place using the label and browser
 * sort preferences and returned with that index as a PathLoadResult. labelId and needsRefresh are
 * read when a load runs, so set them before starting one.
 */
package com.oplus.filemanager.filelabel.list

import android.content.Context
import app.filelist.ContentLoader2
import app.filelist.FileItem2
import app.filelist.PathLoadResult
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.google.gson.Gson
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabelMapping
import app.fileinfo.DestPathHolder
import extension.FileExtensionConfig
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File
import java.util.Locale

class LabelFileListLoader : ContentLoader2 {

    /**
     * Selects which label's mappings are fetched from the database; it is ignored when
     * fromMappingFile is true.
     */
    private var labelId: Long
    private var fromMappingFile: Boolean
    /**
     * Forwarded to sortFiles on every load; nothing in this class resets it.
     */
    var needsRefresh: Boolean = false

    companion object {
        private const val TAG = "LabelListLoader"
    }

    constructor(context: Context, labelId: Long, fromMappingFile: Boolean) : super(context) {
        this.labelId = labelId
        this.fromMappingFile = fromMappingFile
    }

    fun setLabelId(labelId: Long) {
        this.labelId = labelId
    }

    override fun loadInBackground(): PathLoadResult {
        val mutableList = ArrayList<FileItem2>()
        val mutableMap = HashMap<Any, FileItem2>()
        val list: List<FileLabelMapping>? = if (fromMappingFile) {
            // Reads the whole file at once; if the file is missing, readText throws and the load
            // fails.
            val mappingFile = File(MyApplication.appContext.filesDir, "label_filter_mapping_content")
            val fileContent = mappingFile.readText()
            // Gson returns null for empty content, and the list?.let below then skips the loop.
            Gson().fromJson(fileContent, FileLabelTypeToken().type)
        } else {
            FileLabelMappingDbHelper.getFileListByLabelId(labelId)
        }
        list?.let {
            for (mapping in it) {
                val filePath = mapping.filePath.orEmpty()
                // Mappings whose file no longer exists, or whose path the display filter rejects,
                // are dropped and only logged.
                if (FileDisplayHelper.shouldShow(filePath) && File(
                        filePath,
                    ).exists()
                ) {
                    val fileItem2 = DestPathHolder(filePath)
                    fileItem2.mimeType = mapping.mimeType
                    mutableList.add(fileItem2)
                } else {
                    LogUtils.debugWithTag(
                        TAG,
                        "loadInBackground ignore label",
                    )
                }
            }
        }
        for (fileItem2 in mutableList) {
            fileItem2.hasLabel = true
            // Items with a null or empty display name get no key, so they stay in the list but not
            // in the map. Names that differ only by case share a key, so a later item replaces an
            // earlier one.
            val itemKey: Int? = getItemKey(fileItem2)
            if (itemKey != null) {
                mutableMap[itemKey] = fileItem2
            }
        }
        val preHandleResultBackground = preHandleResultBackground(mutableList)
        LogUtils.debugWithTag(
            TAG,
            "loadInBackground  sortItems.size：" + preHandleResultBackground.size,
        )
        return PathLoadResult(preHandleResultBackground, mutableMap)
    }

    /**
     * Sorts the given list in place and returns the same instance cast to ArrayList; the cast
     * holds because loadInBackground passes an ArrayList. If no FileExtensionConfig is injected,
     * the order stays as loaded.
     */
    private fun preHandleResultBackground(arrayList: List<FileItem2>): ArrayList<FileItem2> {
        val context = MyApplication.appContext
        val recordSortMode = SortPrefs.getRecordSortMode(
            context,
            SortRecordModeFactory.getLabelKey(),
        )
        val orderEnabled = SortPrefs.isOrderEnabled(SortRecordModeFactory.getLabelKey())
        val browserSortMode = SortPrefs.getRecordSortMode(
            MyApplication.appContext,
            "browser_last",
        )
        val fileExtensionConfig: FileExtensionConfig? = InjectorUtils.injectFactory<FileExtensionConfig>()
        fileExtensionConfig?.sortFiles(arrayList, recordSortMode, browserSortMode, needsRefresh, orderEnabled)
        return arrayList as ArrayList<FileItem2>
    }

    /**
     * Example: "Photo.JPG" and "photo.jpg" both lower-case to "photo.jpg", so they get the same
     * key.
     */
    fun getItemKey(item: FileItem2): Int? {
        val key = item.displayName
        if (key == null || key.length == 0) {
            return null
        }
        val lowerCase = key.lowercase(
            Locale.getDefault(),
        )
        return lowerCase.hashCode()
    }

    /**
     * Resetting also cancels any load that is still running.
     */
    override fun onReset() {
        super.onReset()
        onStopLoading()
    }

    /**
     * Always starts a fresh load; no cached result is delivered first.
     */
    override fun onStartLoading() {
        forceLoad()
    }

    override fun onStopLoading() {
        cancelLoad()
    }
}
