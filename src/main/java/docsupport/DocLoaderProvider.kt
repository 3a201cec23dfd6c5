package docsupport

import com.velvatra.thumbnail.doc.IDocThumbnailLoader

/**
 * One way of making document thumbnails (an office app's service), tried in [priority] order.
 */
abstract class DocLoaderProvider(val priority: Int) {

    abstract fun isSupported(): Boolean

    abstract fun createLoader(): IDocThumbnailLoader?
}
