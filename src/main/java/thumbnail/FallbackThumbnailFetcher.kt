/*
 * Serves types with no dedicated fetcher. Its cache path is the shared per-type default path, so
 * fetchSpecificThumbnail just writes the default icon there and reports success.
 */
package thumbnail

import android.util.Size

class FallbackThumbnailFetcher : BaseThumbnailFetcher() {
    override fun fetchSpecificThumbnail(
        originPath: String,
        thumbnailPath: String,
        thumbnailSize: Size
    ): Boolean {
        fetchDefaultThumbnail(originPath, thumbnailSize)
        // 默认缩略图写入的路径即为thumbnailPath
        return true
    }

    override fun buildThumbnailPath(path: String, modified: Long, size: Long): String {
        // 路径只按细分后的文件类型生成
        return super.buildThumbnailPath(subdivideType(baseFile.fileType, baseFile.path).toString(), 0, 0)
    }
}
