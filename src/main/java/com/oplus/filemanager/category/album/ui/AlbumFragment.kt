/*
 * Shows one album's media items in a grid-managed RecyclerView and keeps the adapter, toolbar
 * menus, empty view and loading indicator in step with the fragment's view model. onAttach reads
 * the arguments and builds the adapter, initView finds the views and sets up the toolbar, and
 * initData installs the grid layout manager and attaches the adapter. Observers are attached only
 * by observeViewModel, which startObserve posts to the recycler view. From there, scanModeLiveData
 * drives span counts and menu icons, the list model switches between the normal and edit-mode
 * toolbars, and selectionStateLive feeds the adapter, the selection title and the preview host.
 * Menu clicks, navigation clicks and drags go to the view model, the sort popup, the
 * NormalFileOperateController built in createViewModel, or a FileDragDropScanner.
 */
package com.oplus.filemanager.category.album.ui

import album.R
import android.content.ContentValues
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.BackPressHandler
import com.coui.appcompat.toolbar.COUIActionMenuView
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.AlbumSortPopupController
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.dragselection.DefaultDragListener
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.FileDragDropScanner
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import media.MediaItem
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.google.android.material.appbar.AppBarLayout
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.category.album.adapter.AlbumAdapter
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import app.filelist2.FileActionCallback
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.ListItemHolder
import app.filelist.BaseMediaFragment
import app.screen.fold.ConfigEvent
import app.helper.DisplayUtils
import app.helper.RecyclerAnimationController
import app.helper.SortAnimationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.activity.ActivityCallbacks
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import com.coui.appcompat.poplist.COUIPopupListWindow as MenuPopup
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import app.sidenav.animation.SideNavGridController
import sort.SortChangeListener
import sort.SortRecordModeFactory
import decoration.FileBrowserSettings

/**
 * Acts as a back-press handler, as the listener for navigation-bar items (which it forwards to the
 * file operate controller), and as a FilePreviewView whose host injects FilePreviewCallbacks
 * through setPreviewCallbacks.
 */
