/*
 * Collects files for a scan and prepares them for display. The storage roots are the internal and
 * external SD paths, plus a further directory when media scan is enabled. loadItems builds one
 * target path and either takes it as a single file or lists it as a directory. A directory is
 * listed either by a depth-limited walk or by full recursion, and only entries accepted by
 * filterFile for the current mode are kept. sortItems then drops case-insensitive duplicate paths
 * and sorts the list, using either explicit parameters from setSortParams or stored preferences
 * keyed by the paths. It hands the result to ActivityCallbacks. A single results list is reused
 * across calls and cleared at the start of each loadItems.
 */
package com.velvatra.superapp.ui.superapp

import android.content.Context
import android.text.TextUtils
import app.activity.ActivityCallbacks
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import app.compat.FeatureCompat
import app.filelist.BasePathLoader
import app.filelist.FileItem2
import extension.FileExtensionConfig
import app.helper.VolumeEnvironment
import app.fileinfo.DestPathHolder
import sort.SortPrefs
import sort.SortRecordModeFactory
import storage2.StorageLocations
import java.io.File
import java.util.Locale

/**
 * mode selects the file-type rule in filterFile; a maxDepth above zero bounds the directory walk,
 * while zero or less means unbounded recursion.
 */
class SuperLoader(context: Context, private val mode: Int, private var paths: Array<String>, private val maxDepth: Int) : BasePathLoader(context) {
    private val internalPath = VolumeEnvironment.getInternalSdPath(MyApplication.appContext)
    private val externalPath = VolumeEnvironment.getExternalSdPath(MyApplication.appContext)

    /**
     * Filled both by loadItems and by the recursive listing, and cleared on every loadItems call.
     */
    private val results = arrayListOf<FileItem2>()
    private var multiAppPath: String? = null
    /**
     * The value -1 means no explicit sort was set, so sortItems falls back to stored preferences.
     */
    private var sortBy = -1
    private var sortOrder = -1

    init {
        if (FeatureCompat.isMediaScan()) {
            multiAppPath = StorageLocations.sdDirectory
            LogUtils.d(TAG, "MultiAppPath: $multiAppPath")
        }
        reloadFilterTypes()
    }

    override fun getPaths(): Array<String> {
        return paths
    }

    override fun getFilterTypes(): List<Int?>? = null

    override fun loadItems(volume: String?, parentPath: String?, path: String?): List<FileItem2>? {
        // Ensures a single separator, so volume "/storage/emulated/0", parent "Download" and path
        // "a.pdf" join to "/storage/emulated/0/Download/a.pdf"; a null parentPath throws here.
        val finalParentPath = if (parentPath!!.endsWith(File.separator)) {
            parentPath
        } else {
            parentPath + File.separator
        }
        val file = DestPathHolder(volume + File.separator + finalParentPath + path)
        results.clear()
        if (file.isDirectory) {
            try {
                // The bounded walk filters hidden names itself, while the recursive branch relies
                // on JavaFileHelper for that.
                if (maxDepth > 0) {
                    results.addAll(
                        listFiles(file.path, maxDepth, false) { filterFile(it) }
                    )
                } else {
                    listFilesRecursively(file)
                }
            } catch (e: StackOverflowError) {
                // Anything added to results before the overflow is still returned.
                LogUtils.e(TAG, e.message)
            }
        } else {
            if (filterFile(file)) {
                results.add(file)
            }
        }
        LogUtils.d(TAG, "createFromPath volume:$volume parentPath:$finalParentPath path:$path -> result:${results.size}")
        return results
    }

    override fun getKey(bean: FileItem2?): Int? {
        // Lowercasing makes "A.txt" and "a.txt" share a key; a null or empty path yields null.
        return bean?.path?.takeIf { it.isNotEmpty() }?.lowercase(Locale.getDefault())?.hashCode()
    }

    override fun getVolumes(): MutableList<String> {
        val volumes = mutableListOf<String>()
        // Order is internal, external, then the media-scan directory; unset roots are skipped.
        internalPath?.let { volumes.add(it) }
        externalPath?.let { volumes.add(it) }
        multiAppPath?.let { volumes.add(it) }
        return volumes
    }

