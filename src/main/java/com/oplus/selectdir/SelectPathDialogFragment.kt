/*
 * Hosts a path picker in a bottom sheet and hands the chosen paths to the activity. The action
 * type, delete ids, delete list, multi-select flag and start path live in this dialog's argument
 * bundle, and the inner panel reads them through parentFragment. When that parent is not a
 * SelectPathDialogFragment, confirming does nothing and shortcut mode is never detected.
 * Confirmation runs panel, then onPathsConfirmed, then the activity's FileListCallback, then
 * dismissal.
 */
package com.oplus.selectdir

import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.callback.FileListCallback
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.velvatra.common.base.BaseVMPanelFragment
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.view.FileManagerRecyclerView
import java.io.File

/**
 * The destination-folder picker that copy, cut, compress, decompress and save open: a bottom sheet
 * whose panel lists the folders of a path; the confirm button hands the path shown back to the
 * host activity's FileListCallback.onItemsInserted(actionType, [path]). For request 77 (new shortcut
 * folders) the rows are checkable shortcut-folder rows and the checked folders' paths go back.
 */
class SelectPathDialogFragment : COUIBottomSheetDialogFragment() {

    /**
     * These are the argument keys set by showPanelForAction and onFragmentResult.
     * REQUEST_SHORTCUT_FOLDER is the action type that turns on shortcut-folder mode.
     */
    companion object {
        private const val TAG = "SelectPathDialogFragment"
        const val KEY_ACTION_TYPE = "action_type"
        const val KEY_DELETE_ITEM_IDS = "delete_item_ids"
        const val KEY_DELETE_TO_LIST = "delete_to_list"
        const val KEY_MULTIPLE_MODE = "is_multiple_mode"
        const val KEY_PATH = "select_path"
        const val REQUEST_SHORTCUT_FOLDER = 77
    }

    fun showPanelForAction(
        fragmentManager: FragmentManager, tag: String, actionType: Int, deleteItemIds: String?,
        deleteToList: Bundle?, isMultipleMode: Boolean
    ) {
        // Replaces any earlier arguments and sets no KEY_PATH, so a new panel starts at the path
        // its view model already holds, or else at the external storage root.
        arguments = bundleOf(
            KEY_ACTION_TYPE to actionType, KEY_DELETE_ITEM_IDS to deleteItemIds,
            KEY_DELETE_TO_LIST to deleteToList, KEY_MULTIPLE_MODE to isMultipleMode
        )
        setMainPanelFragment(SelectPathPanelFragment())
        show(fragmentManager, tag)
    }

    /** Shows [selectedPath] in the panel; on a first launch with no panel shown, opens the picker on it. */
    fun onFragmentResult(
        fragmentManager: FragmentManager, tag: String, selectedPath: String?, fragmentFromTag: String?,
        firstLaunch: Boolean
    ) {
        val panel = mainPanelFragment as? SelectPathPanelFragment
        // The path is forwarded only while both the dialog and its panel are attached; a null path
        // is skipped, but the method still returns early.
        if (isAdded && panel != null && panel.isAdded) {
            selectedPath?.let { panel.showPath(it) }
            return
        }
        if (firstLaunch) {
            // Unlike showPanelForAction, this keeps the existing arguments and adds the path, so
            // the new panel opens on it.
            arguments = (arguments ?: Bundle()).apply { putString(KEY_PATH, selectedPath) }
            setMainPanelFragment(SelectPathPanelFragment())
            show(fragmentManager, tag)
        } else {
            FileManagerLog.debugWithTag(TAG, "onFragmentResult from $fragmentFromTag: panel not shown")
        }
    }

    fun updatePanelUiConfig() {
        (mainPanelFragment as? SelectPathPanelFragment)?.refreshList()
    }

