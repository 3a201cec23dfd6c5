/*
 * Previews archive files inside the shared preview base fragment. It accepts a file only when
 * FileTypeChecker reports an archive, and it passes the file to ArchivePreviewViewModel through
 * the hosting BaseVMActivity. When views are bound, it builds an ArchivePreviewContainer plus a
 * PreviewBarBinder. The binder is held until onDestroyView, which releases and clears it so its
 * observer does not outlive the view. Back presses go to the nested view model, and operations go
 * to ArchiveOperationsController.
 */
package archive.preview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.filelist.FileItem2
import app.thumbnail2.FileTypeChecker
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.preview.archive.ArchiveOperationsController
import com.oplus.filemanager.preview.core.PreviewBaseFragment
import com.oplus.filemanager.preview.core.PreviewOperationsController
import com.oplus.filemanager.preview.core.PreviewViewModel
import com.oplus.filemanager.preview.widget.PreviewFilePathItem
import preview.factory.R

class ArchivePreviewFragment : PreviewBaseFragment(R.layout.fragmen_preview_archive) {

    companion object {
    }

    private val tag: String = "ArchivePreviewFragment"
    private var filePreview: PreviewBarBinder? = null
    override fun onDestroyView() {
        super.onDestroyView()
        // Released after the base teardown; clearing the field makes a later destroy skip the
        // release.
        filePreview?.release()
        filePreview = null
    }

    override fun pressBack(): Boolean {
        // Returns false when no view model is set or its inner view model is null, so the back
        // press is not consumed.
        return (viewModel as ArchivePreviewViewModel?)?.viewModel?.handleBackPress() ?: false
    }

    override val logTag: String get() = tag
    override val openMenuResId: Int get() = StringRes.unzip

    override val operationsBarId: Int get() = R.id.preview_operations_bar

    override fun getViewModelClass(): Class<out PreviewViewModel> = ArchivePreviewViewModel::class.java

    override fun canPreview(
        context: Context,
        fileBean: FileItem2
    ): Boolean {
        return FileTypeChecker(context).isArchiveFile(fileBean, tag)
    }

    override fun findFilePathItem(view: View): PreviewFilePathItem {
        val pathItem: PreviewFilePathItem =
            view.findViewById(R.id.preview_remote_location_info)
        pathItem.reset()
        return pathItem
    }

    override fun createOperationsController(viewModel: PreviewViewModel): PreviewOperationsController {
        return ArchiveOperationsController(this, viewModel, pathsByKey)
    }

    override fun getFragment(): Fragment = this

    override fun onConfigListChanged(configList: Collection<*>) {
        // Stops silently if the view is already gone or the card's layout params are not
        // ConstraintLayout params.
        val cardView = view?.findViewById<ViewGroup>(R.id.preview_archive_card) ?: return
        val lp = cardView.layoutParams as? ConstraintLayout.LayoutParams ?: return
        val maxWidth = requireContext().resources.getDimensionPixelOffset(R.dimen.preview_archive_max_width)
        // Caps the card width with the dimension, whatever the new config list holds.
        lp.matchConstraintMaxWidth = maxWidth
        cardView.layoutParams = lp
    }

    override fun bindViews(
        view: View,
        viewModel: PreviewViewModel
    ) {
        // The cast relies on the view model being the class that getViewModelClass names.
        bindView(view, viewModel as ArchivePreviewViewModel)
    }

    override fun loadFileIntoViewModel(viewModel: PreviewViewModel, fileBean: FileItem2) {
        putPreviewFileToViewModel(viewModel as ArchivePreviewViewModel, fileBean)
    }

    fun bindView(rootView: View, viewModel: ArchivePreviewViewModel) {
        filePreview = createFilePreview(rootView, viewModel)
    }

    fun createFilePreview(rootView: View, viewModel: ArchivePreviewViewModel):PreviewBarBinder {
        val container = ArchivePreviewContainer(this, viewModel, rootView)
        val preview = PreviewBarBinder.create(viewLifecycleOwner, viewModel)
        // The bar is bound before setListener starts observing, because handlePreviewData reads it
        // to set the action and a null bar skips that step.
        preview.bindOperationsBar(operationsBar)
        preview.setListener(container)
        return preview
    }

    fun putPreviewFileToViewModel(
        viewModel: ArchivePreviewViewModel,
        fileBean: FileItem2
    ) {
        val baseVMActivity = activity as? BaseVMActivity
        if (baseVMActivity != null) {
            viewModel.putPreviewFile(baseVMActivity, fileBean)
        } else {
            FileManagerLog.errorWithTag(tag, "putPreviewFileToViewModel: ERROR! activity is not BaseVMActivity")
        }
    }
}
