/*
 * Classifies files as apk, archive, audio, doc, image, video or remote. The companion predicates
 * test a plain type number and, when a tag is given, log a line only on a mismatch. The instance
 * methods feed them one of two values: the item's stored fileType, or a type resolved through
 * resolveFileType and kept in a weak per-item cache. So the same item can be judged by two
 * different type values.
 */
package app.thumbnail2

import android.content.Context
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileManagerLog
import java.util.WeakHashMap

class FileTypeChecker(initContext: Context) {

    companion object {

        /**
         * Check if fileType is APK type.
         */
        fun isApkType(fileType: Int, tag: String? = null): Boolean {
            if (64 == fileType) {
                return true
            }
            tag?.let {
                FileManagerLog.errorWithTag(it, "isApkFileType: not application type $fileType")
            }
            return false
        }

        /**
         * Check if fileType is archive/compress type.
         */
        fun isArchiveType(fileType: Int, tag: String? = null): Boolean {
            if (fileType == 128) {
                return true
            }
            tag?.let {
                FileManagerLog.errorWithTag(it, "isArchiveFileType: not archive type $fileType")
            }
            return false
        }

        /**
         * Check if fileType is audio type.
         */
        fun isAudioType(fileType: Int, tag: String? = null): Boolean {
            if (FileTypeHelper.isAudioCategory(fileType)) {
                return true
            }
            tag?.let {
                FileManagerLog.errorWithTag(it, "isAudioFileType: not audio type $fileType")
            }
            return false
        }

        /**
         * Check if fileType is document type.
         */
        fun isDocType(fileType: Int, tag: String? = null): Boolean {
            if (FileTypeHelper.isDocCategory(fileType)) {
                return true
            }
            tag?.let {
                FileManagerLog.errorWithTag(it, "isDocType: not doc type $fileType")
            }
            return false
        }

        /**
         * Check if fileType is image type.
         */
        fun isImageType(fileType: Int, tag: String? = null): Boolean {
            if (4 == fileType) {
                return true
            }
            tag?.let {
                FileManagerLog.errorWithTag(it, "isImageFileType: not image type $fileType")
            }
            return false
        }

        /**
         * Check if fileType is video type.
         */
        fun isVideoType(fileType: Int, tag: String? = null): Boolean {
            if (16 == fileType) {
                return true
            }
            tag?.let {
                FileManagerLog.errorWithTag(it, "isVideoFileType: not video type $fileType")
            }
            return false
        }
    }

    /**
     * Holds the application context, not the caller's context, so the checker does not keep an
     * activity alive.
     */
    val appContext: Context = initContext.applicationContext

    /**
     * Weakly keyed, so an entry goes away once its item is no longer referenced elsewhere.
     * WeakHashMap is unsynchronized, so calls from several threads need outside locking.
     */
    private val typeCache = WeakHashMap<FileItem2, Int>()

    fun getFileType(fileBean: FileItem2): Int {
        return lookupFileType(fileBean)
    }

    /**
     * Resolves the type once per item; later calls for an equal key return the cached value even
     * if the file has changed since.
     */
    fun lookupFileType(fileBean: FileItem2): Int =
        typeCache.getOrPut(fileBean) { fileBean.resolveFileType(appContext) }

    /**
     * Reads the stored fileType directly and leaves the cache untouched; the archive and doc
     * checks do the same.
     */
    fun isApkFile(fileBean: FileItem2, tag: String? = null): Boolean =
        isApkType(fileBean.fileType, tag)

    fun isArchiveFile(fileBean: FileItem2, tag: String? = null): Boolean =
        isArchiveType(fileBean.fileType, tag)

    /**
     * Uses the resolved, cached type, as the image and video checks do.
     */
    fun isAudioFile(fileBean: FileItem2, tag: String? = null): Boolean =
        isAudioType(lookupFileType(fileBean), tag)

    fun isDocFile(fileBean: FileItem2, tag: String? = null): Boolean =
        isDocType(fileBean.fileType, tag)

    fun isImageFile(fileBean: FileItem2, tag: String? = null): Boolean =
        isImageType(lookupFileType(fileBean), tag)

    fun isRemoteFile(fileBean: FileItem2, tag: String? = null): Boolean {
        // Logs on every call that has a tag, whether or not the item is remote.
        tag?.also {
            FileManagerLog.errorWithTag(it, "isRemoteFileType: type ${fileBean.fileType}")
        }
        // Decided by runtime class only, not by the type value logged above.
        return fileBean is RemoteFileBean
    }

    fun isVideoFile(fileBean: FileItem2, tag: String? = null): Boolean =
        isVideoType(lookupFileType(fileBean), tag)
}
