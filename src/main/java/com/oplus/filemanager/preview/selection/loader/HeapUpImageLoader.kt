/*
 * Picks a loading path for one file item and returns a thumbnail target that starts with a type
 * icon and is later filled with the loaded picture. loadHeapUpImage classifies the item through
 * the shared FileTypeChecker and hands it to one per-type loader. Each loader builds its target
 * with an icon from getPlaceholderResId and falls back to that icon when the path or URI is
 * missing. Otherwise it starts a Glide request, or a coroutine for APKs, with options from
 * getImageOptions or getAudioOptions. Remote items without a URI are first pushed by the connected
 * device into a temporary cache file and then loaded from it.
 */
package com.oplus.filemanager.preview.selection.loader

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.thumbnail.ThumbnailManager
import com.velvatra.thumbnail.audio.AudioThumbnailNew
import com.velvatra.thumbnail.audio.AudioThumbnailResult
import com.velvatra.thumbnail.audio.AudioThumbnailTransformation
import com.velvatra.thumbnail.doc.DocThumbnail
import com.oplus.filemanager.remotedevice.provider.ThumbnailProvider
import app.preview.MediaPushOperate
import remotedevice.DeviceManager
import remotedevice.FilePreviewConsumer
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import preview.PreviewDimenResIds
import app.thumbnail2.ArchiveIcons
import app.thumbnail2.FileTypeChecker
import app.thumbnail2.RoundedBorderTransform
import app.thumbnail2.createThumbnailSignature
import app.thumbnail2.fileCacheKey
import app.thumbnail2.getUri
import app.thumbnail2.uriCacheKey
import app.thumbnail2.isRawImage
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Heap-up图片加载器
 *
 * 用于加载大图占位图和最终图片（缩略图）
 */
class HeapUpImageLoader(private val context: Context) {

    /**
     * Shared by loadHeapUpImage, getPlaceholderResId and isDocThumbnailSupported, so the dispatch
     * and the icon choice classify an item the same way.
     */
    private val fileTypeChecker = FileTypeChecker(context)

    /**
     * Pixel bounds given to Glide's override for document thumbnails; loadAsDocFile swaps in the
     * board pair below when the item is a RAW image.
     */
    private val paperMaxWidth = context.resources.getDimensionPixelSize(
        PreviewDimenResIds.selection_doc_paper_max_width
    )
    private val paperMaxHeight = context.resources.getDimensionPixelSize(
        PreviewDimenResIds.selection_doc_paper_max_height
    )
    /**
     * Used in place of the paper bounds only for RAW images in loadAsDocFile.
     */
    private val boardMaxWidth = context.resources.getDimensionPixelSize(
        PreviewDimenResIds.selection_doc_board_max_width
    )
    private val boardMaxHeight = context.resources.getDimensionPixelSize(
        PreviewDimenResIds.selection_doc_board_max_height
    )
    /**
     * Size limits handed to pushPicture, so the remote side renders the picture no larger than
     * these pixel bounds.
     */
    private val remoteMaxWidth = context.resources.getDimensionPixelSize(
        PreviewDimenResIds.preview_remote_max_width
    )
    private val remoteMaxHeight = context.resources.getDimensionPixelSize(
        PreviewDimenResIds.preview_remote_max_height
    )

    /**
     * 确保父目录存在
     */
    private fun ensureParentDir(file: File) {
        val parentFile = file.parentFile
        // Creates the directory chain only when the parent is missing; a file with no parent is
        // left as it is.
        if (parentFile != null && !parentFile.exists()) {
            file.parentFile?.mkdirs()
        }
    }

    /**
     * 创建远程传输图片临时文件
     */
    private fun createRemotePicFile(context: Context): File {
        // Each call makes a new file under the cache directory's remotePic folder with a random
        // UUID name, so separate remote loads get separate files.
        val remoteDir = File(context.cacheDir, "remotePic")
        val picFile = File(remoteDir, UUID.randomUUID().toString() + ".png")
        ensureParentDir(picFile)
        // A failure to create the file is only logged; the File is still returned and its content
        // URI is still handed to the remote side.
        try {
            picFile.createNewFile()
        } catch (e: IOException) {
            FileManagerLog.error(TAG, "createUri error " + e.message)
        }
        return picFile
    }

