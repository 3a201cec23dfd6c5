/*
 * Extracts and previews ZIP archives, choosing between two libraries by whether zip4j reports the
 * archive as encrypted. Encrypted archives are opened with zip4j, which receives the password and
 * extracts each selected header, with progress counted in entries. Other archives are opened with
 * java.util.zip, trying two charsets in an order that depends on the SDK level, and each selected
 * entry is streamed to disk with progress counted in bytes. Both extraction paths set the base
 * class's totalSize before any addProgress call, and they poll isCancelled between chunks or
 * entries. Preview builds a name tree of at most 50 entries, and password checking reads the start
 * of one chosen entry.
 */
package com.velvatra.fileoperate.decompress

import android.os.Build
import android.util.ArrayMap
import app.filelist.FileItem2
import com.velvatra.common.utils.FileManagerLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.io.inputstream.ZipInputStream
import net.lingala.zip4j.model.FileHeader

class ZipDecompressHelper : DecompressHelper() {

    companion object {
        private const val TAG = "ZipDecompressHelper"

        /**
         * Always the copy buffer size, and also the stream buffer size for entries larger than it.
         */
        private const val BUFFER_SIZE = 512 * 1024
        /**
         * One read of this many bytes is enough to make zip4j decrypt the start of an entry and so
         * test the password.
         */
        private const val VERIFY_BUFFER_SIZE = 16 * 1024
        /**
         * Preview refuses archives with more entries than this, counting directories and entries
         * with invalid names as well.
         */
        private const val MAX_FILE_COUNT_PREVIEW = 50

        /**
         * These codes are the first element of the Pair returned by the preview methods.
         */
        private const val PREVIEW_SUCCESS = 111
        private const val PREVIEW_TOO_MANY_FILES = 113
        private const val PREVIEW_OPEN_FAILED = 114
    }

    /**
     * Throws IOException from entryFile when the entry name resolves outside the destination,
     * which aborts the whole decompressNormalFile run. If the file can't be created, this returns
     * quietly, so only that entry is skipped.
     */
    @Throws(IOException::class)
    private fun decompressCopy(
        zipEntry: ZipEntry,
        zipFile: java.util.zip.ZipFile,
        destParentFile: FileItem2
    ) {
        val destFile = entryFile(destParentFile.path, zipEntry.name)
        val inputStream = zipFile.getInputStream(zipEntry)
        forceMkdirs(destFile.parentFile)
        destFile.exists() || destFile.createNewFile() || run {
            FileManagerLog.debugWithTag(TAG, "decompressCopy: createNewFile failed")
            return
        }
        val outputStream = FileOutputStream(destFile)
        inputStream ?: return

        // The size only picks the stream buffers. For example, a 2 MiB entry gets 512 KiB buffered
        // streams, while a 10 KiB entry gets default-size ones, and both read into a 512 KiB
        // array.
        val entrySize = zipEntry.size.toInt()
        var bufferedInputStream: InputStream
        var bufferedOutputStream: BufferedOutputStream
        val buff = if (entrySize > BUFFER_SIZE) {
            bufferedInputStream = BufferedInputStream(inputStream, BUFFER_SIZE)
            bufferedOutputStream = BufferedOutputStream(outputStream, BUFFER_SIZE)
            ByteArray(BUFFER_SIZE)
        } else {
            bufferedInputStream = BufferedInputStream(inputStream)
            bufferedOutputStream = BufferedOutputStream(outputStream)
            ByteArray(BUFFER_SIZE)
        }
        try {
            // Each chunk adds its byte count to progress, matching decompressNormalFile, which
            // sums entry sizes into totalSize.
            do {
                val size = bufferedInputStream.read(buff)
                if (size <= 0) {
                    break
                }
                // The partly written file is deleted before stopping, and decompressNormalFile
                // then sees the same flag and returns false.
                if (isCancelled.get()) {
                    var deleted = destFile.delete()
                    FileManagerLog.debugWithTag(
                        TAG,
                        "decompressCopy: Delete file when cancel: [$deleted], ${destFile.name}"
                    )
                    break
                }
                bufferedOutputStream.write(buff, 0, size)
                addProgress(size.toLong())
            } while (true)
        } finally {
            // The buffered wrappers are closed first so that buffered output is flushed into the
            // file before the raw streams are closed.
            closeQuietly(bufferedInputStream)
            closeQuietly(bufferedOutputStream)
            closeQuietly(inputStream)
            closeQuietly(outputStream)
        }
    }

