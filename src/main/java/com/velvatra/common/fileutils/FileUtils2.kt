/*
 * Path, naming, copy and archive-type helpers for file operations. Two temp directories under the
 * app cache dir are built lazily on first access, which needs MyApplication's context to be
 * available, and deleteUriTempDir later removes the URI one through FileDeleteHelper.
 * generateUniqueFilePath and generateUniqueFileName share one scheme for adding suffixes to names;
 * the first checks the disk and the second checks a given list. createUniqueFileBean wraps the
 * first in a DestPathHolder. getCompressFileType picks an archive type from the extension or from
 * the first three bytes of content.
 */
package com.velvatra.common.fileutils

import android.content.Context
import android.net.Uri
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.dfm.DfmManager
import storage2.StoragePaths
import app.fileinfo.DestPathHolder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

object FileUtils2 {

    /**
     * Returns the cache dir path plus ".uriFileTemp" with a trailing separator, so callers can
     * append a file name directly.
     */
    private class UriTempDirProvider : (() -> String) {
        override fun invoke(): String {
            return MyApplication.getContext().cacheDir.absolutePath + File.separator + ".uriFileTemp" + File.separator
        }
        companion object { val instance = UriTempDirProvider() }
    }

    private class CacheTempDirProvider : (() -> String) {
        override fun invoke(): String {
            return MyApplication.getContext().cacheDir.absolutePath + File.separator + ".dfmFileTemp" + File.separator
        }
        companion object { val instance = CacheTempDirProvider() }
    }

    /**
     * Kotlin's lazy uses synchronized initialization by default, so each path is computed only
     * once, even if several threads ask for it first.
     */
    private val uriTempDirHolder = lazy(UriTempDirProvider.instance)
    private val cacheTempDirHolder = lazy(CacheTempDirProvider.instance)

    fun getUriTempDir(): String = uriTempDirHolder.value
    fun getCacheTempDir(): String = cacheTempDirHolder.value

    /**
     * The first value is true when free space on the destination's root, less a fixed reserve, is
     * below size. The second value is a prompt string chosen per storage type, and it is empty in
     * the fallback branch. Types 1 and 11 share the internal root. Example: 1,000 MB free minus
     * the 100 MB reserve leaves 900 MB, so a size of 950 MB gives true.
     */
    fun checkStorageSpace(dest: FileItem2, size: Long): Pair<Boolean, String> {
        val destPath = dest.path
        val context: Context = MyApplication.getContext()
        val destType: Int = StorageUtils.getStorageTypeByPath(context, destPath)
        val prompt: String
        val rootPath: String
        if (destType == 2) {
            rootPath = VolumeEnvironment.getExternalSdPath(context)
            prompt = context.getString(StringRes.storage_external)
        } else if (destType == 4) {
            rootPath = DfmManager.getDfmDeviceRootPath() ?: "/mnt/dfs/"
            prompt = DfmManager.getDfmRootPath() ?: "/mnt/dfs/"
        } else if (destType == 1 || destType == 11) {
            rootPath = VolumeEnvironment.getInternalSdPath(context)
            prompt = context.getString(StringRes.not_enough_storage_internal)
        } else {
            // In the fallback branch the root is the first two path segments, so
            // "/mnt/media_rw/X/dir" gives "/mnt/media_rw". A path with fewer than two segments
            // throws here.
            val split: Array<String> = destPath!!.split("/").toTypedArray()
            rootPath = File.separator + split[1] + File.separator + split[2]
            prompt = ""
        }
        // keep 100 MB in reserve
        val availableSize: Long = CommonUtils.getAvailableSize(rootPath) - 104857600L
        val result: Boolean = availableSize < size
        FileManagerLog.debugWithTag(
            TAG,
            "srcSize =" + size + ",availableSize =" + availableSize + ",rootPath =" + rootPath
        )
        return Pair(result, prompt)
    }


    /**
     * Returns true when child equals parent or lies beneath it. A slash is appended first, so
     * "/a/b" is not taken as the parent of "/a/bc", while "/a/b/c" matches. A null parent, or a
     * null child that differs from parent, gives false.
     */
    fun isChildPath(parent: String?, child: String?): Boolean {
        if (parent == null) {
            return false
        }
        if (parent == child) {
            return true
        }
        val parentPath: String = if (!parent.endsWith("/")) "$parent/" else parent
        if (child != null) {
            if (child.startsWith(parentPath)) {
                return true
            }
        }
        return false
    }

