/*
 * Document preview fragment. When the base class binds the views, it labels the operations bar
 * with the open action and builds a presenter with a new container over the root view. The
 * presenter is released and dropped when the view is destroyed. Whether a file is previewed here
 * depends on a document-type check.
 */
package renbetec

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.filelist.FileItem2
import app.thumbnail2.FileTypeChecker
import com.velvatra.common.StringRes
import com.oplus.filemanager.preview.core.PreviewBaseFragment
import com.oplus.filemanager.preview.core.PreviewViewModel
import com.oplus.filemanager.preview.widget.PreviewFilePathItem
import preview.factory.R

/**
 * 文档文件预览界面
 */
class RenbeTecFragment : PreviewBaseFragment(R.layout.fragment_preview_doc) {
    private var presenter: RenbeTecPresenter? = null

    override fun bindViews(view: View, viewModel: PreviewViewModel) {
        operationsBar?.initOperations(StringRes.open)
        presenter = createPresenter(view, viewModel)
    }

    /**
     * The presenter receives the view lifecycle owner rather than the fragment. It is attached to
     * its container right away, so a container is already present when the first file update
     * arrives.
     */
    private fun createPresenter(view: View, viewModel: PreviewViewModel): RenbeTecPresenter {
        return RenbeTecPresenter.Factory
            .create(viewLifecycleOwner, viewModel)
            .also {
                it.attach(RenbeTecContainer(view.findViewById(R.id.root_view)))
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing removes the presenter's observer and clears its image request. Setting the
        // field to null lets the next bindViews create a fresh presenter.
        presenter?.release()
        presenter = null
    }

    override fun getViewModelClass(): Class<out PreviewViewModel> {
        return PreviewViewModel::class.java
    }

    override fun getFragment(): Fragment {
        return this
    }

    override val logTag: String
        get() = TAG

    override val operationsBarId: Int
        get() = R.id.preview_operations_bar

    override fun canPreview(context: Context, fileBean: FileItem2): Boolean {
        return FileTypeChecker(context).isDocFile(fileBean, TAG)
    }

    override fun findFilePathItem(view: View): PreviewFilePathItem {
        // prepare is applied to the path item before it is handed back to the base class.
        return view.findViewById<PreviewFilePathItem>(R.id.preview_remote_location_info)
            .also(PreviewFilePathItem::prepare)
    }

    companion object {
        private const val TAG = "RenbeTecFragment"
    }
}
