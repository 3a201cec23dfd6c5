/*
 * Hosts the selection heap-up screen as a FileListView: it takes file selections, forwards them to
 * a SelectionHeapUpViewModel and, once its view exists, creates a SelectionHeapUp presenter bound
 * to a SelectionHeapUpContainerImpl over the layout's root. A selection that arrives before
 * onViewCreated is held in pendingSelection and applied there. The presenter lives only as long as
 * the view and is released in onDestroyView, while scanning stops in onDetach.
 */
package app.selection.heapup

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.fileop.FileListView
import app.filelist.FileItem2
import app.screen.fold.ConfigEvent
import com.oplus.filemanager.preview.factory.R

class SelectionHeapUpFragment : Fragment(R.layout.fragment_selection_heap_up), FileListView {

    /**
     * Null until onViewCreated; while null, showFiles buffers into pendingSelection.
     */
    private var viewModel: SelectionHeapUpViewModel? = null

    private var presenter: SelectionHeapUp? = null

    /**
     * Latest selection received before the view model existed; a newer call overwrites it, and
     * onViewCreated consumes it.
     */
    private var pendingSelection: List<FileItem2>? = null

    private val self = this as Fragment

    override fun getFragment() = self

    override fun showFiles(selection: List<FileItem2>) {
        // Copied so that later changes to the caller's list do not reach the view model.
        val selected = selection.toList()
        val viewModelInitialized = viewModel
        if (viewModelInitialized == null) {
            pendingSelection = selected
        } else {
            // The selection is dropped when the fragment has no context.
            val context = context ?: return
            viewModelInitialized.updateSelectedFiles(context, selected)
        }
    }

    /**
     * With no presenter bound, this returns Unit and onEnd is not invoked.
     */
    override fun onAction(onEnd: () -> Unit) = presenter?.playAnimation(onEnd) ?: Unit

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the presenter is dropped; the view model field stays and is fetched again on the
        // next onViewCreated.
        presenter?.release()
        presenter = null
    }

    override fun onDetach() {
        super.onDetach()
        viewModel?.stopScanning()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keyed by TAG in this fragment's ViewModelStore, so a recreated view gets the same
        // instance with its selection and scan state.
        viewModel = ViewModelProvider(this).get(TAG, SelectionHeapUpViewModel::class.java).apply {
            // The pending selection is applied before the presenter binds, and the following also
            // clears it whether or not one was pending.
            pendingSelection?.let { updateSelectedFiles(view.context, it) }
                .also { pendingSelection = null }
        }.also { viewModel ->
            presenter = SelectionHeapUp.create(this, viewModel).apply {
                // The container wraps the layout's selection_root_layout view group.
                val container = SelectionHeapUpContainerImpl(
                    view.findViewById(R.id.selection_root_layout)
                )
                bind(container)
            }
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
    }

    companion object {
        private const val TAG = "SelectionHeapUpFragment"
    }
}
