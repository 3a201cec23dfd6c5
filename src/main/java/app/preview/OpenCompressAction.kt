/*
 * Opens a single entry of an archive for preview by extracting it into a preview cache directory,
 * or reuses an earlier extraction when one is found. startDecompress checks that the entry object
 * carries the archive metadata its type needs, points the destination at the cache directory
 * chosen by entry size, and then hands off to the base class. reallyDecompressFile either reports
 * the cached file or runs the format's helper with a listener. That listener renames the extracted
 * file through PreviewCache and reports finish, fail or cancel through notifyObserver, setting
 * decompressing while the run is active. resultFile is shared between the cache lookup, the
 * listener and the final report.
 */
package app.preview

import androidx.lifecycle.LifecycleOwner
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import com.velvatra.common.StringRes
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.fileoperate.compress.CompressErrorHelper
import com.velvatra.fileoperate.decompress.BaseDecompressFile
import com.velvatra.fileoperate.decompress.DecompressFileData
import com.velvatra.fileoperate.decompress.DecompressHelper
import com.velvatra.fileoperate.decompress.FileActionDecompress
import com.velvatra.fileoperate.decompress.JarDecompressHelper
import com.velvatra.fileoperate.decompress.JarEntryItem
import com.velvatra.fileoperate.decompress.P7ZipDecompressHelper
import com.velvatra.fileoperate.decompress.RarDecompressFile
import com.velvatra.fileoperate.decompress.RarDecompressHelper
import com.velvatra.fileoperate.decompress.ZipDecompressHelper
import com.velvatra.fileoperate.decompress.ZipFileEntry
import app.fileinfo.DestPathHolder

/**
 * The base class gets an empty FileItem2 as its destination and a one-element selection holding
 * only mDecompressFile; the real destination is assigned in startDecompress.
 */
