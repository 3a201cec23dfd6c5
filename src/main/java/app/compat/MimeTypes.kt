package app.compat

import com.velvatra.common.helper.FileTypeHelper

/** The MIME type of a file by its extension, and which kind of media a MIME type is. */
object MimeTypes {
    /** A file's extension (lower case, no dot) and its MIME type. */
    class Entry(val extension: String, val mimeType: String)

    /** The entry of a path's extension; null when the extension has no known MIME type. */
    @JvmStatic
    fun findEntry(path: String?): Entry? {
        val extension = path?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase() ?: return null
        if (extension.isEmpty()) return null
        return getMimeType(path).takeIf { it.isNotEmpty() }?.let { Entry(extension, it) }
    }

    /** The MIME type of the path's extension; empty when it has none. */
    @JvmStatic
    fun getMimeType(path: String?): String = FileTypeHelper.getMimeType(path) ?: ""

    @JvmStatic
    fun isImage(mimeType: String?): Boolean = mimeType?.startsWith("image/") == true

    @JvmStatic
    fun isVideo(mimeType: String?): Boolean = mimeType?.startsWith("video/") == true

    @JvmStatic
    fun isAudio(mimeType: String?): Boolean = mimeType?.startsWith("audio/") == true

    @JvmStatic
    fun isDocument(mimeType: String?): Boolean = FileTypeHelper.isDocumentType(mimeType) || mimeType?.startsWith("text/") == true

    @JvmStatic
    fun isApk(extension: String?): Boolean = extension.equals("apk", ignoreCase = true)
}