class AlbumFragment : BaseMediaFragment<AlbumFragmentViewModel>(),
    BackPressHandler, NavigationViewListener.ItemSelectedListener, FilePreviewView {

    /**
     * Created with stable ids in onAttach and attached to the recycler view in initData, so it
     * stays null before the fragment is attached.
     */
    internal var adapter: AlbumAdapter? = null
    /**
     * Set in initData; setSpanCount changes its spanCount, and the span-size lookup reads that
     * value back on each call.
     */
    internal var layoutManager: FileGridLayoutManager? = null
    /**
     * setSpanCount updates this decoration together with the layout manager, so item spacing
     * matches the current column count.
     */
    private val itemDecoration by lazy { ListItemHolder() }
    /**
     * Holds the current sort type and direction that getSortIconResId, initSortMenu and the sort
     * popup click handler read and change.
     */
    val sortPopupController by lazy { AlbumSortPopupController(lifecycle) }

    /**
     * Read from arguments under CHILD_DISPLAY by initArgument and written back by setMenuVisible,
     * so it survives restoreState; while true the setting item is hidden and the edit item may be
     * shown.
     */
    var childDisplay = false

    /**
     * Built in createViewModel with the view model as both operation listener and interceptor;
     * file clicks, navigation-bar items, selection changes and configuration changes are forwarded
     * to it.
     */
    internal var fileOperateController: NormalFileOperateController? = null
    /**
     * Captured by the overflow listener set in initSortMenu; it stays null until the overflow menu
     * has been opened, and only then can action_sort attach its item click handler.
     */
    private var menuPopup: MenuPopup? = null

    /**
     * Taken from the LOAD_DATA argument; when true, initData starts loading at once through
     * onResumeLoadData.
     */
    var loadDataFlag = false

    private var navigationHelper: SideNavGridController? = null

    /**
     * Applied to the toolbar by initToolbar and setupNormalToolbar; setTitle also stores it in the
     * arguments under TITLE.
     */
    private var title: String? = null

    /**
     * Created in initView around the recycler view; handleDrag feeds it drag events and initData()
     * stops any scroll it is running.
     */
    private var dragController: DragScrollHelper? = null
    /**
     * Host callbacks for preview mode. Every use is null-safe, so without a host, clicks are not
     * consumed, isSelectMode counts as false and editing counts as off.
     */
    private var operateCallback: FilePreviewCallbacks? = null
    /**
     * Wraps the recycler view from initView and runs a before/after layout animation, used for
     * span-count changes and animated data updates.
     */
    private var listAnimator: RecyclerAnimationController? = null
    /**
     * Built from the album sort record key; it supplies the recycler's item animator and reports
     * through hasSortChanged whether setListData should animate.
     */
    private var itemAnimatorHolder: SortAnimationHelper? = null
    /**
     * Guards showEmptyView against showing the empty view twice. It is cleared when the list
     * becomes non-empty and in onPause, and isEmpty2 returns it.
     */
    var hasShowEmpty = false
    /**
     * Created in initLoadingController and bound to the view model's modeChanges LiveData.
     */
    private var loadingController: LoadingController? = null
    /**
     * Filled by initArgument with the relative path and cover path, then handed to prepareLoader
     * in onResumeLoadData.
     */
    private val extras: ContentValues = ContentValues(2)
    /**
     * Created lazily on first use; getMFileEmptyController exposes it to the rest of the module.
     */
    @get:JvmName("lazyFileEmptyController")
    private val mFileEmptyController by lazy { FileEmptyController(lifecycle) }

    // The first scan mode change after the menu is created switches without animation
    private var firstLaunch = true

    /**
     * Returns true only on the first call after firstLaunch was set, then clears the flag. Of
     * several scan-mode emissions, only the first jumps straight to the new span count.
     * onCreateOptionsMenu sets the flag back to true.
     */
    private fun consumeFirstLaunch(): Boolean {
        val first = firstLaunch
        firstLaunch = false
        return first
    }

    /**
     * When the activity state is 2, the list holds files and childDisplay is true, the item drops
     * its icon, shows its text and goes to the overflow menu. In every other case it loses its
     * title, gets the icon and is forced onto the bar.
     */
    private fun bindMenuItem(item: MenuItem, contentDescription: String, showInOverflow: Boolean, iconRes: Int) {
        if (baseActivity?.state?.value == 2 &&
            getFragmentViewModel()?.selectionStateLive?.value?.fileList?.isNotEmpty() == true && childDisplay
        ) {
            item.icon = null
            item.title = contentDescription
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            return
        }

        item.title = null
        if (showInOverflow) {
            // The overflow path sets the icon directly. The action path goes through
            // AnimationHelper.animateIconChange.
            item.setIcon(iconRes)
        } else {
            AnimationHelper.animateIconChange(item, iconRes, baseActivity)
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    }

    /**
     * The edit icon goes on the bar only when the activity state is 2, the scan mode is 1, the
     * file list is non-null and empty, and show is true. Every other case, including a null list,
     * clears the icon and sends the item to overflow. Visibility itself is set separately by
     * updateEditMenuVisibility.
     */
    private fun updateEditMenuItem(toolbar: COUIToolbar, show: Boolean) {
        val item = toolbar.menu.findItem(R.id.actionbar_edit) ?: return
        if (baseActivity?.state?.value == 2 && getFragmentViewModel()?.scanModeLiveData?.value == 1) {
            val fileList = getFragmentViewModel()?.selectionStateLive?.value?.fileList
            if (fileList?.isEmpty() == true && show) {
                item.setIcon(CommonR.drawable.color_tool_menu_ic_edit)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                return
            }
        }
        item.icon = null
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * A missing item is ignored through the safe call.
     */
    private fun updateSettingMenuItem(toolbar: COUIToolbar, visible: Boolean) {
        toolbar.menu.findItem(R.id.action_setting)?.isVisible = visible
    }

    /**
     * Asks the preview host to re-read the fragment's state, such as after the empty view appears.
     */
    private fun notifyOperateStateChanged() {
        operateCallback?.refresh()
    }

    /**
     * Runs from the post in startObserve, so the isAdded check also covers a fragment that was
     * detached before the post ran. All observers use this fragment as lifecycle owner and end
     * with it.
     */
    private fun observeViewModel() {
        val viewModel = getFragmentViewModel() ?: return
        if (!isAdded) {
            return
        }
        viewModel.scanModeState.getListModel().observe(this) { listModel ->
            val toolbar = toolbar ?: return@observe
            // Every list-model emission rebuilds the toolbar menu, so menu state set elsewhere is
            // redone here in whichever branch runs.
            if (listModel == 2) {
                // Edit mode shows the rows' check boxes; resetRecyclerPadding turns them off again.
                adapter?.setChoiceModeWithNotify(true)
                setupEditModeToolbar(toolbar)
                // The selection title is written after the edit menu has been inflated, so the
                // count is shown on the freshly built toolbar.
                updateToolbarSelection(toolbar)
            } else {
                setupNormalToolbar(toolbar)
                // Leaving edit mode also turns off selection in the adapter and restores the
                // default bottom padding.
                resetRecyclerPadding()
            }
        }
        // Each new state goes to the adapter, refreshes edit-item visibility, updates the
        // selection title while in edit mode, and shows the empty view when the list is empty.
        viewModel.selectionStateLive.observe(this) { state ->
            setListData(state)
            toolbar?.let { toolbar ->
                updateEditMenuVisibility(toolbar)
                if (viewModel.scanModeState.getListModel().value == 2) {
                    updateToolbarSelection(toolbar)
                }
            }
            if (state.fileList.isEmpty()) {
                showEmptyView()
            } else {
                // Clearing the flag lets the next empty list show the empty view again.
                hasShowEmpty = false
            }
        }
        // These three setups run after the first two observers, and only when the view model
        // exists and the fragment is added.
        observeSelectionState()
        initLoadingController()
        observeSideNavigation()
        // Selection changes in edit mode (2) go to the preview as the selected files.
        getFragmentViewModel()?.selectionStateLive?.observe(this) {
            if (getFragmentViewModel()?.isSelectionMode() == true) {
                handleSelectionChange(getFragmentViewModel()?.getSelectedFiles() ?: emptyList())
            }
        }
    }

    /**
     * Does nothing without a host activity. The lambda tells the controller whether
     * getRealFileSize is above zero, and a null view model counts as zero.
     */
    private fun initLoadingController() {
        val host = activity ?: return
        val controller = LoadingController(host, this)
        controller.observeLiveData(getFragmentViewModel()?.modeChanges) {
            (getFragmentViewModel()?.getRealFileSize() ?: 0) > 0
        }
        loadingController = controller
    }

    private fun observeSelectionState() {
        // Despite the method name, this observes scanModeLiveData. The item animator is updated
        // first, then the span count changes either at once or inside a layout animation.
        getFragmentViewModel()?.scanModeLiveData?.observe(this) { mode: Int ->
            itemAnimatorHolder?.updateItemAnimator(fragmentRecyclerView, mode)
            // firstLaunch is consumed only after a toolbar exists, so emissions that arrive before
            // the toolbar do not use up the skip.
            val toolbar = toolbar ?: return@observe
            val needSkipAnimation = consumeFirstLaunch()
            FileManagerLog.debugWithTag("AlbumFragment", "needSkipAnimation=$needSkipAnimation")
            if (needSkipAnimation) {
                setSpanCount(mode)
            } else {
                // Touch is disabled and scrolling stopped so the user cannot scroll while the
                // columns change; the end callback turns touch back on.
                fragmentRecyclerView?.apply {
                    setMTouchable(false)
                    stopScroll()
                }
                listAnimator?.startLayoutAnimation({
                    setSpanCount(mode)
                }, {
                    fragmentRecyclerView?.setMTouchable(true)
                })
            }
            // Both menu items depend on the new scan mode, so they are refreshed after the span
            // count has been set.
            delay {
                updateScanModeMenu(toolbar)
                updateEditMenuItem(toolbar, childDisplay)
            }
        }
    }

    private fun observeSideNavigation() {
        // bindMenuItem and updateEditMenuItem both test whether the activity state is 2, so each
        // state change redraws the two items.
        baseActivity?.state?.observe(this) {
            FileManagerLog.debugWithTag("AlbumFragment", "sideNavigationStatus observe: $it")
            toolbar?.let { toolbar ->
                updateScanModeMenu(toolbar)
                updateEditMenuItem(toolbar, childDisplay)
            }
        }
    }

    /**
     * Returns true when the preview host consumed the click. Without a host it returns false, and
     * onItemClick then opens the file itself.
     */
    internal fun handleItemClick(item: FileItem2, events: MutableLiveData<FileItem2>?): Boolean {
        return operateCallback?.handleItemClick(item, events) ?: false
    }

    private fun hasSelection() = operateCallback?.isEditing() ?: false

    /**
     * The operate controller's edit mode follows the host's editing flag, and the selected files
     * go to the host; the result is false without a host.
     */
    internal fun handleSelectionChange(selected: List<FileItem2>): Boolean {
        fileOperateController?.setEditMode(hasSelection())
        return operateCallback?.onFilesSelected(selected) ?: false
    }

    internal fun getMFileEmptyController() = mFileEmptyController

    /**
     * Inflates album_menu into the toolbar found in initView. In select mode that toolbar is null
     * and only the action bar setup below runs.
     */
    private fun initToolbar() {
        toolbar?.apply {
            title = this@AlbumFragment.title
            setTitleMarginStart(0)
            setIsTitleCenterStyle(false)
            inflateMenu(R.menu.album_menu)
            setToolbarHeight(this)
        }

        if (operateCallback?.isSelectMode() != true) {
            // The status bar height is used as top padding only outside select mode, so the
            // toolbar sits below the status bar.
            rootView?.let { rootView ->
                rootView.setPadding(
                    rootView.paddingLeft,
                    com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(baseActivity),
                    rootView.paddingRight,
                    rootView.paddingBottom,
                )
            }
        }

        baseActivity?.let { activity ->
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
    }

    private fun initSideNavigationController() {
        // Built at most once, and only when both the recycler view and the activity's side
        // navigation bar exist; otherwise setEditable returns false.
        if (navigationHelper == null) {
            val recyclerView = fragmentRecyclerView ?: return
            baseActivity?.sideNavigationBar?.let { navBar ->
                navigationHelper = SideNavGridController(recyclerView, navBar)
            }
        }
    }

    /**
     * The menu is cleared and inflated again, then edit visibility, the setting item, the edit
     * icon and host changes are reapplied in that order. The style is posted so it is applied
     * after the toolbar has taken the new menu.
     */
    internal fun setupNormalToolbar(toolbar: COUIToolbar) {
        baseActivity?.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
        }
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(false)
        toolbar.title = title
        toolbar.inflateMenu(R.menu.album_menu)
        updateEditMenuVisibility(toolbar)
        updateSettingMenuItem(toolbar, !childDisplay)
        updateEditMenuItem(toolbar, childDisplay)
        operateCallback?.updateMenu(toolbar.menu)
        toolbar.post {
            baseActivity?.let { ToolbarUtils.applyToolbarStyle(toolbar, it) }
        }
    }

    /**
     * Hides the back arrow, centres the title and swaps in the shared edit-mode menu; the
     * selection title is written afterwards by updateToolbarSelection.
     */
    internal fun setupEditModeToolbar(toolbar: COUIToolbar) {
        baseActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(true)
        toolbar.inflateMenu(CommonR.menu.menu_edit_mode)
        baseActivity?.let { ToolbarUtils.applyToolbarStyle(toolbar, it) }
    }

    /**
     * The flag is set only when both the activity and the root view exist, so a call made before
     * they are ready leaves the flag clear and a later call can still show the view.
     */
    internal fun showEmptyView() {
        if (hasShowEmpty) {
            return
        }
        val activity = baseActivity
        val rootView = rootView
        if (activity != null && rootView != null) {
            getMFileEmptyController().showEmptyFileView(activity, rootView)
            hasShowEmpty = true
            notifyOperateStateChanged()
        }
        FileManagerLog.debugWithTag("AlbumFragment", "showEmptyView")
    }

    private fun onDragStartPosted(view: View, event: MotionEvent): Boolean {
        // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) for a view that is not bound
        // to an adapter item, and that aborts the drag. A missing recycler view yields position 0.
        val position = fragmentRecyclerView?.getChildAdapterPosition(view) ?: 0
        if (position == -1) {
            FileManagerLog.errorWithTag("AlbumFragment", "onDragStart position is -1")
            return false
        }
        val dragFile = getFragmentViewModel()?.selectionStateLive?.value?.fileList?.get(position) as MediaItem?

        val activity = activity ?: return false

        val fileList = getFragmentViewModel()?.getSelectedFiles() ?: return false

        val layoutType: SelectionTracker.LAYOUT_TYPE? = getFragmentViewModel()?.getSelectionLayoutType()

        // The drag image is taken from the list icon or the grid icon, depending on the selection
        // layout type.
        val listItem = if (layoutType == SelectionTracker.LAYOUT_TYPE.LIST) {
            view.findViewById<ImageView>(CommonR.id.file_list_item_icon).drawable
        } else {
            view.findViewById<ImageView>(CommonR.id.file_grid_item_icon).drawable
        }

        // Collects the on-screen item view of each selected file. Files that are scrolled away
        // have no view holder and add no view to the drag animation.
        val viewList = ArrayList<View>()
        fileList.forEach {
            val allFiles = getFragmentViewModel()?.selectionStateLive?.value?.fileList
            val index = allFiles?.indexOf(it)
            if (index != null && index >= 0 && index < allFiles.size) {
                fragmentRecyclerView?.findViewHolderForAdapterPosition(index)?.let { holder ->
                    viewList.add(holder.itemView)
                }
            }
        }

        (baseActivity as? NavigationInterface)?.let { nav ->
            getFragmentViewModel()?.updateNavigation(nav)
        }

        // Stores the dragged files in DragUtils; getFileList later reads them back to find their
        // item views.
        DragUtils.setFileBeans(fileList)
        val listener = DefaultDragListener(
            activity,
            view,
            dragFile,
            listItem,
            getDropTagId(),
            event,
            layoutType,
        )
        // The scanner is kept in dragDropScanner, so the next onDragStart can cancel it; it runs
        // only if addData accepts the file list.
        dragDropScanner = FileDragDropScanner(
            activity,
            listener.buildAnimationLayout(viewList),
            layoutType,
            layoutType == SelectionTracker.LAYOUT_TYPE.GRID,
        )
        val scanner = dragDropScanner
        if (scanner != null && scanner.addData(fileList)) {
            scanner.execute()
        }
        FileManagerLog.debugWithTag("AlbumFragment", "onDragStart end")
        return true
    }

    /**
     * Gets the count from FileBrowserSettings for the given mode, then updates the layout manager
     * and the decoration together. The adapter learns the new mode and redraws fully, because
     * every item's layout may change.
     */
    internal fun setSpanCount(mode: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(activity, mode, 2)
        layoutManager?.spanCount = spanCount
        itemDecoration.updateSpanCount(spanCount)
        adapter?.apply {
            setScanViewModel(mode)
            notifyDataSetChanged()
        }
    }

    /**
     * With scan mode 1 the item shows the grid icon and the palace_view text; any other value,
     * including null, gives the list icon and text. The text serves as both content description
     * and overflow title.
     */
    fun updateScanModeMenu(toolbar: COUIToolbar, showInOverflow: Boolean = true) {
        val item = toolbar.menu.findItem(R.id.actionbar_scan_mode) ?: return
        val contentDescription: String
        val iconRes: Int
        if (getFragmentViewModel()?.scanModeLiveData?.value == 1) {
            contentDescription = MyApplication.appContext.getString(CommonR.string.palace_view)
            iconRes = CommonR.drawable.color_tool_menu_ic_mode_grid
        } else {
            contentDescription = MyApplication.appContext.getString(CommonR.string.list_view)
            iconRes = CommonR.drawable.color_tool_menu_ic_mode_list
        }
        item.contentDescription = contentDescription
        bindMenuItem(item, contentDescription, showInOverflow, iconRes)
    }

    /**
     * The title shows the selected count, with the all-selected flag set when getRealFileSize
     * equals the selection size, for example 5 of 5. Navigation items are enabled only while
     * something is selected and no drag has started.
     */
    internal fun updateToolbarSelection(toolbar: COUIToolbar) {
        val selectedCount = getFragmentViewModel()?.selectionStateLive?.value?.selectedList?.size ?: 0
        val realFileSize = getFragmentViewModel()?.getRealFileSize()
        val selectedSize = getFragmentViewModel()?.selectionStateLive?.value?.selectedList?.size
        ToolbarUtils.updateSelectedTitle(toolbar, selectedCount, realFileSize == selectedSize)
        (baseActivity as? NavigationInterface)?.let { navigationInterface ->
            val enable = getFragmentViewModel()?.selectionStateLive?.value?.selectedList?.isNotEmpty() == true &&
                !DragUtils.isDragStarted()
            navigationInterface.setNavigateItemAble(
                enable,
                FileUtils2.containsCompressedFile(getFragmentViewModel()?.getSelectedFiles())
            )
        }
    }

    /**
     * Turns off selection in the adapter and sets the recycler's bottom padding and the fast
     * scroller's bottom track margin to the same dimension.
     */
    fun resetRecyclerPadding() {
        adapter?.setSelectEnabled(false)
        fragmentRecyclerView?.let { recyclerView ->
            val bottomPadding = MyApplication.appContext.resources
                .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
            recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop, recyclerView.paddingRight, bottomPadding)
            fastScroller?.setTrackMarginBottom(bottomPadding)
        }
    }

    /**
     * The selection provider is not used; the action mode uses whatever listener the operate
     * controller currently holds.
     */
    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? {
        return fileOperateController?.getCurrentListener()
    }

    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        operateCallback = operate
    }

    /**
     * Stops any drag scroll before jumping to the top, so a running drag cannot scroll the list
     * back down.
     */
    override fun initData() {
        dragController?.stopDragScroll()
        fragmentRecyclerView?.scrollToTop()
    }

    override fun refreshView() {}

    /**
     * Redraws the whole adapter only when the scan mode is 1 or not yet set.
     */
    override fun showLoading() {
        if ((getFragmentViewModel()?.scanModeLiveData?.value ?: 1) == 1) {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Stored in the arguments so that initArgument restores it after restoreState; the three
     * toolbar items are then redrawn.
     */
    override fun setMenuVisible(visible: Boolean) {
        childDisplay = visible
        arguments?.putBoolean(CHILD_DISPLAY, childDisplay)
        toolbar?.let { toolbar ->
            updateSettingMenuItem(toolbar, !childDisplay)
            updateEditMenuItem(toolbar, childDisplay)
            updateScanModeMenu(toolbar)
        }
    }

    override fun hideLoading() {
        fragmentRecyclerView?.scrollToTop()
    }

    override fun getFragment(): Fragment = this

    /**
     * Maps the files stored by the drag back to their on-screen item views. It returns null when
     * there is no list or view model, skips files that are not found or not visible, and returns
     * an empty list when nothing was stored.
     */
    override fun getFileList(): ArrayList<View>? {
        val fileBeans = DragUtils.getFileBeans()
        val views = ArrayList<View>()
        val adapterSize = getFragmentViewModel()?.selectionStateLive?.value?.fileList?.size ?: return null
        if (fileBeans != null) {
            val iter = fileBeans.iterator()
            while (iter.hasNext()) {
                val baseFile = iter.next()
                val index = getFragmentViewModel()?.selectionStateLive?.value?.fileList?.indexOf(baseFile) ?: return null
                if (index < 0 || index >= adapterSize) {
                    continue
                }
                val holder = mRecyclerView?.findViewHolderForAdapterPosition(index)
                holder?.itemView?.let {
                    views.add(it)
                }
            }
        }
        return views
    }

    /**
     * A fixed drop tag, passed to DefaultDragListener in onDragStartPosted.
     */
    override fun getDropTagId(): Int {
        return 1
    }

    override fun createPermissionEmptyView(stub: ViewGroup?) {
        super.createPermissionEmptyView(stub)
        // The base class creates the permission empty view, and its top margin is then adjusted.
        super.updatePermissionEmptyMarginTop()
    }

    override fun initViews() {
        // A fragment created in selection mode goes back to list model 1, the same value
        // select_cancel uses to leave edit mode.
        if (isSelectionMode()) {
            getFragmentViewModel()?.setSelectionMode(1)
        }
    }

    /**
     * Runs with the views from initView; the decoration goes on before the layout manager, so
     * spacing is in place at the first layout.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fragmentRecyclerView?.let { recyclerView ->
            recyclerView.addItemDecoration(itemDecoration)
            val gridLayoutManager = FileGridLayoutManager(context, 1)
            // The lookup reads the manager's spanCount on each call, so full-row items follow
            // later setSpanCount changes.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Items of view type 104 take the whole row
                    return if (adapter?.getItemViewType(position) == 104) {
                        gridLayoutManager.spanCount
                    } else {
                        1
                    }
                }
            }
            layoutManager = gridLayoutManager
            recyclerView.isNestedScrollingEnabled = true
            recyclerView.clipToPadding = false
            recyclerView.layoutManager = layoutManager!!
            recyclerView.itemAnimator = itemAnimatorHolder?.getItemAnimator()
            adapter?.let {
                recyclerView.adapter = it
            }
            // Posted so that updateRecyclerPadding can read the app bar height after the toolbar
            // has been laid out.
            toolbar?.post {
                updateRecyclerPadding(recyclerView)
            }
        }
        if (loadDataFlag) {
            onResumeLoadData()
        }
        // Touch sharing is attached with the operate controller after loading may already have
        // started.
        TouchShareSupplier.attachToFragment(this, fileOperateController)
    }

    /**
     * The top padding becomes the app bar height. A non-zero bottom padding is kept, and a zero
     * one is replaced by the default dimension.
     */
    private fun updateRecyclerPadding(recyclerView: FileManagerRecyclerView) {
        if (!isAdded) {
            return
        }
        val bottomPadding = if (recyclerView.paddingBottom == 0) {
            MyApplication.appContext.resources.getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
        } else {
            recyclerView.paddingBottom
        }
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            ViewUtils.getAppBarTotalHeight(appBarLayout, 0),
            recyclerView.paddingRight,
            bottomPadding
        )
        // Re-post the current scan mode so the observers relayout the list
        val scanMode = getFragmentViewModel()?.scanModeLiveData
        // Setting the same value again triggers the scan-mode observer, which may consume
        // firstLaunch.
        scanMode?.value = getFragmentViewModel()?.scanModeLiveData?.value
    }

    override fun createViewModel(): AlbumFragmentViewModel {
        // The view model is scoped to this fragment. The controller also takes the fragment's
        // lifecycle and uses the view model as both operation listener and interceptor.
        val viewModel = ViewModelProvider(this)[AlbumFragmentViewModel::class.java]
        val controller = NormalFileOperateController(lifecycle, 1, viewModel, 9)
        controller.setOperationListener(FileOperatorListener(viewModel))
        controller.addInterceptor(viewModel)
        fileOperateController = controller
        return viewModel
    }

    override fun getLayoutResId(): Int {
        return R.layout.album_fragment
    }

    override fun getPermissionEmptyViewStubId(): Int {
        return R.id.common_permission_empty
    }

    /**
     * Only the String entries of the list reach the controller. Every action type except 5 and 10
     * also returns the view model to list model 1.
     */
    override fun onFilesChanged(actionType: Int, list: List<*>?) {
        activity?.let {
            fileOperateController?.onSelectionChanged(it, actionType, list?.filterIsInstance<String>())
        }
        if (actionType != 5 && actionType != 10) {
            getFragmentViewModel()?.setSelectionMode(1)
        }
    }

    /**
     * Called from onAttach before the adapter is built. Missing keys give null paths and title and
     * false flags.
     */
    fun initArgument() {
        val bundle = arguments ?: return
        val relativePath = bundle.getString(EXTRA_IMAGE_RELATIVE_PATH)
        val cover = bundle.getString(EXTRA_IMAGE_COVER_PATH)
        extras.put(EXTRA_IMAGE_RELATIVE_PATH, relativePath)
        extras.put(EXTRA_IMAGE_COVER_PATH, cover)
        title = bundle.getString(TITLE)
        loadDataFlag = bundle.getBoolean(LOAD_DATA, false)
        childDisplay = bundle.getBoolean(CHILD_DISPLAY, false)
    }

    override fun initView(view: View) {
        rootView = view.findViewById(R.id.coordinator_layout)
        fastScroller = view.findViewById<RecyclerViewFastScroller>(R.id.fastScroller)
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        appBarLayout = view.findViewById<AppBarLayout>(CommonR.id.appbar_layout)
        // In select mode the toolbar is not taken from this layout; setupToolbar provides it
        // instead.
        if (operateCallback?.isSelectMode() != true) {
            toolbar = view.findViewById(CommonR.id.toolbar)
        }
        // The layout must contain recycler_view, because the animator is built on it here.
        listAnimator = RecyclerAnimationController(fragmentRecyclerView!!)
        itemAnimatorHolder = SortAnimationHelper(SortRecordModeFactory.albumKey)
        dragController = DragScrollHelper(fragmentRecyclerView)
        initToolbar()
    }

    override fun restoreState(bundle: Bundle?) {
        // Replaces the arguments wholesale; the values come into effect when initArgument next
        // reads them.
        arguments = bundle
    }

    override fun dismissDialogs() {}

    override fun setupToolbar(toolbar: COUIToolbar) {
        this.toolbar = toolbar
    }

    /**
     * Only the index of the current sort type gets a direction icon, picked by isAscending; every
     * other index gets the default icon.
     */
    fun getSortIconResId(index: Int): Int {
        val defaultResId = CommonR.drawable.ic_order_default
        return if (index == sortPopupController.getSortType()) {
            if (sortPopupController.isAscending()) {
                CommonR.drawable.ic_order_desc
            } else {
                CommonR.drawable.ic_order_asc
            }
        } else {
            defaultResId
        }
    }

    override fun getTitle(): String {
        return ""
    }

    /**
     * Recomputes on the main thread whether navigation items are enabled, with the same selection
     * and drag rules as updateToolbarSelection.
     */
    override fun onReturn() {
        activity?.let { host ->
            host.lifecycle.coroutineScope.launch(Dispatchers.Main) {
                val selection = getFragmentViewModel()?.getSelectedFiles()
                val selectedCount = selection?.size ?: 0
                (baseActivity as? NavigationInterface)?.setNavigateItemAble(
                    selectedCount > 0 && !DragUtils.isDragStarted(),
                    FileUtils2.containsCompressedFile(selection)
                )
            }
        }
    }

    /**
     * Reports whether the empty view has been shown, not whether the list is empty now.
     */
    override fun isEmpty2(): Boolean {
        return hasShowEmpty
    }

    /**
     * Each time the overflow menu opens, the popup is kept for action_sort. The sort entry is
     * found by its localized title, and its sub-items are checked and given icons to match the
     * popup controller.
     */
    fun initSortMenu() {
        FileManagerLog.debugWithTag("AlbumFragment", "initSortMenu")
        (toolbar?.menuView as? COUIActionMenuView)?.apply {
            setUseBackgroundBlur(true)
            setOverflowMenuListener { popup ->
                FileManagerLog.debugWithTag("AlbumFragment", "setOverflowMenuListener")
                menuPopup = popup
                val listItems = popup.itemList
                val sortIndex = popup.itemList.indexOfFirst {
                    it.title == MyApplication.appContext.getString(CommonR.string.menu_file_list_sort)
                }
                listItems[sortIndex].subMenuItems.forEachIndexed { index, item ->
                    val resId = getSortIconResId(index)
                    item.setChecked(index == sortPopupController.getSortType())
                    item.setStateIcon(resId)
                }
            }
        }
    }

    override fun navigateTo(currentPath: String) {}

    /**
     * Scrolls the list while a drag hovers near an edge; the result says whether that scroll
     * changed the offset, and is false without a controller.
     */
    override fun handleDrag(event: DragEvent): Boolean {
        dragController?.handleDragScroll(event)
        return dragController?.hasOffsetChanged() ?: false
    }

    /**
     * Needs a host activity: the base activity is set first, then the arguments are read, and the
     * adapter is created last.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val host = activity ?: return
        setBaseActivity(activity as BaseVMActivity)
        initArgument()
        adapter = AlbumAdapter(host, lifecycle).also {
            it.setHasStableIds(true)
        }
    }

    /**
     * Redraws the items, passes the new configuration to the operate controller and cancels the
     * view model's pending action.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        fragmentRecyclerView?.adapter?.notifyDataSetChanged()
        fileOperateController?.onConfigurationChanged(config)
        getFragmentViewModel()?.cancelAction()
    }

    /**
     * Resetting firstLaunch makes the next scan-mode emission after the menu is created apply its
     * span count without animation.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.album_menu, menu)
        initSortMenu()
        toolbar?.let {
            firstLaunch = true
            updateScanModeMenu(it)
            updateSettingMenuItem(it, !childDisplay)
            updateEditMenuItem(it, childDisplay)
        }
    }

    /**
     * Releases the side navigation controller so setEditable builds a new one if it is needed
     * again.
     */
    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag("AlbumFragment", "onDestroy")
        navigationHelper?.destroy()
        navigationHelper = null
    }

    /**
     * Refused while another drag is running. A scanner left over from an earlier drag is
     * cancelled, and the real work is posted to the recycler view with the view found under the
     * touch point.
     */
    override fun onDragStart(event: MotionEvent): Boolean {
        FileManagerLog.debugWithTag("AlbumFragment", "onDragStart dragging:${DragUtils.isDragStarted()}")
        if (DragUtils.isDragStarted()) {
            return false
        }
        dragDropScanner?.cancel(true)
        val view = fragmentRecyclerView?.findChildViewUnder(event.x, event.y) ?: return false
        var valid = true

        fragmentRecyclerView?.post {
            valid = onDragStartPosted(view, event)
        }

        return valid
    }

    /**
     * Acts only in list model 1 and ignores rapid repeat clicks. A key with no media item returns
     * true. When the preview host does not consume the click, the MediaItems are copied off the
     * main thread and the file is opened with the whole list.
     */
    override fun onItemClick(details: ItemDetailsLookup.ItemDetails<Int>, event: MotionEvent): Boolean {
        val state = getFragmentViewModel()?.selectionStateLive?.value ?: return false
        if (state.stateModel.getListModel().value != 1 || CommonUtils.isRepeatClick(101)) return false
        val info = state.keyMap[details.selectionKey] as MediaItem?
        FileManagerLog.debugWithTag("AlbumFragment", "onItemClick baseFile=$info")
        if (info == null) {
            return true
        }
        val host = activity ?: return false
        if (!handleItemClick(info, getFragmentViewModel()?.previewFile)) {
            val images = ArrayList<MediaItem>()
            lifecycleScope.launch(Dispatchers.IO) {
                images.addAll(state.fileList.filterIsInstance<MediaItem>())
                withContext(Dispatchers.Main) {
                    fileOperateController?.onFileClick(host, info, event, images)
                }
            }
        }
        return false
    }

    /**
     * Returns true for every item it recognises and false for repeat clicks and unknown ids.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }

        when (item.itemId) {
            android.R.id.home -> {
                // Inside AlbumActivity the back arrow closes the activity; in any other host it
                // opens the injected activity menu.
                if (baseActivity is AlbumActivity) {
                    baseActivity?.finish()
                } else {
                    baseActivity?.let { baseActivity ->
                        Injector.injectFactory<ActivityCallbacks>()?.showMenu(1, baseActivity)
                    }
                }
            }
            R.id.actionbar_search -> {
                Injector.injectFactory<GlobalSearchController>()?.startSearch(activity, 1)
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "category_image")
                OptimizeStatisticsUtil.reportPageSearch("image")
            }
            R.id.actionbar_edit -> {
                getFragmentViewModel()?.setSelectionMode(2)
                OptimizeStatisticsUtil.reportPageEdit("image")
            }
            R.id.actionbar_scan_mode -> {
                getFragmentViewModel()?.toggleScanMode(baseActivity)
            }
            R.id.action_setting -> {
                Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(activity)
                OptimizeStatisticsUtil.reportPageSetting("image")
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "category_image")
            }
            // While modeChanges is 0 the sort popup is not shown, yet the click still counts as
            // handled.
            R.id.action_sort -> {
                FileManagerLog.debugWithTag("AlbumFragment", "action_sort")
                if (getFragmentViewModel()?.modeChanges?.value == 0) {
                    FileManagerLog.debugWithTag("AlbumFragment", "onMenuItemSelected navigation_sort mFileLoadState = STATE_START")
                    return true
                }
                baseActivity?.let {
                    sortPopupController.show(it, SortRecordModeFactory.albumKey, object : SortChangeListener {
                        override fun onSortChanged(success: Boolean, type: Int, ascending: Boolean) {
                            if (success) {
                                // Only a successful sort change reloads the list and reports the
                                // new type.
                                getFragmentViewModel()?.reload()
                                OptimizeStatisticsUtil.reportAlbumSortClick(type)
                            }
                        }

                        override fun onDismiss() {}
                    })
                }
                // Works only if the overflow menu has been opened before. The clicked position
                // becomes the sort type and the sub-item checks and icons are redrawn.
                menuPopup?.apply {
                    setOnItemClickListener { _, _, position, _ ->
                        val listItems = itemList
                        val sortIndex = itemList.indexOfFirst {
                            it.title == MyApplication.appContext.getString(CommonR.string.menu_file_list_sort)
                        }
                        if (sortIndex != -1) {
                            sortPopupController.setSortType(position)
                            listItems[sortIndex].subMenuItems.forEachIndexed { index, subItem ->
                                subItem.setChecked(index == position)
                                subItem.setStateIcon(getSortIconResId(index))
                            }
                            dismiss()
                        }
                    }
                }
            }
            CommonR.id.action_select_all -> {
                getFragmentViewModel()?.rebuildSelection()
            }
            CommonR.id.action_select_cancel -> {
                // Cancel acts only while the list model is 2, and then returns it to 1.
                if (getFragmentViewModel()?.scanModeState?.getListModel()?.value == 2) {
                    getFragmentViewModel()?.setSelectionMode(1)
                }
            }
            else -> return false
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }

        // The operate controller handles navigation items; without an activity or controller the
        // result is false.
        val handled = activity?.let {
            fileOperateController?.onMenuItemClick(it, item)
        } ?: false
        return handled
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag makes onResume check the list again and show the empty view anew.
        hasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag("AlbumFragment", "onResume hasShowEmpty:$hasShowEmpty")
        if (!hasShowEmpty && getFragmentViewModel()?.selectionStateLive?.value?.fileList?.isEmpty() == true) {
            showEmptyView()
        }
    }

    /**
     * Checks permission and prepares the loader with the album extras. A set reset_toolbar
     * argument puts the toolbar back as the action bar once, then the flag is cleared.
     */
    override fun onResumeLoadData() {
        if (!isAdded) {
            return
        }
        checkShowPermissionEmpty()
        getFragmentViewModel()?.prepareLoader(LoaderControllerViewModel.get(this), extras)
        val bundle = arguments ?: return
        if (bundle.getBoolean("reset_toolbar", false)) {
            baseActivity?.let { activity ->
                activity.setSupportActionBar(toolbar)
                baseActivity?.supportActionBar?.let {
                    it.setDisplayHomeAsUpEnabled(true)
                    it.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                }
            }
            bundle.putBoolean("reset_toolbar", false)
        }
    }

    /**
     * Acts only when the screen size changes. Spans are recomputed for scan mode 2, the empty
     * views are redrawn, edit mode 2 is applied again and showLoading refreshes the items.
     */
    override fun onUIConfigChanged(changedFlags: Collection<ConfigEvent>) {
        if (UIConfigMonitor.isScreenSizeChanged(changedFlags)) {
            val mode = getFragmentViewModel()?.scanModeLiveData?.value ?: 1
            if (mode == 2) {
                setSpanCount(mode)
            }
            if (baseActivity != null) {
                getMFileEmptyController().showEmptyViews()
            }
            if (getFragmentViewModel()?.scanModeState?.getListModel()?.value == 2) {
                getFragmentViewModel()?.setSelectionMode(2)
            }
            showLoading()
        }
    }

    /**
     * The view model first gets to exit its own mode. Inside AlbumActivity false is returned so
     * the activity handles back; otherwise the activity menu is shown and back is consumed.
     */
    override fun pressBack(): Boolean {
        if (getFragmentViewModel()?.exitGridMode() == true) {
            return true
        }
        var handled = true
        if (baseActivity is AlbumActivity) {
            handled = false
        } else {
            baseActivity?.let {
                Injector.injectFactory<ActivityCallbacks>()?.showMenu(1, it)
            }
        }
        return handled
    }

    /**
     * Returns false in scan mode 1 or without a side navigation controller, and true while an
     * animation is running. The width drops by the drawer width when changing is true: a 1080 px
     * screen with a 300 px drawer is sized at 780 px, converted to dp to choose the span count.
     */
    override fun setEditable(changing: Boolean): Boolean {
        if (getFragmentViewModel()?.scanModeLiveData?.value == 1) {
            return false
        }

        initSideNavigationController()

        val controller = navigationHelper ?: return false
        if (controller.isDoingAnimation()) {
            return true
        }

        val width = ViewUtils.getScreenSize(activity).x
        val drawerWidth = baseActivity?.sideNavigationBar?.drawerViewWidth ?: 0
        val curWidth = if (changing) width - drawerWidth else width

        val screenWidth = DisplayUtils.pxToDp(MyApplication.appContext, curWidth)
        val gridSpanCount = FileBrowserSettings.getGridSpanCountByWidth(screenWidth)
        val tempLayoutGridSpace = MyApplication.appContext.resources
            .getDimensionPixelSize(CommonR.dimen.weixin_grid_vertical_spacing)
        val gridItemWidth = ViewUtils.getGridItemWidth(activity, tempLayoutGridSpace, gridSpanCount, 0, curWidth)
        adapter?.setItemWidth(gridItemWidth)
        navigationHelper?.doOpenOrCloseAnimation(changing, width, drawerWidth, 2)

        return true
    }

    /**
     * Animates only when itemAnimatorHolder reports a sort change; otherwise the adapter gets the
     * list and selection directly. During the animation touch is off until the end callback runs.
     */
    fun setListData(state: FileListState) {
        @Suppress("UNCHECKED_CAST")
        val list = state.fileList as ArrayList<MediaItem>
        val doAnim = itemAnimatorHolder?.hasSortChanged() ?: false
        FileManagerLog.debugWithTag("AlbumFragment", "list setData animate $doAnim")
        if (listAnimator == null || !doAnim) {
            adapter?.setData(list, state.selectedList)
            return
        }
        fragmentRecyclerView?.apply {
            setMTouchable(false)
            stopScroll()
        }
        listAnimator?.startLayoutAnimation({
            adapter?.setData(list, state.selectedList)
        }, {
            fragmentRecyclerView?.setMTouchable(true)
        })
    }

    /**
     * Stored in the arguments so that initArgument brings it back after restoreState.
     */
    fun setTitle(title: String?) {
        this.title = title
        arguments?.putString(TITLE, this.title)
    }

    /**
     * Observers are posted to the recycler view, so they attach after the views from initView are
     * in place; there is no posting without a base activity.
     */
    override fun startObserve() {
        if (baseActivity == null) {
            return
        }
        fragmentRecyclerView?.post {
            observeViewModel()
        }
    }

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    override fun getSelectedCount(): Int {
        return getFragmentViewModel()?.scanModeLiveData?.value ?: 1
    }

    /**
     * False when there is no view model.
     */
    override fun isSelectionMode(): Boolean {
        return getFragmentViewModel()?.isSelectionMode() ?: false
    }

    /**
     * The edit item is visible only when the file list is non-null and non-empty; a missing item
     * is ignored.
     */
    fun updateEditMenuVisibility(toolbar: COUIToolbar) {
        val hasItems = getFragmentViewModel()?.selectionStateLive?.value?.fileList?.isNotEmpty() == true
        val item = toolbar.menu.findItem(R.id.actionbar_edit)
        item?.isVisible = hasItems
    }

    /**
     * Argument keys read by initArgument and written by setTitle and setMenuVisible; the two image
     * keys also label the loader extras.
     */
    companion object {
        const val EXTRA_IMAGE_COVER_PATH = "image_cover_path"
        const val EXTRA_IMAGE_RELATIVE_PATH = "images_relative_path"
        private const val TITLE = "TITLE"
        private const val LOAD_DATA = "loaddata"
        private const val CHILD_DISPLAY = "childdisplay"
    }
}
