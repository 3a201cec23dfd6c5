/*
 * Stores files extracted from archives for preview in two app cache directories chosen by entry
 * size: preview_cache/scraps for entries under 350 MiB and preview_cache/large otherwise. Each
 * cache name is an MD5 of the archive path, archive size and entry name plus the entry's
 * extension, so an entry of an unchanged archive always maps to the same file. Callers run
 * clearCacheFor before extracting; the extracted file sits under tempName in the same directory
 * until saveCache renames it. findCachedFile, deleteCache and saveCache act only on paths that
 * resolve inside that directory. Apart from the files, an in-memory map is handed around through
 * takeCache and restoreCache.
 */
package app.preview

import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.HashUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.fileoperate.decompress.BaseDecompressFile
import app.fileinfo.DestPathHolder
import org.apache.commons.io.FileUtils
import sort.SortHelper
import java.io.File
import java.util.Collections

/**
 * 压缩包内点击文件后，保存的缓存文件，使用md5存储的
 *
 * 小文件【小于350M的】存到【/preview_cache/scraps】，
 * 大文件集中存到【/preview_cache/large】目录下
 */
abstract class PreviewCache {
    companion object {
        /**
         * A single shared map that is unrelated to the file cache; it is null after takeCache
         * until restoreCache sets it again.
         */
        private var cache: Map<*, *>? = null

        /**
         * 在解压新文件之前，根据新文件的大小，清理缓存目录里的文件
         */
        fun clearCacheFor(file: BaseDecompressFile) {
            if (isSmallFile(file)) {
                val previewDir = getPreviewDir(true)
                if (previewDir.exists()) {
                    if (previewDir.isDirectory) {
                        FileUtils.deleteQuietly(previewDir)
                    }
                }
            } else {
                trimLargeCache()
            }
        }

        /**
         * 取出缓存数据并清空，可通过[restoreCache]重新保存
         */
        @Suppress("UNCHECKED_CAST")
        fun takeCache() = cache.also {
            // Returns the previous value and then sets the field to null, so a second take returns
            // null.
            cache = null
        }

        /**
         * 保存缓存数据，供[takeCache]取出
         */
        fun restoreCache(value: Map<*, *>?) {
            cache = value
        }

        /**
         * 获取缓存的目录，判断依据是文件大小
         */
        fun getCacheDirFor(file: BaseDecompressFile) = getPreviewDir(isSmallFile(file))

        /**
         * Returns a holder only when the hashed file exists and its resolved path lies inside the
         * cache directory; otherwise it returns null.
         */
        fun findCachedFile(rarFile: FileItem2, file: BaseDecompressFile): FileItem2? {
            val previewDir = getCacheDirFor(file)
            val md5FileName = buildCacheName(rarFile, file)
            val md5File = File(previewDir, md5FileName)
            return if (isInsideDir(previewDir, md5File) && md5File.exists()) DestPathHolder(md5File.absolutePath) else null
        }

        private fun isInsideDir(dir: File, file: File): Boolean {
            return try {
                // Canonical paths resolve ".." and links. The added separator stops a sibling such
                // as "scraps2", or the directory itself, from matching. Any exception while
                // resolving counts as outside.
                file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * For example, archive "/a/b.zip" of size 10 with entry "x.txt" gives
         * md5Hex("/a/b.zip-10-x.txt") + ".txt".
         */
        private fun buildCacheName(selectedFile: FileItem2, markFile: BaseDecompressFile) =
            HashUtils.md5Hex("${selectedFile.path}-${selectedFile.size}-${markFile.name}") + getExtension(markFile)

        /**
         * The extension starts at the first dot, so "a.tar.gz" gives ".tar.gz", and ".hidden" (dot
         * at index 0) gives the whole name. A directory, a name without a dot, or a null name
         * gives "".
         */
        private fun getExtension(markFile: BaseDecompressFile): String? {
            var extension: String? = ""
            val pointAt = if (markFile.isDirectory) -1 else markFile.name?.indexOf(".") ?: -1
            if (pointAt > 0) {
                extension = markFile.name!!.substring(pointAt)
            } else if (pointAt == 0) {
                extension = markFile.name
            }
            return extension
        }

        private fun getPreviewDir(isSmallFile: Boolean): File {
            return if (isSmallFile) {
                File(MyApplication.context.cacheDir, "preview_cache" + File.separator + "scraps")
            } else {
                File(MyApplication.context.cacheDir, "preview_cache" + File.separator + "large")
            }
        }

        /**
         * The limit is 350 * 1024 * 1024 = 367,001,600 bytes; an entry of exactly that size counts
         * as large.
         */
        private fun isSmallFile(markFile: BaseDecompressFile) = (markFile.size < (350 * 1024 * 1024L))

        fun deleteCache(rarFile: FileItem2, file: BaseDecompressFile) {
            val previewDir = getCacheDirFor(file)
            val md5FileName = buildCacheName(rarFile, file)
            val cacheFile = File(previewDir, md5FileName)
            // This is the name the extraction writes under before saveCache renames it.
            val sourceFile = File(previewDir, file.tempName)
            if (isInsideDir(previewDir, cacheFile)) {
                cacheFile.delete()
            }
            if (isInsideDir(previewDir, sourceFile)) {
                sourceFile.delete()
            }
        }

        private fun trimLargeCache() {
            val largeDir = getPreviewDir(false)
            if (largeDir.exists() && largeDir.isDirectory) {
                // Subdirectories of the large directory are deleted first; only plain files take
                // part in the count below.
                largeDir.listFiles()?.filter {
                    it.isDirectory
                }?.also {
                    it.forEach { child ->
                        FileUtils.deleteQuietly(child)
                    }
                }
                val largeFiles = largeDir.listFiles()?.filter {
                    it.isFile
                }?.map {
                    DestPathHolder(it.absolutePath)
                }
                // With three or more files, they are sorted by modification time and all but the
                // two that sort last are deleted. For example, 5 files give end = 3, so indices 0
                // to 2 are removed.
                if ((null != largeFiles) && largeFiles.size>=3) {
                    // 排序后只保留最后两个文件
                    val end = largeFiles.size - 2
                    Collections.sort(largeFiles, SortHelper.getComparator(SortHelper.MODE_MODIFIED, SortHelper.MODE_MODIFIED, false))
                    (0 until end).forEach {
                        JavaFileHelper.deleteFile(largeFiles[it])
                    }
                }
            }
        }

        /**
         * Returns null if either path resolves outside the cache directory or the rename fails; in
         * that case the temp-named file is left where it is.
         */
        fun saveCache(rarFile: FileItem2, file: BaseDecompressFile): FileItem2? {
            val previewDir = getCacheDirFor(file)
            val md5FileName = buildCacheName(rarFile, file)
            val cacheFile = File(previewDir, md5FileName)
            val sourceFile = File(previewDir, file.tempName)
            LogUtils.debugWithTag("CompressPreviewCacheHelper", "saveCacheFiled sourceFile = $sourceFile,cacheFile=$cacheFile")
            return if (isInsideDir(previewDir, sourceFile) && isInsideDir(previewDir, cacheFile)
                && sourceFile.renameTo(cacheFile)) {
                DestPathHolder(cacheFile.absolutePath)
            } else null
        }
    }
}
