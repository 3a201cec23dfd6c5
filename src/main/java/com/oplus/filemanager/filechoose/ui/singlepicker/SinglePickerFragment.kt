/*
 * Builds the panel's content in code: a list filling the space above an OK button. The view is
 * wired to the view model's live data, so file updates rebind the adapter, selection changes
 * toggle the button and pending positions scroll the list. A tap passes the first visible row and
 * its top offset to the view model. Back goes to the view model first and closes the panel only
 * when it declines. Loading reads the start folder from the fragment arguments.
 */
package com.oplus.filemanager.filechoose.ui.singlepicker

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.callback.ItemClickListener
import app.screen.fold.ConfigEvent
import com.coui.appcompat.panel.COUIPanelFragment
import com.oplus.filemanager.filechoose.adapter.SinglePickerAdapter
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.view.FileManagerRecyclerView

/**
 * The picker panel of SinglePickerActivity: the folder list of SinglePickerViewModel, a tap opens
 * a folder or picks a file, back goes up one folder, and the add button returns the picked files.
 */
class SinglePickerFragment : COUIPanelFragment(), ItemClickListener {

    private var viewModel: SinglePickerViewModel? = null
    private var recyclerView: FileManagerRecyclerView? = null
    private var adapter: SinglePickerAdapter? = null
    private var multiSelect = false

    fun getRecyclerView(): FileManagerRecyclerView? = recyclerView

    override fun initView(view: View?) {
        val activity = activity as? BaseVMActivity ?: return
        // Without arguments or that key, the picker works in single-select mode.
        multiSelect = arguments?.getBoolean("SUPPORT_MULTIPLE_SELECTION") ?: false
        val vm = ViewModelProvider(this)[SinglePickerViewModel::class.java]
        viewModel = vm
        val list = FileManagerRecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        val listAdapter = SinglePickerAdapter(activity)
        listAdapter.setMultiSelectMode(multiSelect)
        listAdapter.setOnItemClickListener(this)
        list.adapter = listAdapter
        recyclerView = list
        adapter = listAdapter
        val addButton = Button(activity)
        addButton.setText(android.R.string.ok)
        addButton.setOnClickListener { vm.clickAddButton(activity) }
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        // Height 0 with weight 1 lets the list take all the space the button leaves.
        content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(addButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        (contentView as? ViewGroup)?.addView(content)
        // The add button answers only with a file picked (selectedCount counts the picked files).
        val updateAddButton = { addButton.isEnabled = vm.selectedCount() > 0 }
        // Sets the button state once before any live data emits, so it starts disabled when
        // nothing is picked.
        updateAddButton()
        vm.selectionStateLive.observe(viewLifecycleOwner) { updateAddButton() }
        vm.itemsLive.observe(viewLifecycleOwner) { files ->
            listAdapter.updateFiles(files, vm.selectionStateLive.value?.keyMap)
            updateAddButton()
        }
        // Restores a saved place: the row to bring up and its pixel offset from the top.
        vm.pendingSelectionLive.observe(viewLifecycleOwner) { pending ->
            (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(pending.position, pending.offsetY)
        }
        // navigateBack returns false when there is no folder to go up to; the panel is then closed
        // through the activity.
        setOnBackInvokedLocalListener {
            if (!vm.navigateBack()) {
                (activity as? SinglePickerActivity)?.dismissPanel()
            }
        }
        // The first load runs as soon as the view is built.
        onResumeLoadData()
    }

    override fun onItemClick(view: View, position: Int) {
        // Without a layout manager or a visible row, position 0 and top 0 are sent, so the view
        // model stores the top of the list as the place to return to.
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
        val firstPosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
        val firstTop = layoutManager?.findViewByPosition(firstPosition)?.top ?: 0
        viewModel?.onItemClick(activity as? BaseVMActivity, position, firstPosition, firstTop, multiSelect)
    }

    override fun onItemLongClick(view: View, position: Int) {
    }

    /** Loads the folder in the arguments' CurrentDir; a new path (see resetCurrentPath) reloads from it. */
    fun onResumeLoadData() {
        val vm = viewModel ?: return
        val path = arguments?.getString("CurrentDir") ?: return
        // reload is true only when the view model has no path yet, on first use or after
        // resetCurrentPath.
        val reload = vm.currentPath == null
        vm.initPath(path)
        vm.loadPath(LoaderControllerViewModel.get(this), path, reload)
    }

    /** The next onResumeLoadData starts again from the arguments' path. */
    fun resetCurrentPath() {
        viewModel?.currentPath = null
    }

    fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // The adapter recomputes its maximum width from the activity, then every row is rebound so
        // the new width applies.
        activity?.let { adapter?.updateMaxWidth(it) }
        adapter?.notifyDataSetChanged()
    }
}