    /**
     * Progress here is measured in entries, not bytes, because zip4j extracts a whole header per
     * call.
     */
    private fun decompressEncryptFile(

        sourceFile: FileItem2,

        destParentFile: FileItem2,

        password: String?,

        selection: MutableList<BaseDecompressFile>?

    ): Boolean {
        FileManagerLog.debugWithTag(TAG, "start to decompressEncryptFile")
        val zip4jFile = openZip4jFile(sourceFile.path!!, password)
        if (zip4jFile == null) {
            FileManagerLog.debugWithTag(TAG, "decompressEncryptFile: Get zip file null")
            return false
        }

        try {
            FileManagerLog.debugWithTag(TAG, "decompressEncryptFile: start to decompress selected files")
            val fileHeaders = zip4jFile.fileHeaders
            if (fileHeaders.isNullOrEmpty()) {
                FileManagerLog.errorWithTag(TAG, "internalDecompress failed: file head is empty")
                return false
            }
            // A null or empty selection means every header is extracted.
            val needSelection = !selection.isNullOrEmpty()
            val headers = mutableListOf<FileHeader>()
            var totalFileSize = 0L
            zip4jFile.fileHeaders?.forEach { header ->
                if (isCancelled.get()) {
                    FileManagerLog.debugWithTag(TAG, "Failed to decompress: cancelled when calculate")
                    return false
                }
                // A header is kept when no selection is given, or when consumeSelectFiles accepts
                // its name and directory flag against the selection.
                if (header != null && (!needSelection || consumeSelectFiles(header.fileName, header.isDirectory, selection!!))) {
                    headers.add(header)
                    // This counts headers: three kept headers give a totalSize of 3, matched by
                    // three addProgress(1) calls.
                    totalFileSize++
                }
            }
            if (zip4jFile.isEncrypted && !password.isNullOrEmpty()) {
                zip4jFile.setPassword(password.toCharArray())
            }
            totalSize = totalFileSize
            headers.forEach {
                if (isCancelled.get()) {
                    FileManagerLog.debugWithTag(TAG, "Failed to decompress: cancelled when decompress")
                    return false
                }
                // Cancellation is checked only between headers, so an entry already being
                // extracted runs to completion first.
                zip4jFile.extractFile(it, destParentFile.path)
                addProgress(1)
            }
            return true
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "Failed to decompress: ${e.message}")
            return false
        }
    }

    private fun decompressNormalFile(

        sourceFile: FileItem2,

        destParentFile: FileItem2,

        selection: MutableList<BaseDecompressFile>?

    ): Boolean {
        FileManagerLog.debugWithTag(TAG, "start to decompressNormalFile")
        forceMkdirs(File(destParentFile.path))
        var javaZipFile: java.util.zip.ZipFile? = null
        try {
            // readEntries returns null when enumerating names fails under this charset, which
            // triggers the retry with the second charset.
            javaZipFile = openJavaZipFile(sourceFile.path!!, charsetName(1))
            var zipEntries = readEntries(javaZipFile)
            if (zipEntries == null) {
                FileManagerLog.debugWithTag(TAG, "decompressNormalFile: failed open file by ${charsetName(1)}, try ${charsetName(2)}")
                closeQuietly(javaZipFile)
                javaZipFile = openJavaZipFile(sourceFile.path!!, charsetName(2))
                zipEntries = readEntries(javaZipFile)
                if (zipEntries == null) {
                    FileManagerLog.debugWithTag(TAG, "decompressNormalFile: failed open file by ${charsetName(2)}, exit")
                    closeQuietly(javaZipFile)
                    // Already closed here, so the finally block only sees null
                    javaZipFile = null
                    return false
                }
            }
            val needSelection = !selection.isNullOrEmpty()
            val openFileList = mutableListOf<ZipEntry>()
            var totalFileSize = 0L
            // Cancellation is checked after each entry during the totals pass, before anything is
            // written.
            zipEntries.forEach { entry ->
                if (!needSelection || consumeSelectFiles(entry.name, entry.isDirectory, selection!!)) {
                    openFileList.add(entry)
                    totalFileSize += entry.size
                }
                if (isCancelled.get()) {
                    FileManagerLog.debugWithTag(TAG, "decompressNormalFile failed: cancelled when calculate")
                    return false
                }
            }
            totalSize = totalFileSize
            openFileList.forEach { entry ->
                if (entry.isDirectory) {
                    if (!forceMkdirs(entryFile(destParentFile.path, entry.name))) {
                        FileManagerLog.debugWithTag(TAG, "forceMkdirs failed,destParentFile.mData=${destParentFile.path},name=${entry.name}")
                        return false
                    }
                } else {
                    // javaZipFile is non-null here, because readEntries returns a list only for a
                    // non-null file.
                    decompressCopy(entry, javaZipFile!!, destParentFile)
                }
                if (isCancelled.get()) {
                    FileManagerLog.debugWithTag(TAG, "decompressNormalFile failed: cancelled when decompress")
                    return false
                }
            }
            return true
        } catch (e: Exception) {
            // This includes entryFile's outside-target IOException. The finally block closes the
            // file and the method returns false.
            FileManagerLog.debugWithTag(TAG, "decompressNormalFile failed: exception=${e.message}")
        } finally {
            closeQuietly(javaZipFile)
        }
        FileManagerLog.debugWithTag(TAG, "decompressNormalFile return false")
        return false
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. With base /sdcard/out, the
     * entry "../x.txt" becomes /sdcard/x.txt and is rejected. Appending the separator keeps
     * /sdcard/outer/a from matching /sdcard/out. A name that resolves to the base itself is
     * accepted.
     */
    @Throws(IOException::class)
    private fun entryFile(destParentPath: String?, entryName: String): File {
        val destFile = File(destParentPath, entryName)
        val basePath = File(destParentPath ?: "").canonicalPath
        val destPath = destFile.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        if (destPath != basePath && !destPath.startsWith(prefix)) {
            throw IOException("Entry is outside of the target dir: $entryName")
        }
        return destFile
    }

    /**
     * Returns null when the constructor or validity check throws, or when the file isn't a valid
     * ZIP. Names are read as UTF-8.
     */
    private fun openZip4jFile(filePath: String, password: String? = null): ZipFile? {
        try {
            val zipFile = ZipFile(filePath)
            zipFile.charset = Charset.forName("UTF8")
            if (zipFile.isValidZipFile) {
                if (!password.isNullOrEmpty() && zipFile.isEncrypted) {
                    zipFile.setPassword(password.toCharArray())
                }
                return zipFile
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "Failed to get4JZipFile: ${e.message})")
        }
        return null
    }

    // Charset for the first (1) or second (2) open attempt; the order swaps above SDK 34
    private fun charsetName(screenMode: Int): String =
        if (if (screenMode == 1) Build.VERSION.SDK_INT <= 34 else Build.VERSION.SDK_INT > 34) {
            "UTF_8"
        } else {
            "gbk"
        }

    /**
     * A null or empty charset name falls back to gbk. An unknown name makes Charset.forName throw,
     * which is caught and gives null.
     */
    private fun openJavaZipFile(filePath: String, charsetName: String?): java.util.zip.ZipFile? {
        try {
            return java.util.zip.ZipFile(
                filePath,
                Charset.forName(
                    if (charsetName.isNullOrEmpty()) "gbk" else charsetName
                )
            )
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "Failed to getJavaZipFile: ${e.message})")
        }
        return null
    }

    /**
     * Returns null for a null file, and discards the whole list on the first failing element so
     * the caller can retry with another charset.
     */
    private fun readEntries(zipFile: java.util.zip.ZipFile?): List<ZipEntry>? {
        if (zipFile == null) {
            return null
        }
        val zipEntries = mutableListOf<ZipEntry>()
        val entries = zipFile.entries()
        while (entries.hasMoreElements()) {
            try {
                val zipEntry = entries.nextElement() as ZipEntry
                zipEntries.add(zipEntry)
            } catch (e: Exception) {
                return null
            }
        }
        return zipEntries
    }

    /**
     * A null result means opening or reading failed, and the caller then tries the other charset.
     * Otherwise it returns a Pair with a result code. Entries whose names fail isValidName are
     * left out of the tree.
     */
    private fun previewJavaZip(

        sourceFile: FileItem2,

        charsetName: String?

    ): Pair<Int, ArrayMap<String, MutableList<BaseDecompressFile>>?>? {
        var javaZipFile: java.util.zip.ZipFile? = null
        try {
            javaZipFile = openJavaZipFile(sourceFile.path!!, charsetName)
            val zipEntries = readEntries(javaZipFile)
                ?: return null
            if (zipEntries.size > MAX_FILE_COUNT_PREVIEW) {
                return Pair(PREVIEW_TOO_MANY_FILES, null)
            }
            val zipFileTree = ArrayMap<String, MutableList<BaseDecompressFile>>()
            zipEntries.forEach {
                if (isValidName(it.name)) {
                    createPreviewFileTree(ZipFileEntry(it), zipFileTree)
                }
            }
            return Pair(PREVIEW_SUCCESS, zipFileTree)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                TAG,
                "getJavaZipPreviewFiles failed: charset=$charsetName, error=${e.message}"
            )
        } finally {
            closeQuietly(javaZipFile)
        }
        return null
    }

    /**
     * Opening and reading the entry forces decryption, so a wrong password shows up as an
     * exception and a false result. Reaching end of stream is only logged and still counts as
     * success.
     */
    private fun verifyHeaderPassword(zip4jFile: ZipFile, header: FileHeader): Boolean {
        var inputStream: ZipInputStream? = null
        try {
            inputStream = zip4jFile.getInputStream(header)
            val buffer = ByteArray(VERIFY_BUFFER_SIZE)
            if (inputStream.read(buffer) == -1) {
                FileManagerLog.verboseWithTag(TAG, "verifyZipFileHeaderPsd check finish")
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "verifyZipFileHeaderPsd failed: ${e.message}")
            return false
        } finally {
            inputStream?.let {
                try {
                    it.close()
                } catch (ignore: Exception) {
                }
            }
        }
        return true
    }

    /**
     * Any failure to open the archive counts as not encrypted, sending the file down the
     * java.util.zip path.
     */
    override fun internalIsEncrypted(sourceFile: FileItem2): Boolean {
        return try {
            ZipFile(File(sourceFile.path)).isEncrypted
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "isEncrypted error: ${e.message})")
            false
        }
    }

    /**
     * The header-count limit is checked before the tree is built, and a null header list yields an
     * empty tree.
     */
    override fun internalPreview(
        sourceFile: FileItem2
    ): Pair<Int, ArrayMap<String, MutableList<BaseDecompressFile>>?> {
        try {
            if (internalIsEncrypted(sourceFile)) {
                val zipFile = openZip4jFile(sourceFile.path!!)
                if (zipFile == null) {
                    return Pair(PREVIEW_OPEN_FAILED, null)
                }
                val fileHeaders = zipFile.fileHeaders
                if (fileHeaders != null && fileHeaders.size > MAX_FILE_COUNT_PREVIEW) {
                    return Pair(PREVIEW_TOO_MANY_FILES, null)
                }
                val zipFileTree = ArrayMap<String, MutableList<BaseDecompressFile>>()
                fileHeaders?.forEach { header ->
                    if (header != null) {
                        header.isFileNameUTF8Encoded = false
                        if (isValidName(header.fileName)) {
                            createPreviewFileTree(ZipFileEntry(header), zipFileTree)
                        }
                    }
                }
                return Pair(PREVIEW_SUCCESS, zipFileTree)
            }

            // A Pair from the first charset is returned as is, including PREVIEW_TOO_MANY_FILES.
            // The second charset is tried only when the first returns null.
            previewJavaZip(sourceFile, charsetName(1))?.let {
                return it
            }
            previewJavaZip(sourceFile, charsetName(2))?.let {
                return it
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "preview failedL ${e.message}")
        }
        return Pair(PREVIEW_OPEN_FAILED, null)
    }

    /**
     * Scanning backwards, the first file entry seen becomes the fallback and the first non-empty
     * one is tested. For example, with [dir/, a.txt 0 B, b.txt 10 B, c.txt 0 B], c.txt is the
     * fallback and b.txt is checked. With [dir/, a.txt 0 B], a.txt is checked.
     */
    override fun internalVerifyPassword(sourceFile: FileItem2, password: String?): Boolean {
        if (sourceFile.path.isNullOrEmpty()) {
            return false
        }
        try {
            val zip4jFile = openZip4jFile(sourceFile.path!!, password) ?: return false
            val headers = zip4jFile.fileHeaders
            if (headers.isNullOrEmpty()) {
                return false
            }
            var checkHeader: FileHeader? = null
            var fallbackHeader: FileHeader? = null

            // Prefer the last non-empty file entry, else the last file entry
            for (i in headers.indices.reversed()) {
                val header = headers[i]
                if (header == null || header.isDirectory) {
                    continue
                }
                if (fallbackHeader == null) {
                    fallbackHeader = header
                }
                if (header.uncompressedSize > 0) {
                    checkHeader = header
                    break
                }
            }
            if (checkHeader == null) {
                checkHeader = fallbackHeader
            }
            // The result is false when there is no file entry, or when the chosen entry itself
            // isn't encrypted.
            return checkHeader?.isEncrypted == true &&
                    verifyHeaderPassword(zip4jFile, checkHeader)
        } catch (e: ZipException) {
            FileManagerLog.errorWithTag(TAG, "verifyPassword error: ${e.message})")
        }
        return false
    }

    /**
     * Builds an entry that has no ZipEntry behind it, only the given path.
     */
    override fun newDecompressFile(path: String): ZipFileEntry {
        return ZipFileEntry(null as ZipEntry?).withPath(path) as ZipFileEntry
    }
    /**
     * True only when the uncompressed sizes of the file entries add up to a nonzero total, so an
     * archive of directories and empty files reports false. Exceptions from opening the archive
     * are not caught.
     */
    override fun isSupportDecompress(sourceFile: FileItem2): Boolean {
        val zipFile = ZipFile(File(sourceFile.path))
        var totalSize = 0L
        val headers = zipFile.fileHeaders
        for (i in (headers.size - 1) downTo 0) {
            val zipHeader = headers[i]
            if (zipHeader != null && !zipHeader.isDirectory) {
                totalSize += zipHeader.uncompressedSize
            }
        }
        return totalSize != 0L
    }

    /**
     * The password is used only on the encrypted path and is ignored for java.util.zip extraction.
     */
    override fun internalDecompress(
        sourceFile: FileItem2,
        destParentFile: FileItem2,
        password: String?,
        selection: MutableList<BaseDecompressFile>?,
        listener: DecompressListener?
    ): Boolean {
        FileManagerLog.debugWithTag(TAG, "start zip decompress: targetPath=${destParentFile.path}")
        return if (internalIsEncrypted(sourceFile)) {
            decompressEncryptFile(sourceFile, destParentFile, password, selection)
        } else {
            decompressNormalFile(sourceFile, destParentFile, selection)
        }
    }
}