    /**
     * 获取provider的uri
     */
    private fun getThumbnailUri(context: Context, file: File): Uri {
        // Wraps the cache file in a content URI under the fixed authority; this URI is what the
        // receiving package is granted write access to.
        return ThumbnailProvider.createThumbnailUri(
            context,
            "filemanager.thumbnail.provider",
            file
        )
    }

    private fun getDeviceId(): String {
        val deviceManager = Injector.injectFactory<DeviceManager>()

        val deviceInfo = deviceManager?.connectedDevice

        // Returns an empty string when no DeviceManager is injected or no device is connected.
        return deviceInfo?.let { it.deviceId.toString() }
            ?: ""
    }

    companion object {
        private const val TAG = "HeapUpImageLoader"
    }

    /**
     * 获取占位图资源ID
     */
    private fun getPlaceholderResId(fileItem: FileItem2, useDefault: Boolean = false): Int {
        // With useDefault the generic icon is used whatever the type; otherwise the icon follows
        // the checker's file type, and one type value takes its icon from ArchiveIcons based on
        // the item itself.
        return if (useDefault) {
            FileIconUtils.getIconRes(1)
        } else {
            val fileType = fileTypeChecker.getFileType(fileItem)
            when {
                fileType == 128 -> {
                    ArchiveIcons.resolveZipIcon(fileItem)
                }

                else -> FileIconUtils.getIconRes(fileType)
            }
        }
    }

    /**
     * 检查文档文件是否支持缩略图
     */
    private fun isDocThumbnailSupported(
        fileTypeChecker: FileTypeChecker,
        fileItem: FileItem2
    ): Boolean {
        // The device-level check runs first, so the type lookup is skipped when document
        // thumbnails are off; both must pass for loadAsDocFile to be chosen.
        if (!ThumbnailManager.isDocThumbnailSupported(context)) {
            return false
        }
        val fileType = fileTypeChecker.getFileType(fileItem)
        return FileTypeHelper.isDocType(fileType)
    }

    /**
     * 加载APK文件缩略图
     */
    private fun loadAsApkFile(fileItem: FileItem2): BaseThumbnailTarget<*> {
        // allowPlaceholder is passed as true here and in loadPlaceholderOnly, but not for the
        // audio, document, image or remote targets.
        val target = CommonThumbnailTarget(
            context,
            fileItem,
            getPlaceholderResId(fileItem),
            allowPlaceholder = true
        )

        // A null or empty path shows the icon at once and returns before any icon extraction
        // starts.
        val filePath = fileItem.filePath?.takeIf { it.isNotEmpty() }
        if (filePath == null) {
            FileManagerLog.error(TAG, "loadAsApkFile: ERROR! No audio file path")
            target.loadPlaceholder()
            return target
        }

        // This listener is attached to no Glide request; ApkIconLoader calls its report methods
        // itself once extraction finishes.
        val listener = LoadListener<Drawable>("loadAsApkFile", fileItem)
        ApkIconLoader(context, listener).loadApkIcon(
            apkPath = filePath,
            target = target
        )

        return target
    }

    /**
     * 加载音频文件缩略图
     */
    private fun loadAsAudioFile(
        fileItem: FileItem2,
        options: RequestOptions,
    ): BaseThumbnailTarget<*> {
        // Audio uses its own target type, because the request below decodes to
        // AudioThumbnailResult rather than a bitmap.
        val target = AudioThumbnailTarget(
            context,
            fileItem,
            getPlaceholderResId(fileItem)
        )

        val filePath = fileItem.filePath?.takeIf { it.isNotEmpty() }
        if (filePath == null) {
            FileManagerLog.error(TAG, "loadAsAudioFile: ERROR! No audio file path")
            target.loadPlaceholder()
            return target
        }

        // The model carries the path together with modified time and size, and is loaded through
        // Glide's as() with AudioThumbnailResult as the resource class.
        val audioThumbnail =
            AudioThumbnailNew(filePath, fileItem.modifiedTime, fileItem.fileSize)
        val request =
            Glide.with(context).`as`(AudioThumbnailResult::class.java)
                .load(audioThumbnail)
                .apply(options)
                .override(-1, -1)
                .listener(LoadListener("loadAsAudioFile", fileItem))

        // into starts the request; the target is returned right away and receives the result
        // later.
        request.into(target)
        return target
    }

