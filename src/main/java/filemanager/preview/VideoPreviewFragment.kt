/*
 * Shows a video in the preview pane through the hooks PreviewBaseFragment declares. canPreview
 * accepts only files FileTypeChecker takes as video. bindViews builds a VideoFilePreviewImpl bound
 * to the view's lifecycle and attaches a VideoPreviewContainer over the layout's views. The
 * preview lives only as long as the view: onDestroyView releases it and drops the reference.
 */
package filemanager.preview

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.filelist.FileItem2
import app.thumbnail2.FileTypeChecker
import com.oplus.filemanager.preview.core.PreviewBaseFragment
import com.oplus.filemanager.preview.core.PreviewViewModel
import com.oplus.filemanager.preview.video.PreviewModel
import com.oplus.filemanager.preview.video.VideoFilePreviewImpl
import com.oplus.filemanager.preview.widget.PreviewFilePathItem
import previewhost.FilePreview
import preview.factory.R

/**
 * The preview pane's page for a video (PreviewProviderImpl, type 4): plays it with its name, date
 * and size.
 */
class VideoPreviewFragment : PreviewBaseFragment(R.layout.fragment_preview_video) {
    private var filePreview: FilePreview? = null

    override val logTag: String get() = TAG

    override val operationsBarId: Int get() = R.id.preview_operations_bar

    override fun getViewModelClass(): Class<out PreviewViewModel> = PreviewModel::class.java

    override fun canPreview(context: Context, fileBean: FileItem2): Boolean =
        FileTypeChecker(context).isVideoFile(fileBean, TAG)

    /**
     * The location row is reset before it is handed back.
     */
    override fun findFilePathItem(view: View): PreviewFilePathItem =
        view.findViewById<PreviewFilePathItem>(R.id.preview_remote_location_info).also { it.reset() }

    override fun bindViews(view: View, viewModel: PreviewViewModel) {
        // The model is cast to PreviewModel, the class getViewModelClass names.
        filePreview = VideoFilePreviewImpl(requireContext(), viewLifecycleOwner, viewModel as PreviewModel)
            .also { it.attach(VideoPreviewContainer(view)) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference after release keeps a second onDestroyView from releasing it
        // again and lets a later bindViews create a fresh preview.
        filePreview?.release()
        filePreview = null
    }

    override fun getFragment(): Fragment = this

    companion object {
        private const val TAG = "VideoPreviewFragment"
    }
}
