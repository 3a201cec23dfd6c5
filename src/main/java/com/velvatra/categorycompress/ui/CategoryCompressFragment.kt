/*
 * Shows one archive tab. initView reads the tab's type and temporary sort from the arguments,
 * initData sets up a grid-managed list, startObserve connects the view model and the parent's scan
 * mode, and onResumeLoadData loads the archives. The view model's selectionState feeds the
 * adapter, the empty view and the tab listener, while selectionModeState switches between list
 * mode 1 and selection mode 2 and shows or hides the navigation bar. The parent's scan mode picks
 * a list (1) or a grid (2). Clicks and menu items pass the CommonUtils.isRepeatClick(101) check
 * before NormalFileOperateController handles them.
 */
package com.velvatra.categorycompress.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.core.view.doOnLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.BackPressHandler
import app.callback.ScanStateListener
import app.filelist.BaseMediaFragment
import app.filelist.FileItem2
import com.coui.appcompat.toolbar.COUIToolbar
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.velvatra.categorycompress.R
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import decoration.FileBrowserSettings
import fileinfo.ApkFileInfo
import navigation.NavigationInterface

/**
 * One tab of the archives page ([CompressParentFragment]): the archives of one type ("all", ".zip",
 * ".rar", ".7z", ".jar", the TAB_POSITION argument) read from MediaStore by [CategoryCompressViewModel],
 * shown as a list or a grid after the parent's scan mode, with selection and the file operations.
 */
class CategoryCompressFragment : BaseMediaFragment<CategoryCompressViewModel>(), BackPressHandler {

    /**
     * The tab's archive type falls back to all archives when TAB_POSITION is missing.
     */
    private var compressType = CategoryCompressViewModel.CATEGORY_ALL
    /**
     * -1 is what initView stores when no temporary sort was passed, and loadRange receives it
     * unchanged.
     */
    private var sortType = -1
    private var sortDesc = -1
    private var tabListener: ScanStateListener? = null
    private var adapter: CategoryCompressAdapter? = null
    private var fileOperateController: NormalFileOperateController? = null
    private var emptyController: FileEmptyController? = null
    /**
     * Tracks whether the empty view is up, so showing and hiding each run once per change.
     */
    private var emptyShown = false

    private fun getCompressParent(): CompressParentFragment? = parentFragment as? CompressParentFragment

    fun attachToolbar(toolbar: COUIToolbar?) {
        this.toolbar = toolbar
    }

    fun setTabListener(listener: ScanStateListener) {
        tabListener = listener
    }

    override fun getLayoutResId(): Int = R.layout.category_compress_list_fragment

    override fun getPermissionEmptyViewStubId(): Int = R.id.common_permission_empty

    /**
     * The same 32 is passed to the operate controller and to the grid column lookup.
     */
    override fun getDropTagId(): Int = 32

    override fun createViewModel(): CategoryCompressViewModel {
        val vm = ViewModelProvider(this)[CategoryCompressViewModel::class.java]
        // The controller needs the view model, so it is built here; its listener reports operation
        // results back to the same view model.
        fileOperateController = NormalFileOperateController(lifecycle, 32, vm).also {
            it.setOperationListener(FileOperatorListener(vm))
        }
        return vm
    }

    override fun initView(view: View) {
        arguments?.let {
            compressType = it.getString("TAB_POSITION") ?: CategoryCompressViewModel.CATEGORY_ALL
            sortType = it.getInt("TEMP_SORT_TYPE", -1)
            sortDesc = it.getInt("TEMP_SORT_DESC", -1)
        }
        rootView = view.findViewById(R.id.root_view)
        fragmentRecyclerView = view.findViewById<FileManagerRecyclerView>(R.id.recycler_view)
        fastScroller = view.findViewById<RecyclerViewFastScroller>(R.id.fastScroller)
        emptyController = FileEmptyController(lifecycle)
    }

    override fun initData(savedInstanceState: Bundle?) {
        val context = context ?: return
        // Stable ids let RecyclerView match rows across updateData calls.
        val listAdapter = CategoryCompressAdapter(context, lifecycle).also { it.setHasStableIds(true) }
        adapter = listAdapter
        fragmentRecyclerView?.let { rv ->
            rv.layoutManager = GridLayoutManager(context, 1)
            // Turning off padding clipping lets rows scroll under the app bar's top padding
            // instead of being cut at it.
            rv.clipToPadding = false
            rv.adapter = listAdapter
            // The parent's app bar (toolbar, type tabs, sort entry) lies over the pages: the list
            // starts below it, as the other category lists do.
            getCompressParent()?.appBar()?.doOnLayout { bar ->
                if (isAdded) rv.setPadding(rv.paddingLeft, bar.height, rv.paddingRight, rv.paddingBottom)
            }
        }
    }

    override fun startObserve() {
        val vm = fragmentViewModel ?: return
        vm.selectionState.observe(this) { state ->
            adapter?.updateData(ArrayList(state.fileList.filterIsInstance<ApkFileInfo>()), state.selected)
            showEmpty(state.fileList.isEmpty())
            // In selection mode every state change reports the selection to the tab listener and
            // the parent, so the counts follow each check.
            if (state.state.getListModel().value == 2) {
                tabListener?.onScanFinished(true, vm.getItemCount(), state.selected.size, vm.getSelectedFiles())
                getCompressParent()?.onFilesSelected(ArrayList<FileItem2?>(vm.getSelectedFiles()))
            } else {
                tabListener?.onDisplayStateChanged(false, state.fileList.isEmpty())
                tabListener?.refreshScanModeItemIcon(true)
            }
        }
        // Switches the adapter's checkboxes and the navigation bar with the mode. On leaving
        // selection, the listener gets an empty flag computed from the item count.
        vm.selectionModeState.listModelRef.observe(this) { mode ->
            val selecting = mode == 2
            adapter?.setChoiceModeWithNotify(selecting)
            (baseActivity as? NavigationInterface)?.let { nav ->
                if (selecting) {
                    nav.showNavigation()
                    vm.updateNavigation(nav)
                } else {
                    nav.hideNavigation()
                }
            }
            if (selecting) {
                tabListener?.onScanFinished(true, vm.getItemCount(), vm.selectedCount(), vm.getSelectedFiles())
            } else {
                tabListener?.onDisplayStateChanged(true, vm.getItemCount() == 0)
            }
        }
        // A null scan mode falls back to the list, mode 1.
        getCompressParent()?.getCategoryViewModel()?.getScanModeState()?.observe(this) { mode ->
            applyScanMode(mode ?: 1)
        }
    }

