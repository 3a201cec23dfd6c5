package com.velvatra.common.helper

import android.content.Context
import android.webkit.MimeTypeMap
import java.util.Locale

/**
 * File type codes by file name extension. The codes are the ones the rest of the program
 * switches on (OpenFileFactory, FileTypeChecker, FileWrapper): 1 unknown, 2 folder, 4 image,
 * 8 audio, 16 video, 64 apk, 128 archive, 512 text, 32768.. office and pdf documents.
 */
class FileTypeHelper {
    companion object {
        const val UNKNOWN = 1
        const val FOLDER = 2
        const val IMAGE = 4
        const val EBOOK = 5
        const val CHM = 6
        const val AUDIO = 8
        const val VIDEO = 16
        const val THEME = 32
        const val APK = 64
        const val P12 = 96
        const val CERT = 112
        const val ARCHIVE = 128
        const val HTML = 256
        const val TXT = 512
        const val LRC = 1024
        const val CSV = 2048
        const val VCF = 4096
        const val ICS = 8192
        const val VCS = 16384
        const val DOC = 32768
        const val EPUB = 524288
        const val DOCX = 1048576
        const val XLS = 2097152
        const val XLSX = 4194304
        const val PPT = 8388608
        const val PPTX = 16777216
        const val PDF = 33554432
        const val OFD = 33554433

        /** Lets Java callers write FileTypeHelper.INSTANCE.getFileType(path). */
        @JvmField
        val INSTANCE: Companion = this

        private val TYPES: Map<String, Int> = HashMap<String, Int>().apply {
            listOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "dng", "wbmp").forEach { put(it, IMAGE) }
            listOf("mp3", "wav", "aac", "amr", "awb", "flac", "ogg", "oga", "m4a", "mid", "midi", "wma", "ape", "opus", "imy")
                .forEach { put(it, AUDIO) }
            listOf("mp4", "3gp", "3gpp", "3g2", "mkv", "avi", "mov", "wmv", "flv", "rmvb", "rm", "m4v", "ts", "webm", "mpeg", "mpg")
                .forEach { put(it, VIDEO) }
            listOf("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "jar").forEach { put(it, ARCHIVE) }
            listOf("htm", "html", "xhtml").forEach { put(it, HTML) }
            listOf("p12", "pfx").forEach { put(it, P12) }
            listOf("cer", "crt", "der").forEach { put(it, CERT) }
            put("theme", THEME)
            put("apk", APK)
            put("ebk", EBOOK)
            put("chm", CHM)
            put("txt", TXT)
            put("lrc", LRC)
            put("csv", CSV)
            put("vcf", VCF)
            put("ics", ICS)
            put("vcs", VCS)
            put("doc", DOC)
            put("epub", EPUB)
            put("docx", DOCX)
            put("xls", XLS)
            put("xlsx", XLSX)
            put("ppt", PPT)
            put("pptx", PPTX)
            put("pdf", PDF)
            put("ofd", OFD)
        }

        private val MIME_TYPES: Map<Int, String> = mapOf(
            IMAGE to "image/*", AUDIO to "audio/*", VIDEO to "video/*",
            EBOOK to "application/x-expandedbook", CHM to "application/x-chm",
            APK to "application/vnd.android.package-archive", P12 to "application/x-pkcs12",
            CERT to "application/pkix-cert", ARCHIVE to "application/zip", HTML to "text/html",
            TXT to "text/plain", LRC to "text/plain", CSV to "text/comma-separated-values",
            VCF to "text/x-vcard", ICS to "text/calendar", VCS to "text/calendar",
            DOC to "application/msword", EPUB to "application/epub+zip",
            DOCX to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            XLS to "application/vnd.ms-excel",
            XLSX to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            PPT to "application/vnd.ms-powerpoint",
            PPTX to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            PDF to "application/pdf", OFD to "application/ofd"
        )

        private val OFFICE = setOf(DOC, DOCX, XLS, XLSX, PPT, PPTX)
        private val DOCS = OFFICE + setOf(PDF, OFD, TXT)
        private val OTHER_DOCS = setOf(EBOOK, CHM, HTML, LRC, CSV, EPUB)

        /** The extension of a path or name ("a/b.PDF" gives "pdf"); a bare extension is kept. */
        private fun extensionOf(pathOrExtension: String?): String {
            if (pathOrExtension.isNullOrEmpty()) return ""
            val name = pathOrExtension.substringAfterLast('/')
            val ext = if (name.contains('.')) name.substringAfterLast('.') else name
            return ext.lowercase(Locale.ROOT)
        }

        /** The type code of a path, a file name or a bare extension; 1 when unknown. */
        @JvmStatic
        fun getFileType(pathOrExtension: String?): Int = TYPES[extensionOf(pathOrExtension)] ?: UNKNOWN

        /** The data type already found for the path, or the type by its name when that was unknown. */
        @JvmStatic
        fun getFileType(context: Context?, dataType: Int, path: String?): Int =
            if (dataType != UNKNOWN) dataType else getFileType(path)

        /** The type code of a MIME type ("text/plain" gives TXT, "image/png" IMAGE); 1 when unknown. */
        @JvmStatic
        fun getFileTypeByMimeType(mimeType: String?): Int {
            if (mimeType.isNullOrEmpty()) return UNKNOWN
            MIME_TYPES.entries.firstOrNull { it.value == mimeType }?.let { return it.key }
            MIME_TYPES.entries.firstOrNull { it.value.endsWith("/*") && mimeType.startsWith(it.value.dropLast(1)) }
                ?.let { return it.key }
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.let { getFileType(it) } ?: UNKNOWN
        }

        @JvmStatic
        fun getTypeByExtension(extension: String?): Int = getFileType(extension)

        @JvmStatic
        fun getFileTypeByExtension(extension: String?): Int = getFileType(extension)

        @JvmStatic
        fun getTypeCode(extension: String?): Int = getFileType(extension)

        @JvmStatic
        fun getTypeByName(name: String?): Int = getFileType(name)

        @JvmStatic
        fun categoryOf(pathOrExtension: String?): Int = getFileType(pathOrExtension)

        @JvmStatic
        fun getCategoryType(path: String?): Int = getFileType(path)

        @JvmStatic
        fun getCategoryIndex(extension: String?): Int = getFileType(extension)

        @JvmStatic
        fun resolveType(path: String): Int = getFileType(path)

        @JvmStatic
        fun getDataType(path: String): Int = getFileType(path)

        /** MIME type of a type code; null for unknown codes. */
        @JvmStatic
        fun getMimeTypeByType(type: Int): String? = MIME_TYPES[type]

        @JvmStatic
        fun getMimeType(type: Int): String? = getMimeTypeByType(type)

        /** MIME type of a file name: the platform's table first, then the type code's. */
        @JvmStatic
        fun getMimeType(name: String?): String? {
            val ext = extensionOf(name)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: MIME_TYPES[getFileType(ext)]
        }

        @JvmStatic
        fun isImage(type: Int): Boolean = type == IMAGE

        @JvmStatic
        fun isImageType(type: Int): Boolean = type == IMAGE

        @JvmStatic
        fun isVideo(type: Int): Boolean = type == VIDEO

        @JvmStatic
        fun isVideoType(type: Int): Boolean = type == VIDEO

        @JvmStatic
        fun isAudio(type: Int): Boolean = type == AUDIO

        @JvmStatic
        fun isAudioType(type: Int): Boolean = type == AUDIO

        @JvmStatic
        fun isAudioCategory(type: Int): Boolean = type == AUDIO

        @JvmStatic
        fun isVideoOrAudio(type: Int): Boolean = type == VIDEO || type == AUDIO

        @JvmStatic
        fun isMediaCategory(type: Int): Boolean = type == IMAGE || type == VIDEO || type == AUDIO

        @JvmStatic
        fun isMediaFile(path: String?): Boolean = isMediaCategory(getFileType(path))

        @JvmStatic
        fun isApk(path: String?): Boolean = getFileType(path) == APK

        @JvmStatic
        fun isCompressType(type: Int): Boolean = type == ARCHIVE

        @JvmStatic
        fun isArchiveType(type: Int): Boolean = type == ARCHIVE

        @JvmStatic
        fun isCompressedFileType(type: Int): Boolean = type == ARCHIVE

        @JvmStatic
        fun isCompressedFile(name: String?): Boolean = getFileType(name) == ARCHIVE

        @JvmStatic
        fun isOfficeDocument(type: Int): Boolean = type in OFFICE

        /** Office files, pdf, ofd and txt: the documents category. */
        @JvmStatic
        fun isDocType(type: Int): Boolean = type in DOCS

        /** The category of a path: its type code, with every document type counted as [DOC]. */
        @JvmStatic
        fun getCategory(path: String?): Int = getFileType(path).let { if (isDocType(it)) DOC else it }

        /** The finer type of a path; the table has no archive subtypes, so it is the path's type. */
        @JvmStatic
        fun getSubType(path: String?): Int = getFileType(path)

        /** The group a type code counts in: 1 images, 2 audio, 3 videos, 10001 archives, 10002 apks, 10003 documents, else 0. */
        /** The media store's kind of a file of this type (1 image, 2 video, 3 audio, 10003 document, else 0); an unknown type is read from the path. */
        @JvmStatic
        fun mediaTypeFor(type: Int, path: String?): Int = when {
            type == UNKNOWN && path != null && getFileType(path) != UNKNOWN -> mediaTypeFor(getFileType(path), null)
            type == IMAGE -> 1
            type == VIDEO -> 2
            type == AUDIO -> 3
            isDocType(type) -> 10003
            else -> 0
        }

        @JvmStatic
        fun getCategoryGroup(type: Int): Int = when {
            type == IMAGE -> 1
            type == AUDIO -> 2
            type == VIDEO -> 3
            type == ARCHIVE -> 10001
            type == APK -> 10002
            isDocType(type) -> 10003
            else -> 0
        }

        /** The name of the group a type code counts in (see [getCategoryGroup]); "other" for the rest. */
        @JvmStatic
        fun getCategoryName(type: Int): String = when (getCategoryGroup(type)) {
            1 -> "image"
            2 -> "audio"
            3 -> "video"
            10001 -> "archive"
            10002 -> "apk"
            10003 -> "document"
            else -> "other"
        }

        /** The archive sub-types past [ARCHIVE] (the codes a shortcut or card opens in the program itself). */
        private val SPECIAL = setOf(536870912, 805306368, 1073741824, 1342177280)

        @JvmStatic
        fun isSpecialType(type: Int): Boolean = type in SPECIAL

        /** The icon of a [isSpecialType] type. */
        @JvmStatic
        fun getSpecialDrawable(type: Int): android.graphics.drawable.Drawable? =
            com.velvatra.common.utils.FileIconUtils.getDrawable(com.velvatra.common.MyApplication.getAppContext(), type)

        @JvmStatic
        fun isDocument(type: Int): Boolean = isDocType(type)

        @JvmStatic
        fun isDocs(type: Int): Boolean = isDocType(type)

        @JvmStatic
        fun isDocCategory(type: Int): Boolean = isDocType(type)

        /** True for a type that has an icon of its own rather than the generic file icon. */
        @JvmStatic
        fun isIconType(type: Int): Boolean =
            com.velvatra.common.utils.FileIconUtils.getIconRes(type) != com.velvatra.common.DrawableResIds.ic_file_other_icon

        @JvmStatic
        fun isDocumentCategory(type: Int): Boolean = isDocType(type)

        @JvmStatic
        fun isDocumentType(type: Int): Boolean = isDocType(type)

        /** A MIME type of one of the documents category's types. */
        @JvmStatic
        fun isDocumentType(mimeType: String?): Boolean = DOCS.any { MIME_TYPES[it] == mimeType }

        /** Text-like files outside the documents category: e-books, html, csv, lyrics. */
        @JvmStatic
        fun isOtherDocType(type: Int): Boolean = type in OTHER_DOCS

        @JvmStatic
        fun isDocumentCategoryExtra(type: Int): Boolean = isOtherDocType(type)
    }
}