    override fun sortItems(listFiles: List<FileItem2>?): List<FileItem2> {
        // Keeps the first item for each lowercase path; items with a null path collapse to one,
        // since the set accepts null once.
        val seenPaths = HashSet<String?>()
        val listFilterFiles = ArrayList<FileItem2>()
        val locale = Locale.getDefault()
        for (eachFile in listFiles.orEmpty()) {
            val path = eachFile.path?.lowercase(locale)
            if (seenPaths.add(path)) {
                listFilterFiles.add(eachFile)
            }
        }
        val sortConfig = InjectorUtils.injectFactory<FileExtensionConfig>()
        // Explicit parameters from setSortParams are used, and sortOrder 0 is passed as true for
        // the final argument.
        if (sortBy != -1) {
            val recordMode = SortPrefs.getRecordSortMode(MyApplication.appContext, "browser_last")
            sortConfig?.sortFiles(listFilterFiles, sortBy, recordMode, false, sortOrder == 0)
        } else {
            // Otherwise both the sort mode and the order come from preferences keyed by the
            // current paths.
            val recordMode = SortPrefs.getRecordSortMode(
                MyApplication.appContext,
                SortRecordModeFactory.getSuperKey(paths)
            )
            val order = SortPrefs.isOrderEnabled(SortRecordModeFactory.getSuperKey(paths))
            val fmRecordMode = SortPrefs.getRecordSortMode(MyApplication.appContext, "browser_last")
            sortConfig?.sortFiles(listFilterFiles, recordMode, fmRecordMode, false, order)
        }
        val callbacks = InjectorUtils.injectFactory<ActivityCallbacks>()
        // Skipped when no ActivityCallbacks instance is injected.
        callbacks?.onListUpdated(listFilterFiles)
        return listFilterFiles
    }

    /**
     * 根据扫描模式及文件类型过滤文件
     */
    fun filterFile(file: FileItem2): Boolean {
        val fileName = file.name
        if (TextUtils.isEmpty(fileName)) {
            return false
        }
        // hasNoExtension is only consulted when the limit flag is 1.
        if (BlacklistParser.fileNoSuffixLimit == 1 && BlacklistParser.hasNoExtension(fileName)) {
            // 配置字段，为1则过滤无后缀名文件
            return false
        }
        // 匹配传入的文件格式类型
        if (StorageUtils.isSupportedFileType(mode, file.fileType)) {
            // For a supported type, only mode 4 keeps the file, and only when isNeedDocFilter is
            // not true; a missing config keeps it.
            if (mode == 4) {
                val fileExtensionConfig = InjectorUtils.injectFactory<FileExtensionConfig>()
                return fileExtensionConfig?.isNeedDocFilter(file) != true
            }
            return false
        }
        // For an unsupported type in mode 5, the file is kept only when isNeedDocFilter is true; a
        // missing config drops it.
        if (mode == 5) {
            val fileExtensionConfig = InjectorUtils.injectFactory<FileExtensionConfig>()
            return fileExtensionConfig?.isNeedDocFilter(file) ?: false
        }
        return true
    }

    /**
     * 递归获取指定文件夹下所有文件
     */
    private fun listFilesRecursively(baseFileBean: FileItem2) {
        // Hidden entries are excluded unless they are shown; directories are always descended into
        // and never added themselves.
        val list = JavaFileHelper.listFileItems(baseFileBean, !FileDisplayHelper.isHiddenFilesShown())
        if (null != list) {
            for (fileBean2 in list) {
                if (fileBean2.isDirectory) {
                    listFilesRecursively(fileBean2)
                } else {
                    if (filterFile(fileBean2)) {
                        results.add(fileBean2)
                    }
                }
            }
        }
    }

    /**
     * 传递排序信息
     */
    fun setSortParams(sortBy: Int, sortOrder: Int) {
        this.sortBy = sortBy
        this.sortOrder = sortOrder
    }

    /**
     * The walk's root is at depth 0, so depth 1 yields only direct children; with
     * includeDirectories false, only regular files are returned.
     */
    private fun listFiles(
        path: String?,
        depth: Int = Int.MAX_VALUE,
        includeDirectories: Boolean = false,
        filter: ((DestPathHolder) -> Boolean)? = null
    ): MutableList<DestPathHolder> {
        val list = mutableListOf<DestPathHolder>()
        if (path != null) {
            File(path)
                .walk()
                .onEnter { it.path == File(path).path || FileDisplayHelper.isHiddenFilesShown() || !FileDisplayHelper.isHiddenName(it.name) }
                .maxDepth(depth)
                .filter { includeDirectories || it.isFile }
                .filter { FileDisplayHelper.isHiddenFilesShown() || !FileDisplayHelper.isHiddenName(it.name) }
                .forEach { file ->
                    val holder = DestPathHolder(file.absolutePath)
                    // A null filter keeps every walked entry.
                    if (filter == null || filter.invoke(holder)) {
                        list.add(holder)
                    }
                }
        }
        return list
    }

    /**
     * Changes the paths used by getPaths and by the preference sort key; it starts no reload
     * itself.
     */
    fun setPaths(path: Array<String>) {
        this.paths = path
    }

    companion object {
        private const val TAG = "BasePathLoader"
    }
}