    /**
     * 加载文档文件缩略图
     */
    private fun loadAsDocFile(
        fileItem: FileItem2,
        options: RequestOptions,
    ): BaseThumbnailTarget<*> {
        val target = CommonThumbnailTarget(
            context,
            fileItem,
            getPlaceholderResId(fileItem)
        )

        val filePath = fileItem.filePath?.takeIf { it.isNotEmpty() }
        if (filePath == null) {
            FileManagerLog.error(TAG, "loadAsDocFile: ERROR! No audio file path")
            target.loadPlaceholder()
            return target
        }

        // 检查是否是 RAW 图片，使用 board 尺寸
        val isRawImage = fileItem.isRawImage()
        // For a RAW image both bounds come from the board dimensions; any other document uses the
        // paper dimensions.
        val maxWidth = if (isRawImage) boardMaxWidth else paperMaxWidth
        val maxHeight = if (isRawImage) boardMaxHeight else paperMaxHeight

        // Ties the document model to this loader instance through its hashCode.
        val docThumbnail = DocThumbnail(filePath, fileItem.modifiedTime, fileItem.fileSize).apply {
            // 为预览设置额外的序列化 key
            extraSerializeKey = this@HeapUpImageLoader.hashCode()
        }
        FileManagerLog.debug(
            TAG, "loadAsDocFile: file=${fileItem.fileCacheKey()}, " +
                    "uri=${docThumbnail.uri.uriCacheKey()}"
        )
        // The override caps the decoded bitmap at the chosen bounds instead of taking the size
        // from the target.
        val request =
            Glide.with(context).asBitmap()
                .load(docThumbnail)
                .apply(options)
                .override(maxWidth, maxHeight)
                .listener(LoadListener("loadAsDocFile", fileItem))

        request.into(target)
        return target
    }

    /**
     * 加载图片文件（包括HEIC、GIF等）
     */
    private fun loadAsImageFile(
        fileItem: FileItem2,
        needCrossFade: Boolean,
        options: RequestOptions,
    ): BaseThumbnailTarget<*> {
        // allowCrossfade comes from the caller; loadHeapUpImage passes true only for videos.
        val target = CommonThumbnailTarget(
            context,
            fileItem,
            getPlaceholderResId(fileItem),
            allowCrossfade = needCrossFade
        )

        // Images and videos both load from the item's URI; for a video, the frame(0L) set in
        // getImageOptions picks the frame at time zero.
        val imageUri = fileItem.getUri()
        if (imageUri == null) {
            FileManagerLog.error(TAG, "loadAsImageFile: ERROR! can not get image uri")
            target.loadPlaceholder()
            return target
        }

        // With no override here, Glide takes the size from the target.
        val request =
            Glide.with(context).asBitmap()
                .load(imageUri)
                .apply(options)
                .listener(LoadListener("loadAsImageFile", fileItem))

        request.into(target)
        return target
    }

    /**
     * 加载占位图（不发起异步操作）
     */
    private fun loadPlaceholderOnly(fileItem: FileItem2): BaseThumbnailTarget<*> {
        val target = CommonThumbnailTarget(
            context,
            fileItem,
            getPlaceholderResId(fileItem),
            allowPlaceholder = true
        )
        // No request is started; the target only ever shows the type icon.
        target.loadPlaceholder()
        return target
    }