    fun refreshDialogLayout() {
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Yields 0 when there are no arguments, and Bundle.getInt also yields 0 for a missing key.
     */
    internal fun getActionType(): Int = arguments?.getInt(KEY_ACTION_TYPE) ?: 0

    /**
     * The paths are copied into an ArrayList. If the activity is not a FileListCallback, nothing
     * is delivered, but the dialog still dismisses.
     */
    internal fun onPathsConfirmed(paths: List<String>) {
        (activity as? FileListCallback)?.onItemsInserted(getActionType(), ArrayList(paths))
        // Dismissing while allowing state loss avoids an exception when the host's state is
        // already saved.
        dismissAllowingStateLoss()
    }

    /** The panel: path bar, folder list and confirm button. */
    class SelectPathPanelFragment : BaseVMPanelFragment<SelectDirViewModel>() {
        private var viewModel: SelectDirViewModel? = null
        private var adapter: SelectDirPathAdapter? = null
        private var pathBar: TextView? = null

        override fun getLayoutResId(): Int = R.layout.selectdir_path_panel

        override fun initContentView(rootView: View?) {
            rootView ?: return
            pathBar = rootView.findViewById(R.id.path_bar)
            fragmentRecyclerView = rootView.findViewById<FileManagerRecyclerView>(R.id.selectdir_recycler_view)
            // In shortcut mode the checked rows' paths are sent; otherwise the folder currently
            // shown is sent. An empty result, such as nothing checked, leaves the dialog open.
            rootView.findViewById<View>(R.id.selectdir_confirm).setOnClickListener {
                val model = viewModel ?: return@setOnClickListener
                val paths = if (isShortcutRequest()) {
                    model.getSelectedFiles().mapNotNull { it.path }
                } else {
                    listOfNotNull(model.currentPath.value)
                }
                if (paths.isNotEmpty()) {
                    (parentFragment as? SelectPathDialogFragment)?.onPathsConfirmed(paths)
                }
            }
        }

        override fun initData() {
            // The view model is scoped to this panel, so its current path survives reloads for as
            // long as the panel does.
            val model = ViewModelProvider(this)[SelectDirViewModel::class.java]
            viewModel = model
            fragmentViewModel = model
            // The view type passed to the adapter is 77 in shortcut mode and 0 otherwise.
            val viewType = if (isShortcutRequest()) REQUEST_SHORTCUT_FOLDER else 0
            adapter = SelectDirPathAdapter(requireContext(), lifecycle, viewType, model)
            fragmentRecyclerView?.layoutManager = LinearLayoutManager(requireContext())
            fragmentRecyclerView?.adapter = adapter
            // Puts the model's list mode at 2 and the adapter into selection mode together, so the
            // rows show checkboxes from the first load.
            if (isShortcutRequest()) {
                model.enterShortcutMode()
                adapter?.onSelectionModeChanged(true)
            }
        }

        override fun startObserve() {
            viewModel?.currentPath?.observe(viewLifecycleOwner) { pathBar?.text = it }
            viewModel?.selectionState?.observe(viewLifecycleOwner) { state ->
                adapter?.setData(state.fileList, state.selected)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Starts the first load once the view exists.
            onResumeLoadData()
        }

        override fun onResumeLoadData() {
            // The start path is taken in this order: the path already loaded, then the KEY_PATH
            // argument, then the external storage root.
            val start = viewModel?.currentPath?.value
                ?: parentFragment?.arguments?.getString(KEY_PATH)
                ?: Environment.getExternalStorageDirectory().absolutePath
            viewModel?.loadPath(start)
        }

        override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
            // A position past the list or an item with no path leaves the click unhandled.
            val path = viewModel?.getFiles()?.getOrNull(item.position)?.path ?: return false
            // Files are not entered. Only a directory is loaded, and loadPath then updates the
            // path bar through currentPath.
            if (!File(path).isDirectory) {
                return false
            }
            viewModel?.loadPath(path)
            return true
        }

        private fun isShortcutRequest(): Boolean =
            (parentFragment as? SelectPathDialogFragment)?.getActionType() == REQUEST_SHORTCUT_FOLDER

        fun showPath(path: String) {
            viewModel?.loadPath(path)
        }

        fun refreshList() {
            // Redraws the rows from the adapter's current data without loading the folder again.
            adapter?.notifyDataSetChanged()
        }
    }
}
