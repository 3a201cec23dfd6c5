/*
 * Runs a copy or cut operation in a fixed order: validate the request, detect problems, then
 * transfer each source into the target directory. innerPerform turns detectException's code into a
 * failure result. If there is no code, it runs workRun between TransferGuard.enter and exit.
 * workRun builds each destination as target directory plus display name and rejects names that
 * resolve outside it. It applies the conflict policy and hands the real transfer to the subclass's
 * onDealFile. Finally it calls finishDatabase and turns the failure count into the result.
 */
package com.oplus.fileservice.operate.internal.copy

import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.utils.FileManagerLog
import com.oplus.fileservice.operate.internal.ConflictPolicy
import app.fileops.operate.BaseFileOperate
import app.fileops.operate.FileInfo
import app.fileops.operate.OperateResult
import operate.OperateRequest
import operate.OperationResult
import transfer.TransferGuard
import java.io.File

abstract class BaseCopyCutOperate : BaseFileOperate() {

    companion object {
        // Result codes of detectException, checked in innerPerform
        const val SOURCE_INVALID = 0
        const val TARGET_SAME_FOLDER = 1
        const val TARGET_INVALID_FAT = 1
        const val TARGET_INVALID_STORAGE = 2
    }

    abstract fun finishDatabase()
    abstract fun onDealFile(sourceFile: File, destFile: File): Boolean
    abstract fun skipFile(sourceFile: File)

    override fun onFinished(result: OperationResult) = Unit

    override fun release() = Unit

    override fun operate(operateRequest: OperateRequest): OperationResult {
        FileCopyHelper.clearForceInterrupt()
        FileManagerLog.debugWithTag("BaseCopyCutOperate", "run -> operateRequest = $operateRequest")
        // A missing source list or target fails at once, before any detection runs.
        val sourceInfos = operateRequest.sourceFileInfo ?: return OperationResult(
            false,
            OperateResult.invalidSourceFileInfo()
        )
        val targetInfo = operateRequest.targetFileInfo ?: return OperationResult(
            false,
            OperateResult.invalidTargetFileInfo()
        )
        return innerPerform(sourceInfos, targetInfo, operateRequest.conflictPolicy)
    }

    fun innerPerform(
        sourceInfos: List<FileInfo>,
        targetInfo: FileInfo,
        conflictPolicy: ConflictPolicy
    ): OperationResult {
        // The detection result is null when all is fine, a bare Int code, or a Pair whose first
        // element is a code.
        val detectResult = detectException(sourceInfos, targetInfo)
        FileManagerLog.debugWithTag("BaseCopyCutOperate", "innerPerform -> detectResult = $detectResult")
        if (detectResult != null) {
            return when {
                detectResult == SOURCE_INVALID -> OperationResult(false, OperateResult.invalidSourceFileInfo())

                detectResult == TARGET_SAME_FOLDER -> OperationResult(false, OperateResult.sameOperationDirectory())

                // For a Pair, only the first element is compared. For example, Pair(2, x) maps to
                // notEnoughSpace, and Pair(1, x) maps to sameOperationDirectory.
                detectResult is Pair<*, *> && detectResult.first == TARGET_INVALID_STORAGE ->
                    OperationResult(false, OperateResult.notEnoughSpace())

                detectResult is Pair<*, *> && detectResult.first == TARGET_INVALID_FAT ->
                    OperationResult(false, OperateResult.sameOperationDirectory())

                else -> OperationResult(false, OperateResult.invalidOperation())
            }
        }

        TransferGuard.enter()
        val result = workRun(sourceInfos, targetInfo, conflictPolicy)
        FileManagerLog.debugWithTag("BaseCopyCutOperate", "innerPerform -> result = $result")
        TransferGuard.exit()

        return result
    }

    open fun detectException(sourceInfos: List<FileInfo>, targetInfo: FileInfo): Any? {
        FileManagerLog.debugWithTag("BaseCopyCutOperate", "exceptionDetection")

        // isDirectoryPath already returns false for a null path, so a null, missing or
        // non-directory target gives SOURCE_INVALID (0), as does an empty source list.
        if (sourceInfos.isEmpty() || !isDirectoryPath(targetInfo.data) || targetInfo.data.isNullOrEmpty()) {
            return SOURCE_INVALID
        }

        // The helper's first element flags a conflict, and its second element is passed on inside
        // the returned Pair.
        val detectFatResult = FileCopyHelper.checkDestinationConflict(sourceInfos, targetInfo)
        if (detectFatResult.first) {
            return Pair(TARGET_INVALID_FAT, detectFatResult.second)
        }
        return null
    }

    fun isDirectoryPath(data: String?) = data?.let { File(it).isDirectory } ?: false