    /** Mode 1 shows a list, mode 2 a grid with the column count of the archives category. */
    private fun applyScanMode(mode: Int) {
        fragmentViewModel?.setLayoutType(mode)
        adapter?.setViewType(mode)
        (fragmentRecyclerView?.layoutManager as? GridLayoutManager)?.spanCount =
            if (mode == 2) FileBrowserSettings.getSpanCount(context, mode, 32) else 1
        adapter?.notifyDataSetChanged()
    }

    private fun showEmpty(empty: Boolean) {
        val root = rootView ?: return
        if (empty) {
            // Example: two empty loads in a row show the view only once; a later non-empty load
            // hides it and clears the flag.
            if (!emptyShown) {
                baseActivity?.let { emptyController?.showFileEmptyView(it, root) }
                emptyShown = true
            }
        } else if (emptyShown) {
            emptyController?.hideEmptyView()
            emptyShown = false
        }
    }

    override fun onResumeLoadData() {
        // Nothing loads while the fragment is detached or while checkShowPermissionEmpty reports
        // the permission view.
        if (!isAdded) return
        if (checkShowPermissionEmpty(false)) return
        val vm = fragmentViewModel ?: return
        // Sets the tab's type on the view model, using the activity's loader controller when there
        // is an activity and this fragment's otherwise, then loads with the stored sort.
        vm.changeCompressType(LoaderControllerViewModel.get(baseActivity ?: this), compressType)
        vm.loadRange(sortType, sortDesc)
    }

    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        val state = fragmentViewModel?.selectionState?.value ?: return true
        // Files open only in list mode 1 and not on a repeated click. Returning true still
        // consumes the click in every case.
        if (state.state.getListModel().value != 1 || CommonUtils.isRepeatClick(101)) return true
        // The item is looked up in keyMap by its selection key, not by its position in the list.
        val file = state.keyMap[item.selectionKey] ?: return true
        // The host (the preview pane on large screens) may take the click; otherwise the file opens.
        if (getCompressParent()?.handleItemClick(file, null) != true) {
            activity?.let { fileOperateController?.onFileClick(it, file, e, null) }
        }
        return true
    }

    fun getFileOperateController(): NormalFileOperateController? = fileOperateController

    fun isListSelectMode(): Boolean = fragmentViewModel?.isSelectionMode() ?: false

    fun exitListSelectMode() {
        fragmentViewModel?.resetGridModeIfNeeded()
    }

    fun hasShownEmpty(): Boolean = emptyShown

    fun getCurrentList(): List<FileItem2>? = fragmentViewModel?.selectionState?.value?.fileList

    fun getSelectedFiles(): ArrayList<FileItem2>? = fragmentViewModel?.getSelectedFiles()

    fun showLoading() {
        adapter?.notifyDataSetChanged()
    }

    /** A finished operation (request code, its files): selection mode ends except for codes 5 and 10. */
    fun onOperationFinished(code: Int, files: List<*>?) {
        activity?.let { fileOperateController?.onSelectionChanged(it, code, files?.filterIsInstance<String>()) }
        // Codes 5 and 10 keep selection mode on; any other code returns to list mode 1.
        if (code != 5 && code != 10) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    /** The side navigation opened or closed: only the grid needs its column count again. */
    fun showNavigationDrawer(editable: Boolean): Boolean {
        // With no parent or no scan mode, the tab is treated as a list and nothing is recomputed.
        val mode = getCompressParent()?.getCategoryViewModel()?.getScanModeState()?.value ?: 1
        if (mode != 2) return false
        applyScanMode(mode)
        return true
    }

    fun onNavigationItemSelected(item: MenuItem): Boolean {
        // A repeated click is reported as not handled.
        if (CommonUtils.isRepeatClick(101)) return false
        val activity = activity ?: return false
        return fileOperateController?.onMenuItemClick(activity, item) ?: false
    }

    fun onMenuItemSelected(item: MenuItem?): Boolean {
        item ?: return false
        if (CommonUtils.isRepeatClick(101)) return false
        // Returns true for each handled id and false for an unknown id, or when the scan-mode
        // toggle has no context.
        when (item.itemId) {
            android.R.id.home -> baseActivity?.onBackPressed()
            R.id.actionbar_edit -> fragmentViewModel?.setSelectionMode(2)
            R.id.action_select_cancel -> fragmentViewModel?.resetGridModeIfNeeded()
            R.id.action_select_all -> fragmentViewModel?.syncResultList()
            R.id.actionbar_scan_mode -> {
                val context = context ?: return false
                getCompressParent()?.getCategoryViewModel()?.toggleArchivesSwitch(context)
            }
            else -> return false
        }
        return true
    }

    /**
     * Returns whatever resetGridModeIfNeeded reports, or false when there is no view model.
     */
    override fun pressBack(): Boolean = fragmentViewModel?.resetGridModeIfNeeded() ?: false
}
