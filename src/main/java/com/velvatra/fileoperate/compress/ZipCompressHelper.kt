/*
 * Writes the chosen files and folders into one ZIP archive at the target path. doCompress opens
 * the target file, wraps it in a ZipArchiveOutputStream and hands the sources to
 * addEntriesToArchive. That method and addEntry walk folders depth first. Each item gets an entry
 * name relative to mSourceRootPath; folders recurse into their children, and files are streamed by
 * copyFileToStream, which reports bytes through addProgress. One list of names written so far is
 * shared by the whole walk and passed to FileUtils2.generateUniqueFileName for each file.
 * Cancellation or any exception makes the run return false.
 */
package com.velvatra.fileoperate.compress

import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem2
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

/**
 * Compress helper for ZIP files
 */
class ZipCompressHelper : CompressHelper() {
    companion object {
        private const val TAG = "ZipCompressHelper"
    }

    override fun doCompress(sourceFiles: List<FileItem2>, targetFile: FileItem2): Boolean {
        FileManagerLog.debugWithTag(TAG, "start zip compress: targetPath=${targetFile.path}")
        // Both streams start null so the finally block closes only what was actually opened.
        var archiveOutputStream: ZipArchiveOutputStream? = null
        var fos: FileOutputStream? = null
        try {
            // Step: Init streams
            fos = FileOutputStream(targetFile.path)

            // Step: Compress files
            archiveOutputStream = ZipArchiveOutputStream(fos)
            val files = sourceFiles.map { File(it.path) }
            // The empty list is shared by every recursive call and collects each entry name
            // written during this run.
            return addEntriesToArchive(archiveOutputStream, files, mutableListOf(), targetFile)
        } catch (e: Exception) {
            // A failure here, including failing to open the target, falls through to return false.
            FileManagerLog.debugWithTag(TAG, "internalDoCompress exception: ${e.message}")
        } finally {
            try {
                // The archive stream is closed first so the ZIP is finished before the underlying
                // file stream is closed.
                archiveOutputStream?.close()
            } catch (e: Exception) {
                // ignore
            }
            try {
                fos?.close()
            } catch (e: Exception) {
                // ignore
            }
        }
        // This point is reached only after an exception, because a successful try block returns
        // directly.
        FileManagerLog.debugWithTag(TAG, "end zip compress")

        return false
    }