class OpenCompressAction(
    lifecycle: LifecycleOwner,
    sourceFile: FileItem2,
    decompressOption: Boolean,
    private var mDecompressFile: BaseDecompressFile
) : FileActionDecompress(
    lifecycle,
    sourceFile,
    FileItem2(),
    decompressOption,
    mutableListOf(mDecompressFile)
) {

    /**
     * Returns false without extracting when the entry type is not handled or lacks the object its
     * format needs. A zip entry passes if either zipEntry or fileHeader is set, and
     * DecompressFileData passes without any check; otherwise the result is that of the base
     * startDecompress.
     */
    override fun startDecompress(): Boolean {
        if (mDecompressFile is RarDecompressFile) {
            val decompressFile = mDecompressFile as RarDecompressFile
            if (decompressFile.mHeader == null) {
                LogUtils.debugWithTag(TAG, "invalid RarDecompressFile")
                return false
            }
        } else if (mDecompressFile is ZipFileEntry) {
            val decompressFile = mDecompressFile as ZipFileEntry
            if (decompressFile.zipEntry == null && decompressFile.fileHeader == null) {
                LogUtils.debugWithTag(TAG, "invalid ZipDecompressFile")
                return false
            }
        } else if (mDecompressFile is JarEntryItem) {
            val decompressFile = mDecompressFile as JarEntryItem
            if (decompressFile.archiveEntry == null) {
                LogUtils.debugWithTag(TAG, "invalid JarDecompressFile")
                return false
            }
        } else if (mDecompressFile is DecompressFileData) {
            LogUtils.debugWithTag(TAG, "is P7ZipDecompressFile")
        } else {
            LogUtils.debugWithTag(TAG, "unsupported DecompressFile")
            return false
        }
        // This must be set before super runs so that extraction lands in the scraps or large cache
        // directory, which is picked by entry size (under 350 MiB goes to scraps).
        destParentFile = DestPathHolder(PreviewCache.getCacheDirFor(mDecompressFile).absolutePath)
        return super.startDecompress()
    }

    /**
     * Does nothing and returns true while isShowDialog() is true. An APK entry (file type 128) is
     * never extracted: the observer gets 100 and false is returned. In every other case it returns
     * true at once, and the extraction outcome arrives later through the listener.
     */
    override fun reallyDecompressFile(): Boolean {
        if (!isShowDialog()) {
            if (FileTypeHelper.getFileType(mDecompressFile.tempName) == FILE_TYPE_APK) {
                notifyObserver(100)
                return false
            }
            // Shows the progress dialog only after a 200 ms delay; onCancel removes this pending
            // message.
            sendDelayed(ID_DIALOG_OPEN_COMPRESS_FILE,
                BaseFileActionObserver.ProgressDialogBean(
                    context.getString(StringRes.dialog_open_compress_file),
                    true), 200L)
            // The cache key is built from the archive path, the archive size and the entry name. A
            // hit skips extraction and goes straight to the finish report below.
            resultFile = PreviewCache.findCachedFile(sourceFile, mDecompressFile)
            if (null == resultFile) {
                // Before a new extraction, a small entry wipes the whole scraps directory, while a
                // large one only trims the large directory.
                PreviewCache.clearCacheFor(mDecompressFile)
                val listener: DecompressHelper.DecompressListener = object : DecompressHelper.DecompressListener {
                    override fun onStart() {
                        decompressing = true
                    }

                    override fun onResult(result: Boolean) {
                        LogUtils.debugWithTag(TAG, "callback onFinished result = " + result +
                            ",mSourceFile=${sourceFile},mDecompressFile=${mDecompressFile}")
                        if (result) {
                            // saveCache renames the extracted temp file to its hashed name. If the
                            // rename fails, resultFile stays null from the cache miss and FAIL is
                            // reported.
                            resultFile = PreviewCache.saveCache(sourceFile, mDecompressFile)
                        }
                        resultFile?.also {
                            notifyObserver(
                                ACTION_RESULT_FINISH, it
                            )
                        }?: run {
                            LogUtils.debugWithTag(TAG, "callback onFinished notifyObserver failed")
                            notifyObserver(
                                ACTION_RESULT_FAIL)
                        }
                        decompressing = false
                    }

                    override fun onCancel() {
                        LogUtils.debugWithTag(TAG, "callback onCancelled")
                        // Removes both the hashed name and the temp name, so a partial extraction
                        // is not left in the cache.
                        PreviewCache.deleteCache(sourceFile, mDecompressFile)
                        notifyObserver(
                            ACTION_RESULT_CANCEL)
                        removeMessage(ID_DIALOG_OPEN_COMPRESS_FILE)
                        decompressing = false
                    }

                    override fun onFailure() {
                        LogUtils.debugWithTag(
                            TAG,
                            "reallyDecompressFile: decompress onTryAgain"
                        )
                        // The retry runs only when the returned helper is a P7ZipDecompressHelper.
                        // It passes this same listener, so the retry's outcome comes back through
                        // these callbacks.
                        decompressHelper = CompressErrorHelper.getDecompressHelper(5)
                        val helper = decompressHelper
                        if (helper is P7ZipDecompressHelper) {
                            helper.decompress(
                                sourceFile, destParentFile,
                                passwordQueue.currentPassword(),
                                selectedFiles, this
                            )
                        }
                    }
                }
                val password = passwordQueue.currentPassword()

                // Throws if decompressHelper is still null at this point. Zip, Jar and Rar helpers
                // take the selection cast to MutableList<BaseDecompressFile>, and P7Zip takes it
                // unchanged; any other helper type starts nothing.
                val helper = decompressHelper!!
                if (helper is ZipDecompressHelper) {
                    helper.decompress(
                        sourceFile, destParentFile, password,
                        selectedFiles as MutableList<BaseDecompressFile>?, listener
                    )
                } else if (helper is JarDecompressHelper) {
                    helper.decompress(
                        sourceFile, destParentFile, password,
                        selectedFiles as MutableList<BaseDecompressFile>?, listener
                    )
                } else if (helper is RarDecompressHelper) {
                    helper.decompress(
                        sourceFile, destParentFile, password,
                        selectedFiles as MutableList<BaseDecompressFile>?, listener
                    )
                } else if (helper is P7ZipDecompressHelper) {
                    helper.decompress(
                        sourceFile, destParentFile, password,
                        selectedFiles, listener
                    )
                }
            } else {
                // On a cache hit, finish is reported at once and decompressing is never set.
                notifyObserver(
                    ACTION_RESULT_FINISH, resultFile!!)
            }
        }
        return true
    }

    /**
     * Visibility changes are ignored for this action.
     */
    override fun onVisibilityChanged(visible: Boolean) {}

    // file can be the destination file if decompress finished successfully.
    private var resultFile: FileItem2? = null

    /**
     * The ACTION_RESULT_* values are the codes passed to notifyObserver, and FILE_TYPE_APK is
     * compared with the result of FileTypeHelper.getFileType.
     */
    companion object {
        private const val TAG = "FileActionOpenCompressFile"
        private const val ID_DIALOG_OPEN_COMPRESS_FILE = -2000
        private const val FILE_TYPE_APK = 128
        private const val ACTION_RESULT_FINISH = -1000
        private const val ACTION_RESULT_FAIL = -1001
        private const val ACTION_RESULT_CANCEL = -1002
    }
}
