/*
 * Filesystem and storage helpers for moving files. calculateFileSize walks a tree and sums byte
 * lengths. checkMoveBetweenDevices and isSameDisk classify the source and target paths, by storage
 * type code or by mounted-volume prefix, to decide whether a move stays on one device. cutFile
 * performs the move by renaming and merges directories into destinations that already exist.
 * getStorageName and getDestShowPath supply the destination text that CutDialogs puts in its
 * prompts.
 */
package com.velvatra.fileoperate.cut

import android.content.Context
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.dfm.DfmManager
import java.io.File
import kotlin.jvm.internal.Ref

object FileCutHelper {
    /**
     * Resolved once, when the object is first used, and reused by every later size walk.
     */
    private val mInternalPath = VolumeEnvironment.getInternalSdPath(MyApplication.context)
    /**
     * Returns the total byte length of the tree and whether any qualifying file was found. Each
     * directory's own length() is included along with its contents.
     */
    fun calculateFileSize(file: File): Pair<Long, Boolean> {
        val totalSize = Ref.LongRef()
        val hasDfmPath = Ref.BooleanRef()
        calculateSize(totalSize, hasDfmPath, file)

        return Pair(totalSize.element, hasDfmPath.element)
    }

    /**
     * The Ref holders act as accumulators shared across the recursion. A directory whose listing
     * is null adds only its own length.
     */
    private fun calculateSize(totalSize: Ref.LongRef, hasDfmPath: Ref.BooleanRef, file: File) {
        totalSize.element += file.length()
        if (file.isDirectory) {
            val subFiles = JavaFileHelper.listFiles2(file)
            if (subFiles != null) {
                for (subFile in subFiles) {
                    calculateSize(totalSize, hasDfmPath, subFile)
                }
            }
        } else if (!hasDfmPath.element) {
            val fileType = FileTypeHelper.getFileType(file.name)
            // A type-4 file under the internal path sets the flag. The same type anywhere else
            // does not.
            val isDfmPath = fileType == 4 &&
                    file.absolutePath.startsWith(mInternalPath)
            // This branch runs only while the flag is false, so once set it stays true. Sizes keep
            // accumulating, but the type checks stop.
            hasDfmPath.element = isDfmPath
        }
    }


    /**
     * 移动到xx设备的判断
     *
     */
    fun checkMoveBetweenDevices(
        source: List<FileItem2>, target: String,
    ): Boolean {
        val destinationType = StorageUtils.getStorageTypeByPath(MyApplication.appContext, target)
        val sourceTypeList = getPathTypeList(source)
        // If every source path was dropped, the list is empty, so && stops before reading index 0
        // and the result is true.
        val sourceIsSingleType = sourceTypeList.size == 1

        // 要处理的文件list中的路径只有一种类型，并且与目标类型相同时，不属于跨设备移动
        val result = (sourceIsSingleType && destinationType == sourceTypeList[0]).not()

        FileManagerLog.debugWithTag(
            "FileCutHelper",
            "checkMoveBetweenDevices target:$target, source:$source " +
                    "destinationType:$destinationType," +
                    "sourceTypeList:$sourceTypeList, " +
                    "sourceIsSingleType:$sourceIsSingleType, result:$result"
        )
        return result

    }

    /**
     * 判断source中是否有文件位于DFM路径
     */
    fun hasRestrictedPath(source: List<FileItem2>) =
        source.filter { StorageUtils.isDfmPath(it.path) }.isNotEmpty()

    /**
     * When the source is already gone, no rename is attempted and the callback decides the result
     * from the source path. Otherwise the renameTo outcome is returned, and any exception is
     * logged and counted as false.
     */
    private fun renameOrFallback(
        checkParentSuccess: (String) -> Boolean,
        from: File, to: File,
    ): Boolean {
        var rename: Boolean
        try {
            if (!from.exists()) {
                return checkParentSuccess.invoke(from.absolutePath)
            }
            rename = from.renameTo(to)
            if (!rename) {
                FileManagerLog.debugWithTag(
                    "FileCutHelper",
                    "internalCutFile: failed[source_exist=${from.exists()}, dest_exist=${to.exists()}]: ${from.absolutePath}"
                )
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                "FileCutHelper",
                "internalCutFile: failed to rename file: ${to.name}, ${e.message}"
            )
            rename = false
        }
        return rename
    }


    /**
     * Keeps only type codes 1 through 4 and drops duplicates. toSet keeps first-seen order, so
     * sources typed 2, 1, 2 give [2, 1].
     */
    private fun getPathTypeList(source: List<FileItem2>): List<Int> {
        val result = mutableListOf<Int>()
        source.forEach {
            val storageType =
                StorageUtils.getStorageTypeByPath(MyApplication.appContext, it.path)
            if (storageType in 1..4) {
                result.add(storageType)
            } else FileManagerLog.warnWithTag(
                "FileCutHelper",
                "getPathTypeList input path ${it.path} not qualify, ignore"
            )
        }
        val resultDisplay = result.toSet().toList()

        FileManagerLog.debugWithTag(
            "FileCutHelper",
            "getPathTypeList resultSize:${resultDisplay.size}, result:$resultDisplay," +
                    " input:$source"
        )
        return resultDisplay

    }

    /**
     * Matching ignores case, and the first entry in list order wins, so callers must put the more
     * specific prefixes first.
     */
    private fun findMatchingPrefix(list: List<String>, path: String?): String? {
        if (path.isNullOrEmpty()) return null

        for (prefix in list) {
            if (path.startsWith(prefix, true)) {
                return prefix
            }
        }
        return null
    }

