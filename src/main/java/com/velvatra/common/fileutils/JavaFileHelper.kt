/*
 * Wraps java.io and java.nio file operations for FileItem2 paths; most of them log a warning and
 * return false, 0 or null when the path is empty or the call throws. Directory listing goes
 * through listFiles2 and listNames. Paths that StorageUtils.isDfmPath recognises are listed
 * through DfmManager, and all other paths are passed through
 * AndroidDataHelper.replaceAndroidDataSegment before java.io lists them. Counting, sizing,
 * recursive deletion and item listing are built on those two methods. runWithTimeout limits any
 * supplied call to 500 ms on the IO dispatcher.
 */
package com.velvatra.common.fileutils

import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.dfm.DfmManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import app.fileinfo.DestPathHolder

object JavaFileHelper {
    fun canRead(file: FileItem2): Boolean {
        return try {
            File(file.path).canRead()
        } catch (exception: Exception) {
            // A SecurityException or any other exception from the File check is reported as not
            // readable rather than passed to the caller.
            FileManagerLog.warnWithTag("JavaFileHelper", "canRead failed: ${file.path}, ${exception.message}")
            false
        }
    }

    fun canWrite(file: FileItem2): Boolean {
        return try {
            File(file.path).canWrite()
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "canWrite failed: ${file.path}, ${exception.message}")
            false
        }
    }

    /**
     * Stops at the first directory found, and an empty list gives false.
     */
    fun containsDirectory(list: List<FileItem2>): Boolean {
        var contains = false
        if (list.isNotEmpty()) {
            for (file in list) {
               if (file.isDirectory) {
                   contains = true
                   break
               }
            }
        }
        return contains
    }

    fun copyFile(sourceFile: FileItem2, dest: FileItem2): Boolean {
        return try {
            var sourcePath = sourceFile.path
            var destPath = dest.path
            return if (sourcePath.isNullOrEmpty() || destPath.isNullOrEmpty())
                false
            else
            {
                // Without copy options, Files.copy throws if the target already exists, so that
                // case reaches the catch and returns false. A successful copy returns the target
                // Path, so the result is true.
                return Files.copy(Paths.get(sourceFile.path), Paths.get(dest.path)) != null
            }
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "Copy file failed: ${dest.path}, ${exception.message}")
            false
        }
    }

    fun countFiles(
        file: FileItem2,
        forceHiddenFile: Boolean
    ): Int {
        return try {
            val path = file.path
            if (path.isNullOrEmpty()) {
                0
            } else {
                val names = listNames(File(file.path))
                // When forceHiddenFile is true, names for which isHiddenName returns true are left
                // out of the count. For example, five names with two of them hidden give 3. When
                // it is false, all names are counted, and an unreadable directory counts as 0.
                names?.filterNot { forceHiddenFile && FileDisplayHelper.isHiddenName(it) }?.size ?: 0
            }
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "listFilesCount failed: ${file.name}, ${exception.message}")
            0
        }
    }

    /**
     * Deletes children before the directory itself because File.delete fails on a non-empty
     * directory. The results for the children are ignored, so a child that could not be removed
     * only shows up as this directory's own delete returning false.
     */
    private fun deleteRecursive(file: File): Boolean {
        if (file.isDirectory) {
            listFiles2(file)?.forEach { child ->
                deleteRecursive(child)
            }
        }
        return file.delete()
    }

    fun deleteFile(file: FileItem2): Boolean {
        return try {
            deleteRecursive(File(file.path))
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "Delete file failed: ${file.path}, ${exception.message}")
            false
        }
    }

    fun anyPathExists(paths: Array<String>): Boolean {
        // Stops at the first path that exists under the internal storage root.
        return paths.any { path -> existsInAppDir(path) }
    }

    fun existsInAppDir(path: String): Boolean {
        val context = MyApplication.getContext()
        val internalPath = VolumeEnvironment.getInternalSdPath(context)
        // The path is resolved relative to the internal SD root, so a leading separator in it
        // still stays under that root.
        return File(internalPath, path).exists()
    }

    /**
     * Not wrapped in try. The IOException or SecurityException that createNewFile can throw goes
     * to the caller, and the boolean results of mkdirs and createNewFile are discarded.
     */
    fun createFileWithParents(file: File) {
        val parent = file.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    @JvmStatic
    fun fileExists(file: FileItem2): Boolean {
        return try {
            File(file.path).exists()
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "exists file failed: ${file.path}, ${exception.message}")
            false
        }
    }

    /**
     * A null or empty path gives 0 without touching the filesystem.
     */
    fun getFileSize(file: FileItem2): Long {
        val path = file.path
        return if (path.isNullOrEmpty()) {
            0
        } else {
            computeFileSize(File(file.path))
        }
    }

    /**
     * Ref.LongRef acts as a mutable accumulator that every level of the recursion in sumLength
     * shares.
     */
    fun computeFileSize(file: File): Long {
        val totalSize = Ref.LongRef()
        sumLength(totalSize, file)
        return totalSize.element
    }

    @JvmStatic
    private fun sumLength(totalSize: Ref.LongRef, file: File) {
        // Children are summed first, then this entry's own length() is added. For a directory with
        // files of 100 and 250 bytes, the total is 350 plus whatever length() reports for the
        // directory itself. Non-directories list as null and contribute only their own length.
        listFiles2(file)?.forEach { child ->
            sumLength(totalSize, child)
        }
        totalSize.element += file.length()
    }

    @JvmStatic
    fun listFiles2(file: File): List<File>? {
        return try {
            if (StorageUtils.isDfmPath(file.absolutePath)) {
                FileManagerLog.debugWithTag("JavaFileHelper", "listFiles ${file.absolutePath}")
                // Each DFM name is joined to the parent's absolute path. A null or empty name list
                // gives null, so callers cannot tell an empty DFM directory from a failed listing.
                DfmManager.listFileNames(file.absolutePath)?.let { names ->
                    if (names.isNotEmpty()) {
                        ArrayList<File>().apply {
                            val iterator = names.iterator()
                            while (iterator.hasNext()) {
                                add(File(file.absolutePath, iterator.next()))
                            }
                        }
                    } else {
                        null
                    }
                }
            } else {
                // The returned children are built from the rewritten path, so their absolutePath
                // values reflect the replaced segment rather than the caller's path.
                File(AndroidDataHelper.replaceAndroidDataSegment(file.absolutePath)).listFiles()?.toList()
            }
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "listFiles failed ${exception.message}")
            null
        }
    }

    @JvmStatic
    fun listFileItems(
        file: FileItem2,
        forceHiddenFile: Boolean
    ): List<DestPathHolder>? {
        val path = file.path
        // Only a missing path gives null. A failed or empty listing gives an empty list, and an
        // exception part-way through keeps the entries already added.
        return if (path.isNullOrEmpty()) {
            null
        } else {
            val result = ArrayList<DestPathHolder>()
            try {
                listFiles2(File(file.path))?.forEach { child ->
                    if (!forceHiddenFile || !FileDisplayHelper.isHiddenName(child.name)) {
                        result.add(DestPathHolder(child.absolutePath))
                    }
                }
            } catch (exception: Exception) {
                FileManagerLog.warnWithTag("JavaFileHelper", "listFiles failed: ${file.name}, ${exception.message}")
            }
            result
        }
    }

    @JvmStatic
    fun listJavaFiles(
        file: File,
        forceHiddenFile: Boolean
    ): List<File>? {
        return try {
            // Uses the same hidden-name rule as countFiles, where true means hidden entries are
            // dropped. A null listing stays null.
            listFiles2(file)?.filterNot { forceHiddenFile && FileDisplayHelper.isHiddenName(it.name) }
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "listJavaFiles failed: ${file.name}, ${exception.message}")
            null
        }
    }

    @JvmStatic
    fun listNames(file: File): Array<String>? {
        return try {
            if (StorageUtils.isDfmPath(file.absolutePath)) {
                FileManagerLog.debugWithTag("JavaFileHelper", "list ${file.absolutePath}")
                // An empty DFM result becomes null here, which matches the java.io list()
                // behaviour of returning null for a directory that cannot be listed.
                DfmManager.listFileNames(file.absolutePath).takeIf { !it.isNullOrEmpty() }
            } else {
                File(AndroidDataHelper.replaceAndroidDataSegment(file.absolutePath)).list()
            }
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "list failed: ${file.name}, ${exception.message}")
            null
        }
    }

    fun makeDirectories(file: FileItem2): Boolean {
        return try {
            // Returns false if the directory already exists, because mkdirs only reports true when
            // it created something.
            File(file.path).mkdirs()
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "mkdir failed: ${file.path}, ${exception.message}")
            false
        }
    }

    fun moveFile(sourceFile: FileItem2, dest: FileItem2): Boolean {
        return try {
            var sourcePath = sourceFile.path
            var destPath = dest.path
            return if (sourcePath.isNullOrEmpty() || destPath.isNullOrEmpty())
                false
            else
            {
                // renameTo reports failure as false instead of throwing, so failures between
                // volumes or onto an existing target end here, not in the catch.
                File(sourceFile.path).renameTo(File(dest.path))
            }
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag("JavaFileHelper", "Cut file failed: ${dest.path}, ${exception.message}")
            false
        }
    }

    fun renameFile(file: FileItem2, name: String): Boolean {
        var result = false
        // Any blank name, including one that is only whitespace, is rejected, so the result stays
        // false.
        if (name.isNotEmpty() && name.isNotBlank()) {
            try {
                val sourceFile = File(file.path)
                // The new name is placed in the same parent directory, so this changes only the
                // last path segment.
                result = sourceFile.renameTo(File(sourceFile.parent, name))
            } catch (exception: Exception) {
               FileManagerLog.warnWithTag("JavaFileHelper", "Rename file failed: ${file.path}, ${exception.message}")
            }
        }
         return result
    }

    // Runs the check on the IO dispatcher; falls back to the default after 500 ms or on failure.
    fun <T> runWithTimeout(method: () -> T, default: T): T {
        FileManagerLog.debugWithTag("JavaFileHelper", "safeCheck start")
        // Stays at default if anything throws, including an exception from method that await
        // rethrows.
        var result = default
        try {
            result = runBlocking {
                withTimeoutOrNull(500L) {
                    // The job belongs to GlobalScope and is not a child of the timeout block. When
                    // the 500 ms limit fires, the job is therefore not cancelled and method can
                    // keep running on the IO dispatcher.
                    val deferred = GlobalScope.async(Dispatchers.IO) {
                        method.invoke()
                    }
                    deferred.await()
                } ?: run {
                    FileManagerLog.debugWithTag("JavaFileHelper", "safeCheck timeout: default=$default")
                    default
                }
            }
        } catch (exception: Exception) {
            FileManagerLog.debugWithTag("JavaFileHelper", "safeCheck failed: default=$default, ${exception.message}")
        }
        return result
    }
}
