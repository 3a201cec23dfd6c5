/*
 * Chooses how a file entry's icon or thumbnail reaches an ImageView. displayThumbnail branches on
 * the item's fileType, and for one type on the MIME type of its path. It then hands the work to
 * Glide, to ThumbnailLoaderProvider or to ApplicationInfoLoader through loadApplicationIcon, or it
 * sets a static FileIconUtils drawable directly. loadGlideModel builds the signed, cropped Glide
 * request for audio and document models. When a load fails, both it and the application-icon
 * callbacks resize a FileThumbView through FileImageVHUtils. The view's plain tag, its
 * glide_tag_id tag and its glide_fail_tag_id tag carry state from a call to its later callbacks,
 * and displayThumbnail resets the first two on entry.
 */
package com.velvatra.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.thumbnail.ApplicationInfoFetcher
import app.thumbnail.ApplicationInfoLoader
import app.thumbnail.BitmapCallback
import app.thumbnail.DetailCallback
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import color.ColorUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.velvatra.common.ColorRes
import com.velvatra.common.DimenRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.view.FileThumbView
import com.velvatra.thumbnail.FileThumbnailSignature
import com.velvatra.thumbnail.ThumbnailManager
import com.velvatra.thumbnail.audio.AudioThumbnailNew
import com.velvatra.thumbnail.audio.AudioThumbnailResult
import com.velvatra.thumbnail.audio.AudioThumbnailTransformation
import com.velvatra.thumbnail.doc.DocThumbnail
import app.filelist.FileItem2
import app.filelist.HighLightFileItem
import app.filelist.RemoteFileBean
import loader.ThumbnailLoaderProvider
import com.velvatra.common.R
import transform.RoundedCornersTransformation

/**
 * @description：文件图片显示工具类
 */
class FileImageLoader {
    /**
     * Holds the shared instance and pixel sizes read from app resources. The non-lazy sizes are
     * read when the companion is first initialized, so the context from MyApplication must be
     * available by then.
     */
    companion object {
        private const val TAG = "FileImageLoader"

        /**
         * Renames the Java getter of this property to sharedInstance. Without it, the getter would
         * clash on the JVM with the explicit getInstance() below, since both would be
         * getInstance() on the companion.
         */
        @get:JvmName("sharedInstance")
        val instance: FileImageLoader by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            FileImageLoader()
        }

        @JvmStatic
        fun getInstance(): FileImageLoader = instance

