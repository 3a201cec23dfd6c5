/*
 * Implements DecompressHelper for jar archives, using Apache Commons Compress streams and
 * java.util.jar.JarFile. Preview streams the entries once and feeds each valid path into the
 * shared file tree, giving up when the tree has too many directory keys. Decompress makes two
 * passes. The first is a streaming pass that filters entries by the selection and sums their sizes
 * into totalSize. The second copies each kept entry through JarFile, reporting progress per chunk
 * and checking the cancel flag between chunks and between entries. Jars are treated as never
 * encrypted, so password checks return false.
 */
package com.velvatra.fileoperate.decompress

import android.util.ArrayMap
import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem2
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.jar.JarFile
import org.apache.commons.compress.archivers.jar.JarArchiveEntry
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream
import org.apache.commons.io.FileUtils

class JarDecompressHelper : DecompressHelper() {

    companion object {
        private const val TAG = "JarDecompressHelper"
        /**
         * Equals 524288 bytes. It is the read buffer size and also the wrapper buffer size for
         * large entries.
         */
        private const val BUF_SIZE = 2048 * 256
        /**
         * This limit is compared against the number of parent keys in the preview map, not against
         * the number of entries.
         */
        private const val MAX_ALL_FILE_COUNT = 50
        private const val ERROR_MESSAGE_GET_DECOMPRESS_FILES_INFO_SUCCESS = 111
        private const val ERROR_MESSAGE_LARGE_COMPRESS_FILE = 113
        private const val ERROR_MESSAGE_GET_DECOMPRESS_FILES_INFO_FAILED = 114
    }

    override fun isSupportDecompress(sourceFile: FileItem2): Boolean {
        return true
    }

    /**
     * Jars are reported as not encrypted, so callers should not need verifyPassword.
     */
    override fun internalIsEncrypted(sourceFile: FileItem2): Boolean {
        return false
    }

    override fun internalVerifyPassword(sourceFile: FileItem2, password: String?): Boolean {
        return false
    }

    override fun newDecompressFile(path: String): JarEntryItem {
        // withPath returns the base type, so the result is cast back to JarEntryItem.
        return JarEntryItem(null).withPath(path) as JarEntryItem
    }

    /**
     * internalPreview: Preview the archive file and generate the file tree
     *
     * @param sourceFile The archive file to preview
     * @return <Status code, file tree>
     */
    override fun internalPreview(sourceFile: FileItem2): Pair<Int, Map<String, MutableList<BaseDecompressFile>>?> {
        val inputFile = File(sourceFile.mData)
        var jarIs: JarArchiveInputStream? = null

        try {
            jarIs = JarArchiveInputStream(BufferedInputStream(FileInputStream(inputFile)))

            // Keys are parent paths, and values are their direct children, as built by
            // createParentFileTree.
            val fileMap: MutableMap<String, MutableList<BaseDecompressFile>> = ArrayMap()
            var jarEntry: JarArchiveEntry?
            while (jarIs.nextJarEntry.also { jarEntry = it } != null) {
                // The check runs before each new entry is added. Once 50 parent keys exist, the
                // next entry read aborts the preview with no tree.
                if (fileMap.size >= MAX_ALL_FILE_COUNT) {
                    fileMap.clear()
                    return Pair(ERROR_MESSAGE_LARGE_COMPRESS_FILE, null)
                }

                val jarEntryName = jarEntry?.name
                // Entries with "." or ".." segments, or hidden paths while hidden files are not
                // shown, are left out of the tree.
                if (isValidPath(jarEntryName)) {
                    createPreviewFileTree(JarEntryItem(jarEntry), fileMap)
                }

            }

            return Pair(ERROR_MESSAGE_GET_DECOMPRESS_FILES_INFO_SUCCESS, fileMap)
        } catch (e: Exception) {
            FileManagerLog.error(TAG, "jar file internalPreview failed: ${e.message}")
        } finally {
            closeQuietly(jarIs)
        }

        // This is reached only after an exception. The stream is closed in finally on every path.
        return Pair(ERROR_MESSAGE_GET_DECOMPRESS_FILES_INFO_FAILED, null)
    }