    /**
     * Creating missing parent directories and opening the destination both happen outside the try,
     * so their exceptions reach the caller. Failures while opening or reading the source, or while
     * writing, are logged and return false. isBigFile only widens both stream buffers to 512 KiB.
     */
    fun copyUriToFile(uri: Uri, destPath: Path, isBigFile: Boolean): Boolean {
        val destDir: Path? = destPath.parent
        if (!Files.isDirectory(destDir)) {
            Files.createDirectories(destPath.parent)
        }
        val outputStream = FileOutputStream(destPath.toFile())

        val buffer=ByteArray(512 * 1024)
        var inputStream: InputStream? = null
        var bufferedInputStream: BufferedInputStream? = null
        var bufferedOutputStream: BufferedOutputStream? = null
        var result = true
        try {
            inputStream = MyApplication.getContext().getContentResolver().openInputStream(uri)
            if (isBigFile) {
                bufferedInputStream = BufferedInputStream(inputStream, 512 * 1024)
                bufferedOutputStream = BufferedOutputStream(outputStream, 512 * 1024)
            } else {
                bufferedInputStream = BufferedInputStream(inputStream)
                bufferedOutputStream = BufferedOutputStream(outputStream)
            }
            // read returns -1 at the end of the stream, and a result of zero is also treated as
            // the end.
            while (true) {
                val len = bufferedInputStream.read(buffer)
                if (len <= 0) {
                    break
                }
                bufferedOutputStream.write(buffer, 0, len)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "copyToFileByUri copy e=$e")
            result = false
        } finally {
            // The buffered wrappers are closed before the raw streams so pending output is flushed
            // first. Each close has its own catch, so one failure does not skip the rest.
            try {
                bufferedInputStream?.close()
            } catch (e: IOException) {
                FileManagerLog.errorWithTag(TAG, "copyToFileByUri close e=$e")
            }
            try {
                bufferedOutputStream?.close()
            } catch (e2: IOException) {
                FileManagerLog.errorWithTag(TAG, "copyToFileByUri close e=$e2")
            }
            try {
                outputStream.close()
            } catch (e3: IOException) {
                FileManagerLog.errorWithTag(TAG, "copyToFileByUri close e=$e3")
            }
            try {
                inputStream?.close()
            } catch (e4: IOException) {
                FileManagerLog.errorWithTag(TAG, "copyToFileByUri close e=$e4")
            }
        }
        return result
    }

    /**
     * Returns the existing File if anything already exists at the path, or the new File if it was
     * created. Returns null if creation reported false or threw an IOException.
     */
    fun createFile(filePath: String): File? {
        val file = File(filePath)
        if (file.exists()) {
            return file
        }
        try {
            if (file.createNewFile()) {
                return file
            }
        } catch (e: IOException) {
            FileManagerLog.errorWithTag(TAG, e.message)
        }
        return null
    }

    /**
     * A fresh FileDeleteHelper is used, so its byte count and its success result are both
     * discarded.
     */
    fun deleteUriTempDir() {
        val path = getUriTempDir()
        if (path != null) {
            FileManagerLog.debugWithTag(TAG, "deleteUriTempDirectory mUriToFileDirectoryPath=$path")
            FileDeleteHelper().delete(DestPathHolder(path))
        }
    }

    /**
     * Returns null when the parent has no path or when no free name was found.
     */
    fun createUniqueFileBean(parentDir: FileItem2, fileNameWithoutExt: String, ext: String): FileItem2? {
        val parentDirPath = parentDir.path
        if (!parentDirPath.isNullOrEmpty()) {
            val newFilePath = generateUniqueFilePath(parentDirPath, fileNameWithoutExt, ext)
            if (newFilePath != null) {
                return DestPathHolder(newFilePath)
            }
        }
        return null
    }

