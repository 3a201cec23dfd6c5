package com.velvatra.common.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import java.io.File

/**
 * The icon of a file type (the FileTypeHelper codes), and where a file's thumbnail is kept.
 */
object FileIconUtils {
    private const val THUMBNAIL_SUFFIX = ".png"

    /** The drawable of a type's icon; an unknown type gets the "other file" icon. */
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
        FileTypeHelper.TXT -> DrawableResIds.ic_file_txt
        FileTypeHelper.LRC -> DrawableResIds.ic_file_lrc_icon
        FileTypeHelper.VCF -> DrawableResIds.ic_file_vcard_icon
        FileTypeHelper.ICS, FileTypeHelper.VCS -> DrawableResIds.ic_file_calendar_icon
        FileTypeHelper.DOC, FileTypeHelper.DOCX -> DrawableResIds.ic_file_doc
        FileTypeHelper.XLS, FileTypeHelper.XLSX -> DrawableResIds.ic_file_excl
        FileTypeHelper.PPT, FileTypeHelper.PPTX -> DrawableResIds.ic_file_ppt
        FileTypeHelper.PDF -> DrawableResIds.ic_file_pdf
        FileTypeHelper.OFD -> DrawableResIds.ic_file_ofd
        else -> DrawableResIds.ic_file_other_icon
    }

    /** The icon of a type as a drawable; list and grid show the same icon. */
    @JvmStatic
    @JvmOverloads
    fun getDrawable(context: Context, type: Int, isGrid: Boolean = false): Drawable? =
        ContextCompat.getDrawable(context, getIconRes(type))

    /**
     * The file that keeps the thumbnail of a file in the cache folder dir: named by the file's
     * path, time and size, so a changed file gets a new thumbnail.
     */
    @JvmStatic
    fun buildPath(dir: String, path: String, modified: Long, size: Long): String {
        val folder = File(MyApplication.getAppContext().cacheDir, dir)
        return File(folder, HashUtils.md5Hex("$path:$modified:$size") + THUMBNAIL_SUFFIX).absolutePath
    }
}
