/*
 * Extension helpers shared by thumbnail code: type resolution for items and plain files, cache
 * keys and a Glide signature. Both resolvers turn a category of 1 into its subtype before asking
 * FileTypeHelper for the final type. Only the item version falls back to the stored fileType.
 */
package app.thumbnail2

import android.content.Context
import android.net.Uri
import com.bumptech.glide.load.Key
import app.filelist.FileItem2
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.thumbnail.FileThumbnailSignature
import java.io.File
import org.apache.commons.io.FilenameUtils

/**
 * Shared extension utilities for the thumbnail2 package.
 */

fun FileItem2.getUri(): Uri? =
    this.uri ?: this.path?.let { Uri.fromFile(File(it)) }

fun FileItem2.resolveFileType(context: Context): Int {
    val filter = FileTypeHelper
    val category = filter.getCategory(this.path)
    // A category of 1 is refined with getSubType; any other category is passed on as it is.
    val fallback = if (category == 1) {
        filter.getSubType(this.path)
    } else {
        category
    }
    val resolved = filter.getFileType(context, fallback, this.path)
    // When resolution still ends at 1, the item's own stored fileType is used instead.
    return if (resolved == 1) this.fileType else resolved
}

/**
 * Resolve category for a raw File (not FileItem2).
 */
fun File.resolveFileTypeOf(context: Context): Int {
    val filePath = this.absolutePath
    val filter = FileTypeHelper
    val category = filter.getCategory(filePath)
    val fallback = if (category == 1) {
        filter.getSubType(filePath)
    } else {
        category
    }
    // Unlike the item version, a result of 1 is returned as it is, since a plain File has no
    // stored type to fall back on.
    return filter.getFileType(context, fallback, filePath)
}

fun FileItem2.createThumbnailSignature(salt: String = ""): Key {
    // Any change in path, modified time, size or salt gives a new key; a null path becomes an
    // empty string.
    return FileThumbnailSignature(this.path ?: "", this.modifiedTime, this.size, salt)
}

val FileItem2.hasMediaFlags: Boolean
    get() = fileType == 8388608 || fileType == 16777216 || fileType == 2097152 || fileType == 4194304

fun Uri.uriCacheKey(): String {
    // Joins the Uri's hash code and the extension of its string form, e.g. a Uri ending in .jpg
    // gives the hash, an underscore and jpg.
    return this.hashCode().toString() + "_" + FilenameUtils.getExtension(this.toString())
}

fun FileItem2.fileCacheKey(): String? {
    // Returns null when the item has no path; the extension is taken from name, not from path.
    return path?.let { it.hashCode().toString() + "_" + FilenameUtils.getExtension(name) }
}

/** A camera raw picture (dng, the raw format the type tables know). */
fun FileItem2.isRawImage(): Boolean = FilenameUtils.getExtension(name).equals("dng", ignoreCase = true)