    // Generates a file name that does not yet exist within the directory
    fun generateUniqueFilePath(parentDir: String, fileNameWithoutExt: String, ext: String): String? {
        // Tries up to 100 candidates, for i from 0 to 99. With name "a" and ext ".txt" the
        // candidates are "a.txt", "a_1.txt", "a_2.txt" and so on. With an empty name the suffix
        // goes after the ext: ".txt", ".txt_1". The first candidate not found on disk is returned
        // as an absolute path. The result is null after 100 taken names, or when parentDir is
        // empty.
        if (parentDir.isNotEmpty()) {
            var sb = StringBuilder()
            var newName: String
            var fileNameWithoutExtIsNotEmpty = fileNameWithoutExt.isNotEmpty()
            var i = 0
            while (i < 100) {
                var suffix = "_" + i
                if (fileNameWithoutExtIsNotEmpty) {
                    sb.append(fileNameWithoutExt).apply {
                        if (i > 0) {
                            append(suffix)
                        }
                        sb.append(ext)
                    }
                } else {
                    sb.append(ext).apply {
                        if (i > 0) {
                            append(suffix)
                        }
                    }
                }
                newName = sb.toString()
                sb.delete(0, sb.length)

                // When a suffixed name reaches 255 bytes in UTF-8, cutLength characters are
                // removed from the end of the base name, or from the ext if the base is too short.
                // For example, i = 12 gives the suffix "_12", and 4 characters are removed. The
                // cut counts characters, not bytes, and the candidate for i = 0 is never
                // shortened.
                val cutLength = suffix.length + 1
                if (i > 0) {
                    var bytesStr = newName.toByteArray()
                    if (bytesStr.size >= 255) {
                        var tempFileNameWithoutExt = fileNameWithoutExt
                        var tempFileExt = ext
                        if (fileNameWithoutExt.length > cutLength) {
                            tempFileNameWithoutExt = fileNameWithoutExt.substring(0, fileNameWithoutExt.length - cutLength)
                        } else if (ext.length > cutLength) {
                            tempFileExt = ext.substring(0, ext.length - cutLength)
                        }
                        sb.apply {
                            if (fileNameWithoutExtIsNotEmpty) {
                                append(tempFileNameWithoutExt).append(suffix).append(tempFileExt)
                            } else {
                                append(tempFileNameWithoutExt).append(tempFileExt).append(suffix)
                            }
                        }
                        newName = sb.toString()
                        sb.delete(0, sb.length)
                        FileManagerLog.debugWithTag(TAG, "fetchFileName newName is too long, cut short -> $newName")
                    }
                }
                val file = File(parentDir, newName)
                val exists = JavaFileHelper.runWithTimeout({ file.exists() }, false)
                if (!exists) {
                    return file.absolutePath
                }
                i++
            }
        }
        return null
    }

    fun getFileNameFromPath(data: String): String {
        // Returns the text after the last '/', so "/a/b.txt" gives "b.txt". A path ending in '/'
        // or containing no '/' at all gives "".
        val indexLine = data.lastIndexOf('/')
        if (indexLine != -1) {
            return data.substring(indexLine + 1)
        }
        return ""
    }

    fun listFilePaths(file: File): List<String> {
        val result = ArrayList<String>()
        result.addAll(collectFilePaths(file))
        return result
    }

    /**
     * Recursively collects absolute paths of non-directory entries. Directories are entered even
     * when their names start with a dot, but they are never listed themselves. Entries whose names
     * start with "." are left out. A single non-directory argument yields just its own path,
     * unless its name starts with a dot.
     */
    fun collectFilePaths(file: File): List<String> {
        val result = ArrayList<String>()
        if (file.isDirectory) {
            val children = JavaFileHelper.listFiles2(file)
            if (children != null) {
                for (child in children) {
                    if (child.isDirectory) {
                        result.addAll(collectFilePaths(child))
                    } else if (!child.name.startsWith(".")) {
                        result.add(child.absolutePath)
                    }
                }
            }
        } else if (!file.name.startsWith(".")) {
            result.add(file.absolutePath)
        }
        return result
    }

