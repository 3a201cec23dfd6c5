/*
 * Shows the audio or video rows of one category in a GridLayoutManager whose span count switches
 * between 1 and a number of grid columns, following the view model's layout mode. The arguments
 * supply the URI, SQL, category type, filter flag and an optional temporary sort, and
 * onResumeLoadData hands them to the view model's loader. The selection state, list model, layout
 * mode and the file open in the preview are observed through ItemCallback, IntegerCallback,
 * DataCallback and a lambda. Taps open a file or pass it to the preview pane, and menu and
 * bottom-bar items go to NormalFileOperateController.
 */
package com.oplus.filemanager.category.audiovideo.ui

import android.net.Uri
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.BackPressHandler
import app.filelist.BaseMediaFragment
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist2.FileActionCallback
import app.screen.fold.ConfigEvent
import com.coui.appcompat.toolbar.COUIToolbar
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.category.audiovideo.R
import com.oplus.filemanager.category.audiovideo.adapter.CategoryAudioAdapter
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import decoration.FileBrowserSettings
import fileinfo.VideoInfo
import navigation.NavigationInterface

/**
 * The audio or video list (CATEGORY_TYPE 2 or 4): the MediaStore rows that CategoryAudioLoader
 * reads, in a list or a grid, with selection and the file actions. CategoryAudioActivity hosts it
 * on phones; a PreviewCombineFragment hosts it beside the preview on large screens.
 */
class CategoryAudioFragment : BaseMediaFragment<CategoryAudioViewModel>(), FilePreviewView, BackPressHandler {

    /**
     * Null when the argument is missing or holds the literal text "null".
     */
    private var uri: Uri? = null
    private var sql: String? = null
    /**
     * The type is 2 unless the arguments give CATEGORY_TYPE.
     */
    private var categoryType = 2
    private var needFilter = true
    /**
     * -1 means the arguments give no temporary sort; onResumeLoadData checks for it.
     */
    private var tempSortType = -1
    private var tempSortDesc = -1
    private var title: String? = null
    private var adapter: CategoryAudioAdapter? = null
    private var fileOperateController: NormalFileOperateController? = null
    private var previewCallbacks: FilePreviewCallbacks? = null
    private var dragScrollHelper: DragScrollHelper? = null

    /** The file open in the preview pane; its row is drawn selected. */
    private val currentFile = MutableLiveData<FileItem2>()

