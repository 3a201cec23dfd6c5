package bribeza

import java.util.Locale

/**
 * Turns a file's extension into the type name the file service sends with each file bean
 * ("image", "video", "audio", "doc", "apk", "compress"); an unknown or missing extension is
 * "other". Folders are typed "files" by the scanners themselves.
 */
object FileTypeResolver {
    const val TYPE_OTHER = "other"

    private val types: Map<String, String> = HashMap<String, String>().apply {
        listOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "dng", "wbmp", "ico")
            .forEach { put(it, "image") }
        listOf("mp4", "3gp", "3gpp", "mkv", "avi", "mov", "wmv", "flv", "webm", "ts", "m4v", "rmvb", "rm", "mpg", "mpeg")
            .forEach { put(it, "video") }
        listOf("mp3", "aac", "wav", "flac", "ogg", "m4a", "amr", "wma", "mid", "midi", "ape", "opus", "awb", "imy")
            .forEach { put(it, "audio") }
        listOf("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "et", "dps", "ofd", "rtf", "csv", "md",
            "epub", "chm", "htm", "html", "xml", "vcf", "ics", "key", "pages", "numbers")
            .forEach { put(it, "doc") }
        put("apk", "apk")
        listOf("zip", "rar", "7z", "jar", "tar", "gz", "tgz", "bz2")
            .forEach { put(it, "compress") }
    }

    @JvmStatic
    fun resolve(extension: String?): String {
        if (extension.isNullOrEmpty()) {
            return TYPE_OTHER
        }
        return types[extension.lowercase(Locale.ROOT)] ?: TYPE_OTHER
    }

    @JvmStatic
    fun getFileType(extension: String?): String = resolve(extension)

    @JvmStatic
    fun resolveFileType(extension: String?): String = resolve(extension)
}
