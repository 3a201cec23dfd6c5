/*
 * Builds content Uris that other apps can open for local files. A file gets either a FileProvider
 * Uri or a MediaStore Uri, found by querying for a row whose data column equals its path. getUri
 * tries one kind and falls back to the other. getFileUri picks the order from the file type,
 * screen class, drag-drop and isSD flags, while getFileUriForDragDrop always tries MediaStore
 * first. queryFileInfo goes the other way and reads a FileItem2 back from a Uri.
 */
package com.velvatra.common.fileutils

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.compat.FeatureCompat
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.VersionUtils
import java.io.File
import org.apache.commons.io.FilenameUtils
import provider.FileUriProvider
import storage2.StorageLocations
import fileinfo.ApkFileInfo
import media.MediaItem

object UriHelper {
    val VIDEO_MEDIA_URI: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val AUDIO_MEDIA_URI: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    val IMAGES_MEDIA_URI: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    /**
     * Files table on the external volume, used for any type that has no table of its own.
     */
    val FILE_URI: Uri = MediaStore.Files.getContentUri("external")

    // get the ContentProvider's uri by media type
    @JvmStatic
    fun getMediaUri(mediaType: Int): Uri {
        // Type codes here are 1 for images, 2 for audio and 4 for video. getFileMediaUri instead
        // uses 4, 8 and 16 from FileTypeHelper.getDataType.
        return when (mediaType) {
            1 -> IMAGES_MEDIA_URI
            2 -> AUDIO_MEDIA_URI
            4 -> VIDEO_MEDIA_URI
            else -> FILE_URI
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getFileUri(
        file: FileItem2,
        intent: Intent? = null,
        fileDataType: Int? = null,
        isSD: Boolean = true,
        isDragDrop: Boolean = false
    ): Uri? {
        // A null or empty path returns null, and no flags are added to the intent.
        if (file.path.isNullOrEmpty()) {
            FileManagerLog.debugWithTag("UriHelper", "getFileUri: file path or context is null")
            return null
        }
        // These paths return the item's stored uri unchanged, before any intent flags are added.
        if (StorageUtils.isDfmPath(file.path)) {
            return file.uri
        }

        // The flags are added before the Uri exists, so the intent carries them even if null is
        // returned.
        intent?.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        var dataType = fileDataType ?: FileTypeHelper.getDataType(file.path!!)
        // A data type of 1 is refined by resolveType before the file type is looked up.
        if (dataType == 1) {
            dataType = FileTypeHelper.resolveType(file.path!!)
        }

        val fileType = FileTypeHelper.getFileType(MyApplication.appContext, dataType, file.path)

        // Prefer the FileProvider uri over the media uri
        val useFileProviderMode = (fileType != 4 && fileType != 16 && FeatureCompat.isLargeScreenOs() && !isDragDrop)
        val uri = getUri(file, !useFileProviderMode && isSD)
        FileManagerLog.debugWithTag("UriHelper", "getFileUri: type=$fileType, path=${file.path}, uri=$uri")
        return uri
    }

    @JvmStatic
    @JvmOverloads
    fun getFileUriForDragDrop(
        file: FileItem2,
        intent: Intent? = null,
        fileDataType: Int? = null
    ): Uri? {
        if (file.path.isNullOrEmpty()) {
            FileManagerLog.debugWithTag("UriHelper", "getFileUriForDragDrop: file path or context is null")
            return null
        }

        intent?.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        var dataType = fileDataType ?: FileTypeHelper.getDataType(file.path!!)
        if (dataType == 1) {
            dataType = FileTypeHelper.resolveType(file.path!!)
        }

        val fileType = FileTypeHelper.getFileType(MyApplication.appContext, dataType, file.path)
        // The file type computed above is only logged; MediaStore always comes first here.
        val uri = getUri(file, true)
        FileManagerLog.debugWithTag("UriHelper", "getFileUriForDragDrop: type=$fileType, path=${file.path}, uri=$uri")
        return uri
    }

    @JvmStatic
    fun getFileMediaUri(file: FileItem2): Uri? {
        FileManagerLog.debugWithTag("UriHelper", "getFileMediaUri()")
        // Media and APK items that already carry a uri skip the query.
        if (file is MediaItem && file.uri != null) {
            return file.uri
        }
        if (file is ApkFileInfo && file.uri != null) {
            return file.uri
        }
        val resolver = MyApplication.appContext.contentResolver
        val columns = arrayOf(MediaStore.MediaColumns._ID)
        val dataType = FileTypeHelper.getDataType(file.path!!)
        val uri: Uri = when (dataType) {
            4 -> IMAGES_MEDIA_URI
            8 -> AUDIO_MEDIA_URI
            16 -> VIDEO_MEDIA_URI
            else -> FILE_URI
        }

        var fileUri: Uri? = null
        try {
            // Only the first matching row's id is used. No match, or an error from the query,
            // yields null.
            resolver.query(uri, columns, MediaStore.MediaColumns.DATA + " = ?", arrayOf(file.path), null)
                ?.use { cursor ->
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        val id = cursor.getLong(0)
                        fileUri = ContentUris.withAppendedId(uri, id)
                    }
                }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("UriHelper", e.message)
        }
        return fileUri
    }

    fun queryFileInfo(context: Context ?, uri: Uri ?): FileItem2 ? {
        if (context == null || uri == null) return null
        val columns = arrayOf(
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED
        )
        var mediaItem: FileItem2? = null
        try {
            context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val item = FileItem2()
                    // Assigned before the columns are read, so an exception partway through
                    // returns the item with only the fields set so far.
                    mediaItem = item
                    item.path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                    val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                    item.displayName = displayName
                    val ext = FilenameUtils.getExtension(displayName)
                    // Extensions that FileTypeHelper does not know get type 1.
                    val dataType = FileTypeHelper.getTypeByExtension(ext) ?: 1
                    item.fileType = dataType
                    item.dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED))
                    item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE))
                    item.uri = uri
                }
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag("UriHelper", e.message)
        }
        FileManagerLog.debugWithTag("UriHelper", mediaItem?.toString())
        return mediaItem
    }

    fun getFileProviderUri(filePath: String ?): Uri? {
        if (filePath.isNullOrEmpty()) return null
        FileManagerLog.debugWithTag("UriHelper", "getFileProviderUri()")
        var provider: FileUriProvider? = null
        // On SDK 30 and up, the androidx FileProvider with the package-name authority is always
        // used. Below that, an injected FileUriProvider is tried first, falling back to
        // FileProvider when it is absent or returns null.
        return if (VersionUtils.isSdkAtLeast30()) {
            FileProvider.getUriForFile(MyApplication.appContext, StorageLocations.packageName, File(filePath))
        } else {
            provider = InjectorUtils.injectFactory<FileUriProvider>()
            if (provider != null) {
                provider.getUriForFile(MyApplication.appContext, StorageLocations.fileProviderAuthority, File(filePath))
                    ?: FileProvider.getUriForFile(MyApplication.appContext, StorageLocations.packageName, File(filePath))
            } else {
                FileProvider.getUriForFile(MyApplication.appContext, StorageLocations.packageName, File(filePath))
            }
        }
    }

    fun getUri(file: FileItem2, useMediaPriority: Boolean): Uri? {
        // When useMediaPriority is true, MediaStore is tried before FileProvider; when false, the
        // order is reversed. The result is null only if both return null.
        return if (useMediaPriority) {
            getFileMediaUri(file) ?: getFileProviderUri(file.path)
        } else {
            getFileProviderUri(file.path) ?: getFileMediaUri(file)
        }
    }
}
