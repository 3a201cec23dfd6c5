package loader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.filelist.FileItem2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * Loads list thumbnails through Glide: a picture, or a video's first frame, read from the file's
 * uri or path, cropped to the view and rounded by the corner radius.
 */
class ThumbnailLoaderProvider private constructor() {

    companion object {
        private val provider: ThumbnailLoaderProvider by lazy { ThumbnailLoaderProvider() }

        @JvmStatic
        fun get(): ThumbnailLoaderProvider = provider
    }

    /**
     * [width] and [height] size the decoded picture when both are given; otherwise [maxSize]
     * bounds it when it is positive. A file with neither uri nor path loads nothing.
     */
    fun loadThumbnail(
        context: Context,
        file: FileItem2,
        cornerRadius: Int,
        maxSize: Int,
        imageView: ImageView,
        isDriveThumb: Boolean = false,
        width: Int = 0,
        height: Int = 0
    ) {
        val source: Any = file.uri ?: file.path ?: return
        var request = Glide.with(context).load(source).apply(RequestOptions().frame(0L))
        if (width > 0 && height > 0) {
            request = request.override(width, height)
        } else if (maxSize > 0) {
            request = request.override(maxSize)
        }
        request.transform(transformation(cornerRadius)).into(imageView)
    }

    fun loadResource(context: Context, resId: Int, cornerRadius: Int, imageView: ImageView) {
        Glide.with(context).load(resId).transform(transformation(cornerRadius)).into(imageView)
    }

    private fun transformation(cornerRadius: Int): Transformation<Bitmap> =
        if (cornerRadius > 0) MultiTransformation(CenterCrop(), RoundedCorners(cornerRadius)) else CenterCrop()
}