    private fun loadAsRemoteFile(
        fileItem: FileItem2,
        options: RequestOptions,
    ): BaseThumbnailTarget<*> {
        val target = CommonThumbnailTarget(
            context,
            fileItem,
            getPlaceholderResId(fileItem)
        )
        // An item that is not a RemoteFileBean gets no request and no placeholder call; the target
        // is returned as constructed.
        if (fileItem is RemoteFileBean) {
            val uri = fileItem.uri

            // A URI stored by an earlier successful push is loaded directly, skipping the remote
            // round trip.
            if (uri != null) {
                Glide.with(context).asBitmap()
                    .load(uri)
                    .apply(options)
                    .listener(LoadListener("loadAsRemoteFile", fileItem))
                    .into(target)
            } else {

                // Otherwise a fresh cache file is made and wrapped in a content URI, and the
                // receiving package is granted write access before the push starts.
                val deviceId = getDeviceId().toString()
                val remotePicFile = createRemotePicFile(context)
                val picUri = getThumbnailUri(context, remotePicFile)

                val thisPackageName = context.packageName
                context.grantUriPermission(
                    "com.oplus.remotecontrol",
                    picUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // If no MediaPushOperate is injected, nothing is pushed and the target receives no
                // load.
                val remoteFilePreview = Injector.injectFactory<MediaPushOperate>()
                remoteFilePreview?.pushPicture(
                    deviceId,
                    fileItem.originalPath.orEmpty(),
                    picUri,
                    thisPackageName!!,
                    remoteMaxWidth,
                    remoteMaxHeight,
                    object : FilePreviewConsumer {
                        // Runs when the remote side reports back; write access is revoked first,
                        // whatever the code.
                        override fun accept(code: Int, picUri: Uri) {
                            context.revokeUriPermission(
                                "com.oplus.remotecontrol",
                                picUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            )

                            // Only code 1000 stores the URI on the item, which sends the next load
                            // of this item down the direct-URI branch; the picture URI is loaded
                            // either way.
                            if (code == 1000) {
                                //预览时修改FileBean里面的URI
                                fileItem.uri = picUri
                            }
                            FileManagerLog.info(TAG, "loadAsRemoteFile picUri: $picUri")
                            Glide.with(context).asBitmap()
                                .load(picUri)
                                .apply(options)
                                .listener(LoadListener("loadAsRemoteFile", fileItem))
                                .into(target)
                        }
                    }
                )

            }
        }

        return target
    }

    /**
     * 加载Heap-up图（大图占位图/缩略图）
     *
     * @param fileBean 文件信息
     * @return 加载好的目标（可一直持有并更新）
     */
    fun loadHeapUpImage(fileBean: FileItem2): BaseThumbnailTarget<*> {

        FileManagerLog.debug(
            TAG,
            "loadHeapUpImage: ${fileBean.fileCacheKey()}"
        )
        // The first matching branch wins. The remote check comes first, so a remote file never
        // reaches the local loaders. Images are checked before videos, and only videos get a cross-fade.
        return when {
            fileTypeChecker.isRemoteFile(fileBean) ->
                loadAsRemoteFile(fileBean, getImageOptions(fileBean))

            fileTypeChecker.isImageFile(fileBean) ->
                loadAsImageFile(fileBean, needCrossFade = false, getImageOptions(fileBean))

            fileTypeChecker.isVideoFile(fileBean) ->
                loadAsImageFile(fileBean, needCrossFade = true, getImageOptions(fileBean))

            // Audio gets its own options with the rounded border transform instead of corner
            // rounding.
            fileTypeChecker.isAudioFile(fileBean) ->
                loadAsAudioFile(fileBean, getAudioOptions(fileBean))
            // A document reaches this branch only after the remote, image, video and audio checks
            // fail and the device supports document thumbnails.
            isDocThumbnailSupported(fileTypeChecker, fileBean) ->
                loadAsDocFile(fileBean, getImageOptions(fileBean))
            fileTypeChecker.isApkFile(fileBean) ->
                loadAsApkFile(fileBean)
            else -> loadPlaceholderOnly(fileBean)
        }
    }

    /**
     * 获取音频文件的RequestOptions
     */
    private fun getAudioOptions(fileItem: FileItem2): RequestOptions {
        // The same RoundedBorderTransform rounds plain bitmaps and, wrapped in
        // AudioThumbnailTransformation, the AudioThumbnailResult that loadAsAudioFile decodes.
        val radius = RoundedBorderTransform(context)
        // Caches source and result on disk, keeps the memory cache on, and keys entries by the
        // item's thumbnail signature.
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .signature(fileItem.createThumbnailSignature())

        return requestOptions.transform(radius)
            .transform(
                AudioThumbnailResult::class.java,
                AudioThumbnailTransformation(radius)
            )
    }

    /**
     * 获取图片文件的RequestOptions
     */
    private fun getImageOptions(fileItem: FileItem2): RequestOptions {
        //预览页面追加圆角
        val selRadius = context.resources.getDimensionPixelOffset(
            PreviewDimenResIds.preview_image_round_radius
        )
        // Corner radius comes from the preview dimension resource and is applied to every image,
        // video, document and remote load.
        val radius = RoundedCorners(selRadius)

        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .signature(fileItem.createThumbnailSignature())

        val options = requestOptions.transform(radius)
        // frame(0L) asks video decoding for the frame at time zero, which is what the video branch
        // of loadHeapUpImage shows.
        options.frame(0L)
        return options
    }

    /**
     * 加载APK文件缩略图
     */
    internal class ApkIconLoader(
        private val context: Context,
        private val resultListener: LoadListener<*>
    ) {
        /**
         * Icon extraction runs on the IO dispatcher; loadAsApkFile creates one loader, and so one
         * scope, per call.
         */
        private val mScope = CoroutineScope(Dispatchers.IO)

        private fun getApkIcon(sourceDir: String): Drawable? {
            val pm: PackageManager = context.packageManager
            val pkgInfo: PackageInfo? = pm.getPackageArchiveInfo(
                sourceDir,
                PackageManager.GET_ACTIVITIES
            )
            // 避免非apk文件，获取包信息为空，baseIcon为空
            val applicationInfo = pkgInfo?.applicationInfo ?: return null
            // Both source paths are set to the archive path so getApplicationIcon can read the
            // icon from the archive file rather than from an installed package.
            applicationInfo.sourceDir = sourceDir
            applicationInfo.publicSourceDir = sourceDir
            return pm.getApplicationIcon(applicationInfo)
        }

        fun loadApkIcon(apkPath: String, target: CommonThumbnailTarget) {
            // The result is logged on the IO thread, then target calls switch to Dispatchers.Main.
            mScope.launch {
                val iconDrawable = getApkIcon(apkPath)

                // A null icon, such as for a file that does not parse as a package, ends in the
                // placeholder.
                if (iconDrawable != null) {
                    // 获取成功回调事件
                    resultListener.reportResourceReady()
                    withContext(Dispatchers.Main) {
                        target.showDrawable(iconDrawable)
                    }
                } else {
                    // 获取失败回调事件
                    resultListener.reportLoadFailed()
                    withContext(Dispatchers.Main) {
                        target.loadPlaceholder()
                    }
                }
            }
        }
    }

    /**
     * Glide加载事件监听器（仅用于日志记录）
     */
    internal class LoadListener<T : Any>(
        private val methodTag: String,
        private val fileBean: FileItem2
    ) :
        RequestListener<T> {

        /**
         * Exposed so ApkIconLoader can report outcomes that do not come from a Glide request.
         */
        fun reportLoadFailed() {
            FileManagerLog.error(
                TAG, "$methodTag: onLoadFailed: ${fileBean.fileCacheKey()}"
            )
        }

        fun reportResourceReady() {
            FileManagerLog.debug(
                TAG, "$methodTag: onResourceReady: ${fileBean.fileCacheKey()}"
            )
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<T>,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide go on to deliver the failure to the target as usual.
            reportLoadFailed()
            return false
        }

        override fun onResourceReady(
            resource: T,
            model: Any,
            target: Target<T>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide hand the resource to the target; returning true would
            // stop that delivery.
            reportResourceReady()
            return false
        }
    }
}
