/*
 * Shows files that no other preview page handles. When the view model is ready, it fills the icon
 * panel with the file's icon and name, shows that panel, and binds the name, date and size views.
 * There is no picture, so the panel always stays visible.
 */
package defaultpreview

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.filelist.FileItem2
import com.oplus.filemanager.preview.core.PreviewBaseFragment
import com.oplus.filemanager.preview.core.PreviewViewModel
import com.oplus.filemanager.preview.widget.PreviewFilePathItem
import com.velvatra.common.utils.FileIconUtils
import preview.factory.R

/**
 * The preview pane's page for a file no other page previews (PreviewProviderImpl, type 1 and any
 * unknown type): its icon, name, date and size.
 */
open class UnknownPreviewFragment : PreviewBaseFragment(R.layout.fragment_preview_file) {

    override val logTag: String get() = TAG

    override val operationsBarId: Int get() = R.id.preview_operations_bar

    override fun getViewModelClass(): Class<out PreviewViewModel> = PreviewViewModel::class.java

    /**
     * Accepts every file, so this page can serve as the fallback.
     */
    override fun canPreview(context: Context, fileBean: FileItem2): Boolean = true

    override fun findFilePathItem(view: View): PreviewFilePathItem =
        view.findViewById<PreviewFilePathItem>(R.id.preview_remote_location_info).also { it.reset() }

    override fun bindViews(view: View, viewModel: PreviewViewModel) {
        val container = FileInfoContainer(view)
        // Tied to the view's lifecycle, so updates stop when the view is destroyed.
        viewModel.observeWhenReady(viewLifecycleOwner) { file -> showFile(container, file) }
    }

    /** Shows [file]'s icon, name, date and size. */
    protected open fun showFile(container: FileInfoContainer, file: FileItem2) {
        container.loadingState.apply {
            setFileIcon(FileIconUtils.getFileIcon(file.fileType))
            setFileName(file.name)
            setFilePathVisible(false)
        }
        // The icon and name are set before the panel is made visible; true keeps the panel
        // showing, since there is no picture.
        container.setLoading(true)
        container.bindFile(file)
    }

    override fun getFragment(): Fragment = this

    companion object {
        private const val TAG = "UnknownPreviewFragment"
    }
}
