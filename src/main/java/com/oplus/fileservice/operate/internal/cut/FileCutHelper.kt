/*
 * Helpers for moving files within storage. measure walks a tree once through collectSizeAndFlag,
 * which writes into shared Ref holders so one pass gives both a byte total and a flag. cutFile
 * moves by rename, and when the destination directory exists it merges child by child.
 * isCutAllowed checks that the target and every source resolve to the same volume or Android
 * key-directory prefix.
 */
package com.oplus.fileservice.operate.internal.cut

import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.VersionUtils
import java.io.File
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.LongRef

internal object FileCutHelper {

    private const val TAG = "FileCutHelper"

    private val mInternalPath = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())

    /**
     * Every visited entry's length is added, directories included. The flag is set once any
     * regular file of type 4 lies under mInternalPath, and after that the type lookup is skipped.
     * A null child listing ends the walk at that directory.
     */
    private fun collectSizeAndFlag(size: LongRef, hasInternal: BooleanRef, file: File) {
        size.element += file.length()
        if (file.isDirectory) {
            val children = JavaFileHelper.listFiles2(file)
            children?.forEach { collectSizeAndFlag(size, hasInternal, it) }
        } else {
            if (!hasInternal.element) {
                val type = FileTypeHelper.getFileType(file.name)
                hasInternal.element = type == 4 &&
                    file.absolutePath.startsWith(mInternalPath)
            }
        }
    }

    /**
     * Returns (total bytes, flag). For example, one 10-byte file of type 4 under the internal path
     * gives (10, true).
     */
    fun measure(file: File): Pair<Long, Boolean> {
        val size = LongRef()
        val hasInternal = BooleanRef()
        collectSizeAndFlag(size, hasInternal, file)
        return Pair(size.element, hasInternal.element)
    }

    /**
     * If source is already gone, the callback decides the result from its path. Otherwise the
     * result is renameTo's, and any exception counts as failure.
     */
    private fun renameFile(
        callback: (String) -> Boolean,
        source: File,
        dest: File
    ): Boolean {
        try {
            if (!source.exists()) {
                return callback.invoke(source.absolutePath)
            }

            val res = source.renameTo(dest)
            if (!res) {
                LogUtils.d(
                    TAG,
                    "internalCutFile: failed[source_exist=${source.exists()}, dest_exist=${dest.exists()}]: ${source.absolutePath}"
                )
            }
            return res
        } catch (e: Exception) {
            LogUtils.e(TAG, "internalCutFile: failed to rename file: ${dest.name}, ${e.message}")
            return false
        }
    }


    /**
     * 移动文件
     */
    fun cutFile(
        sourceFile: File,
        destFile: File,
        checkParentSuccess: (String) -> Boolean
    ): Boolean {
        if (sourceFile.isDirectory) {
            // An existing destination means a merge: each child is cut into it recursively, and
            // the first failing child returns false, leaving the children already moved in place.
            // If the source cannot be listed, the result is whether the source can be deleted.
            return if (destFile.exists()) {
                val children = JavaFileHelper.listFiles2(sourceFile) ?: return sourceFile.delete()
                children?.forEach {
                    val cutRes = cutFile(it, File(destFile, it.name), checkParentSuccess)
                    if (!cutRes) {
                        return false
                    }
                }
                // The emptied source directory is deleted, and true is returned whatever that
                // delete gives.
                sourceFile.delete()
                true
            } else {
                renameFile(checkParentSuccess, sourceFile, destFile)
            }
        } else {
            // An existing destination file is removed first so the rename can take its place.
            if (destFile.exists()) {
                LogUtils.d(TAG, "internalCutFile: delete dest: ${destFile.absolutePath}")
                destFile.delete()
            }
            return renameFile(checkParentSuccess, sourceFile, destFile)
        }
    }

    /**
     * Returns the first entry that prefixes text, ignoring case, so list order decides between
     * overlapping prefixes. Null or empty text gives null.
     */
    private fun findMatchingPath(list: List<String>, text: String?): String? {
        if (text.isNullOrEmpty()) {
            return null
        }
        for (path in list) {
            if (text.startsWith(path, ignoreCase = true)) {
                return path
            }
        }
        return null
    }

    /**
     * Checks that every source path matches the same volume root or Android/data, Android/obb
     * directory as the target.
     * @return true if the operation is allowed
     */
    fun isCutAllowed(source: List<FileItem2>, target: String): Boolean {
        // Without a mounted volume list the check is skipped and the cut is allowed.
        val volumePaths = VolumeEnvironment.getMountedVolumePaths() ?: return true
        val volumeList = volumePaths
        val keyDir = if (VersionUtils.isSdkAtLeast30()) arrayOf("Android/data", "Android/obb") else arrayOf("Android/obb")
        val epathList = ArrayList<String>()
        for (volumePath in volumeList) {
            // A volume given as '/storage/x' yields '/storage/x/' and '/storage/x', with or
            // without a trailing separator.
            val epath = if (volumePath.endsWith(File.separator)) {
                volumePath to volumePath.substring(0, volumePath.length - 1)
            } else {
                "$volumePath${File.separator}" to volumePath
            }
            epathList.add(epath.second)
            for (e in keyDir) {
                // Key directories go to the front and bare roots to the back. For '/storage/x' the
                // list becomes '/storage/x/Android/obb' (then '/storage/x/Android/data' on SDK
                // 30+) ahead of '/storage/x', so the more specific prefix matches first.
                epathList.add(0, "${epath.first}$e")
            }
        }
        // check disallowed operation
        val fromPathType = findMatchingPath(epathList, target)
        // A target outside every known prefix puts no limit on the cut.
        if (fromPathType.isNullOrEmpty()) return true
        for (item in source) {
            val toPathType = findMatchingPath(epathList, item.path)
            // A source under a different prefix, or under none, blocks the whole cut.
            if (fromPathType != toPathType) {
                return false
            }
        }
        return true
    }
}