        /**
         * Holds the grid document sizes as width/height pairs, the normal pair first and then the
         * _s pair. All four are read on first access rather than when the companion is
         * initialized.
         */
        private val docGridSizes: IntArray by lazy {
            intArrayOf(
                MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_doc_grid_size_width),
                MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_doc_grid_size_height),
                MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_doc_grid_size_width_s),
                MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_doc_grid_size_height_s)
            )
        }

        /**
         * These are the override sizes that displayThumbnail passes to loadGlideModel for
         * DocThumbnail requests. fileType 8388608 or 16777216 uses the ppt pair, and every other
         * document type uses the other pair.
         */
        private val pptThumbWidth = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_ppt_thumb_width)
        val pptThumbHeight = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_ppt_thumb_height)
        private val otherThumbWidth = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_other_thumb_width)
        val otherThumbHeight = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_other_thumb_height)
        /**
         * These are the fixed decode sizes for RemoteFileBean thumbnails. They are read through
         * getAppContext() rather than getContext().
         */
        private val remoteThumbWidth = MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.file_remote_thumb_width)
        private val remoteThumbHeight = MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.file_remote_thumb_height)

        /**
         * 是否支持doc文件缩略图加载
         */
        fun isDocThumbnailSupported(context: Context): Boolean {
            // displayThumbnail makes the same ThumbnailManager check itself when isDocShowThumb is
            // true.
            return ThumbnailManager.isDocThumbnailSupported(context)
        }
    }

    /**
     * Cancels any Glide request on the view and releases what it holds. It does nothing if the
     * context is reported destroyed, because Glide.with refuses a destroyed activity. It also does
     * nothing if the view is an ImageView with no drawable, since nothing is shown to clear. Views
     * that are not ImageViews always reach Glide.
     */
    fun clearImage(mContext: Context, view: View) {
        if (AndroidCompatUtils.isContextDestroyed(mContext)) {
            return
        }
        if (view is ImageView) {
            val imageView = view as ImageView
            if (imageView.drawable == null) {
                return
            }
        }
        Glide.with(mContext).clear(view)
    }

    /**
     * 通过应用信息加载器加载图标
     */
    private fun loadWithCallback(baseFileBean: FileItem2,
                         imageView: ImageView,
                         bitmapCallback: BitmapCallback,
                         detailCallback: DetailCallback?) {
        // A new ApplicationInfoFetcher is made for each call and bundles the view's context with
        // both callbacks. Results come back through bitmapCallback together with a string tag.
        ApplicationInfoLoader.getInstance().loadThumbnail(baseFileBean, imageView,
            ApplicationInfoFetcher(imageView.context, bitmapCallback, detailCallback))
    }

    /**
     * 显示apk缩略图并携带detailCallback回调
     * @param baseFileBean
     * @param imageView
     */
    fun loadApplicationIcon(
        baseFileBean: FileItem2, imageView: ImageView,
        detailCallback: DetailCallback?, isGrid: Boolean = false) {
        // Each callback compares its tag with imageView.tag read as a String. When a recycled view
        // has been bound to another item, the two differ and the result is only logged, not
        // applied. displayThumbnail sets imageView.tag to null before routing here, so a match is
        // possible only if the tag is set again after that reset.
        loadWithCallback(baseFileBean, imageView, object : BitmapCallback {
            override fun onError(tag: String, errorMsg: String) {
                FileManagerLog.debugWithTag(TAG, "displayApplicationWithDetail onLoadFail tag $tag, errorMsg $errorMsg")
                if (tag == imageView.tag as? String) {
                    val fileThumbView: FileThumbView? = imageView as? FileThumbView
                    if (fileThumbView != null) {
                        // Builds a throwaway FileItem2 carrying only the path and fileType 1. This
                        // makes FileImageVHUtils size the view as it does for that type while the
                        // fallback icon is shown.
                        val sizeItem: FileItem2 = FileItem2()
                        sizeItem.path = baseFileBean.path
                        sizeItem.fileType = 1
                        if (isGrid) {
                            FileImageVHUtils.updateFileGridImgSize(fileThumbView.context,
                                fileThumbView, sizeItem)
                            val layoutParams: ViewGroup.LayoutParams? = fileThumbView.layoutParams
                            val gridLayoutParams: ViewGroup.MarginLayoutParams? =
                                layoutParams as? ViewGroup.MarginLayoutParams
                            // In grid mode only, the bottom margin is set from
                            // file_grid_icon_margin_bottom after the resize. If the layout params
                            // are not MarginLayoutParams, the ?. skips this step.
                            gridLayoutParams?.bottomMargin = MyApplication.getAppContext().
                            resources.getDimensionPixelSize(
                                DimenRes.file_grid_icon_margin_bottom)
                        } else {
                            FileImageVHUtils.updateFileListImgSize(fileThumbView.context,
                                fileThumbView, sizeItem)
                        }
                    }
                    // The fallback is FileIconUtils' drawable for type 64, the same type
                    // displayThumbnail routes into this method. The background is then cleared so
                    // no placeholder colour shows around the icon.
                    imageView.setImageDrawable(
                        FileIconUtils.getDrawable(imageView.context, 64, isGrid))
                    imageView.setBackgroundResource(ColorRes.color_transparent)
                } else {
                    FileManagerLog.debugWithTag(TAG, "onLoadFail has tag not equals viewTag")
                }
            }

            override fun onBitmapLoaded(tag: String, bitmap: Bitmap) {
                FileManagerLog.debugWithTag(TAG, "displayApplicationWithDetail onLoadFail tag $tag, bitmap $bitmap")
                if (tag == imageView.tag as? String) {
                    // A matching tag shows the bitmap as is, with no crop or corner transform.
                    imageView.setImageBitmap(bitmap)
                    imageView.setBackgroundResource(ColorRes.color_transparent)
                } else {
                    FileManagerLog.debugWithTag(TAG, "onLoadSuccess has tag not equals viewTag")
                }

            }
        }, detailCallback)
    }

    /**
     * Forwards to displayThumbnail with isDocShowThumb false, so document types always get a
     * static icon through this entry point. supportLrm and isDriveThumb keep their defaults.
     */
    fun loadThumbnail(
        baseFileBean: FileItem2,
        imageView: ImageView,
        maxSize: Int = 0,
        cornerRadius: Int = 0,
        viewMode: Int = 0,
        thumbWidth: Int = 0,
        thumbHeight: Int = 0,
    ) {
        displayThumbnail(
            baseFileBean,
            imageView,
            maxSize,
            cornerRadius,
            viewMode,
            false,
            thumbWidth = thumbWidth,
            thumbHeight = thumbHeight
        )
    }

    /**
     * 根据文件信息加载缩略图
     * @param baseFileBean 文件bean
     * @param imageView 图片控件
     * @param viewMode 列表或网格类型，0为列表1为网格
     */
    /** The thumbnail of [baseFileBean] in a list, as [loadThumbnail] loads it. */
    fun loadFileThumbnail(baseFileBean: FileItem2, imageView: ImageView, maxSize: Int = 0, cornerRadius: Int = 0) =
        loadThumbnail(baseFileBean, imageView, maxSize, cornerRadius)

    /**
     * Routes by fileType, tested in this order: 4 or 16, then 64, then 1610612736, then 128, then
     * FileTypeHelper's audio, document, 1536 and special checks, and finally every other type.
     * maxSize is forwarded only to ThumbnailLoaderProvider, and thumbWidth/thumbHeight only on the
     * local 4/16 path. For example, a RemoteFileBean of type 16 with cornerRadius 8 is decoded at
     * remoteThumbWidth by remoteThumbHeight, then CenterCrop and RoundedCorners(8) are applied.
     */
    fun displayThumbnail(
        baseFileBean: FileItem2,
        imageView: ImageView,
        maxSize: Int = 0,
        cornerRadius: Int = 0,
        viewMode: Int = 0,
        isDocShowThumb: Boolean = false,
        supportLrm: Boolean = false,
        thumbWidth: Int = 0,
        isDriveThumb: Boolean = false,
        thumbHeight: Int = 0
    ) {
        val context = imageView.context
        val isGrid = viewMode == 1
        // Both tags are reset before any load starts. The plain tag is what loadApplicationIcon's
        // callbacks compare against, and glide_tag_id is set to the empty string.
        imageView.tag = null
        imageView.setTag(ViewIdResIds.glide_tag_id, "")
        // An audio cover insets the view with padding. List holders such as
        // FileBrowserListViewHolder set their own padding before this call, which a reset here
        // would wipe; grid holders set none, so a reused grid view is reset here.
        if (isGrid) {
            imageView.setPadding(0, 0, 0, 0)
        }

        // Local files of these two types go to ThumbnailLoaderProvider with the requested thumb
        // size. Remote ones go straight to Glide, which takes the RemoteFileBean itself as the
        // model.
        if (baseFileBean.fileType == 4 || baseFileBean.fileType == 16) {
            if (baseFileBean is RemoteFileBean) {
                // getIconSizeForType supplies the error resource: the value for 4 by default, or
                // the value for 16 when the item is of type 16. It is passed to Glide's error() as
                // a resource id.
                val defResId: Int = FileIconUtils.getIconSizeForType(4)
                val tag: Int =
                    if (baseFileBean.fileType == 16)
                        FileIconUtils.getIconSizeForType(16) else defResId
                // CenterCrop runs first, so the corners are rounded on the already cropped bitmap.
                // With a cornerRadius of 0 or less, the image is only cropped.
                val transformation: Transformation<Bitmap> = if (cornerRadius > 0) {
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(cornerRadius)
                    )
                } else {
                    CenterCrop()
                }
                // frame(0L) asks Glide for the frame at time zero when the source decodes as
                // video. override fixes the decode size whatever size the view measures.
                Glide.with(context).asBitmap()
                    .load(baseFileBean).override(remoteThumbWidth, remoteThumbHeight)
                    .error(tag).transform(transformation).apply(RequestOptions().frame(0L))
                    .into(imageView)
            } else {
                ThumbnailLoaderProvider.get().loadThumbnail(
                    context, baseFileBean, cornerRadius, maxSize, imageView,
                    false, thumbWidth, thumbHeight)
            }
        } else if (baseFileBean.fileType == 64) {
            // No detail callback is passed, so only the icon bitmap or its fallback is handled.
            loadApplicationIcon(baseFileBean, imageView, null, isGrid)
        } else if (baseFileBean.fileType == 1610612736) {
            // A null path leaves the view's drawable and background as they were. Only the tags
            // reset above change.
            val path: String? = baseFileBean.path
            if (path != null) {
                val mimeType: String? = FileTypeHelper.getMimeType(path)
                if (!TextUtils.isEmpty(mimeType)) {
                    // Video and image MIME types get a real thumbnail. The return skips the
                    // transparent background set at the end of this branch.
                    if (mimeType!!.startsWith("video/")) {
                        ThumbnailLoaderProvider.get().loadThumbnail(
                            context, baseFileBean, cornerRadius, maxSize, imageView)
                        return
                    } else if (mimeType.startsWith("image/")) {
                        ThumbnailLoaderProvider.get().loadThumbnail(
                            context, baseFileBean, cornerRadius, maxSize, imageView)
                        return
                    }
                }
                // A MIME type such as audio/mpeg fails both checks above and reaches this test,
                // which gives it the type-8 icon. Any other MIME type, or none at all, gets the
                // icon for 1610612736 itself.
                if (!TextUtils.isEmpty(mimeType)) {
                    if (mimeType!!.startsWith("audio/")) {
                        imageView.setImageDrawable(
                            FileIconUtils.getDrawable(context,
                                8, isGrid)
                        )
                    } else {
                        imageView.setImageDrawable(
                            FileIconUtils.getDrawable(context,
                                1610612736, isGrid)
                        )
                    }
                } else {
                    imageView.setImageDrawable(
                        FileIconUtils.getDrawable(context,
                            1610612736, isGrid)
                    )
                }
                imageView.setBackgroundResource(ColorRes.color_transparent)
            }
        } else if (baseFileBean.fileType == 128) {
            // The name used for the type lookup is displayName when it is non-empty, otherwise the
            // path. FileTypeHelper.getFileType maps it to the type whose icon is drawn.
            val name: String? = baseFileBean.displayName.takeIf {
                !it.isNullOrEmpty()
            } ?: baseFileBean.path
            val categoryFilter = FileTypeHelper
            val drawableId: Int = categoryFilter.getFileType(name)
            imageView.setImageDrawable(FileIconUtils.getDrawable(context, drawableId,
                isGrid))
            imageView.setBackgroundResource(ColorRes.color_transparent)
        } else {
            val categoryFilter = FileTypeHelper
            // The audio model is keyed by path, modified time and size. A null path becomes the
            // empty string.
            if (categoryFilter.isAudioType(baseFileBean.fileType)) {
                // for audio
                val model: AudioThumbnailNew = AudioThumbnailNew(
                    baseFileBean.path ?: "", baseFileBean.modifiedTime, baseFileBean.size)
                val placeholder: Int = if (viewMode == 0)
                    DrawableResIds.ic_file_audio else
                    DrawableResIds.ic_file_audio
                // Because an explicit error id is passed, loadGlideModel neither reads nor writes
                // glide_fail_tag_id for audio.
                val error: Int = DrawableResIds.ic_file_audio
                loadGlideModel(baseFileBean, model, imageView, cornerRadius,
                    placeholder, error, isGrid = isGrid)
            } else if (categoryFilter.isDocType(baseFileBean.fileType)) {
                // Stays false unless thumbnails were both requested and supported. Only in that
                // case is the static icon below skipped.
                var isLoaded = false
                if (isDocShowThumb) {
                    val isSupported = ThumbnailManager.isDocThumbnailSupported(context)
                    if (isSupported) {
                        isLoaded = true
                        val model = DocThumbnail(baseFileBean.path ?: "",
                            baseFileBean.modifiedTime, baseFileBean.size)
                        // The same id serves as both placeholder and error, so this path never
                        // touches glide_fail_tag_id either.
                        val placeholder = FileIconUtils.getIconSizeForType(baseFileBean.fileType)
                        if (baseFileBean.fileType == 8388608
                            || baseFileBean.fileType == 16777216) {
                            loadGlideModel(baseFileBean, model, imageView, cornerRadius,
                                placeholder, placeholder, pptThumbWidth, pptThumbHeight,
                                isGrid = isGrid)
                        } else {
                            loadGlideModel(baseFileBean,
                                model, imageView, cornerRadius,
                                placeholder,
                                placeholder, otherThumbWidth, otherThumbHeight, isGrid)
                        }
                    }
                }
                if (!isLoaded) {
                    imageView.setImageDrawable(
                        FileIconUtils.getDrawable(context, baseFileBean.fileType, isGrid))
                    imageView.setBackgroundResource(ColorRes.color_transparent)
                }
            } else if (baseFileBean.fileType == 1536) {
                // Type 1536 shows a bundled card-case drawable, the grid or the list variant,
                // through ThumbnailLoaderProvider with the given corner radius.
                if (isGrid) {
                    ThumbnailLoaderProvider.get().loadResource(context,
                        DrawableResIds.grid_album_set_card_case, cornerRadius, imageView)
                } else {
                    ThumbnailLoaderProvider.get().loadResource(context,
                        DrawableResIds.file_album_set_card_case, cornerRadius, imageView)
                }
            } else if (categoryFilter.isSpecialType(baseFileBean.fileType)) {
                // Special types take their drawable from FileTypeHelper, and isGrid has no effect
                // on which one is chosen.
                imageView.setImageDrawable(categoryFilter.getSpecialDrawable(baseFileBean.fileType))
                imageView.setBackgroundResource(ColorRes.color_transparent)
            } else {
                // The icon drawable goes through Glide instead of being set directly, so Glide's
                // target owns the view and drops any earlier request on it. If the load fails, the
                // listener puts the same drawable on the view. Returning false from both callbacks
                // lets Glide carry on with its own handling.
                val drawable: Drawable? = FileIconUtils.getDrawable(context,
                    baseFileBean.fileType, isGrid)
                Glide.with(context).load(drawable).listener(
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?,
                                                  target: Target<Drawable>,
                                                  isFirstResource: Boolean): Boolean {
                            imageView.setImageDrawable(drawable)
                            return false
                        }

                        override fun onResourceReady(resource: Drawable,
                                                     model: Any,
                                                     target: Target<Drawable>?,
                                                     dataSource: DataSource,
                                                     isFirstResource: Boolean): Boolean {
                            return false
                        }

                    }).into(imageView)
                imageView.setBackgroundResource(ColorRes.color_transparent)
            }
        }
    }

    /**
     * 加载缩略图到ImageView
     * @param baseFileBean
     * @param thumbnail
     * @param imageView
     * @param cornerRadius
     * @param placeholder
     * @param error
     */
    private fun loadGlideModel(
        baseFileBean: FileItem2,
        thumbnail: Any,
        imageView: ImageView,
        cornerRadius: Int,
        placeholder: Int,
        error: Int = -1,
        overrideWidth: Int = -1,
        overrideHeight: Int = -1,
        isGrid: Boolean = false
    ) {
        // Audio keys get an "audio:" prefix, so an audio cover never shares a signature with a
        // non-audio thumbnail of the same path, time and size. A null path becomes the empty
        // string for non-audio models.
        val type = if (thumbnail is AudioThumbnailNew) {
            "audio:" + baseFileBean.path
        } else {
            baseFileBean.path.orEmpty()
        }

        // Glide treats requests with different signatures as different cache keys. The key here
        // combines the path key, modifiedTime and size.
        val signature = FileThumbnailSignature(type, baseFileBean.modifiedTime, baseFileBean.size)
        var requestOptions: RequestOptions = RequestOptions.signatureOf(signature)
        var transform: Transformation<Bitmap> = CenterCrop()
        if (cornerRadius > 0) {
            transform = MultiTransformation(CenterCrop(), RoundedCorners(cornerRadius))
        }
        requestOptions = requestOptions.transform(transform)
        // With error -1, the failure resource is the id remembered in glide_fail_tag_id from an
        // earlier failure on this view, or -1 when none is stored. For example, a document load
        // that failed stores its placeholder there, and a later call on the same view with error
        // -1 uses it as the error resource.
        val errorId: Int = if (error != -1) {
            error
        } else {
            imageView.getTag(ViewIdResIds.glide_fail_tag_id) as? Int ?: -1
        }
        if (thumbnail is AudioThumbnailNew) {
            // The crop/round transform is wrapped in AudioThumbnailTransformation and registered
            // for AudioThumbnailResult, because a plain Bitmap transform is not applied to that
            // resource class.
            val options = requestOptions.transform(AudioThumbnailResult::class.java, AudioThumbnailTransformation(transform))
            // The result is a custom class and not something the view can show directly, so a
            // CustomViewTarget unpacks it by hand.
            Glide.with(imageView.context)
                .`as`(AudioThumbnailResult::class.java)
                .load(thumbnail)
                .apply(options)
                .override(overrideWidth, overrideHeight)
                .error(errorId)
                .placeholder(placeholder)
                .into(object : CustomViewTarget<ImageView, AudioThumbnailResult>(imageView) {
                    override fun onResourceReady(
                        resource: AudioThumbnailResult,
                        transition: Transition<in AudioThumbnailResult>?
                    ) {
                        FileManagerLog.debugWithTag(
                            TAG,
                            "load audio for " + baseFileBean.path + ": bitmap is " + resource.mBitmap
                        )
                        // A result without a bitmap shows the placeholder. A cover gets padding
                        // from file_list_image_padding, which stays on the view until a caller
                        // resets it.
                        if (resource.mBitmap != null) {
                            val padding =
                                (MyApplication.getContext().resources.getDimension(
                                    DimenRes.file_list_image_padding
                                ) as Float).toInt()
                            imageView.setPadding(padding, padding, padding, padding)
                            imageView.setImageBitmap(resource.mBitmap)
                        } else {
                            imageView.setImageResource(placeholder)
                        }
                        // On success the remembered failure id is cleared to -1, but only when no
                        // explicit error was given, so later calls stop using a stale error
                        // resource.
                        if (error == -1) {
                            imageView.setTag(ViewIdResIds.glide_fail_tag_id, -1)
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        imageView.setImageResource(placeholder)
                        if (error == -1) {
                            imageView.setTag(ViewIdResIds.glide_fail_tag_id, placeholder)
                        }
                    }

                    // Nothing is done when Glide clears this target, so the last image remains
                    // until another load replaces it.
                    override fun onResourceCleared(placeholder: Drawable?) {
                    }
                })
        } else if (thumbnail is DocThumbnail) {
            FileManagerLog.debugWithTag(TAG, "displayThumbnail width = $overrideWidth height = $overrideHeight")
            // The corner transformation is built from cornerRadius, the RTL flag, four true flags,
            // the divider_stroke_width dimension and the theme's couiColorDivider colour.
            val radius: Float = MyApplication.getAppContext().resources.getDimension(
                DimenRes.divider_stroke_width)
            val color: Int = ColorUtils.getColor(imageView.context,
                R.attr.couiColorDivider)
            val rc: RoundedCornersTransformation = RoundedCornersTransformation(cornerRadius.toFloat(),
                CommonUtils.isRtl(), true,
                true, true, true, radius, color)
            // Both listener callbacks return false, so Glide still applies the loaded bitmap, or
            // the error drawable, to the view after they run.
            Glide.with(imageView.context).asBitmap().load(thumbnail).apply(requestOptions).override(
                overrideWidth, overrideHeight).transform(rc).error(errorId).placeholder(placeholder).addListener(object : RequestListener<Bitmap?> {
                    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        if (error == -1) {
                            imageView.setTag(ViewIdResIds.glide_fail_tag_id, -1)
                        }
                        FileManagerLog.debugWithTag(TAG, "DocThumbnail onResourceReady mUri:" + thumbnail.uri)
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean): Boolean {
                        if (error == -1) {
                            imageView.setTag(ViewIdResIds.glide_fail_tag_id, placeholder)
                        }
                        FileManagerLog.debugWithTag(TAG, "DocThumbnail onLoadFailed mUri:" + thumbnail.uri)
                        // On failure a FileThumbView is resized for the item's own type. A
                        // HighLightFileItem also sets category 107 on the sizing item, so
                        // FileImageVHUtils can size it differently.
                        val fileThumbView: FileThumbView? = imageView as? FileThumbView
                        if (fileThumbView != null) {
                            val sizeItem: FileItem2 = FileItem2()
                            sizeItem.path = baseFileBean.path
                            sizeItem.fileType = baseFileBean.fileType
                            if (baseFileBean is HighLightFileItem) {
                                sizeItem.category = 107
                            }
                            if (isGrid) {
                                FileImageVHUtils.updateFileGridImgSize(
                                    fileThumbView.context, fileThumbView, sizeItem
                                )
                            } else {
                                FileImageVHUtils.updateFileListImgSize(
                                    fileThumbView.context, fileThumbView, sizeItem
                                )
                            }
                        }
                        return false
                    }
                }).into(imageView)
        }
        // This runs as soon as the request is issued, before either callback fires, and applies to
        // both model kinds.
        imageView.setBackgroundResource(ColorRes.color_transparent)
    }

    /**
     * 暂停Glide加载
     */
    fun pauseRequests(fragment: Fragment) {
        // Glide.with on a fragment can throw, for example when the fragment is not attached. The
        // exception is logged and not rethrown, so a caller in a lifecycle or scroll callback does
        // not crash.
        try {
            Glide.with(fragment).pauseRequests()
        } catch (e: Exception) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "pauseRequests", e)
        }
    }

    /**
     * 恢复Glide加载
     */
    fun resumeRequests(fragment: Fragment) {
        // Resumes requests for this fragment that pauseRequests stopped. Failures are logged and
        // swallowed in the same way.
        try {
            Glide.with(fragment).resumeRequests()
        } catch (e: Exception) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "resumeRequests", e)
        }
    }
}
