/*
 * Shows a single remote-device file: its date, size, path and name, a thumbnail for images and
 * videos, and a download button. bind stores the view holder, sets the type icon and listeners,
 * and then starts observing the model, so it must run before any data arrives. Each delivered file
 * goes through displayOnContainer, which either loads a stored thumbnail Uri with Glide or asks
 * the remote side to push one. ThumbnailCallback stores the pushed Uri and loads it. A successful
 * Glide load ends the loading state and, for videos, adds a badge. release stops the observer,
 * clears Glide and drops the view holder, so later callbacks skip their view work.
 */
package com.oplus.filemanager.preview.remote

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velvatra.common.DimenRes
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatusBarUtils
import com.oplus.filemanager.category.remotedevice.CategoryRemoteDeviceApi
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import preview.R
import app.preview.MediaPushOperate
import com.bumptech.glide.load.resource.bitmap.CenterInside
import remotedevice.FilePreviewConsumer
import app.thumbnail2.ArchiveIcons
import app.thumbnail2.FileTypeChecker
import app.thumbnail2.RoundedBorderTransform
import app.thumbnail2.SafeGlideProvider

/**
 * 远程设备文件预览实现
 *
 * 负责显示单个远程文件的缩略图（含视频标识）及下载操作按钮。
 *
 * 主要功能：
 * - 缩略图加载（Glide），图片/视频文件加载远程缩略图，其他文件展示类型图标
 * - 文件信息展示（修改时间、大小、路径、名称）及加载失败占位图
 * - 下载文件按钮，禁止非法文件名操作
 * - 视频文件右下角角标叠加
 * - 监听容器滚动显隐状态，同步控制按钮栏分割线
 *
 * @property fragment 所属 [Fragment]，用于获取 [Context] 和打开远程文件下载界面
 * @property lifecycleOwner 观察预览数据时使用的生命周期持有者
 * @property previewModel 远程预览专用 ViewModel，提供当前文件数据及文件工具方法
 */