    /**
     * Moves by rename. A directory whose destination already exists is merged child by child and
     * the emptied source is then deleted. A directory with no existing destination is renamed
     * whole. An existing destination file is deleted first so the rename can take its place.
     */
    fun cutFile(
        sourceFile: File, destFile: File,
        checkParentSuccess: (String) -> Boolean,
    ): Boolean {
        if (sourceFile.isDirectory) {
            if (destFile.exists()) {
                // If the directory cannot be listed, the result is simply whether the source
                // directory itself could be deleted.
                val files = JavaFileHelper.listFiles2(sourceFile) ?: return sourceFile.delete()
                if (files != null) {
                    for (file in files) {
                        val oldChild = file
                        val newChild = File(destFile, oldChild.name)
                        // Stops at the first failed child. Children already moved stay at the
                        // destination and the rest stay in the source.
                        if (!cutFile(oldChild, newChild, checkParentSuccess)) {
                            return false
                        }
                    }
                }
                // The delete result is not checked, so the merge reports true even if the source
                // directory remains.
                sourceFile.delete()
                return true
            }

            return renameOrFallback(checkParentSuccess, sourceFile, destFile)

        } else {
            if (destFile.exists()) {
                FileManagerLog.debugWithTag(
                    "FileCutHelper",
                    "internalCutFile: delete dest: ${destFile.absolutePath}"
                )
                // The delete result is not checked; if it fails, the rename that follows reports
                // the failure.
                destFile.delete()
            }
            return renameOrFallback(checkParentSuccess, sourceFile, destFile)
        }
    }

    /**
     * Maps the destination's storage type to a label: 2 and 3 get their string resources, 4 gets a
     * path from DfmManager, and anything else gets the all-files string.
     */
    fun getStorageName(context: Context, confirmBean: FileCutObserver.CutConfirmBean): String {
        val storageType =
            StorageUtils.getStorageTypeByPath(MyApplication.appContext, confirmBean.destPath)

        val storageName = when (storageType) {
            2 -> {
                context.getString(StringRes.storage_external)
            }

            3 -> {
                context.getString(StringRes.storage_otg)
            }

            4 -> {
                // Falls back to a fixed mount path when DfmManager returns null.
                DfmManager.getDfsPath() ?: "/mnt/dfs/"
            }

            else -> {
                context.getString(StringRes.string_all_files)
            }
        }
        return storageName
    }

    /**
     * Converts the real destination path to the path shown to the user, as AppState defines it,
     * and logs the input and output.
     */
    fun getDestShowPath(context: Context, confirmBean: FileCutObserver.CutConfirmBean): String {
        val destShowPath = AppState.getVirtualPath(context, confirmBean.destPath)
        FileManagerLog.debugWithTag(
            "FileCutHelper",
            "getDestShowPath input ${confirmBean.destPath}, output $destShowPath"
        )
        return destShowPath
    }

    /**
     * 是否为同一磁盘
     *
     */
    fun isSameDisk(source: List<FileItem2>, target: String): Boolean {
        // A restricted path on either side counts as a different disk at once, before any volume
        // checks.
        val isTargetPathDfm = StorageUtils.isDfmPath(target)
        if (hasRestrictedPath(source) || isTargetPathDfm) {
            return false
        }
        // When no volume list is available, every check below is skipped and the method returns
        // true.
        val volumeList = VolumeEnvironment.getMountedVolumePaths()
        if (volumeList != null) {
            FileManagerLog.debugWithTag(
                "FileCutHelper",
                "isDirectoriesSameDisk volumeList $volumeList"
            )
            // 每个卷下的这些目录单独作为前缀参与判断，且排在卷根目录之前优先匹配
            val addSet = if (VersionUtils.isSdkAtLeast30()) {
                // On SDK 30 and later, both Android/data and Android/obb are split out as separate
                // prefixes; on older versions only Android/obb is.
                arrayOf(
                    "Android/data",
                    "Android/obb"
                )
            } else {
                arrayOf<String>("Android/obb")
            }
            val roomForEachDevice = mutableListOf<String>()
            volumeList.forEach { volumeDir ->
                val dir: String
                val dirWithSeparator: String
                // Each volume is normalized both ways. For example, "/storage/emulated/0/" gives
                // the root "/storage/emulated/0" and prefixes such as
                // "/storage/emulated/0/Android/obb".
                if (volumeDir.endsWith(File.separator)) {
                    dir = volumeDir.substring(0, volumeDir.length - 1)
                    dirWithSeparator = volumeDir
                } else {
                    dir = volumeDir
                    dirWithSeparator = volumeDir + File.separator
                }
                roomForEachDevice.add(dir)
                addSet.forEach { addDir ->
                    roomForEachDevice.add(0, dirWithSeparator + addDir)
                }
            }

            // For example, the target "/storage/emulated/0/Android/data/x" matches the
            // Android/data prefix rather than the root. A source in "/storage/emulated/0/Download"
            // matches the root, so that pair counts as a different disk.
            val hasRoomPath =
                findMatchingPrefix(roomForEachDevice, target)
            // A target under no known volume is treated as the same disk, without checking the
            // sources.
            if (hasRoomPath.isNullOrEmpty()) {
                return true
            }
            source.forEach {
                // A source under no known prefix yields null, which never equals the target's
                // non-null prefix, so the result is false.
                val srcStorageType = findMatchingPrefix(roomForEachDevice, it.path)
                if (srcStorageType != hasRoomPath) {
                    return false
                }
            }
        }

        return true

    }

}
