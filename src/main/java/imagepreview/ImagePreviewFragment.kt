/*
 * Shows an image in the preview pane, reusing UnknownPreviewFragment's page and its
 * FileInfoContainer. canPreview accepts only files FileTypeChecker takes as images. showFile fills
 * in the file's info and loads the picture with Glide.
 */
package imagepreview

import android.content.Context
import android.view.View
import android.widget.ImageView
import app.filelist.FileItem2
import app.thumbnail2.FileTypeChecker
import app.thumbnail2.createThumbnailSignature
import app.thumbnail2.getUri
import com.bumptech.glide.Glide
import defaultpreview.FileInfoContainer
import defaultpreview.UnknownPreviewFragment
import preview.factory.R

/**
 * The preview pane's page for an image (PreviewProviderImpl, type 2): the picture with its name,
 * date and size.
 */
class ImagePreviewFragment : UnknownPreviewFragment() {

    override val logTag: String get() = TAG

    override fun canPreview(context: Context, fileBean: FileItem2): Boolean =
        FileTypeChecker(context).isImageFile(fileBean, TAG)

    override fun showFile(container: FileInfoContainer, file: FileItem2) {
        // Without a view, nothing is shown.
        val imageView = view?.findViewById<ImageView>(R.id.preview_image_view) ?: return
        container.setLoading(false)
        container.bindFile(file)
        imageView.visibility = View.VISIBLE
        // Glide caches by the file's uri together with this signature, so a cached picture is
        // reused only while the signature matches.
        Glide.with(this)
            .load(file.getUri())
            .signature(file.createThumbnailSignature(TAG))
            .into(imageView)
    }

    companion object {
        private const val TAG = "ImagePreviewFragment"
    }
}
