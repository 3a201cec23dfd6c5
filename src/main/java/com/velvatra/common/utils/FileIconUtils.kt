package com.velvatra.common.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest

/**
 * The icon of a file type (the type codes of [FileTypeHelper]), used where there is no thumbnail
 * and as the placeholder while one loads; and the cache paths thumbnails are kept under.
 */
object FileIconUtils {
    @JvmStatic
    fun getIconRes(type: Int): Int = when (type) {
        FileTypeHelper.FOLDER -> DrawableResIds.ic_file_folder_icon
        FileTypeHelper.IMAGE -> DrawableResIds.ic_file_image
        FileTypeHelper.AUDIO -> DrawableResIds.ic_file_audio
        FileTypeHelper.VIDEO -> DrawableResIds.ic_file_video
        FileTypeHelper.THEME -> DrawableResIds.ic_file_theme_icon
        FileTypeHelper.APK -> DrawableResIds.ic_file_apk
        FileTypeHelper.ARCHIVE -> DrawableResIds.ic_file_compress_zip
        FileTypeHelper.HTML -> DrawableResIds.ic_file_html_icon
        FileTypeHelper.TXT, FileTypeHelper.EBOOK, FileTypeHelper.EPUB -> DrawableResIds.ic_file_txt
        FileTypeHelper.LRC -> DrawableResIds.ic_file_lrc_icon
        FileTypeHelper.VCF -> DrawableResIds.ic_file_vcard_icon
        FileTypeHelper.ICS, FileTypeHelper.VCS -> DrawableResIds.ic_file_calendar_icon
        FileTypeHelper.DOC, FileTypeHelper.DOCX -> DrawableResIds.ic_file_doc
        FileTypeHelper.XLS, FileTypeHelper.XLSX, FileTypeHelper.CSV -> DrawableResIds.ic_file_excl
        FileTypeHelper.PPT, FileTypeHelper.PPTX -> DrawableResIds.ic_file_ppt
        FileTypeHelper.PDF -> DrawableResIds.ic_file_pdf
        FileTypeHelper.OFD -> DrawableResIds.ic_file_ofd
        else -> DrawableResIds.ic_file_other_icon
    }

    @JvmStatic fun getIconForCategory(type: Int): Int = getIconRes(type)
    @JvmStatic fun getFileIcon(type: Int): Int = getIconRes(type)
    @JvmStatic fun iconResOf(type: Int): Int = getIconRes(type)
    @JvmStatic fun getIconResource(type: Int): Int = getIconRes(type)
    @JvmStatic fun getIconResId(type: Int): Int = getIconRes(type)
    @JvmStatic fun getIconSizeForType(type: Int): Int = getIconRes(type)
    @JvmStatic fun getThumbnailSize(type: Int): Int = getIconRes(type)

    /** The icon of the type; the same in the grid and the list. */
    @JvmStatic
    @JvmOverloads
    fun getDrawable(context: Context, type: Int, isGrid: Boolean = false): Drawable? =
        ContextCompat.getDrawable(context, getIconRes(type))

    @JvmStatic fun getDefaultDrawable(context: Context, type: Int, isGrid: Boolean): Drawable? = getDrawable(context, type, isGrid)
    @JvmStatic fun getIconDrawable(context: Context, type: Int): Drawable? = getDrawable(context, type)

    /** An icon stored as an image file; the unknown-file icon when there is none. */
    @JvmStatic
    fun getFileIcon(context: Context, iconPath: String?): Drawable? =
        iconPath?.let { Drawable.createFromPath(it) } ?: getDrawable(context, FileTypeHelper.UNKNOWN)

    /** The cache file for [key] in the state given by [modified] and [size], under the cache folder [dir]. */
    @JvmStatic
    fun buildPath(dir: String, key: String, modified: Long, size: Long): String {
        val digest = MessageDigest.getInstance("MD5").digest("$key|$modified|$size".toByteArray())
        val folder = File(MyApplication.getAppContext().cacheDir, dir)
        return File(folder, BigInteger(1, digest).toString(16)).absolutePath
    }
}
