/*
 * Implements the shared thumbnail flow. fetchThumbnail records the file in baseFile and looks for
 * a non-empty cached image at a path built from the file's path, modified time and size. On a
 * miss, it asks the subclass to render one through ThreadUtils.runComputation. When rendering is
 * disabled, fails or leaves no usable file, it falls back to fetchDefaultThumbnail, which caches
 * one icon image per subdivided file type and returns that shared path.
 */
package thumbnail

import android.util.Size
import app.filelist.FileItem2
import app.threads.ThreadUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.BitmapUtils
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.LogUtils
import java.io.File

/**
 * 基础Thumbnail加载工具
 * 主要是处理：
 * 1. 缩略图缓存
 *
 * */
abstract class BaseThumbnailFetcher : ThumbnailFetcher {
    /**
     * Set first thing in fetchThumbnail and overwritten on every call, so an instance serves one
     * file at a time. Subclass hooks read it, and reaching them before fetchThumbnail throws for
     * an uninitialized lateinit.
     */
    protected lateinit var baseFile: FileItem2

    companion object {
        @JvmStatic
        fun subdivideType(type: Int, path: String?): Int {
            // Only type 128 is refined by path through FileTypeHelper.getSubType; any other type,
            // such as 64, comes back unchanged.
            var result = type
            if (type == 128) {
                // 类型为128时按路径进一步细分类型
                result = FileTypeHelper.getSubType(path)
            }
            LogUtils.debugWithTag(
                "BaseThumbnailFetcher",
                "subdivideLocalType path:$path type:$type -> $result"
            )
            return result
        }
    }

    override fun fetchThumbnail(file: FileItem2, thumbnailSize: Size): String {
        this.baseFile = file
        val originPath = baseFile.path ?: ""
        val modified = baseFile.modifiedTime
        val size = baseFile.size
        val start = System.currentTimeMillis()
        // 1. 先查询缩略图缓存是否存在
        val thumbnailPath = buildThumbnailPath(originPath, modified, size)
        // A zero-length file counts as missing, so a truncated earlier write is regenerated
        // instead of served.
        if (!isThumbnailMissing(thumbnailPath)) {
            LogUtils.warnWithTag(
                "BaseThumbnailFetcher",
                "fetchThumbnail exist thumbnail:$thumbnailPath legal"
            )
            // 命中缓存
            return thumbnailPath
        }
        // 2. 缓存未命中，按照文件类型获取缩略图
        val specific = ThreadUtils.runComputation {
            // The checks short-circuit in order: nothing renders when disabled, and a true result
            // from the subclass still needs a non-empty file at thumbnailPath to count.
            isSpecificEnabled()
                    && fetchSpecificThumbnail(originPath, thumbnailPath, thumbnailSize)
                    && !isThumbnailMissing(thumbnailPath)
        }
        // 3. 缩略图加载失败时，使用默认缩略图进行加载
        val result = if (specific) thumbnailPath else fetchDefaultThumbnail(originPath, thumbnailSize)
        LogUtils.debugWithTag(
            "BaseThumbnailFetcher",
            "fetchThumbnail specific result:$specific, total cost:${System.currentTimeMillis() - start} ms"
        )
        return result
    }

    // 基于文件类型获取默认缩略图
    fun fetchDefaultThumbnail(originPath: String, thumbnailSize: Size): String {
        val begin = System.currentTimeMillis()
        val fileType = FileTypeHelper.getCategoryType(originPath)
        val subdividedType = subdivideType(fileType, originPath)
        // Keyed only by type, with 0 for time and size. For example, every file whose subdivided
        // type is 7 shares the image at buildThumbnailPath("7", 0, 0).
        val defaultPath = buildThumbnailPath(subdividedType.toString(), 0, 0)
        // 1. 先查询缩略图缓存是否存在
        if (thumbnailExists(defaultPath)) {
            LogUtils.warnWithTag(
                "BaseThumbnailFetcher",
                "fetchDefaultThumbnail exist thumbnail:$defaultPath"
            )
            return defaultPath
        }
        // 2.缓存未命中，通过FileIconUtils获取icon，再保存为缩略图
        val context = MyApplication.getAppContext()
        val drawable = FileIconUtils.getDrawable(context, subdividedType)
        if (drawable == null) {
            LogUtils.errorWithTag("BaseThumbnailFetcher", "fetchDefaultThumbnail drawable is null")
            // An empty string tells the caller that neither a rendered nor a default thumbnail is
            // available.
            return ""
        }
        val bitmap = BitmapUtils.drawableToBitmap(drawable)
        BitmapUtils.saveBitmap(bitmap, defaultPath)
        LogUtils.debugWithTag(
            "BaseThumbnailFetcher",
            "fetchDefaultThumbnail cost:${System.currentTimeMillis() - begin} ms"
        )
        return defaultPath
    }

    protected abstract fun fetchSpecificThumbnail(
        originPath: String,
        thumbnailPath: String,
        thumbnailSize: Size
    ): Boolean

    protected open fun isSpecificEnabled(): Boolean {
        return true
    }

    /**
     * Also used by fetchDefaultThumbnail, so an override changes where both the per-file and the
     * per-type images are cached.
     */
    protected open fun buildThumbnailPath(path: String, modified: Long, size: Long): String {
        return FileIconUtils.buildPath("thumbnail", path, modified, size)
    }

    private fun thumbnailExists(thumbnailPath: String) = File(thumbnailPath).exists()

    private fun isThumbnailMissing(thumbnailPath: String): Boolean {
        val thumbnailFile = File(thumbnailPath)
        return !thumbnailFile.exists() || thumbnailFile.length() <= 0
    }
}
