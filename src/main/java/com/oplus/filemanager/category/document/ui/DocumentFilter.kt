/*
 * Decides whether a scanned document should be hidden from the list. updateFilterOptions must be
 * called first: it loads the ignored path suffixes, size limit, blacklist flag and installed-app
 * paths for formatType, and resets the hidden counter. shouldIgnore then runs its checks in order:
 * blacklist, minimum size, installed-app exemption, then ignored path combined with file type. The
 * first check that decides returns at once.
 */
package com.oplus.filemanager.category.document.ui

import android.text.TextUtils
import android.util.SparseArray
import category.CategoryProvider
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import app.filelist.FileItem
import app.helper.CategoryHelper
import app.helper.VolumeEnvironment
import java.io.File
import java.util.Locale

class DocumentFilter {

    companion object

    private var sizeLimited = false

    private var documentType: Int = 0

    private var sizeLimit = 0

    /**
     * Category used for every BlacklistParser and CategoryHelper lookup; this class never changes
     * it.
     */
    private var formatType = 3

    private var pathSuffixes: SparseArray<String>? = null

    /**
     * Internal storage root, read once at construction; both the ignored-path and installed-app
     * matching use it as the prefix.
     */
    private var storagePath: String? = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())

    private var ignoreByFormat = false

    private var supperAppPaths: ArrayList<String> = arrayListOf()

    private var filteredCount = 0

    /**
     * A null item is kept; otherwise its path and size go to shouldIgnore.
     */
    fun filter(fileItem: FileItem?): Boolean {
        return if (fileItem != null) {
            shouldIgnore(fileItem.path, fileItem.size)
        } else {
            false
        }
    }

    fun shouldIgnore(filePath: String?, size: Long): Boolean {
        if (ignoreByFormat && BlacklistParser.isFilteredFile(formatType, filePath)) {
            filteredCount++
            return true
        }
        // For example, a sizeLimit of 1024 hides a 500-byte file but keeps one of exactly 1024
        // bytes.
        if (sizeLimited && size < sizeLimit) {
            filteredCount++
            return true
        }
        // Files under an installed-app path are kept even if an ignored suffix would match them,
        // and a null path counts as such a file.
        if (isSupperAppFile(filePath)) {
            return false
        }
        // A path that matches an ignored suffix is hidden only when its file type is 512; files of
        // other types there stay visible.
        if (isIgnoredPath(filePath, storagePath, pathSuffixes)) {
            val type = FileTypeHelper.getFileType(filePath)
            val asConfigFolder = type == 512
            LogUtils.debugWithTag("DocumentFilter", "isIgnoredPath type:$type")
            if (asConfigFolder) {
                filteredCount++
                return true
            }
        }
        return false
    }

    /**
     * The size check is switched on only for a positive limit; a zero or negative limit disables
     * it.
     */
    private fun updateSizeLimit(category: Int): Int {
        val sizeLimit = BlacklistParser.getCategoryCount(category)
        sizeLimited = sizeLimit > 0
        return sizeLimit
    }

    /**
     * Does a case-insensitive substring test of path against rootPath + each suffix, with no
     * separator added. An empty path counts as ignored, and a null suffix set counts as not
     * ignored.
     */
    fun isIgnoredPath(
        path: String?,
        rootPath: String?,
        suffixes: SparseArray<String>?
    ): Boolean {
        if (TextUtils.isEmpty(path)) {
            LogUtils.w("DocumentFilter", "isIgnoredPath path is empty")
            return true
        }
        suffixes ?: return false
        val size = suffixes.size()
        for (i in 0 until size) {
            val data = rootPath + suffixes[i]
            if (path?.lowercase(Locale.getDefault())?.contains(
                    data.lowercase(Locale.getDefault())
                ) == true
            ) {
                LogUtils.v("DocumentFilter", "isIgnoredPath path = $path")
                return true
            }
        }
        return false
    }

    /**
     * Matches against storagePath + separator + each installed item; returns false when
     * storagePath is null and true for a null path.
     */
    private fun isSupperAppFile(path: String?): Boolean = path?.run {
        if (storagePath == null) {
            return false
        }
        val lowercase = lowercase(Locale.getDefault())
        supperAppPaths.forEach {
            val supperAppPath = storagePath + File.separator + it
            if (lowercase.contains(supperAppPath.lowercase(Locale.getDefault()))) {
                LogUtils.v("DocumentFilter", "isSupperAppFile path = $lowercase")
                return true
            }
        }
        return false
    } ?: true

    /**
     * Returns this for chaining and zeroes filteredCount; docType is only stored.
     */
    fun updateFilterOptions(docType: Int): DocumentFilter {
        pathSuffixes = CategoryHelper.loadIgnoredPaths(MyApplication.getAppContext(), formatType)
        sizeLimit = updateSizeLimit(formatType)
        ignoreByFormat = BlacklistParser.isFilteredFile(formatType, null)
        val categoryProvider = InjectorUtils.injectFactory<CategoryProvider>()
        supperAppPaths = categoryProvider?.getInstalledItems(MyApplication.getAppContext()) ?: arrayListOf()
        documentType = docType
        filteredCount = 0
        return this
    }
}
