/*
 * Drives the document preview. attach asks for loading to be shown and starts observing the view
 * model's file. Each non-null update sets the name, binds the file and loads a document thumbnail
 * through Glide into the preview image. A successful load dismisses loading with false, so the
 * container shows the image. A failed load, or a device without thumbnail support, dismisses
 * loading with true and puts a type icon in the info suite. release removes the observer, resets
 * loading and clears the image request.
 */
package renbetec

import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.thumbnail.ThumbnailManager
import com.velvatra.thumbnail.doc.DocThumbnail
import com.oplus.filemanager.preview.core.PreviewLoadingScheduler
import com.oplus.filemanager.preview.core.PreviewViewModel
import app.filelist.FileItem2
import app.thumbnail2.RoundedBorderTransform
import app.thumbnail2.SafeGlideProvider
import app.thumbnail2.createThumbnailSignature
import app.thumbnail2.hasMediaFlags
import preview.factory.R

/**
 * 文档类型文件预览的 presenter 实现类
 */
internal class RenbeTecImpl(
    private val lifecycleOwner: LifecycleOwner,
    private val previewModel: PreviewViewModel,
) : RenbeTecPresenter {
    private val loadingCallback = LoadingCallback()
    private val observer: Observer<FileItem2> = Observer { onFileUpdated(it) }
    private var container: RenbeTecContainerManager? = null
    /**
     * Prevents the observer from being registered twice when attach is called again. Each attach
     * still swaps in the new container and requests loading.
     */
    private var attached: Boolean = false

    private fun onFileUpdated(file: FileItem2?) {
        if (file != null) {
            displayFile(file)
        }
    }

    private fun displayFile(file: FileItem2) {
        // Updates that arrive while no container is attached are dropped.
        val manager = container ?: return

        manager.getFileInfoSuite().setFileName(file.fileName)
        manager.bindFile(file)
        val view = manager.getPreviewImage()
        // Without document thumbnail support, Glide is skipped and the file-type icon is shown
        // instead.
        if (!ThumbnailManager.isDocThumbnailSupported(view.context)) {
            showFileIcon(file)
            return
        }

        val mask = view.context.let { RoundedBorderTransform(it) }
        // The signature becomes part of Glide's cache key, so a cached bitmap is tied to whatever
        // createThumbnailSignature derives from this file.
        val signature = file.createThumbnailSignature(TAG)
        val options = RequestOptions()
            .signature(signature)
            .transform(mask)
        val docThumbnail = DocThumbnail(
            file.filePath.orEmpty(),
            file.modifiedTime,
            file.fileSize
        )
        // Item 从缩略图库中获取缩略图时，用于区分是哪个 DocFilePreviewImpl 的
        docThumbnail.extraSerializeKey = hashCode()
        FileManagerLog.d(TAG, "displayOnContainer docThumbnail=$docThumbnail")
        val width: Int
        val height: Int
        // Files with media flags are capped at the board dimensions and all others at the paper
        // dimensions; override limits the decoded bitmap to these pixel sizes.
        if (file.hasMediaFlags) {
            width = maxBoardWidth
            height = maxBoardHeight
        } else {
            width = maxPaperWidth
            height = maxPaperHeight
        }
        Glide.with(view.context)
            .asBitmap()
            .load(docThumbnail)
            .apply(options)
            .override(width, height)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    showFileIcon(file)
                    FileManagerLog.d(TAG, "displayOnContainer: onLoadFailed: ${file.hashCode()}")
                    // Returning false lets Glide continue its normal failure handling on the
                    // target after the icon fallback.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    FileManagerLog.d(TAG, "displayOnContainer: onResourceReady: ${file.hashCode()}")
                    // Passes false through the scheduler, and LoadingCallback turns that into
                    // setLoading(false), which reveals the image.
                    hideLoading()
                    return false
                }
            })
            .into(view)
    }

    private fun showFileIcon(file: FileItem2) {
        // The true flag reaches container.setLoading(true) through LoadingCallback.hideLoading,
        // which makes the info suite visible for the icon set below.
        loadingCallback.dismissLoading(true)
        val container = container ?: return
        container.getFileInfoSuite().apply {
            setFileIcon(FileIconUtils.getFileIcon(file.fileType))
        }
    }

    private fun hideLoading() {
        loadingCallback.dismissLoading(false)
    }

    override fun attach(containerManager: RenbeTecContainerManager) {
        this.container = containerManager
        // Loading is requested on every attach, before the duplicate-registration check.
        loadingCallback.requireShowLoading()
        if (attached) {
            return
        }

        attached = true
        previewModel.observeWhenReady(lifecycleOwner, observer)
    }

    override fun release() {
        previewModel.removeObserver(observer)
        loadingCallback.resetLoading()

        container?.run {
            val view = getPreviewImage()
            // If the provider returns null, no Glide request is cleared.
            SafeGlideProvider.get(view.context)?.clear(view)
        }

        // Resetting the flag lets a later attach register the observer again.
        attached = false
    }

    private inner class LoadingCallback : PreviewLoadingScheduler() {
        private val tag = TAG

        override val schedulerName: String
            get() = tag

        /**
         * Custom data that is not a Boolean is ignored; a Boolean is passed straight to
         * setLoading.
         */
        override fun hideLoading(customData: Any?) {
            (customData as? Boolean)?.run {
                container?.setLoading(this)
            }
        }

        /**
         * Null whenever no container is attached.
         */
        override val loadingStartTime: Long?
            get() = container?.timestamp

        /**
         * Showing loading means resetting the container through clearInfo.
         */
        override fun showLoading() {
            container?.clearInfo()
        }
    }

    /**
     * The four pixel sizes are read once from the application resources when the companion is
     * first initialized, and every instance shares them.
     */
    companion object {
        private const val TAG = "DocFilePreviewImpl"

        private val maxPaperWidth: Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(
                R.dimen.preview_doc_paper_max_width
            )

        private val maxPaperHeight: Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(
                R.dimen.preview_doc_paper_max_height
            )

        private val maxBoardWidth: Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(
                R.dimen.preview_doc_board_max_width
            )

        private val maxBoardHeight: Int =
            MyApplication.getAppContext().resources.getDimensionPixelSize(
                R.dimen.preview_doc_board_max_height
            )
    }
}
