/*
 * Entry point for thumbnails: it picks a fresh BaseThumbnailFetcher subclass and a size from the
 * file's type. It also builds app-icon thumbnails by package name, checks whether a path is a
 * type's default thumbnail, and deletes the whole cache. All paths come from
 * FileIconUtils.buildPath with the "thumbnail" name, the same scheme the fetchers use by default.
 */
package thumbnail

import android.content.Context
import android.util.Size
import app.filelist.FileItem2
import app.fileinfo.DestPathHolder
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.BitmapUtils
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PackageUtils
import java.io.File

object ThumbnailFetcherFactory {
    fun clearThumbnails() {
        // Builds an entry with an empty name only to locate the cache directory, then deletes that
        // parent, removing per-file, per-type and package images together. A path with no parent
        // does nothing.
        val body = FileIconUtils.buildPath("thumbnail", "", 0, 0)
        val parent = File(body).parent ?: return
        LogUtils.warnWithTag(
            "ThumbnailFetcherFactory",
            "clearThumbnail delete $parent result:${JavaFileHelper.deleteFile(DestPathHolder(parent))}"
        )
    }

    fun fetchPackageThumbnail(context: Context, pkgName: String): String {
        val thumbnailPath =
            FileIconUtils.buildPath("thumbnail", pkgName, 0, 0)
        // Existence alone counts as a hit here, and the key carries no time or size, so a
        // package's cached icon is reused until the cache is cleared.
        if (File(thumbnailPath).exists()) {
            LogUtils.warnWithTag(
                "ThumbnailFetcherFactory",
                "fetch pkg:$pkgName exist thumbnail:$thumbnailPath"
            )
            return thumbnailPath
        }
        val start = System.currentTimeMillis()
        val drawable = PackageUtils.loadAppIcon(context, pkgName)
        // A package with no loadable icon makes !! throw a NullPointerException instead of
        // returning a path.
        val bitmap = BitmapUtils.drawableToBitmap(drawable!!)
        BitmapUtils.saveBitmap(bitmap, thumbnailPath)
        LogUtils.debugWithTag(
            "ThumbnailFetcherFactory",
            "fetch pkg:$pkgName" +
                    " thumbnail:$thumbnailPath" +
                    " cost:${System.currentTimeMillis() - start}ms"
        )
        return thumbnailPath
    }

    fun fetchThumbnail(file: FileItem2): String {
        val thumbnailSize = getThumbnailSize(file.fileType)
        return fetchThumbnailWithSize(file, thumbnailSize)
    }

    fun fetchThumbnailWithSize(file: FileItem2, size: Size): String {
        // A new fetcher per call matters, because each fetcher keeps the current file in baseFile.
        val fetcher = createFetcher(file.fileType)
        return fetcher.fetchThumbnail(file, size)
    }

    /**
     * The predicates are checked in the order doc, image, audio, video, so a type matching several
     * of them takes the first. Only exact type 64 reaches ApkThumbnailFetcher, and everything else
     * goes to FallbackThumbnailFetcher.
     */
    private fun createFetcher(fileType: Int): ThumbnailFetcher {
        val categoryFilter = FileTypeHelper
        if (categoryFilter.isDocType(fileType)) {
            return DocThumbnailFetcher()
        } else if (categoryFilter.isImageType(fileType)) {
            return ImageThumbnailFetcher()
        } else if (categoryFilter.isAudioType(fileType)) {
            return AudioThumbnailFetcher()
        } else if (categoryFilter.isVideoType(fileType)) {
            return VideoThumbnailFetcher()
        } else if (64 == fileType) {
            return ApkThumbnailFetcher()
        }
        return FallbackThumbnailFetcher()
    }

    /**
     * Only documents get a resource-based size; every other branch, including 64 and unmatched
     * types, yields 200x200.
     */
    private fun getThumbnailSize(fileType: Int): Size {
        val categoryFilter = FileTypeHelper
        if (categoryFilter.isDocType(fileType)) {
            return DocThumbnailFetcher.getThumbnailSize(MyApplication.getAppContext())
        } else if (categoryFilter.isImageType(fileType)) {
            return ImageThumbnailFetcher.getThumbnailSize()
        } else if (categoryFilter.isAudioType(fileType)) {
            return AudioThumbnailFetcher.getDefaultSize()
        } else if (categoryFilter.isVideoType(fileType)) {
            return VideoThumbnailFetcher.getThumbnailSize()
        } else if (64 == fileType) {
            return ImageThumbnailFetcher.getThumbnailSize()
        }
        return ImageThumbnailFetcher.getThumbnailSize()
    }

    /**
     * 判断指定的缩略图文件是否为该文件类型的默认缩略图
     *
     * @param file          : 文件信息
     * @param thumbnailPath ：指定的缩略图文件名
     * @return true 表示这个缩略图文件是当前文件类型的默认缩略图
     */
    fun isThumbnailForFile(file: FileItem2, thumbnailPath: String): Boolean {
        // Rebuilds the per-type default path the way the base fetcher does and compares the
        // strings exactly, so a type-128 file is judged against its subtype's image.
        val subType = BaseThumbnailFetcher.subdivideType(file.fileType, file.path)
        val path =
            FileIconUtils.buildPath("thumbnail", subType.toString(), 0, 0)
        return thumbnailPath == path
    }
}