class RemoteFilePreviewImpl(
    private val fragment: Fragment,
    private val lifecycleOwner: LifecycleOwner,
    private val previewModel: RemotePreviewViewModel
) : RemotePreview {

    /**
     * FILE_TYPE_* values are compared with the results of typeResolver.getFileType.
     * REQUEST_CODE_DOWNLOAD is passed as the request code when the download screen is opened.
     */
    companion object {
        private const val TAG = "RemoteFilePreviewImpl"
        private const val FILE_TYPE_DEFAULT = 1
        private const val FILE_TYPE_IMAGE = 4
        private const val FILE_TYPE_VIDEO = 16
        private const val FILE_TYPE_COMPRESS = 128
        private const val REQUEST_CODE_DOWNLOAD = 79
    }

    /**
     * Set in bind and set to null in release. Callbacks read it with safe calls, so a Glide or
     * thumbnail result that arrives after release finds null and leaves the views alone.
     */
    private var containerManager: RemotePreviewViews? = null
    /**
     * requireContext runs at construction, so the fragment must already be attached when this
     * object is created.
     */
    private val typeResolver = FileTypeChecker(fragment.requireContext())
    /**
     * Starts as the image icon and is replaced in bind. loadPictureInto uses it as the Glide error
     * drawable, so a failed load shows the file's type icon.
     */
    private var iconRes = FileIconUtils.iconResOf(FILE_TYPE_IMAGE)
    /**
     * Keeps the badge added last, so addVideoTypeBadge can remove it before it adds a new one.
     * This leaves at most one badge on the footer.
     */
    private var videoBadgeView: View? = null

    /** 数据更新观察者，收到新文件数据后交由 [displayOnContainer] 刷新缩略图与文件信息 */
    private val observer = Observer<FileItem2> {
        displayOnContainer(it)
    }

    /**
     * 窗口内嵌监听器。
     * 监听 WindowInsets 变化（如导航栏显示/隐藏），并据此调整下载按钮的底部边距。
     */
    private val insetsListener = View.OnApplyWindowInsetsListener { _, insets ->
        applyWindowInsets(insets)
    }

    /**
     * 绑定视图管理器。
     *
     * 初始化当前文件图标与占位 UI，设置下载按钮点击事件，
     * 注册窗口内嵌监听，并触发 [RemotePreviewViewModel] 的数据观察。
     */
    override fun bind(containerManager: RemotePreviewViews) {
        // Stored first because every later step in bind reads the field rather than the parameter.
        this.containerManager = containerManager
        val currentFileItem = previewModel.getCurrentFile()
        // If the model has no current file, the default-type icon is used.
        this.iconRes = currentFileItem?.let {
            resolveIconRes(it)
        } ?: FileIconUtils.iconResOf(FILE_TYPE_DEFAULT)
        // The icon view and the loading placeholder get the same icon, so both loading and failure
        // show the file's type.
        this.containerManager?.iconView?.setImageResource(this.iconRes)
        this.containerManager?.loadingState?.setFileIcon(this.iconRes)
        this.containerManager?.actionButton?.setOnClickListener {
            onPreviewClick(it)
        }

        // If the model has no current file, this returns early and leaves the button's enabled
        // state as it was.
        updateEnabledState(containerManager)
        this.containerManager?.containerLayout?.setOnApplyWindowInsetsListener(insetsListener)
        // Old info is cleared before observation begins, and displayOnContainer fills it in again
        // once data arrives.
        this.containerManager?.clearInfo()
        // Registered last, so any delivery finds the views, the icon and the listeners already in
        // place.
        previewModel.observeWhenReady(lifecycleOwner, observer)
    }

    /**
     * 获取当前页面的远程文件，触发下载界面跳转。
     */
    private fun onPreviewClick(view: View) {
        // The file is read when the click happens, not at bind time, so the download targets
        // whatever file the model holds then.
        val fileBean = previewModel.getCurrentFile()
        openRemoteFile(fileBean)
    }

    private fun openRemoteFile(fileBean: FileItem2?) {
        // Only RemoteFileBean items start a download, as a one-entry list of (originalPath or "",
        // size). Any other item makes the click do nothing.
        if (fileBean is RemoteFileBean) {
            val list = ArrayList<Pair<String, Long>>()
            val filePathSizePair = Pair(fileBean.originalPath.orEmpty(), fileBean.size)
            list.add(filePathSizePair)
            CategoryRemoteDeviceApi.startDownloadActivity(
                fragment.requireActivity(),
                previewModel.getDeviceId(),
                list,
                REQUEST_CODE_DOWNLOAD
            )
        }
    }

    private fun displayOnContainer(imageBean: FileItem2?) {
        FileManagerLog.info(TAG, "displayOnContainer imageBean: $imageBean")
        // Before bind or after release there is no icon view, so nothing is shown.
        val imageView = containerManager?.iconView ?: return
        // Null data puts the container into its loading state and sets no text.
        if (imageBean == null) {
            this.containerManager?.setLoading(true)
            return
        }
        // Items that are not remote keep whatever the container shows now.
        if (imageBean !is RemoteFileBean) return
        // Posted to the view's queue, so the scroll check runs after the text below has been set.
        this.containerManager?.iconView?.post { syncScrollVisibility() }
        this.containerManager?.titleView?.text =
            CommonUtils.formatDateTimeFull(imageView.context, imageBean.modifiedTime)
        this.containerManager?.subtitleView?.text = previewModel.formatFileSize(imageBean.size)
        this.containerManager?.descView?.text = imageBean.originalPath
        this.containerManager?.snippetView?.text = imageBean.name
        this.containerManager?.snippetView?.refreshSnippet()
        val fileType = resolveFileType(imageBean)

        // Only images and videos get a thumbnail. Every other type stops here in the loading
        // state, which shows the type icon set in bind.
        if (fileType != FILE_TYPE_IMAGE && fileType != FILE_TYPE_VIDEO) {
            this.containerManager?.setLoading(true)
            return
        }

        val context = imageView.context
        val deviceId = previewModel.getDeviceId()
        // A non-null uri means ThumbnailCallback already fetched the thumbnail, so it is loaded
        // directly. For example, the first display of a bean has a null uri and sends a push
        // request. After a callback with code 1000, the uri is stored, and a later display of the
        // same bean goes straight to loadPictureInto.
        val recordId = imageBean.uri
            ?: run {
                // 尚无缩略图时，先授予远程服务写入权限，再请求其生成缩略图
                val picFile = previewModel.createPicFile(context)
                // A content Uri for the new empty cache file, which the remote side will write
                // into.
                val picUri = previewModel.getPicUri(context, picFile)
                // The maximum width and height dimensions are passed to pushPicture as size limits
                // for the thumbnail.
                val maxWidth = context.resources.getDimensionPixelSize(R.dimen.preview_remote_max_width)
                val maxHeight = context.resources.getDimensionPixelSize(R.dimen.preview_remote_max_height)
                val packageName = context.packageName
                FileManagerLog.errorWithTag(TAG, "displayOnContainer")
                // Write access is granted before the push, and ThumbnailCallback.accept takes it
                // back whatever result code it gets.
                context.grantUriPermission(
                    "com.oplus.remotecontrol",
                    picUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // injectFactory may return null, and then the safe call sends no push and no
                // callback follows.
                val mediaPushOperate = Injector.injectFactory<MediaPushOperate>()
                mediaPushOperate?.pushPicture(
                    deviceId,
                    imageBean.originalPath.orEmpty(),
                    picUri,
                    packageName,
                    maxWidth,
                    maxHeight,
                    ThumbnailCallback(
                        context,
                        picUri,
                        imageBean,
                        this,
                        imageView
                    )
                )
                // Returns from displayOnContainer; the picture is loaded later by
                // ThumbnailCallback, not here.
                return
            }

        loadPictureInto(context, recordId, imageView)
    }

    /**
     * 获取文件扩展名作为显示名称。
     */
    private fun getDisplayName(imageBean: FileItem2?): String? {
        // Takes the extension of alias when isAliasDifferent is true and of name otherwise. The
        // result is the text of the video badge.
        if (imageBean == null) return null
        val fileBean = imageBean as RemoteFileBean
        val fileName = if (fileBean.isAliasDifferent()) {
            fileBean.alias
        } else {
            fileBean.name
        }
        return ApkFileUtils.getFileExtension(fileName)
    }

    /**
     * If isError is true, the default icon is used. Compressed files get a per-archive icon from
     * ArchiveIcons, and every other type gets its icon from FileIconUtils.
     */
    private fun resolveIconRes(fileItem: FileItem2, isError: Boolean = false): Int {
        if (isError) return FileIconUtils.iconResOf(FILE_TYPE_DEFAULT)
        val fileType = typeResolver.getFileType(fileItem)
        return if (fileType == FILE_TYPE_COMPRESS) {
            ArchiveIcons.resolveZipIcon(fileItem)
        } else {
            FileIconUtils.iconResOf(fileType)
        }
    }

    /**
     * Returns typeResolver's type as is; isError does not affect the result.
     */
    private fun resolveFileType(fileItem: FileItem2, isError: Boolean = false): Int {
        return typeResolver.getFileType(fileItem)
    }

    /**
     * [ThumbnailCallback] 下载回调实现类。
     *
     * 在远程服务将缩略图下载完成后被调用，
     * 将返回的 URI 写入数据模型并尝试加载图片。
     */
    private class ThumbnailCallback(
        private val context: Context,
        private val uri: Uri,
        private val fileItem: FileItem2,
        private val impl: RemoteFilePreviewImpl,
        private val view: AppCompatImageView
    ) : FilePreviewConsumer {
        /**
         * The view is held so the callback can tell whether the same views are still bound when
         * the push finishes.
         */
        override fun accept(code: Int, picUri: Uri) {
            FileManagerLog.info(TAG, "code: $code")
            context.revokeUriPermission(
                "com.oplus.remotecontrol",
                uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Code 1000 stores picUri on the bean, so later displays skip the push. Any other code
            // puts the current container into its loading state.
            if (code == 1000) {
                (fileItem as RemoteFileBean).uri = picUri
                // If the views were rebound or released since the request, the stored uri is kept
                // but not loaded into a view that is no longer shown.
                if (impl.containerManager?.iconView !== view) return
                impl.loadPictureInto(context, picUri, view)
                return
            }
            val contentRoot = impl.containerManager
            contentRoot?.setLoading(true)
        }

    }

    /**
     * Loads the Uri as a bitmap, fits it with CenterInside and then applies
     * RoundedBorderTransform. Both listener methods return false, so Glide still sets the bitmap,
     * or iconRes on error, on the view.
     */
    private fun loadPictureInto(
        context: Context,
        picUri: Uri,
        imageView: ImageView
    ) {
        FileManagerLog.info(TAG, "displayOnContainer: picUri: $picUri")
        val transform = RoundedBorderTransform(imageView.context)
        Glide.with(context)
            .asBitmap()
            .load(picUri)
            .apply(RequestOptions())
            .transform(CenterInside(), transform)
            .error(iconRes)
            .listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    FileManagerLog.debugWithTag(TAG, "displayOnContainer: onResourceReady")
                    // Ends the loading state and passes the bitmap's size so the badge can be
                    // placed at the image's corner.
                    containerManager?.setLoading(false)
                    addVideoTypeBadge(resource.height, resource.width)
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    FileManagerLog.errorWithTag(TAG, "displayOnContainer: onLoadFailed")
                    // Shows the loading state again. Because this returns false, Glide also shows
                    // the iconRes error drawable.
                    containerManager?.setLoading(true)
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * 释放资源，移除数据观察者，并取消缩略图视图的 Glide 加载任务。
     */
    override fun release() {
        // The observer is removed first so no new displayOnContainer call starts while the views
        // are being torn down.
        previewModel.removeObserver(observer)
        val root = containerManager?.iconView
        root?.let {
            val ctx = it.context
            val found = ctx
            // SafeGlideProvider.get may return null, and then no clear is done.
            SafeGlideProvider.get(found)?.clear(root)
        }
        containerManager = null
    }

    /**
     * 设置底部按钮栏分割线的显隐状态。
     */
    private fun setPreviewVisible(isVisible: Boolean?) {
        FileManagerLog.info(TAG, "isVisible$isVisible")
        // A null value, meaning no container or no scroll view, counts as hidden. INVISIBLE keeps
        // the divider's space in the layout.
        containerManager?.dividerView?.visibility = if (isVisible == true) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    /**
     * 根据文件有效性更新下载按钮可用状态。
     * 非法文件名的文件不允许下载。
     */
    private fun updateEnabledState(
        views: RemotePreviewViews
    ) {
        val fileBean = previewModel.getCurrentFile() ?: return
        // The button is enabled only when EmojiUtils finds no illegal filename character in the
        // name.
        views.actionButton.isEnabled = !EmojiUtils.hasIllegalFileNameChar(fileBean.name)
    }

    /**
     * 在缩略图上叠加视频类型角标。
     *
     * 仅当当前文件为视频时执行，通过 [LayoutInflater] 加载 widget_video_type 布局，
     * 计算边距对齐图片右下角后添加到图片容器中。
     */
    private fun addVideoTypeBadge(height: Int, width: Int) {
        // The file type is checked again on each successful load, so images never get a badge.
        val fileBean = previewModel.getCurrentFile() ?: return
        val isVideo = FILE_TYPE_VIDEO == resolveFileType(fileBean)

        if (isVideo) {
            val context = fragment.context
            if (context != null) {
                // Inflated without a parent, so its ConstraintLayout params are built here by
                // hand.
                val mergeView = LayoutInflater.from(fragment.context)
                    .inflate(R.layout.widget_video_type, null)
                val videoTypeView = mergeView.findViewById<AppCompatTextView>(R.id.videoType)
                videoTypeView.text = getDisplayName(previewModel.getCurrentFile()) ?: ""
                val layout = containerManager?.footerLayout
                val params = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.apply {
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                }
                layout?.let {
                    val endSpace = fragment.resources.getDimensionPixelSize(DimenRes.dimen_8dp)
                    val bottomSpace = fragment.resources.getDimensionPixelSize(DimenRes.dimen_8dp)
                    // (layout.width - width) / 2 is the gap on each side of a centred image of
                    // that width. For example, a 1000 px footer and a 600 px bitmap give 200, plus
                    // the badge width and 8dp.
                    params.marginEnd = (layout.width - width) / 2 + mergeView.width + endSpace
                    params.bottomMargin =
                        (layout.height - height) / 2 + mergeView.height + bottomSpace
                    mergeView.layoutParams = params
                    // Removes the earlier badge, so repeated loads do not stack badges.
                    videoBadgeView?.let { old -> (old.parent as? ViewGroup)?.removeView(old) }
                    layout.addView(mergeView)
                    videoBadgeView = mergeView
                }
            }
        }
    }

    /**
     * 同步滚动显隐。
     */
    private fun syncScrollVisibility() {
        // This is null when there is no container or no scroll view, and setPreviewVisible treats
        // null as hidden.
        val isVisible =
            this@RemoteFilePreviewImpl.containerManager?.scrollView?.isScrollVisible()
        this.setPreviewVisible(isVisible)
    }

    /**
     * 调整下载按钮的底部边距，适配导航栏状态。
     *
     * @param insets 当前窗口内嵌信息
     */
    private fun applyWindowInsets(insets: WindowInsets): WindowInsets {
        // Gesture navigation is treated as having no bottom inset, whatever the navigation-bar
        // inset reports.
        var onlyBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        if (StatusBarUtils.isGestureNavMode()) {
            onlyBottom = 0
        }
        val downloadButton = containerManager?.actionButton
        val layoutParams = downloadButton?.layoutParams as ConstraintLayout.LayoutParams
        val bottomMargin = downloadButton.context.resources.getDimension(
            R.dimen.preview_remote_download_margin_bottom
        )
        // For example, a 48 px navigation bar inset gives the navigation margin, while gesture
        // mode or a 0 inset gives the default margin.
        layoutParams.bottomMargin = if (onlyBottom > 0) {
            downloadButton.context.resources.getDimension(
                R.dimen.preview_remote_download_margin_bottom_navigation
            )
        } else {
            bottomMargin
        }.toInt()
        downloadButton.layoutParams = layoutParams
        // The insets are returned unmodified.
        return insets
    }
}