    /**
     * Returns false when cancelled, on any exception, or as soon as a nested call returns false.
     */
    private fun addEntriesToArchive(archiveOutputStream: ZipArchiveOutputStream, files: List<File>, professList: MutableList<String>, targetFile: FileItem2): Boolean {
        var isContinueCompress = true
        try {
            for (file in files) {
                if (isCancelled()) {
                    FileManagerLog.debugWithTag(TAG, "addEntryToArchiveOutputStream: Compress has been interrupted")
                    isContinueCompress = false
                    break
                }

                // Skips the archive being written, so it is not read into itself when it lies
                // inside a compressed folder.
                if (file.absolutePath == targetFile.path) { // avoid to compress the compressing zip file.
                    FileManagerLog.warnWithTag(TAG, "addEntryToArchiveOutputStream: file is the compressing file[${file.name}]")
                    continue
                }

                if (!file.exists()) {
                    FileManagerLog.debugWithTag(TAG, "addEntryToArchiveOutputStream: file not exist[${file.absolutePath}]")
                    continue
                }

                // Step: build a zip entry
                var processRelativeName = getProcessRelativeName(file, professList)
                if (processRelativeName.isNullOrEmpty()) {
                    FileManagerLog.debugWithTag(TAG, "addEntryToArchiveOutputStream: path is empty[${file.absolutePath}]")
                    continue
                }
                // ZipArchiveEntry treats names ending in "/" as directories, and getRelativePath
                // adds that slash for folders, so only files get a size.
                val zipEntry = ZipArchiveEntry(processRelativeName).apply {
                    if (!isDirectory) {
                        size = file.length()
                    }
                }
                archiveOutputStream.putArchiveEntry(zipEntry)

                // Step: compress files recursively
                processRelativeName?.let {
                    // The name is recorded before recursing, so later files with a name already in
                    // the list go through generateUniqueFileName against it.
                    professList.add(it)
                }
                // A false result stops this loop at once and propagates up through every parent
                // call.
                isContinueCompress = addEntry(zipEntry, file, archiveOutputStream, professList, targetFile)
                if (!isContinueCompress) {
                    return isContinueCompress
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "Filed to compress: ${e.message}")
            isContinueCompress = false
        }
        return isContinueCompress
    }

    /**
     * Compress a file to stream directly
     * 
     * @param file
     * @param archiveOutputStream
     */
    private fun copyFileToStream(file: File, archiveOutputStream: ZipArchiveOutputStream) {
        // The buffer holds 524,288 bytes (1 * 512 * 1024) and is allocated once per file.
        val buffer = ByteArray(CompressHelper.getBufferSize())
        val inputStream = FileInputStream(file)
        try {
            var read = 0
            // The next chunk is read before the cancel flag is checked, so on cancellation that
            // chunk is dropped and the entry is closed with partial data. A 1,200,000-byte file
            // gives chunks of 524,288, 524,288 and 151,424 bytes.
            while (-1 != inputStream.read(buffer).also { read = it } && !isCancelled()) {
                archiveOutputStream.write(buffer, 0, read)
                addProgress(read.toLong())
            }

            archiveOutputStream.flush()
            // File entries are closed here after their data; directory entries are closed in
            // addEntry.
            archiveOutputStream.closeArchiveEntry()
        } finally {
            try {
                inputStream.close()
            } catch (e: Exception) {
                FileManagerLog.errorWithTagAndThrowable(TAG, "compressCopy fis close error", e)
            }
        }
    }

    private fun getProcessRelativeName(file: File, professList: MutableList<String>): String? {
        val relativeName = getRelativePath(file) ?: return null
        var extWithDot = ""
        // For "docs/report.v2.txt", ext is "txt", extWithDot ".txt" and nameWithoutExt
        // "docs/report.v2". With no dot, nameWithoutExt is the whole name.
        if (relativeName.contains(".")) {
            val ext = relativeName.substringAfterLast(".")
            FileManagerLog.debugWithTag(TAG, "getProcessRelativeName ext $ext")
            extWithDot = ext
            if (extWithDot.isNotEmpty()) {
                extWithDot = ".$extWithDot"
            }
        }
        val nameWithoutExt = relativeName.substringBeforeLast(".")
        // Directory names are used as they are; only file names go through the uniqueness check.
        val result = if (file.isDirectory) {
            relativeName
        } else {
            FileUtils2.generateUniqueFileName(professList, nameWithoutExt, extWithDot)
        }
        FileManagerLog.debugWithTag(TAG, "getProcessRelativeName file $file, extWithDot $extWithDot, nameWithoutExt $nameWithoutExt"
                + ",relativeName $relativeName, lis $professList, result $result")
        return result
    }

    private fun addEntry(zipEntry: ZipArchiveEntry, file: File, archiveOutputStream: ZipArchiveOutputStream, professList: MutableList<String>, targetFile: FileItem2): Boolean {
        // A directory entry is closed at once with no data before its children are added. If
        // listFiles2 returns null, the folder is written empty and the walk continues.
        if (zipEntry.isDirectory || file.isDirectory) {
            // check if is dir / zipentry is dir
            archiveOutputStream.closeArchiveEntry()
            val listFiles = JavaFileHelper.listFiles2(file)
            listFiles?.let {
                return addEntriesToArchive(archiveOutputStream, it.toList(), professList, targetFile)
            }
        } else {
            // copy file
            copyFileToStream(file, archiveOutputStream)
        }
        return true
    }
}