    override fun internalDecompress(
        sourceFile: FileItem2,
        destParentFile: FileItem2,
        password: String?,
        selectFiles: MutableList<BaseDecompressFile>?,
        listener: DecompressListener?
    ): Boolean? {
        FileManagerLog.debug(
            TAG,
            "decompress file path = ${sourceFile.mData} outPutDir = ${destParentFile.mData}"
        )

        val inputFile = File(sourceFile.mData)
        // An earlier cancel ends the run before the archive is opened for reading.
        if (!inputFile.exists() || isCancelled.get()) {
            return false
        }

        var jarIs: JarArchiveInputStream? = null
        // Gives random access for copying each entry by name. jarIs is only used for the first,
        // size-counting pass.
        val jarFile = JarFile(inputFile)

        try {
            val hasSelectFiles = !selectFiles.isNullOrEmpty()
            jarIs = JarArchiveInputStream(BufferedInputStream(FileInputStream(inputFile)))

            val tobeDecompressedEntries = ArrayList<JarArchiveEntry>()
            var totalEntriesSize = 0L

            // calculate all unzip file's size
            var jarEntry: JarArchiveEntry?
            while (jarIs.nextJarEntry.also { jarEntry = it } != null) {
                if (isCancelled.get()) {
                    FileManagerLog.debug(TAG, "decompressNormalFile failed: cancelled when calculate")
                    return false
                }

                val entry = jarEntry ?: continue
                // With a selection, only matching entries are kept. Matching also removes selected
                // plain files from the copied list.
                if (hasSelectFiles &&
                    !consumeSelectFiles(entry.name, entry.isDirectory, selectFiles!!)
                ) {
                    continue
                }

                // Sums the sizes of kept entries, directories included, to form the progress
                // denominator.
                totalEntriesSize += entry.size
                tobeDecompressedEntries.add(entry)
            }

            // This is set before any copying, so addProgress has its total when the first chunk is
            // written.
            totalSize = totalEntriesSize

            // decompress all
            for (decompressEntry in tobeDecompressedEntries) {
                // A failure inside one entry is logged and rethrown, which ends the run with
                // false.
                decompressByFileUtility(jarFile, decompressEntry, destParentFile.mData!!)

                // copyJarEntryToFile returns normally after a cancel, so this check is what ends
                // the run with false.
                if (isCancelled.get()) {
                    FileManagerLog.debug(TAG, "internalDecompress failed: cancelled when decompress")
                    return false
                }
            }

            return true
        } catch (e: Exception) {
            FileManagerLog.error(TAG, "decompress file failed: ${e.message}")
        } finally {
            closeQuietly(jarIs)
            closeQuietly(jarFile)
        }

        return false
    }

    private fun decompressByFileUtility(
        jarFile: JarFile,
        jarEntry: JarArchiveEntry,
        destDirPath: String
    ) {
        val entryName = jarEntry.name
        // entries with "." or ".." segments could be written outside the destination directory
        if (!isValidName(entryName)) {
            FileManagerLog.error(TAG, "decompress skipped invalid entry: $entryName")
            return
        }
        // Adds a trailing separator only when it is missing, so "/out" and "/out/" give the same
        // result.
        val outPutPathDir = "$destDirPath${if (destDirPath.endsWith(File.separator)) "" else File.separator}"
        val entryOutputFile = File(outPutPathDir, entryName)

        if (jarEntry.isDirectory) {
            // A failure to create the directory is only logged; the loop goes on to the next
            // entry.
            forceMkdirs(entryOutputFile)
        } else {
            // FileUtils.openOutputStream creates missing parent directories, so file entries
            // listed before their folder entries still work.
            copyJarEntryToFile(jarFile, jarEntry, entryOutputFile)
        }
    }

    private fun copyJarEntryToFile(jarFile: JarFile, jarEntry: JarArchiveEntry, entryOutputFile: File) {
        val buffer = ByteArray(BUF_SIZE)
        var zipInputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        var bufferedInput: InputStream? = null
        var bufferedOutput: BufferedOutputStream? = null

        try {
            // Looks the entry up again by name in JarFile, because the streaming entry from the
            // first pass cannot be read once that stream has moved on.
            zipInputStream = jarFile.getInputStream(jarFile.getEntry(jarEntry.name))
            fileOutputStream = FileUtils.openOutputStream(entryOutputFile)

            // use larger buffers for large entries
            if (jarEntry.size > 1024 * 512) {
                bufferedInput = BufferedInputStream(zipInputStream, BUF_SIZE)
                bufferedOutput = BufferedOutputStream(fileOutputStream, BUF_SIZE)
            } else {
                bufferedInput = BufferedInputStream(zipInputStream)
                bufferedOutput = BufferedOutputStream(fileOutputStream)
            }

            var numberOfBytesRead: Int
            while (-1 != (bufferedInput.read(buffer).also { numberOfBytesRead = it })) {
                // canceled, delete the decompressed file
                if (isCancelled.get()) {
                    FileManagerLog.debug(
                        TAG,
                        "decompressCopy: Delete file when cancel: [${entryOutputFile.delete()}], ${entryOutputFile.name}"
                    )
                    break
                }

                bufferedOutput.write(buffer, 0, numberOfBytesRead)
                // Progress grows by the bytes actually read in this chunk, not by the buffer size.
                addProgress(numberOfBytesRead.toLong())
            }
        } catch (that: Exception) {
            FileManagerLog.error(TAG, "decompressCopy failed: ${that.message}")
            // The partial file is deleted before the exception is passed on to internalDecompress.
            FileManagerLog.debug(TAG, "decompressCopy: Delete file on error: [${entryOutputFile.delete()}]")
            throw that
        } finally {
            // The buffered wrappers are closed first, so buffered output is flushed before the
            // underlying streams are closed.
            closeQuietly(bufferedInput)
            closeQuietly(bufferedOutput)
            closeQuietly(zipInputStream)
            closeQuietly(fileOutputStream)
        }
    }
}