    // Generates a file name that is not contained in the given list
    fun generateUniqueFileName(
        existFileNameList: List<String>,
        fileNameWithoutExt: String,
        ext: String,
    ): String? {
        // Uses the same candidate and shortening scheme as generateUniqueFilePath, but a name is
        // free when it does not appear in existFileNameList by exact, case-sensitive match.
        // Returns only the name, or null after 100 tries.
        var sb = StringBuilder()
        var newName: String
        var fileNameWithoutExtIsNotEmpty = fileNameWithoutExt.isNotEmpty()
        for (i in 0 until 100) {
            val suffix = "_" + i
            if (fileNameWithoutExtIsNotEmpty) {
                sb.append(fileNameWithoutExt).apply {
                    if (i > 0) {
                        append(suffix)
                    }
                    sb.append(ext)
                }
            } else {
                sb.append(ext).apply {
                    if (i > 0) {
                        append(suffix)
                    }
                }
            }
            newName = sb.toString()
            sb.delete(0, sb.length)

            val cutLength = suffix.length + 1
            if (i > 0) {
                val bytesStr = newName.toByteArray()
                if (bytesStr.size >= 255) {
                    var tempFileNameWithoutExt = fileNameWithoutExt
                    var tempFileExt = ext
                    if (fileNameWithoutExt.length > cutLength) {
                        tempFileNameWithoutExt = fileNameWithoutExt.substring(
                            0,
                            fileNameWithoutExt.length - cutLength
                        )
                    } else if (ext.length > cutLength) {
                        tempFileExt = ext.substring(0, ext.length - cutLength)
                    }
                    sb.apply {
                        if (fileNameWithoutExtIsNotEmpty) {
                            append(tempFileNameWithoutExt).append(suffix).append(tempFileExt)
                        } else {
                            append(tempFileNameWithoutExt).append(tempFileExt).append(suffix)
                        }
                    }
                    newName = sb.toString()
                    sb.delete(0, sb.length)
                    FileManagerLog.debugWithTag(
                        TAG,
                        "fetchFileName newName is too long, cut short -> $newName"
                    )
                }
            }
            if (!existFileNameList.contains(newName)) {
                return newName
            }
        }
        return null
    }

    /**
     * Returns 5 for a path or URI ending in ".7z", matched case-insensitively, without reading any
     * content. Otherwise it reads the first three bytes, from the path if there is one and else
     * from the URI. It returns 100 when there is neither a path nor a URI, or when opening or
     * reading throws.
     */
    fun getCompressFileType(baseFileBean: FileItem2): Int {
        val filePath: String? = baseFileBean.path
        if (filePath?.endsWith(".7z", true) == true || baseFileBean.uri.toString()
                .endsWith(".7z", true)
        ) {
            return 5
        }
        val compressFileType: Int = 100
        if (filePath.isNullOrEmpty()) {
            if (baseFileBean.uri == null) {
                return compressFileType
            }
        }
        val header = ByteArray(3)
        val inputStream: InputStream? = try {
            if (!filePath.isNullOrEmpty()) {
                FileInputStream(File(baseFileBean.path))
            } else {
                MyApplication.getContext().getContentResolver()
                    .openInputStream(baseFileBean.uri!!)
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "getCompressFileType open failed: ${e.message}")
            return compressFileType
        }
        try {
            inputStream?.read(header)
        } catch (e : Exception) {
            FileManagerLog.errorWithTag(TAG, "getCompressFileType failed: ${e.message}")
            return compressFileType
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                // close failures are ignored
            }
        }
        // the first three bytes identify the archive format
        val headString: String = Integer.toHexString(header[0].toInt()) +
                Integer.toHexString(header[1].toInt()) +
                Integer.toHexString(header[2].toInt())
        FileManagerLog.debugWithTag(TAG, "getCompressFileType headString=$headString")
        // The key is built by hex-formatting each byte separately and joining the results without
        // separators or padding, so bytes 0x01 0x02 0x03 give "123". A key not in signatureTypes
        // falls back to 100.
        return StoragePaths.signatureTypes[headString] ?: compressFileType
    }

    /**
     * Returns true as soon as any item's localType equals 0x60000000. Null or empty input gives
     * false.
     */
    fun containsCompressedFile(srcFileBeans: List<FileItem2>?): Boolean {
        if (srcFileBeans.isNullOrEmpty()){
            return false
        }
        for (fileBean in srcFileBeans) {
            if (fileBean.localType == 0x60000000) {
                return true
            }
        }
        return false
    }

    private const val TAG = "FileUtils"
}
