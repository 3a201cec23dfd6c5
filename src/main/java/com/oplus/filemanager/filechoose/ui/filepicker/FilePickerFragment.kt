/*
 * Shows a file list in a fixed multi-select mode and hands the selection to the view model when a
 * navigation item is tapped. onAttach reads the category and builds the adapter. initView finds
 * the views and sets up the toolbar. initData creates the view model and wires up the
 * RecyclerView. startObserve then subscribes to the view model's loading and selection state. Each
 * selection change toggles the empty view, refreshes the toolbar title and select-all control, and
 * pushes the file and selected lists into the adapter. onResumeLoadData starts the loader with the
 * category type.
 */
package com.oplus.filemanager.filechoose.ui.filepicker

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import app.callback.BackPressHandler
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ViewUtils
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.filechoose.adapter.FilePickerAdapter
import app.helper.DisplayUtils
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import resources.Id
import resources.Layout
import app.filelist.FileListState
import app.filelist.RecyclerSelectionFragment
import app.screen.fold.ConfigEvent
import com.velvatra.common.utils.AppState

class FilePickerFragment :
    RecyclerSelectionFragment<FilePickerViewModel>(),
    BackPressHandler,
    NavigationViewListener.ItemSelectedListener {

    /**
     * Created on first access, bound to this fragment's lifecycle, so the empty view is only built
     * when a state change or config event needs it.
     */
    private val fileEmptyControllerLazy by lazy { FileEmptyController(lifecycle) }
    private val mFileEmptyController: FileEmptyController
        get() = fileEmptyControllerLazy

    /**
     * Assigned in initData; any method that reads it (observers, menu updates, onResumeLoadData)
     * must run after that.
     */
    lateinit var mFilePickerFragmentViewModel: FilePickerViewModel

    private var loadingController: LoadingController? = null
    private var coordinatorLayout: ViewGroup? = null

    /** 记录列表滚动位置 */
    private var scrollPosition: Int = 0

    /** 数据适配器 */
    private var adapter: FilePickerAdapter? = null

    private var layoutManager: LinearLayoutManager? = null

    /** 页面标题 */
    private var title: String? = null
    /**
     * Stays -1 only when the fragment has no arguments; with arguments lacking CATEGORY_TYPE,
     * Bundle.getInt gives 0.
     */
    private var categoryType = -1

    /** 初始化标题栏 */
    private fun initToolbar() {
        // Pushes content below the status bar by padding the root with its height, keeping the
        // other paddings.
        val rootView = coordinatorLayout
        rootView?.setPadding(
            rootView.paddingLeft,
            COUIPanelMultiWindowUtils.getStatusBarHeight(mActivity),
            rootView.paddingRight,
            rootView.paddingBottom
        )

        toolbar?.apply {
            setTitle(this@FilePickerFragment.title)
            setTitleMarginStart(0)
            setIsTitleCenterStyle(false)
            // Inflated up front so the select-all item exists before the first selection update
            // looks it up.
            inflateMenu(MenuResIds.file_list_selected_mode_menu)
        }

        mActivity?.let { activity ->
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                // The up button shows a cancel icon; its android.R.id.home click is handled in
                // onMenuItemSelected, which cancels and finishes.
                it.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_menu_ic_cancel)
            }
        }
    }

    /**
     * Pass true to clear and re-inflate the menu; state-driven refreshes pass false and only
     * update the existing items.
     */
    fun updateSelectionUi(rebuildMenu: Boolean) {
        toolbar?.let { toolbar ->
            if (rebuildMenu) {
                toolbar.menu.clear()
                toolbar.setIsTitleCenterStyle(false)
                toolbar.inflateMenu(MenuResIds.file_list_selected_mode_menu)
            }

            val selectAllItem = toolbar.menu.findItem(ViewIdResIds.action_select_all)
            if (selectAllItem != null) {
                // Compares nullable counts, so 5 selectable and 5 selected gives true (label
                // "unselect all"), 5 and 3 gives false; two nulls also compare equal.
                val isSelectAll =
                    viewModel?.getSelectableCount() ==
                        viewModel?.selectionState?.value?.selectedList?.size
                selectAllItem.setTitle(if (isSelectAll) StringRes.unselect_all else StringRes.file_list_editor_select_all)
                // Hidden only when the file list has exactly zero entries; a missing state yields
                // null, which is not 0, so the item stays visible.
                val isShowSelectAll = mFilePickerFragmentViewModel.selectionState.value?.fileList?.size != 0
                selectAllItem.isVisible = isShowSelectAll

                val selectAll = selectAllItem.actionView as? CheckBox
                selectAll?.apply {
                    this.isChecked = isSelectAll
                    setPadding(
                        DisplayUtils.dpToPx(MyApplication.getContext(), 9),
                        paddingTop,
                        paddingRight,
                        paddingBottom
                    )
                    // The listener is set again on every refresh, replacing the previous one.
                    setOnClickListener {
                        onSelectAllClick(it)
                    }
                }
            }
        }

        val selectedCount = mFilePickerFragmentViewModel.selectionState.value?.selectedList?.size ?: 0
        // Zero selected uses the "no items" string; for 3 selected the plural resource is picked
        // and formatted with 3.
        var toolbarText = mActivity?.getString(StringRes.mark_selected_no_items)
        if (selectedCount > 0) {
            toolbarText = mActivity?.resources?.getQuantityString(
                StringResIds.mark_selected_items_new,
                selectedCount,
                selectedCount
            )
        }
        // Navigation items are enabled only while something is selected, and the host is also told
        // whether any selected file is compressed.
        if (mActivity is NavigationInterface) {
            (mActivity as NavigationInterface).setNavigateItemAble(
                mFilePickerFragmentViewModel.selectionState.value?.selectedList?.isNotEmpty() == true,
                FileUtils2.containsCompressedFile(mFilePickerFragmentViewModel.getSelectedFiles())
            )
        }

        toolbar?.title = toolbarText
    }

    /**
     * Every item click is reported as handled without any action here.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        return true
    }

    private fun onSelectAllClick(view: View) {
        // Select-all is delegated to the view model; the toolbar and list update when
        // selectionState next changes.
        mFilePickerFragmentViewModel.rebuildSelection()
    }

    fun showLoading() {
        activity?.let {
            loadingController = LoadingController(it, this)
            // The lambda tells the loading controller whether any selectable item exists,
            // defaulting to false without a view model.
            loadingController?.observeLiveData(viewModel?.modeChangesLive) {
                (viewModel?.getSelectableCount() ?: 0) > 0
            }
        }
    }

    /**
     * 界面配置变化时刷新空页面
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // Only screen-size changes redraw the empty views, and only while an activity is attached.
        if (UIConfigMonitor.isScreenSizeChanged(configList) && mActivity != null) {
            mFileEmptyController.showEmptyViews()
        }
    }

    override fun createViewModel(): FilePickerViewModel {
        // ViewModelProvider returns the instance already stored for this fragment, so repeated
        // calls share one view model.
        return ViewModelProvider(this)[FilePickerViewModel::class.java]
    }

    override fun initData(bundle: Bundle?) {
        mFilePickerFragmentViewModel = createViewModel()

        getRecyclerViewInternal()?.let { rv ->
            layoutManager = LinearLayoutManager(context)
            rv.setNestedScrollingEnabled(true)
            rv.layoutManager = layoutManager
            // 防止数据变更闪烁
            (rv.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            // The adapter is null when onAttach found no arguments, leaving the list without an
            // adapter.
            adapter?.let {
                rv.adapter = it
                it.setAnimationDisabled(true)
                it.setSwipeDisabled(true)
            }
        }

        // Posted so the app bar is laid out and its height is known; the isAdded check skips the
        // work if the fragment was removed meanwhile.
        appBarLayout?.post {
            if (!isAdded) {
                return@post
            }
            getRecyclerViewInternal()?.apply {
                setClipToPadding(false)
                val defPadding = MyApplication.getContext().resources.
                    getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
                // An existing bottom padding is kept; the dimension is used only when it is 0.
                val paddingBt = if (paddingBottom == 0) {
                    defPadding
                } else {
                    paddingBottom
                }
                // Top padding equals the app bar height so the first row starts below it, while
                // clipToPadding false lets rows scroll underneath.
                setPadding(
                    paddingLeft,
                    ViewUtils.getAppBarTotalHeight(appBarLayout),
                    paddingRight,
                    paddingBt
                )
                // A saved position is restored once and then reset; position 0 needs no scroll and
                // is skipped.
                scrollPosition.takeIf { it > 0 }?.let {
                    this@FilePickerFragment.layoutManager?.scrollToPositionWithOffset(it, 0)
                    scrollPosition = 0
                }
            }
        }
        (mActivity as? NavigationInterface)?.let {
            it.showNavigation()
        }

        adapter?.apply {
            setAnimationDisabled(true)
            setSwipeDisabled(true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.run {
            // The host must be a BaseVMActivity, otherwise this cast throws.
            mActivity = this as BaseVMActivity
            arguments?.let {
                categoryType = it.getInt("CATEGORY_TYPE")
                // Stable IDs are enabled here, before initData attaches the adapter to the
                // RecyclerView.
                adapter = FilePickerAdapter(this, this@FilePickerFragment.lifecycle).also { fadapter ->
                    fadapter.setHasStableIds(true)
                }
                LogUtils.debugWithTag(Tag, "onAttach: mCurrentType: $categoryType")
            }
        }
    }

    override fun getLayoutResId(): Int {
        return Layout.file_selection_fragment
    }

    override fun initView(view: View) {
        // Set before initToolbar, which reads it for the toolbar title.
        title = getString(StringRes.encryption_file_select_title)
        coordinatorLayout = view.findViewById(Id.coordinator_layout)
        appBarLayout = view.findViewById(ViewIdResIds.appbar_layout)
        toolbar = view.findViewById(Id.toolbar)
        recyclerView = view.findViewById(Id.recycler_view)
        initToolbar()
    }

    override fun startObserve() {
        // Without an attached activity nothing is observed.
        mActivity ?: return
        // Posted so observers register after the list view's pending work on the main thread.
        getRecyclerViewInternal()?.post {
            observeUiState()
        }
    }
    private fun observeUiState() {
        mFilePickerFragmentViewModel.loadingState.getListModel().observe(this) {
            // Choice mode is turned on only when the list model equals 2 and off for any other
            // value.
            adapter?.setChoiceModeWithNotify(it == 2)
        }
        mFilePickerFragmentViewModel.selectionState.observe(this) { uiState ->
            onUiStateChanged(uiState)
        }
        // Started after the observers so the loading controller sees the same view model state.
        showLoading()
    }

    private fun onUiStateChanged(uiState: FileListState) {
        LogUtils.debugWithTag(Tag, "mUiState =${uiState.fileList.size}")
        // An empty list shows the empty view inside the coordinator layout; its text depends on
        // AppState.isSpecialDevice.
        if (uiState.fileList.isEmpty()) {
            mActivity?.let { activity ->
                coordinatorLayout?.let {
                    mFileEmptyController.showEmptyFileView(activity, it)
                }
            }
            if (AppState.isSpecialDevice(mActivity)) {
                mFileEmptyController.setEmptyTextViewId(StringRes.empty_file)
            } else {
                mFileEmptyController.setEmptyTextViewId(StringRes.storage_disable)
            }
        } else {
            mFileEmptyController.hideEmptyView()
        }

        // The menu is not rebuilt on state changes; only titles, checks and visibility change.
        updateSelectionUi(false)

        // Files and selection are passed together so rows and check marks update in one step.
        adapter?.updateDataAndSelection(uiState.fileList, uiState.selectedList)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuResIds.file_list_selected_mode_menu, menu)
    }

    override fun pressBack(): Boolean {
        // Back presses are never consumed here and fall through to the default handling.
        return false
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Repeat taps caught by CommonUtils.isRepeatClick are dropped and reported as unhandled.
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        mActivity?.let {
            // Any navigation item, whatever its id, starts onClickEncryption with the host
            // activity.
            mFilePickerFragmentViewModel.onClickEncryption(it)
        }
        return true
    }

    /**
     * Only the home item is handled; it returns RESULT_CANCELED and finishes. Everything else,
     * including repeat clicks, returns false.
     */
    fun onMenuItemSelected(item: MenuItem?): Boolean {
        if (mActivity != null && item != null) {
            if (!CommonUtils.isRepeatClick(101)) {
                when (item.itemId) {
                    android.R.id.home -> {
                        mActivity?.run {
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onResumeLoadData() {
        // Runs on each resume, so the loader is re-initialised with the category read in onAttach.
        mFilePickerFragmentViewModel.initLoader(
            LoaderControllerViewModel.get(this),
            categoryType
        )
    }

    companion object {
        private const val Tag = "FilePickerFragment"
    }
}