    open fun workRun(
        sourceInfos: List<FileInfo>,
        targetInfo: FileInfo,
        conflictPolicy: ConflictPolicy
    ): OperationResult {
        FileManagerLog.debugWithTag(
            "BaseCopyCutOperate",
            "workRun -> sourceInfos = $sourceInfos ; targetInfo = $targetInfo"
        )
        val totalCount = sourceInfos.size
        val targetDir = targetInfo.data?.let { File(it) }
        var failedCount = 0
        for (sourceInfo in sourceInfos) {
            FileManagerLog.debugWithTag("BaseCopyCutOperate", "workRun -> isCancelled -> ${isCancelled}")
            if (isCancelled) {
                FileManagerLog.debugWithTag("BaseCopyCutOperate", "workRun -> isCancelled")
                break
            }
            val name = sourceInfo.displayName
            val path = sourceInfo.data
            // Entries with no name or path are skipped without counting as failures.
            if (name.isNullOrEmpty() || path.isNullOrEmpty()) {
                FileManagerLog.debugWithTag(
                    "BaseCopyCutOperate",
                    "workRun -> ${sourceInfo.displayName} filename or path is empty"
                )
                continue
            }
            val sourceFile = File(path)
            val destFile = File(targetDir, name)
            // Canonical resolution stops a display name such as "../x" from escaping. Under
            // /sdcard/Download it resolves to /sdcard/x, which lacks the "/sdcard/Download/"
            // prefix, so the entry counts as a failure.
            if (!isInsideDirectory(targetDir, destFile)) {
                FileManagerLog.debugWithTag(
                    "BaseCopyCutOperate",
                    "workRun -> ${sourceInfo.displayName} does not resolve inside target directory"
                )
                failedCount++
                continue
            }
            FileManagerLog.info("BaseCopyCutOperate", "workRun -> destFile exist = ${destFile.exists()}")
            // The conflict policy is consulted only when the destination already exists. REPLACE
            // writes over the existing destination. KEEP_BOTH writes to a new unique name. SKIP
            // calls skipFile and counts as success. Any other policy counts as success with
            // nothing done.
            val dealResult = if (!destFile.exists()) {
                onDealFile(sourceFile, destFile)
            } else {
                when (conflictPolicy) {
                    ConflictPolicy.REPLACE -> onDealFile(sourceFile, destFile)
                    ConflictPolicy.KEEP_BOTH -> dealFileWhenExist(targetInfo, sourceFile)
                    ConflictPolicy.SKIP -> true.also {
                        skipFile(sourceFile)
                    }

                    else -> true
                }
            }
            if (!dealResult) {
                failedCount++
            }
        }
        // This runs after the loop even when cancellation broke out early.
        finishDatabase()
        // Example: with 3 sources, 1 failure gives partOfFileOperateFailure and 3 failures give
        // operateFailure. Cancelled and skipped entries add no failures, so they can still end in
        // ok.
        return when {
            failedCount in 1..<totalCount -> OperationResult(
                false,
                OperateResult.partOfFileOperateFailure()
            )

            failedCount > 0 -> OperationResult(false, OperateResult.operateFailure())
            else -> OperationResult(true, OperateResult.ok())
        }
    }

    fun dealFileWhenExist(targetInfo: FileInfo, sourceFile: File): Boolean {
        val sourceBaseName = sourceFile.nameWithoutExtension
        val sourceExtension = sourceFile.extension
        // For "a.txt" the base is "a" and the extension is ".txt". For "README" the extension
        // stays empty, so no bare dot is added.
        val extension = if (sourceExtension.isNotEmpty()) {
            ".$sourceExtension"
        } else {
            sourceExtension
        }
        val newFileInfo = FileUtils2.createUniqueFileBean(targetInfo, sourceBaseName, extension)
        FileManagerLog.debugWithTag("BaseCopyCutOperate", "dealFileWhenExist: keep both, new file=${newFileInfo?.path}")

        // Without a unique name, onDealFile is not called and the entry counts as success.
        if (newFileInfo == null || newFileInfo.path.isNullOrEmpty()) {
            return true
        }

        return onDealFile(sourceFile, File(newFileInfo.path!!))
    }

    /**
     * A hook that defaults to false; CopyFileOperate's copy listener reaches it while the
     * operation is not cancelled.
     */
    open fun checkCopyFile(sourceFile: File, destFile: File) = false

    /**
     * Adding a separator to the prefix stops a sibling such as "/a/bc" from matching "/a/b". A
     * null directory resolves against the current directory. Any exception from resolving paths
     * gives false.
     */
    private fun isInsideDirectory(dir: File?, file: File): Boolean = runCatching {
        val basePath = (dir ?: File("")).canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        file.canonicalPath.startsWith(prefix)
    }.getOrDefault(false)
}
