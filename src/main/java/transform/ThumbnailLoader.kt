package transform

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Loads the picture behind a content URI into an image view, scaled to the view.
 */
object ThumbnailLoader {
    @JvmStatic
    fun loadThumbnail(context: Context, uri: Uri?, imageView: ImageView) {
        Glide.with(context).load(uri).centerCrop().into(imageView)
    }
}