    override fun getLayoutResId(): Int = R.layout.category_audio_fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restoreState reads a bundle again in the same way when the host supplies a new one.
        readArguments(arguments)
    }

    private fun readArguments(bundle: Bundle?) {
        bundle ?: return
        // The text "null" is treated as no URI, so Uri.parse never receives it.
        uri = bundle.getString("URI")?.takeIf { it != "null" }?.let { Uri.parse(it) }
        sql = bundle.getString("SQL")
        categoryType = bundle.getInt("CATEGORY_TYPE", categoryType)
        needFilter = bundle.getBoolean("IS_NEED_FILTER", needFilter)
        tempSortType = bundle.getInt("TEMP_SORT_TYPE", -1)
        tempSortDesc = bundle.getInt("TEMP_SORT_DESC", -1)
    }

    override fun createViewModel(): CategoryAudioViewModel {
        // The view model is scoped to this fragment. Its file type, and a new operation controller
        // bound to the fragment lifecycle and this view model, are set up on each call.
        val vm = ViewModelProvider(this).get(CategoryAudioViewModel::class.java)
        vm.setFileType(categoryType)
        fileOperateController = NormalFileOperateController(lifecycle, categoryType, vm).also {
            it.setOperationListener(FileOperatorListener(vm))
        }
        return vm
    }

    override fun initView(view: View) {
        rootView = view as? ViewGroup
        if (toolbar == null) {
            toolbar = view.findViewById(R.id.toolbar)
        }
        toolbar?.title = title
        // The toolbar is the screen's action bar: its menu and the back arrow (android.R.id.home) reach onMenuItemSelected.
        (activity as? AppCompatActivity)?.let { host ->
            host.setSupportActionBar(toolbar)
            host.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
    }

    override fun initData(savedInstanceState: Bundle?) {
        val activity = activity ?: return
        val listAdapter = CategoryAudioAdapter(activity, categoryType, lifecycle)
        adapter = listAdapter
        // The layout manager and adapter are attached only if initView found the recycler view.
        fragmentRecyclerView?.let { rv ->
            val layoutManager = GridLayoutManager(activity, 1)
            // The footer row (video count) takes the whole row in the grid.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // For example, with 4 columns a footer position returns 4 and so fills the whole
                // row, while every other row takes 1 span.
                override fun getSpanSize(position: Int): Int =
                    if (listAdapter.isFooterType(position)) layoutManager.spanCount else 1
            }
            rv.layoutManager = layoutManager
            rv.adapter = listAdapter
        }
    }

    override fun startObserve() {
        val vm = fragmentViewModel ?: return
        // The observers are tied to viewLifecycleOwner, so they stop with the view. The first load
        // starts only after they are registered.
        vm.selectionState.observe(viewLifecycleOwner, Observer(ItemCallback(this, vm)))
        vm.getSelectionState2().getListModel().observe(viewLifecycleOwner, Observer(IntegerCallback(this, vm)))
        vm.getLayoutMode().observe(viewLifecycleOwner) { mode -> applyLayoutMode(mode) }
        currentFile.observe(viewLifecycleOwner, Observer(DataCallback(this)))
        onResumeLoadData()
    }

    /** Mode 2 shows the grid (as many columns as fit), any other mode the list. */
    private fun applyLayoutMode(mode: Int) {
        val activity = activity ?: return
        // For example, mode 2 takes getGridColumnCount(activity, 2) columns, and mode 1 gives 1
        // column, which the GridLayoutManager draws as a plain list.
        val columns = if (mode == 2) FileBrowserSettings.getGridColumnCount(activity, 2) else 1
        adapter?.setDisplayMode(mode)
        adapter?.setGridSpanCount(columns)
        (fragmentRecyclerView?.layoutManager as? GridLayoutManager)?.spanCount = columns
        // A full redraw lets every row rebind in the new display mode.
        adapter?.notifyDataSetChanged()
    }

    /** Hands the loaded rows and the checked keys to the list. */
    private fun applyUiState(state: FileListState) {
        // Only VideoInfo entries reach the adapter; entries of any other type in fileList are
        // dropped.
        val files = ArrayList(state.fileList.filterIsInstance<VideoInfo>())
        adapter?.updateData(files, state.selectedList)
        // While in selection mode, each new state also passes the selected files to the preview
        // and refreshes the bottom navigation.
        if (state.state.getListModel().value == 2) {
            previewCallbacks?.onFilesSelected(fragmentViewModel?.getSelectedFiles())
            (baseActivity as? NavigationInterface)?.let { fragmentViewModel?.updateNavigation(it) }
        }
    }

    /** List model 2 is the selection mode: check boxes and the bottom tool show; 1 leaves it. */
    private fun switchListModel(listModel: Int) {
        val selectMode = listModel == 2
        adapter?.setChoiceModeWithNotify(selectMode)
        (baseActivity as? NavigationInterface)?.let { host ->
            if (selectMode) {
                host.showNavigation()
                fragmentViewModel?.updateNavigation(host)
            } else {
                host.hideNavigation()
            }
        }
        // Rebuilding the menu makes onCreateOptionsMenu choose between the edit menu and the
        // normal menu.
        activity?.invalidateOptionsMenu()
    }

    fun setTitle(title: String?) {
        this.title = title
        toolbar?.title = title
    }

    override fun getTitle(): String = title ?: ""

    override fun onResumeLoadData() {
        val vm = fragmentViewModel ?: return
        // Each call restarts the loader with the current arguments and then, if one is set,
        // applies the temporary sort again.
        vm.initLoader(LoaderControllerViewModel.get(this), uri, sql, categoryType, needFilter)
        if (tempSortType != -1) {
            vm.changeLoaderSort(tempSortType, tempSortDesc)
        }
    }

    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        val vm = fragmentViewModel ?: return true
        val state = vm.selectionState.value ?: return true
        // In selection mode the tap neither opens nor previews anything and is reported as
        // handled.
        if (state.state.getListModel().value == 2) return true
        // The selection key is looked up in keyMap; a key with no file ignores the tap.
        val file = state.keyMap[item.selectionKey] ?: return true
        FileManagerLog.debugWithTag(TAG, "onItemClick ${file.path}")
        // On a large screen the preview pane takes the click; otherwise the file opens.
        if (previewCallbacks?.handleItemClick(file, currentFile) != true) {
            activity?.let { fileOperateController?.onFileClick(it, file, e, null) }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (fragmentViewModel?.isSelectionMode() == true) {
            inflater.inflate(com.velvatra.common.R.menu.menu_edit_mode, menu)
        } else {
            inflater.inflate(R.menu.category_audio_menu, menu)
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        val vm = fragmentViewModel ?: return false
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            R.id.actionbar_scan_mode -> {
                // The layout mode is toggled using the menu item's action view context when one
                // exists, otherwise the fragment's own context.
                vm.toggleLayoutMode(item.actionView?.context ?: requireContext())
                true
            }
            R.id.action_select_all -> {
                vm.toggleSelectAll()
                true
            }
            R.id.action_select_cancel -> {
                // Cancel leaves selection mode.
                vm.exitGridModeIfNeeded()
                true
            }
            else -> activity?.let { fileOperateController?.onMenuItemClick(it, item) } ?: false
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return activity?.let { fileOperateController?.onMenuItemClick(it, item) } ?: false
    }

    /** Selection mode is left first; only then does the back press go to the host. */
    override fun pressBack(): Boolean = fragmentViewModel?.exitGridModeIfNeeded() ?: false

    override fun onReturn() {
        fragmentViewModel?.exitGridModeIfNeeded()
    }

    fun getSelectedFiles(): ArrayList<FileItem2>? = fragmentViewModel?.getSelectedFiles()

    override fun getFileList(): ArrayList<*>? = getSelectedFiles()

    /** The preview host reads the list page's layout mode under this name (1: list, 2: grid). */
    override fun getSelectedCount(): Int = fragmentViewModel?.getLayoutMode()?.value ?: 1

    override fun isSelectionMode(): Boolean = fragmentViewModel?.isSelectionMode() ?: false

    override fun onFilesChanged(changeType: Int, files: List<*>?) {
        // A file change marks the list to reset after the next load, then asks the view model for
        // a delayed load.
        fragmentViewModel?.setResetAfterLoad(true)
        fragmentViewModel?.onDelayedLoad()
    }

    override fun handleDrag(event: DragEvent): Boolean {
        // The drag helper is created on the first drag and reused after that.
        val helper = dragScrollHelper ?: DragScrollHelper(getRecyclerView()).also { dragScrollHelper = it }
        helper.handleDragScroll(event)
        // The result tells whether the drag changed the scroll offset.
        return helper.hasOffsetChanged()
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // Recomputes the columns for the current mode after a configuration change, and does
        // nothing while the mode has no value.
        fragmentViewModel?.getLayoutMode()?.value?.let { applyLayoutMode(it) }
    }

    /** Back to top: the list scrolls to its first row. */
    override fun initData() {
        getRecyclerView()?.scrollToTop()
    }

    /** Leaves selection mode, as the host's exitSelectionMode asks. */
    override fun initViews() {
        onReturn()
    }

    override fun restoreState(whichPanel: Bundle?) {
        // The new bundle replaces the arguments and is read at once, but no reload starts here;
        // the next onResumeLoadData call uses the new values.
        arguments = whichPanel
        readArguments(whichPanel)
    }

    override fun setMenuVisible(visible: Boolean) {
        setMenuVisibility(visible)
    }

    override fun dismissDialogs() {}

    override fun refreshView() {
        adapter?.notifyDataSetChanged()
    }

    override fun setEditable(editable: Boolean): Boolean = false

    override fun setupToolbar(toolbar: COUIToolbar?) {
        this.toolbar = toolbar
    }

    override fun getFileAdapter(): FileActionCallback? = fileOperateController

    /**
     * Showing the loading state only redraws the rows, and hiding it only stops any scroll in
     * progress.
     */
    override fun showLoading() {
        refreshView()
    }

    override fun hideLoading() {
        getRecyclerView()?.stopScroll()
    }

    override fun getFragment(): androidx.fragment.app.Fragment = this

    override fun createActionModeCallback(selectionProvider: FileActionCallback.SelectionProvider): FileActionCallback.FileOperationListener? =
        fileOperateController?.getCurrentListener()

    /**
     * True when the view model counts 0 real files, or when there is no view model.
     */
    override fun isEmpty2(): Boolean = (fragmentViewModel?.getRealFileSize() ?: 0) == 0

    override fun navigateTo(path: String?) {}

    override fun setPreviewCallbacks(callbacks: FilePreviewCallbacks?) {
        previewCallbacks = callbacks
    }

    companion object {
        private const val TAG = "CategoryAudioFragment"

        /**
         * These helpers give code outside this class access to the private adapter,
         * switchListModel and applyUiState.
         */
        fun adapterOf(fragment: CategoryAudioFragment): CategoryAudioAdapter? = fragment.adapter

        fun switchListModelOf(fragment: CategoryAudioFragment, viewModel: CategoryAudioViewModel, listType: Int) {
            fragment.switchListModel(listType)
        }

        fun applyUiStateOf(fragment: CategoryAudioFragment, uiState: FileListState, viewModel: CategoryAudioViewModel) {
            fragment.applyUiState(uiState)
        }
    }
}
