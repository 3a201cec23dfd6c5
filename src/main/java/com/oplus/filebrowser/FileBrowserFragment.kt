/*
 * Shows one directory as a list or grid, with a path bar, a sort entry, an add popup, a floating
 * new-folder button and a selection mode that swaps the toolbar menu. FileBrowserViewModel holds
 * the state in LiveData: the list and selection, the scroll position, the scan mode and the list
 * model. observeViewModel ties each of these to a handler that feeds FileBrowserAdapter, restores
 * scrolling or rebuilds the toolbar. User actions go back to the view model or to
 * NormalFileOperateController. Calls run in a set order: onAttach reads the arguments and builds
 * the adapter, initView finds the views, initData wires the RecyclerView, and startObserve
 * registers the observers last.
 */
package com.oplus.filebrowser

import android.content.Context
import app.screen.fold.ConfigEvent
import android.os.Bundle
import android.os.Environment
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.collection.arrayMapOf
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import app.sidenav.animation.SideNavGridController
import app.sidenav.animation.SlideItemAnimator
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import navigation.NavigationInterface
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HighlightUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.PathUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.common.view.FeedbackFloatingButton
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filebrowser.adapter.FileBrowserAdapter
import com.oplus.filemanager.addfilepanel.AddFileController
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import file.transfer.FileTransferHandler
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.filelist.FileItem2 as BaseFile
import app.filelist.ListItemHolder
import decoration.FileBrowserSettings
import app.filelist.BaseMediaFragment
import resid.FileListListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.helper.RecyclerAnimationController
import app.activity.ActivityCallbacks
import navigationview.NavigationViewListener
import app.filelist2.FileActionCallback
import org.apache.commons.io.FilenameUtils
import app.filelist.FileItem
import com.coui.appcompat.poplist.PopupListItem as MenuItem2
import com.coui.appcompat.poplist.COUIPopupListWindow as MenuPopup
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import sort.SortChangeListener
import sort.SortPrefs
import sort.SortRecordModeFactory
import com.oplus.filemanager.recent.utils.GridSpanHelper
import java.io.File

/**
 * Acts as back-press handler, navigation-item listener, file-preview host and file-operation and
 * file-list callback, so the activity, the preview component, drag handling and the add-file panel
 * all call into this one fragment.
 */
class FileBrowserFragment :
    BaseMediaFragment<FileBrowserViewModel>(),
    BackPressHandler,
    NavigationViewListener.ItemSelectedListener,
    FilePreviewView,
    FileOperationCallback,
    FileListListener {

    companion object {
        private const val TAG = "FileBrowserFragment"
    }

    /**
     * Created in onAttach with stable ids and only when arguments exist, so it can be null here
     * and every use goes through a null-safe call.
     */
    internal var adapter: FileBrowserAdapter? = null

    /**
     * Fetched once through Injector in initPopupWindow and used only by onFileList to move picked
     * files into the current directory; onDestroy drops it.
     */
    private var fileCutter: FileTransferHandler? = null

    //列表与网格切换时的布局动画
    private var recyclerViewHelper: RecyclerAnimationController? = null

    /**
     * Built in initData with one column; updateSpanCount later sets the real span count, and its
     * span-size lookup lets some view types fill a whole row.
     */
    internal var gridLayoutManager: FileGridLayoutManager? = null

    //动态网格效果，列表切换网格动画
    private val folderTransformAnimator: SlideItemAnimator by lazy {
        SlideItemAnimator()
    }

    /**
     * Created in initView once the RecyclerView exists; handleDrag feeds it drag events and
     * handleDragEnd stops the scrolling it started.
     */
    private var dragController: DragScrollHelper? = null

    //文件预览UI逻辑处理，用于统一文件预览的特定操作
    private var filePreviewOperate: FilePreviewCallbacks? = null

    //处理响应列表网格的布局逻辑
    private var layoutHelper: SideNavGridController? = null

    /**
     * Toolbar that all menu helpers work on. initFileViews takes it from the layout unless the
     * preview is in select mode, and setupToolbar can replace it.
     */
    private var toolbar5: COUIToolbar? = null

    //添加文件面板控制器
    private var addFileController: AddFileController? = null

    /**
     * Its span count is set beside the layout manager's in updateSpanCount, so spacing always
     * matches the column count.
     */
    private val itemDecoration: ListItemHolder by lazy {
        ListItemHolder()
    }

    /**
     * Built in createViewModel with the view model and the recorded sort mode; it handles
     * navigation-bar items, file clicks, new-folder requests and selection changes.
     */
    internal var fileOperateController: NormalFileOperateController? = null

    private var sortEntryView: SortEntryView? = null

    private val sortPopupController: SortPopupController by lazy {
        SortPopupController(lifecycle)
    }

    private val fileEmptyController: FileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }

    /**
     * Breadcrumb bar; tapping a segment calls clickPathBar with its index, and a change of the
     * focused segment retitles the toolbar.
     */
    private var mCrumbPathBar: BrowserPathBar? = null

    private var loadingController: LoadingController? = null

    private var floatingButton: FeedbackFloatingButton? = null

    //标记列表模式是否首次回调
    private var firstLoad: Boolean = true

    //标记侧边栏状态是否已回调过
    private var sideNavigationShown: Boolean = false

    //是否从详情界面进入
    private var fromDetail = false

    //标记是否在initData时加载数据
    private var loadDataOnResume = false

    /**
     * Read from the "childdisplay" argument and rewritten by setMenuVisible; when true the
     * settings item is hidden and the scan-mode item may move onto the toolbar.
     */
    private var childDisplay = false

    private var title: String? = null

    // 标记是否是从主页快捷文件夹进入
    private var fromShortcutFolder = false

    // 标记空view是否是显示状态
    private var hasShowEmpty = false

    /**
     * Seeded from the "CurrentDir" argument in onAttach. onResumeLoadData prefers the view model's
     * path when it has one, and navigateTo overwrites it.
     */
    private var currentPath: String? = null

    private var addPopupWindow: MenuPopup? = null

    /**
     * Keys 0 and 1 become the popup item ids that onPopupItemClick dispatches on; the labels are
     * resolved once, when the fragment object is created, through the application context.
     */
    private val popupMenuLabels = arrayMapOf(
        0 to MyApplication.getAppContext().resources.getString(CommonR.string.menu_file_list_new_folder),
        1 to MyApplication.getAppContext().resources.getString(CommonR.string.label_files_add_file)
    )

    /**
     * Holds the built popup items in the order handed to the popup, so a click position indexes
     * straight into it.
     */
    private val popupItems = ArrayList<MenuItem2>()

    override fun getLayoutResId(): Int = R.layout.filebrowser_fragment

    override fun getPermissionEmptyViewStubId(): Int {
            return R.id.common_permission_empty
        }

    /**
     * Rebuilds the normal menu from scratch: clear, inflate, then reapply the edit, settings, add
     * and edit-placement rules before the preview callbacks adjust the menu. The color update is
     * posted so it runs on a later main-thread pass, after the new menu is in place.
     */
    private fun initNormalToolbar(toolbar: COUIToolbar) {
        updateActionBar(fragmentViewModel?.positionModel?.value?.mCurrentPath)
        toolbar.run {
            menu.clear()
            setIsTitleCenterStyle(false)
            title = this@FileBrowserFragment.title
            inflateMenu(R.menu.file_browser_menu)
            updateEditMenuVisible(this)
            updateSettingMenu(this, !childDisplay)
            updateEditMenu(this)
            filePreviewOperate?.run {
                updateMenu(menu)
            }
        }
        toolbar.post {
            baseVMActivity?.let {
                ToolbarUtils.updateToolbarColor(toolbar, it)
            }
        }
    }

    /**
     * Swaps in the selection-mode menu with a centered title and no up button; callers run
     * updateEditToolbar afterwards to fill in the count title.
     */
    private fun initEditToolbar(toolbar: COUIToolbar) {
        baseVMActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        toolbar.run {
            menu.clear()
            setIsTitleCenterStyle(true)
            inflateMenu(CommonR.menu.menu_edit_mode)
            menu.findItem(CommonR.id.action_select_cancel)
        }
        toolbar.post {
            baseVMActivity?.let {
                ToolbarUtils.updateToolbarColor(toolbar, it)
            }
        }
    }

    private fun closePreview() {
        filePreviewOperate?.clearSelection()
    }

    /**
     * Restores a saved scroll position once. A nonzero offset removes the item animator so the
     * jump is not animated; a zero offset puts the folder animator back if it was removed.
     * Example: position 12 with offset -40 lays item 12 out with its top 40 px above the list
     * start. Position and offset are then reset to 0 and needScroll cleared, so the same restore
     * does not run again.
     */
    private fun applyPositionModel(
        positionModel: FileBrowserViewModel.PositionModel,
        viewModel: FileBrowserViewModel
    ) {
        if (positionModel.mOffset != 0) {
            FileManagerLog.debugWithTag(TAG, "itemAnimator set null")
            fragmentRecyclerView?.itemAnimator = null
        } else if (fragmentRecyclerView?.itemAnimator == null) {
            FileManagerLog.debugWithTag(TAG, "itemAnimator set mFolderTransformAnimator")
            fragmentRecyclerView?.itemAnimator = folderTransformAnimator
        }
        gridLayoutManager?.scrollToPositionWithOffset(positionModel.mPosition, positionModel.mOffset)
        viewModel.apply {
            this.positionModel.value?.mPosition = 0
            this.positionModel.value?.mOffset = 0
            needScroll = false
        }
    }

    /**
     * Column count comes from FileBrowserSettings for this scan mode, with 3 as the last argument,
     * and is set on both the layout manager and the decoration so they agree. The adapter part
     * runs only when an adapter exists. It stores the mode, arms the span-change animation,
     * rebinds every item, and refreshes the storage ad layout when the current path is the
     * external storage root. It then reapplies the search and edit item placement, which depend on
     * the scan mode.
     */
    internal fun updateSpanCount(scanMode: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(activity, scanMode, 3)
        gridLayoutManager?.spanCount = spanCount
        itemDecoration.setSpanCount(spanCount)
        adapter?.run {
            mode = scanMode
            folderTransformAnimator.setSpanChangeAnim(true)
            checkComputingAndExecute { notifyDataSetChanged() }
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            if (fragmentViewModel?.positionModel?.value?.mCurrentPath == externalPath) {
                (baseVMActivity as? FileBrowserActivity)?.photoStorageAd?.refreshAdLayout()
            }
            updateSearchItem(baseVMActivity?.state?.value, childDisplay)
            toolbar?.let {
                updateEditMenu(it)
            }
        }
    }

    /**
     * The title shows the number selected and is marked all-selected when the item count equals
     * the selected count, e.g. 5 of 5. Navigation actions are enabled only with a non-empty
     * selection and no drag in progress. The navigation bar is also told whether the selection
     * holds compressed files or Android data paths.
     */
    private fun updateEditToolbar(toolbar: COUIToolbar) {
        val selectionCount = fragmentViewModel?.selectionState?.value?.selectedList?.size ?: 0
        val totalCount = fragmentViewModel?.getItemCount()
        val selectedSize = fragmentViewModel?.selectionState?.value?.selectedList?.size
        ToolbarUtils.updateSelectedTitle(toolbar, selectionCount, totalCount == selectedSize)
        val operable = fragmentViewModel?.selectionState?.value?.selectedList?.isNotEmpty() == true && !DragUtils.isDragStarted()
        if (baseVMActivity is NavigationInterface) {
            val navigation = baseVMActivity as NavigationInterface
            navigation.setNavigateItemAble(
                operable,
                FileUtils2.containsCompressedFile(fragmentViewModel?.getSelectedFiles()),
                AndroidDataHelper.containsAndroidDataPath(fragmentViewModel?.getSelectedFiles())
            )
        }
    }

    /**
     * Returns true when the preview consumed the click; with no preview callbacks it returns
     * false, so callers fall back to opening the file.
     */
    private fun previewClickedFile(file: BaseFile?, clickFileLiveData: MutableLiveData<BaseFile>?): Boolean {
        return filePreviewOperate?.handleItemClick(file, clickFileLiveData) ?: false
    }

    private fun isFilePreviewing(): Boolean {
        return filePreviewOperate?.isEditing() ?: false
    }

    // 子页面显示且列表为空时，切换图标放在工具栏上，否则放入溢出菜单
    private fun updateScanModeMenuItem(item: MenuItem, desc: String, needSkipAnimation: Boolean, resId: Int) {
        // The activity state must also differ from 2; with state 2 the item goes to the overflow
        // with its text title even on an empty child page.
        if (childDisplay && fragmentViewModel?.selectionState?.value?.fileList.isNullOrEmpty()
            && baseVMActivity?.state?.value != 2
        ) {
            // Title cleared so the toolbar shows the icon alone; the icon is set directly when
            // skipping animation and animated otherwise.
            item.title = null
            if (needSkipAnimation) {
                item.setIcon(resId)
            } else {
                AnimationHelper.animateIconChange(item, resId, baseVMActivity)
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        } else {
            item.icon = null
            item.title = desc
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * The controller learns whether the preview is editing before the preview gets the new
     * selection.
     */
    private fun previewEditedFiles(files: List<BaseFile>?): Boolean {
        fileOperateController?.setEditMode(isFilePreviewing())
        return filePreviewOperate?.onFilesSelected(files) ?: false
    }

    /**
     * Also reapplies the add item's visibility, because every caller rebuilding the settings item
     * wants both.
     */
    private fun updateSettingMenu(toolbar: COUIToolbar, enable: Boolean) {
        toolbar.menu.run {
            val item = findItem(R.id.action_setting)
            item?.isVisible = enable
            updateAddMenu(toolbar)
        }
    }

    private fun observeViewModel() {
        // Returns without observing when there is no view model or the fragment is not added; each
        // observer is tied to this fragment's lifecycle.
        val viewModel = fragmentViewModel ?: return
        if (!isAdded) {
            return
        }
        viewModel.displayModeState.getListModel().observe(this) {
            onScrollPositionChanged(viewModel, it)
        }
        viewModel.selectionState.observe(this) {
            handleItem(it, viewModel)
        }
        viewModel.positionModel.observe(this) {
            handleResult(viewModel, it)
        }
        // Scroll-position events go to a CreateFolderObserver built for this view model and
        // fragment, through its invoke.
        viewModel.scrollPosition.observe(this, CreateFolderObserver(viewModel, this)::invoke)
        observeListMode()
        // The loading controller is created here, so it exists only after startObserve's posted
        // call has run.
        initLoadingController()
        observeRefreshState()
        observeSideNavigation()
        viewModel.previewFile?.observe(this) {
            previewClickedFile(it, fragmentViewModel?.previewFile)
        }
        viewModel.previewFile.observe(this, FileItemHandler(this)::invoke)
    }

    /**
     * Binds a loading indicator to the view model's loadState. The lambda reports whether real
     * files are already loaded, i.e. getRealFileSize() is above 0. The indicator uses a 500 ms
     * delay and animated show and dismiss, and the folder animator gets a reference to it.
     */
    private fun initLoadingController() {
        val activity = activity ?: return
        val backgroundColor = context?.resources?.getColor(R.color.coui_color_background_with_card)
        val loadingController = LoadingController(activity, this)
        loadingController.observeLiveData(fragmentViewModel?.loadState, rootView) {
            fragmentViewModel?.let { it.getRealFileSize() > 0 } == true
        }
        backgroundColor?.let {
            loadingController.setBackgroundColor(it)
        }
        loadingController.setDelay(500L)
        loadingController.setShowAnimation(true)
        loadingController.setAnimateDismiss(true)
        loadingController.loadingTips = null
        folderTransformAnimator.setLoadingController(loadingController)
        this.loadingController = loadingController
    }

    // 首次回调直接更新列数，之后播放列表/网格切换动画
    private fun observeListMode() {
        // Reset on each registration, so the first scan-mode emission after observing starts
        // applies the span count without the layout animation.
        firstLoad = true
        fragmentViewModel?.scanModeLiveData?.observe(this) { scanMode ->
            toolbar5?.let { toolbar ->
                val needSkipAnimation = consumeFirstLoad()
                if (needSkipAnimation) {
                    updateSpanCount(scanMode)
                } else {
                    // Touch is disabled and any fling stopped while the list/grid layout animation
                    // runs; the animation's end callback turns touch back on.
                    fragmentRecyclerView?.let {
                        it.setMTouchable(false)
                        it.stopScroll()
                    }
                    recyclerViewHelper?.startLayoutAnimation(
                        { updateSpanCount(scanMode) },
                        { fragmentRecyclerView?.setMTouchable(true) }
                    )
                }
                // The scan-mode item is refreshed through delay after the span change, skipping
                // its icon animation only for the first emission.
                delay {
                    updateScanModeItem(toolbar, needSkipAnimation)
                }
            }
        }
    }

    /**
     * The first state emission only refreshes the edit and search items and sets
     * sideNavigationShown. Later emissions also refresh the scan-mode item, with childDisplay
     * passed as the skip-animation flag.
     */
    private fun observeSideNavigation() {
        baseVMActivity?.state?.observe(this) { state ->
            FileManagerLog.debugWithTag(TAG, "sideNavigationStatus observe: $state")
            toolbar?.let { toolbarSafe ->
                updateEditMenu(toolbarSafe)
                updateSearchItem(state, childDisplay)
                if (sideNavigationShown) {
                    updateScanModeItem(toolbarSafe, childDisplay)
                }
                sideNavigationShown = true
            }
        }
    }

    private fun updateEditMenuVisible(toolbar: COUIToolbar) {
        // Edit is offered only when the current list has at least one file; with no list state yet
        // the item is hidden.
        toolbar.menu.findItem(R.id.actionbar_edit)?.isVisible =
            fragmentViewModel?.selectionState?.value?.fileList?.isNotEmpty() == true
    }

    /**
     * Returns true exactly once after observeListMode resets the flag, and false on every later
     * call.
     */
    private fun consumeFirstLoad(): Boolean {
        val result = firstLoad
        firstLoad = false
        return result
    }

    /**
     * Needs both the path bar and a non-empty current path. The view model's path info is updated
     * first, so the helper given to the bar already reflects this path. Toolbar title changes are
     * animated only when the view model's needReload is set. The shortcut root is passed on only
     * when one resolves. setCurrentPath comes last, after helper, listeners and shortcut flag are
     * in place.
     */
    private fun initPathBar() {
        val bar = mCrumbPathBar ?: return
        FileManagerLog.debugWithTag(TAG, "initPathBar mCurrentPath = $currentPath isFromShortcutFolder=$fromShortcutFolder")
        val path = currentPath ?: return
        if (path.isNotEmpty()) {
            fragmentViewModel?.updatePathInfo(path)
            bar.setPathHelper(fragmentViewModel?.pathInfo)
            bar.setPathSelectListener(object : BrowserPathBar.PathSelectListener {
                override fun onPathSelected(index: Int, path: String?) {
                    fragmentViewModel?.clickPathBar(index)
                }
            }).setPathChangeListener(object : BrowserPathBar.PathChangeListener {
                override fun onPathChanged(currentFocusText: String) {
                    title = currentFocusText
                    if (fragmentViewModel?.needReload == true) {
                        AnimationHelper.animateTitleChange(toolbar5, title)
                    } else {
                        toolbar5?.title = title
                    }
                }
            }).visibility = View.VISIBLE
            bar.setIsFromShortcutFolder(fromShortcutFolder)
            fragmentViewModel?.let { viewModel ->
                val rootPath = viewModel.resolveShortcutRoot(path)
                if (rootPath != null) {
                    bar.setShortcutFolderRootPath(rootPath)
                }
            }
            bar.setCurrentPath(path)
        }
    }

    /**
     * Shows either the ordinary empty view or a guide view. The guide view is used for document-UI
     * paths and for Android data paths without permission. Nothing happens without activity, root
     * view or current path. Afterwards the list and sort entry become INVISIBLE, so they keep
     * their layout space, and the floating button is GONE. hasShowEmpty is set and the preview
     * selection is cleared.
     */
    private fun showEmptyView() {
        if (baseVMActivity != null && rootView != null) {
            val path = fragmentViewModel?.positionModel?.value?.mCurrentPath ?: return
            if (!PathUtils.isDocumentUiPath(path) && (!AndroidDataHelper.startsWithAndroidData(path)
                        || AndroidDataHelper.hasAndroidDataPermission() == true)
            ) {
                fileEmptyController.showEmptyFileView(baseVMActivity!!, rootView!!)
                fileEmptyController.setEmptyTextViewId(CommonR.string.empty_file)
                // The add-content tip is left blank only inside Android data when permission is
                // held; every other empty folder gets the tip.
                val summary = if (AndroidDataHelper.hasAndroidDataPermission() == true
                    && AndroidDataHelper.startsWithAndroidData(path)
                ) {
                    ""
                } else {
                    MyApplication.getAppContext().resources.getString(CommonR.string.add_content_tips)
                }
                fileEmptyController.setEmptyTip(View.VISIBLE, summary)
            } else {
                // Guide view is placed below the path bar: a bar at y 120 with measured height 48
                // gives top 168; with no bar it starts at 0. Its reload callback runs
                // onResumeLoadData.
                val top = mCrumbPathBar?.let { (it.y + it.measuredHeight).toInt() } ?: 0
                fileEmptyController.showGuideView(baseVMActivity!!, rootView!!, path, top) {
                    FileManagerLog.debugWithTag(TAG, "showEmptyView reloadDataFunction")
                    onResumeLoadData()
                }
            }
            sortEntryView?.visibility = View.INVISIBLE
            fragmentRecyclerView?.visibility = View.INVISIBLE
            floatingButton?.visibility = View.GONE
            hasShowEmpty = true
            closePreview()
            FileManagerLog.debugWithTag(TAG, "showEmptyView")
        }
    }

    /**
     * One builder is reset and reused for each entry; the map key becomes the item id and the
     * value its title.
     */
    private fun buildPopupItems(): List<MenuItem2> {
        val builder = MenuItem2.Builder()
        return popupMenuLabels.map { (id, label) ->
            builder.reset()
                .setTitle(label)
                .setId(id)
                .build()
        }
    }

    /**
     * Without storage permission the activity rechecks permission and the popup closes with no
     * action. Id 0 runs the new-folder menu action and id 1 opens the add-file panel; any other id
     * does nothing, and the popup is dismissed in both known cases.
     */
    private fun onPopupItemClick(position: Int) {
        if (!PermissionUtils.hasStoragePermission(requireContext())) {
            baseVMActivity?.recheckPermission()
            addPopupWindow?.dismiss()
            return
        }
        when (popupItems[position].id) {
            0 -> performMenuAction(R.id.navigation_new_folder)
            1 -> addFile()
        }
        addPopupWindow?.dismiss()
    }

    /**
     * Created lazily and only when both the RecyclerView and the activity's side navigation bar
     * exist; otherwise it stays null and setEditable returns false.
     */
    private fun ensureLayoutHelper() {
        if (layoutHelper == null) {
            fragmentRecyclerView?.let { recyclerView ->
                baseVMActivity?.sideNavigationBar?.let {
                    layoutHelper = SideNavGridController(recyclerView, it)
                }
            }
        }
    }

    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? {
        // The action-mode callback is the operate controller's current listener, or null before
        // createViewModel has built the controller.
        return fileOperateController?.getCurrentListener()
    }

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    override fun showLoading() {}

    override fun hideLoading() {}

    /**
     * Stored for the toolbar, click, selection and empty-view paths, which all check it before
     * acting.
     */
    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        filePreviewOperate = operate
    }

    fun handleDragEnd() {
        dragController?.stopDragScroll()
    }

    override fun refreshView() {
        onResumeLoadData()
    }

    fun isFromShortcutFolder(): Boolean {
        return fromShortcutFolder
    }

    /**
     * Runs on each selection-state change. The count text is always refreshed. In any list model
     * but 2 it shows or hides the empty view, refreshes toolbar items and pushes the list to the
     * adapter, and on the external storage root it requests the storage ad. In list model 2 it
     * updates the edit title, pushes list and selection, puts the ad into selection mode and hides
     * the floating button.
     */
    internal fun handleItem(uiModel: app.filelist.FileListState, viewModel: FileBrowserViewModel) {
        FileManagerLog.debugWithTag(
            TAG,
            "UiModel mUiState =" + uiModel.fileList.size + "," + uiModel.selectedList.size + "," + uiModel.keyWord
        )
        sortEntryView?.setCountText(fragmentViewModel?.getItemCount() ?: 0)
        HighlightUtil.endAnimation()
        if (uiModel.stateModel.getListModel().value != 2) {
            previewClickedFile(fragmentViewModel?.previewFile?.value, fragmentViewModel?.previewFile)
            if (uiModel.fileList.isEmpty()) {
                showEmptyView()
            } else {
                hideEmptyView()
            }
            toolbar5?.let {
                updateScanModeItem(it)
                updateEditMenuVisible(it)
                updateAddMenu(it)
            }
            updateActionBar(viewModel.positionModel.value?.mCurrentPath)
            // Lists that are not ArrayList stop here, after the toolbar and empty-view updates, so
            // the adapter keeps its previous data.
            if (uiModel.fileList !is ArrayList) {
                return
            }
            val fileAdapter = adapter ?: return
            fileAdapter.setFilterKey(uiModel.keyWord)
            // needReload goes to both the animator and the adapter, so a folder change and a plain
            // refresh are animated differently.
            folderTransformAnimator.setIsFolderInAnimation(viewModel.needReload)
            (uiModel.fileList as? ArrayList<BaseFile>)?.let {
                fileAdapter.setData(it, uiModel.selectedList, viewModel.needReload)
            }
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            if (viewModel.positionModel.value?.mCurrentPath == externalPath) {
                (baseVMActivity as? FileBrowserActivity)?.let { browserActivity ->
                    (uiModel.fileList as? ArrayList<BaseFile>)?.let {
                        browserActivity.photoStorageAd?.requestPhoneStorageAd(browserActivity, fileAdapter, it)
                    }
                }
            }
        } else {
            toolbar5?.let {
                updateEditToolbar(it)
            }
            (uiModel.fileList as? ArrayList<BaseFile>)?.let {
                folderTransformAnimator.setIsFolderInAnimation(viewModel.needReload)
                adapter?.setData(it, uiModel.selectedList, viewModel.needReload)
                (baseVMActivity as? FileBrowserActivity)?.photoStorageAd?.onSelectionMode()
                previewEditedFiles(fragmentViewModel?.getSelectedFiles())
            }
            floatingButton?.visibility = View.GONE
        }
    }

    /**
     * Runs when the list model changes. Until the display state is initialised it only tags the
     * toolbar. Model 2 shows the navigation bar, turns on choice mode, hands the preview the
     * selection and switches to the edit toolbar. Any other value restores normal mode and hides
     * the navigation bar. The bottom padding is recomputed each time so the last rows clear
     * whatever sits below the list.
     */
    internal fun onScrollPositionChanged(viewModel: FileBrowserViewModel, listModel: Int) {
        if (!viewModel.displayModeState.initState) {
            toolbar5?.setTag(CommonR.id.toolbar_animation_id, true)
            return
        }
        FileManagerLog.debugWithTag(TAG, "mListModel=$listModel")
        if (listModel == 2) {
            HighlightUtil.cancelAnimation()
            (baseVMActivity as? NavigationInterface)?.let {
                it.showNavigation()
                viewModel.updateNavigation(it)
            }
            adapter?.setChoiceModeWithNotify(true)
            previewEditedFiles(fragmentViewModel?.getSelectedFiles())
            fragmentRecyclerView?.let { recyclerView ->
                val bottomPadding = ViewUtils.getListBottomPadding(
                    recyclerView,
                    baseVMActivity?.findViewById(R.id.navigation_tool)
                )
                recyclerView.setPadding(
                    recyclerView.paddingLeft, recyclerView.paddingTop,
                    recyclerView.paddingRight, bottomPadding
                )
                fastScroller?.setTrackMarginBottom(bottomPadding)
            }
            toolbar5?.let {
                changeActionModeAnim(it, Runnable {
                    initEditToolbar(it)
                    updateEditToolbar(it)
                })
                it.setTag(CommonR.id.toolbar_animation_id, true)
            }
            floatingButton?.visibility = View.GONE
        } else {
            previewClickedFile(fragmentViewModel?.previewFile?.value, fragmentViewModel?.previewFile)
            adapter?.setChoiceModeWithNotify(false)
            fragmentRecyclerView?.let { recyclerView ->
                val bottomPadding = MyApplication.getAppContext().resources
                    .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
                recyclerView.setPadding(
                    recyclerView.paddingLeft, recyclerView.paddingTop,
                    recyclerView.paddingRight, bottomPadding
                )
                fastScroller?.setTrackMarginBottom(
                    MyApplication.getAppContext().resources
                        .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
                )
            }
            toolbar5?.let {
                changeActionModeAnim(it, Runnable {
                    initNormalToolbar(it)
                    updateScanModeItem(it)
                }, it.getTag(CommonR.id.toolbar_animation_id) == true)
                it.setTag(CommonR.id.toolbar_animation_id, true)
            }
            (baseVMActivity as? NavigationInterface)?.hideNavigation()
            floatingButton?.visibility = View.VISIBLE
        }
    }

    override fun onStatusChanged(path: String, action: Int) {
        // Reloads only for the currently shown path and only for actions 1006 or 1009; events for
        // other paths or actions are ignored.
        if (path == getTargetPath() && (action == 1006 || action == 1009)) {
            onResumeLoadData()
        }
    }

    /**
     * Called after a UI config change. In scan mode 1, or when the mode is unknown, every item is
     * rebound. The path bar margins and the sort entry order, read from the target path's record
     * key, are refreshed in every mode.
     */
    override fun dismissDialogs() {
        val scanMode = fragmentViewModel?.scanModeLiveData?.value ?: 1
        if (scanMode == 1) {
            adapter?.notifyDataSetChanged()
        }
        mCrumbPathBar?.updateMargins(FileImageVHUtils.getCurrentMargin())
        sortEntryView?.setDefaultOrder(SortPrefs.getRecordKey(getTargetPath()))
    }

    /**
     * Ignored until the display state is initialised. The path bar is updated only when its path
     * differs. The restore is posted with no delay on the app bar, so it runs after the current
     * main-thread work rather than inline.
     */
    internal fun handleResult(viewModel: FileBrowserViewModel, positionModel: FileBrowserViewModel.PositionModel) {
        if (!viewModel.displayModeState.initState) {
            return
        }
        HighlightUtil.endAnimation()
        mCrumbPathBar?.let {
            if (it.getCurrentPath() != positionModel.mCurrentPath) {
                it.setCurrentPath(positionModel.mCurrentPath)
            }
        }
        appBarLayout?.postDelayed({
            applyPositionModel(positionModel, viewModel)
        }, 0L)
    }

    override fun setMenuVisible(childDisplay: Boolean) {
        // Also written into the arguments, so onAttach after recreation reads the new value.
        this.childDisplay = childDisplay
        arguments?.putBoolean("childdisplay", this.childDisplay)
        toolbar5?.apply {
            updateSettingMenu(this, !this@FileBrowserFragment.childDisplay)
            updateEditMenu(this)
        }
        // In selection mode the up button shows the cancel icon; otherwise updateActionBar decides
        // visibility and uses the back arrow.
        baseVMActivity?.supportActionBar?.let { actionBar ->
            if (fragmentViewModel?.isSelectionMode() == true) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_menu_ic_cancel)
            } else {
                updateActionBar(fragmentViewModel?.positionModel?.value?.mCurrentPath)
            }
        }
    }

    fun refreshData() {
        fragmentViewModel?.reloadCurrentPath()
    }

    /**
     * Wraps an id in a synthetic ActionMenuItem, so the floating button, popup and sort entry
     * share onMenuItemSelected, including its quick-click guard.
     */
    fun performMenuAction(menuId: Int) {
        val activity = baseVMActivity ?: return
        onMenuItemSelected(ActionMenuItem(activity, 0, menuId, 0, 0, ""))
    }

    /**
     * Scan mode 1 gives the palace_view text and grid drawable; any other value, including null,
     * gives list_view and the list drawable. The search item is refreshed first, then the icon or
     * overflow placement is chosen.
     */
    internal fun updateScanModeItem(toolbar: COUIToolbar, needSkipAnimation: Boolean = true) {
        val item = toolbar.menu.findItem(R.id.actionbar_scan_mode) ?: return
        val desc: String
        val resId: Int
        if (fragmentViewModel?.scanModeLiveData?.value == 1) {
            desc = MyApplication.getAppContext().getString(CommonR.string.palace_view)
            resId = CommonR.drawable.color_tool_menu_ic_mode_grid
        } else {
            desc = MyApplication.getAppContext().getString(CommonR.string.list_view)
            resId = CommonR.drawable.color_tool_menu_ic_mode_list
        }
        item.contentDescription = desc
        updateSearchItem(baseVMActivity?.state?.value, childDisplay)
        updateScanModeMenuItem(item, desc, needSkipAnimation, resId)
    }

    /**
     * Clears the shortcut flag everywhere it is kept: arguments, field, view model and path bar.
     * It then re-sets the bar's current path with true as the second argument.
     */
    fun exitShortcutMode() {
        arguments?.putBoolean("fromShortcutFolder", false)
        fromShortcutFolder = false
        fragmentViewModel?.isFromShortcutFolder = false
        mCrumbPathBar?.setIsFromShortcutFolder(false)
        currentPath?.let {
            mCrumbPathBar?.setCurrentPath(it, true)
        }
    }

    /**
     * Applies only when hosted by FileBrowserActivity: LARGE windows get dp_16 on each side, other
     * window types 0. Top and bottom padding are kept.
     */
    private fun resetRecyclerViewHoriontalPadding(fragmentRecyclerView: FileManagerRecyclerView) {
        (activity as? FileBrowserActivity)?.run {
            FileManagerLog.debugWithTag("resetRecyclerViewHoriontalPadding", UIConfigMonitor.getWindowType().name)
            if (UIConfigMonitor.getWindowType() == UIConfig.WindowType.LARGE) {
                fragmentRecyclerView.setPadding(
                    MyApplication.getAppContext().resources.getDimensionPixelSize(com.oplus.labelmanager.R.dimen.dp_16),
                    fragmentRecyclerView.paddingTop,
                    MyApplication.getAppContext().resources.getDimensionPixelSize(com.oplus.labelmanager.R.dimen.dp_16),
                    fragmentRecyclerView.paddingBottom
                )
            } else {
                fragmentRecyclerView.setPadding(0, fragmentRecyclerView.paddingTop, 0, fragmentRecyclerView.paddingBottom)
            }
        }
    }

    override fun initData() {
        fragmentRecyclerView?.fastSmoothScrollToTop()
    }

    /**
     * At the external storage root the up button hides only for a child display not opened from
     * details. Example: childDisplay true, fromDetail false hides it, and fromDetail true shows
     * it. Any other path, or a null path, always shows it.
     */
    private fun updateActionBar(path: String?) {
        baseVMActivity?.supportActionBar?.run {
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            if (path != null && path == externalPath) {
                setDisplayHomeAsUpEnabled(!(childDisplay && !fromDetail))
            } else {
                setDisplayHomeAsUpEnabled(true)
            }
            setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
        }
    }

    /**
     * Acts only when the path differs from the bar's; the shortcut root is refreshed before the
     * bar moves to the path.
     */
    private fun updatePathBarText(path: String?) {
        mCrumbPathBar?.let {
            if (path != null && path != it.getCurrentPath()) {
                fragmentViewModel?.resolveShortcutRoot(path)?.let { root ->
                    it.setShortcutFolderRootPath(root)
                }
                it.setCurrentPath(path, true)
            }
        }
    }

    /**
     * In state 2, scan mode 1 and a child display, search moves to the overflow without an icon;
     * in every other case it stays on the toolbar with its icon.
     */
    private fun updateSearchItem(state: Int?, isChild: Boolean) {
        val item = toolbar?.menu?.findItem(R.id.actionbar_search) ?: return
        if (state == 2 && fragmentViewModel?.scanModeLiveData?.value == 1 && isChild) {
            item.icon = null
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        } else {
            item.setIcon(CommonR.drawable.color_tool_menu_ic_search)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
    }

    /**
     * Edit is always kept in the overflow menu with no icon, whatever else changes its visibility.
     */
    private fun updateEditMenu(toolbar: COUIToolbar) {
        toolbar.menu?.findItem(R.id.actionbar_edit)?.apply {
            icon = null
            setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * The title is required because the add-file panel is shown under it. The panel's path is the
     * current directory, or "" when none is known, and it also needs the activity's fragment
     * manager.
     */
    private fun addFile() {
        if (title == null) return
        addFileController?.let { mAddFileController ->
            val currentDir = fragmentViewModel?.positionModel?.value?.mCurrentPath ?: ""
            mAddFileController.setCurrentPath(currentDir)
        }
        val manager = activity?.supportFragmentManager ?: return
        addFileController?.show(title!!, manager, lifecycle)
    }

    /**
     * Maps each dragged file to its list index by equality and collects the item views of those
     * currently bound. Off-screen files add nothing. Returns null when there is no list state.
     */
    override fun getFileList(): ArrayList<View>? {
        val dragFiles = DragUtils.getFileBeans()
        val viewList = ArrayList<View>()
        val listSize = fragmentViewModel?.selectionState?.value?.fileList?.size ?: return null
        dragFiles?.forEach { dragFile ->
            val fileList = fragmentViewModel?.selectionState?.value?.fileList ?: return null
            val index = fileList.indexOf(dragFile)
            if (index >= 0 && index < listSize) {
                mRecyclerView?.findViewHolderForAdapterPosition(index)?.itemView?.let { dragView ->
                    viewList.add(dragView)
                }
            }
        }
        return viewList
    }

    override fun getDropTagId(): Int {
        // Same value the operate controller and global search are given for this page.
        return 1006
    }

    /**
     * Every refresh event reloads the current path, but only while the fragment is added.
     */
    private fun observeRefreshState() {
        val viewModel = fragmentViewModel ?: return
        viewModel.refreshLiveData.observe(this) {
            if (isAdded) {
                viewModel.reloadCurrentPath()
            }
        }
    }

    override fun onPermissionRefresh() {
        FileManagerLog.debugWithTag(TAG, "getInstallPerMission")
        (baseVMActivity as BaseVMActivity).checkGetInstalledAppsPermission()
    }

    /**
     * The permission empty view is created by the base class and then its top margin is adjusted.
     */
    override fun createPermissionEmptyView(root: ViewGroup?) {
        super.createPermissionEmptyView(root)
        super.updatePermissionEmptyMarginTop()
    }

    override fun initViews() {
        // When the view model already reports selection mode as the views are set up, selection
        // mode is set to 1.
        if (isSelectionMode()) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    /**
     * Handles a rename of the shown folder or of one of its parents. Example: target /sdcard/A/B,
     * source /sdcard/A, new /sdcard/C gives /sdcard/C/B. When opened from details the view model
     * paths and arguments are rewritten and the fragment navigates there. Otherwise the new path
     * is loaded only if it exists on disk. Returns the target path after any update, or unchanged
     * when the file has no path.
     */
    override fun getItemKey(newPath: String, file: BaseFile): String {
        val srcPath = file.path ?: return getTargetPath()
        // Matching on source plus separator keeps a sibling such as /sdcard/AB from matching
        // /sdcard/A; the new path must also differ and exist.
        if ((getTargetPath() == srcPath || getTargetPath().startsWith(srcPath + File.separator)) && newPath != srcPath && File(newPath).exists()) {
            if (fromDetail) {
                fragmentViewModel?.let { viewModel ->
                    viewModel.targetPath = viewModel.targetPath.replace(srcPath, newPath)
                    viewModel.positionModel.value?.mCurrentPath = getTargetPath().replace(srcPath, newPath)
                    arguments?.putString("CurrentDir", viewModel.positionModel.value?.mCurrentPath)
                }
                navigateTo(getTargetPath())
                updatePathBarText(getTargetPath())
            } else {
                // Only the first part of the path changes here, and nothing is updated when the
                // rebuilt path is missing on disk.
                val currentPath = getTargetPath().replace(srcPath, newPath)
                if (File(currentPath).exists()) {
                    arguments?.putString("CurrentDir", currentPath)
                    updatePathBarText(currentPath)
                    fragmentViewModel?.loadPath(LoaderControllerViewModel.get(this), currentPath)
                    fragmentViewModel?.positionModel?.value?.mCurrentPath = currentPath
                }
            }
        }
        return getTargetPath()
    }

    /**
     * Wires the RecyclerView, then loads data only when the "loaddata" argument asked for it.
     * Without storage permission the count text is set to 0. Touch sharing is attached with the
     * operate controller last.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fragmentViewModel?.isFromShortcutFolder = fromShortcutFolder
        fragmentRecyclerView?.let { recyclerView ->
            gridLayoutManager = FileGridLayoutManager(context, 1).apply {
                // View types 101, 103 and 105 fill a whole row; e.g. with span count 4 each takes
                // all 4 columns while other items take 1.
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        val itemViewType = adapter?.getItemViewType(position)
                        return if (itemViewType == 101 || itemViewType == 103 || itemViewType == 105) {
                            spanCount
                        } else {
                            1
                        }
                    }
                }
            }
            recyclerView.addItemDecoration(itemDecoration)
            recyclerView.isNestedScrollingEnabled = true
            recyclerView.clipToPadding = false
            recyclerView.layoutManager = gridLayoutManager!!
            // The folder animator is installed with 100 ms change, add, move and remove durations.
            recyclerView.itemAnimator = folderTransformAnimator
            recyclerView.itemAnimator?.apply {
                setChangeDuration(100L)
                setAddDuration(100L)
                setMoveDuration(100L)
                setRemoveDuration(100L)
            }
            resetRecyclerViewHoriontalPadding(recyclerView)
            adapter?.let { mAdapter ->
                recyclerView.adapter = mAdapter
            }
            appBarLayout?.doOnLayout {
                if (isAdded) {
                    // After the app bar is laid out, the top padding becomes its full height so
                    // the first row starts below it. A bottom padding of 0 is replaced by the
                    // default dimension.
                    val bottomPadding = if (recyclerView.paddingBottom == 0) {
                        MyApplication.getAppContext().resources
                            .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
                    } else {
                        recyclerView.paddingBottom
                    }
                    recyclerView.setPadding(
                        recyclerView.paddingLeft, ViewUtils.getAppBarTotalHeight(appBarLayout),
                        recyclerView.paddingRight, bottomPadding
                    )
                }
            }
            recyclerView.setLoadStateForScroll(this)
        }
        initPathBar()
        if (loadDataOnResume) {
            onResumeLoadData()
        }
        if (!PermissionUtils.hasStoragePermission(requireContext())) {
            sortEntryView?.setCountText(0)
        }
        TouchShareSupplier.attachToFragment(this, fileOperateController)
    }

    override fun onSizeChanged(newName: String, newSize: Long) {
    }

    /**
     * The add item is hidden only when the target is inside Android data and access there is
     * disabled.
     */
    private fun updateAddMenu(toolbar: COUIToolbar) {
        val visible = AndroidDataHelper.isAndroidDataAccessEnabled() || !AndroidDataHelper.startsWithAndroidData(getTargetPath())
        val item = toolbar.menu.findItem(R.id.action_add)
        item?.isVisible = visible
    }

    /**
     * String entries are forwarded to the controller. For operation types other than 5 and 10,
     * selection mode is set to 1 and the folder reloads.
     */
    override fun onFilesChanged(operateType: Int, files: List<*>?) {
        activity?.let {
            fileOperateController?.onSelectionChanged(it, operateType, files?.filterIsInstance<String>())
        }
        if (operateType != 5 && operateType != 10) {
            fragmentViewModel?.setSelectionMode(1)
            fragmentViewModel?.reloadCurrentPath()
        }
    }

    /**
     * Keeps the floating button 40 dp from the end edge on LARGE windows and 24 dp otherwise.
     */
    private fun updateFloatingButtonMargin() {
        val activity = baseVMActivity ?: return
        floatingButton?.let { button ->
            val params = button.layoutParams as ViewGroup.MarginLayoutParams
            params.marginEnd = if (UIConfigMonitor.getWindowType() == UIConfig.WindowType.LARGE) {
                activity.resources.getDimensionPixelSize(CommonR.dimen.dimen_40dp)
            } else {
                activity.resources.getDimensionPixelSize(CommonR.dimen.dimen_24dp)
            }
            button.layoutParams = params
        }
    }

    /**
     * Order matters: the animation helper and drag helper need the RecyclerView, and initFileViews
     * sets up the toolbar and popup. The sort entry starts with the order recorded for
     * currentPath, and tapping it opens the sort popup through the same menu action.
     */
    override fun initView(view: View) {
        mCrumbPathBar = view.findViewById(com.oplus.selectdir.R.id.path_bar)
        fastScroller = view.findViewById(R.id.fastScroller)
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        recyclerViewHelper = fragmentRecyclerView?.let { RecyclerAnimationController(it) }
        initFileViews(view)
        sortEntryView = view.findViewById(CommonR.id.sort_entry_view)
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getBrowserKey(currentPath))
        sortEntryView?.setClickSortListener {
            performMenuAction(R.id.navigation_sort)
        }
        initFloatingButton(view)
        fragmentRecyclerView?.let {
            dragController = DragScrollHelper(it)
        }
    }

    /**
     * Acts only for items directly in the current folder. A directory gets localType 2, and the
     * item is then opened through the same path as a click.
     */
    override fun onItemRemoved(path: String) {
        val parent = File(path).parent
        if (parent == fragmentViewModel?.positionModel?.value?.mCurrentPath) {
            val baseFile = BaseFile()
            baseFile.path = path
            if (File(path).isDirectory) {
                baseFile.localType = 2
            }
            openFileItem(baseFile)
        }
    }

    override fun restoreState(bundle: Bundle?) {
        // Replaces the arguments wholesale, so later reads of "CurrentDir" and the flags see the
        // restored bundle.
        arguments = bundle
    }

    fun onCancelDrag() {}

    override fun setupToolbar(toolbar: COUIToolbar?) {
        toolbar5 = toolbar
    }

    /**
     * Records where the list is before leaving: the first visible position and its top minus the
     * top padding. Example: padding 200, item 7 with top 150 gives position 7 and offset -50.
     * applyPositionModel can later restore that.
     */
    private fun openFileItem(baseFile: BaseFile) {
        fragmentRecyclerView?.let { recyclerView ->
            val paddingTop = recyclerView.paddingTop
            val firstVisiblePosition = gridLayoutManager?.findFirstVisibleItemPosition() ?: 0
            val top = gridLayoutManager?.findViewByPosition(firstVisiblePosition)?.top ?: paddingTop
            fragmentViewModel?.openFile(baseVMActivity, baseFile, firstVisiblePosition, top - paddingTop)
        }
    }

    override fun getTitle(): String = getTargetPath()

    fun getTargetPath(): String {
        // Returns "" when the view model or its position is missing, so callers compare against an
        // empty path instead of null.
        return fragmentViewModel?.positionModel?.value?.mCurrentPath ?: ""
    }

    /**
     * The sort mode is read under the browser key for currentPath, so onAttach must have set the
     * path first. The controller is built with 1006 and the new view model, and gets a
     * FileOperatorListener with false.
     */
    override fun createViewModel(): FileBrowserViewModel {
        val viewModel = ViewModelProvider(this).get(FileBrowserViewModel::class.java)
        val sortMode = SortPrefs.getRecordSortMode(
            MyApplication.getAppContext(),
            SortRecordModeFactory.getBrowserKey(currentPath)
        )
        val controller = NormalFileOperateController(lifecycle, 1006, viewModel, sortMode)
        controller.setOperationListener(FileOperatorListener(viewModel, false))
        fileOperateController = controller
        return viewModel
    }

    /**
     * Recomputes navigation-bar enablement on the main thread with the same rules as
     * updateEditToolbar.
     */
    override fun onReturn() {
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val selectFiles = fragmentViewModel?.getSelectedFiles()
            val size = selectFiles?.size ?: 0
            (baseVMActivity as? NavigationInterface)?.setNavigateItemAble(
                size > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selectFiles),
                AndroidDataHelper.containsAndroidDataPath(selectFiles)
            )
        }
    }

    override fun isEmpty2(): Boolean {
        // True from showEmptyView until onPause clears it.
        return hasShowEmpty
    }

    /**
     * Stores the path, refreshes the path info's root for it, then hands the path to the view
     * model as the new location.
     */
    override fun navigateTo(currentPath: String) {
        this.currentPath = currentPath
        val rootPath = fragmentViewModel?.resolveShortcutRoot(currentPath)
        fragmentViewModel?.pathInfo?.updateRootPath(currentPath, rootPath)
        fragmentViewModel?.setCurrentPathFromOtherSide(currentPath)
    }

    override fun handleDrag(event: DragEvent): Boolean {
        // Drag events scroll the list near its edges; the return value reports whether the scroll
        // offset changed.
        dragController?.handleDragScroll(event)
        return dragController?.hasOffsetChanged() ?: false
    }

    /**
     * Without an activity or arguments nothing is read and no adapter is built.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity ?: return
        setBaseActivity(activity as BaseVMActivity)
        val bundle = arguments ?: return
        currentPath = bundle.getString("CurrentDir")
        loadDataOnResume = bundle.getBoolean("loaddata", false)
        childDisplay = bundle.getBoolean("childdisplay", false)
        title = bundle.getString("P_TITLE")
        adapter = FileBrowserAdapter(activity, lifecycle).apply {
            setHasStableIds(true)
        }
        fromDetail = bundle.getBoolean("fromDetail")
        fromShortcutFolder = bundle.getBoolean("fromShortcutFolder")
    }

    /**
     * Inflates into the given menu, but the settings and edit rules are applied to toolbar5's
     * menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.file_browser_menu, menu)
        toolbar5?.apply {
            updateSettingMenu(this, !childDisplay)
            updateEditMenu(this)
        }
    }

    /**
     * Detaches the path-select listener and destroys the layout helper; the add-file controller
     * and file handler are dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        HighlightUtil.endAnimation()
        mCrumbPathBar?.setPathSelectListener(null)
        layoutHelper?.destroy()
        layoutHelper = null
        addFileController = null
        fileCutter = null
    }

    override fun onDestroyView() {
        FileManagerLog.info(TAG, "onDestroyView")
        // The animator is released before the base class tears the view down.
        folderTransformAnimator.release()
        super.onDestroyView()
    }

    /**
     * Acts only in list model 1 and not on a quick click, but always reports the click as handled.
     * Directories open with the scroll position recorded. For files the preview is tried first. If
     * it declines, media image ids are gathered on the IO dispatcher and the click is handed to
     * the controller on the main thread. The click statistic is reported either way.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        fragmentViewModel?.selectionState?.value?.let { uiModel ->
            if (uiModel.stateModel.getListModel().value == 1 && !CommonUtils.isQuickClick(101)) {
                val baseFile = uiModel.keyMap[item.selectionKey]
                FileManagerLog.debugWithTag(TAG, "onItemClick baseFile=$baseFile")
                if (baseFile == null) {
                    return true
                }
                if (baseFile.isDir) {
                    openFileItem(baseFile)
                } else {
                    activity?.let { activity ->
                        if (!previewClickedFile(baseFile, fragmentViewModel?.previewFile)) {
                            var mediaImgIds: ArrayList<String>? = null
                            lifecycleScope.launch(Dispatchers.IO) {
                                mediaImgIds = FileMediaHelper.getMediaImageIds(baseFile, fragmentViewModel?.selectionState?.value?.fileList)
                                withContext(Dispatchers.Main) {
                                    fileOperateController?.onFileClick(activity, baseFile, e, mediaImgIds)
                                }
                            }
                        }
                        baseFile.path?.let { path ->
                            val extension = FilenameUtils.getExtension(path)
                            OptimizeStatisticsUtil.reportClickStorageFolderFile(path, "file", extension)
                        }
                    }
                }
            }
        }
        return true
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // A quick click returns false so the menu item is not treated as handled.
        if (CommonUtils.isQuickClick(101)) return false
        when (item.itemId) {
            android.R.id.home -> {
                baseVMActivity?.onBackPressed()
            }

            R.id.actionbar_search -> {
                val searchApi = Injector.injectFactory<GlobalSearchController>()
                searchApi?.startGlobalSearch(
                    baseVMActivity, 1006, null,
                    fragmentViewModel?.positionModel?.value?.mCurrentPath
                )
                OptimizeStatisticsUtil.reportPageSearch("phone_storage")
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "fileBrowser")
                return true
            }

            R.id.actionbar_edit -> {
                if (!PermissionUtils.hasStoragePermission(requireContext())) {
                    baseVMActivity?.recheckPermission()
                    return true
                }
                // Edit needs storage permission and is refused while loadState is 0.
                if (fragmentViewModel?.loadState?.value == 0) {
                    FileManagerLog.debugWithTag(TAG, "onMenuItemSelected actionbar_edit mFileLoadState = STATE_START")
                    return true
                }
                StatisticsUtils.statisticsCommonEvent(activity, "file_browser_edit")
                OptimizeStatisticsUtil.reportPageEdit("phone_storage")
                fragmentViewModel?.setSelectionMode(2)
                return true
            }

            R.id.navigation_sort -> {
                if (fragmentViewModel?.loadState?.value == 0) {
                    // During loading (state 0) sort is refused only when the adapter is missing or
                    // empty; with items already shown it opens.
                    if (adapter == null || adapter!!.itemCount == 0) {
                        FileManagerLog.debugWithTag(TAG, "onMenuItemSelected navigation_sort mFileLoadState = STATE_START")
                        return true
                    }
                }
                baseVMActivity?.let { activity ->
                    StatisticsUtils.statisticsCommonEvent(activity, "sequence_action")
                    OptimizeStatisticsUtil.reportPageSort("phone_storage")
                    val anchorView = view?.findViewById<View>(CommonR.id.sort_entry_anchor)
                    sortPopupController.showSortPopup(
                        activity, 0, anchorView,
                        SortRecordModeFactory.getBrowserKey(currentPath),
                        object : SortChangeListener {
                            // Only a change marked for saving updates the entry's order and
                            // reloads the folder.
                            override fun onSortChanged(needSave: Boolean, sortType: Int, isDescending: Boolean) {
                                if (needSave) {
                                    sortEntryView?.setSortOrder(sortType, isDescending)
                                    fragmentViewModel?.reloadCurrentPath()
                                }
                            }

                            override fun onDismiss() {
                                sortEntryView?.onRecycle()
                            }
                        })
                }
                return true
            }

            R.id.navigation_new_folder -> {
                if (!PermissionUtils.hasStoragePermission(requireContext())) {
                    baseVMActivity?.recheckPermission()
                    return true
                }
                fragmentViewModel?.positionModel?.value?.mCurrentPath?.let { dirPath ->
                    StatisticsUtils.statisticsCommonEvent(activity, "file_browser_new_folder")
                    // The reported type is 0 for the all-files title, 1 for the external-storage
                    // title and -1 for any other title.
                    baseVMActivity?.let { context ->
                        val type = when (title) {
                            context.getString(CommonR.string.string_all_files) -> 0
                            context.getString(CommonR.string.storage_external) -> 1
                            else -> -1
                        }
                        OptimizeStatisticsUtil.reportCreateFolder(type)
                    }
                    activity?.let {
                        fileOperateController?.onPathChanged(it, dirPath)
                    }
                }
                return true
            }

            R.id.actionbar_scan_mode -> {
                baseVMActivity?.let { fragmentViewModel?.switchSdcardMode(it) }
            }

            R.id.action_setting -> {
                StatisticsUtils.statisticsCommonEvent(activity, "file_browser_setting")
                OptimizeStatisticsUtil.reportPageSetting("phone_storage")
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "fileBrowser")
                val settingApi = Injector.injectFactory<ToolbarLayoutListener>()
                settingApi?.onActivityDetached(activity)
            }

            R.id.action_select_all -> {
                fragmentViewModel?.updateSelection()
            }

            CommonR.id.action_select_cancel -> {
                // Cancel leaves selection only when the list model is 2.
                if (fragmentViewModel?.displayModeState?.getListModel()?.value == 2) {
                    fragmentViewModel?.setSelectionMode(1)
                }
            }

            R.id.action_add -> {
                addPopupWindow?.show(toolbar5?.menuView)
            }

            else -> return false
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Navigation-bar items go to the operate controller, subject to the same quick-click
        // guard; without an activity or controller the result is false.
        if (CommonUtils.isQuickClick(101)) return false
        val activity = activity ?: return false
        return fileOperateController?.onMenuItemClick(activity, item) ?: false
    }

    override fun onPause() {
        super.onPause()
        // Cleared so onResume checks the list again after the page returns to the foreground.
        hasShowEmpty = false
    }

    /**
     * If an empty view is already shown it returns at once. Otherwise an empty loaded list shows
     * the empty view, and the sort order is refreshed.
     */
    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag(TAG, "onResume hasShowEmpty:$hasShowEmpty")
        if (hasShowEmpty) {
            return
        }
        if (fragmentViewModel?.selectionState?.value?.fileList?.isEmpty() == true) {
            showEmptyView()
        }
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getBrowserKey(currentPath))
    }

    /**
     * Skipped when not added. Without storage permission the path bar is hidden and the count set
     * to 0. Otherwise the flags are reread from the arguments and the folder is loaded. A blank
     * "CurrentDir" shows the empty file view instead. The one-shot "reset_toolbar" flag is handled
     * afterwards. Then the view model checks for a refresh and PC selection is cleared.
     */
    override fun onResumeLoadData() {
        if (!isAdded) {
            return
        }
        if (checkShowPermissionEmpty(false)) {
            sortEntryView?.setCountText(0)
            mCrumbPathBar?.visibility = View.GONE
            return
        }
        mCrumbPathBar?.visibility = View.VISIBLE
        val arguments = arguments ?: return
        val current = arguments.getString("CurrentDir")
        fromDetail = arguments.getBoolean("fromDetail")
        val originFromShortcutFolder = fromShortcutFolder
        fromShortcutFolder = arguments.getBoolean("fromShortcutFolder")
        if (!current.isNullOrBlank()) {
            val pathValue = fragmentViewModel?.positionModel?.value?.mCurrentPath
            FileManagerLog.debugWithTag(
                TAG,
                "onResumeLoadData fromDetail:$fromDetail isFromShortcutFolder=$fromShortcutFolder current:$current lastPath:$pathValue"
            )
            // The view model's path wins over the argument: argument /sdcard with view model at
            // /sdcard/Download loads /sdcard/Download.
            currentPath = pathValue ?: current
            currentPath?.let { path ->
                mCrumbPathBar?.let {
                    if (path != it.getCurrentPath()) {
                        it.setCurrentPath(path)
                    }
                }
            }
            // Shortcut mode ends only when the flag went from true to false since the last read.
            if (originFromShortcutFolder && !fromShortcutFolder) {
                FileManagerLog.debugWithTag(TAG, "change exit shortcut mode")
                exitShortcutMode()
                navigateTo(currentPath!!)
            }
            fragmentViewModel?.loadPath(LoaderControllerViewModel.get(this), currentPath!!)
        } else {
            FileManagerLog.warnWithTag(TAG, "onResumeLoadData mCurrentPath is null or empty")
            if (baseVMActivity != null && rootView != null) {
                fileEmptyController.showEmptyFileView(baseVMActivity!!, rootView!!)
            }
        }
        // Reattaches the toolbar as action bar once, then clears the flag so later resumes skip
        // it.
        if (arguments.getBoolean("reset_toolbar", false)) {
            baseVMActivity?.apply {
                setSupportActionBar(toolbar5)
                baseVMActivity?.supportActionBar?.run {
                    setDisplayHomeAsUpEnabled(!childDisplay || fromDetail)
                    setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                }
            }
            arguments.putBoolean("reset_toolbar", false)
        }
        fragmentViewModel?.checkRefresh()
        PCConnectAction.clearSelection()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved into the arguments rather than outState, preferring the view model's path;
        // onAttach reads it back from there.
        arguments?.putString(
            "CurrentDir",
            fragmentViewModel?.positionModel?.value?.mCurrentPath ?: currentPath
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * For a real config change the span count, empty animation and padding are reapplied. The sort
     * popup is closed and the controller gets the new configuration. Selection mode 2 is set again
     * so the edit UI is rebuilt. The floating button margin and dismissDialogs finish the update.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        if (UIConfigMonitor.hasConfigChange(configList)) {
            updateSpanCount(fragmentViewModel?.scanModeLiveData?.value ?: 1)
            if (baseVMActivity != null) {
                fileEmptyController.applyEmptyAnimation("empty_file.json")
            }
            sortPopupController.dismissPopup()
            fileOperateController?.onConfigurationChanged(context?.resources?.configuration)
            if (fragmentViewModel?.displayModeState?.getListModel()?.value == 2) {
                fragmentViewModel?.setSelectionMode(2)
            }
            fragmentRecyclerView?.let {
                resetRecyclerViewHoriontalPadding(it)
            }
            updateFloatingButtonMargin()
            dismissDialogs()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentViewModel?.setFromDetail(fromDetail)
        // A null current path becomes "" as the view model's target.
        fragmentViewModel?.targetPath = currentPath ?: ""
    }

    /**
     * Quick clicks are dropped. The add-file panel is closed and the picked items are moved on the
     * IO dispatcher into the current directory. Only file-item entries are used. When the handler
     * returned a result code, the folder reloads on the main thread.
     */
    override fun onFileList(selectData: List<*>?) {
        if (CommonUtils.isQuickClick()) {
            FileManagerLog.warnWithTag(TAG, "click too fast, try later")
            return
        }
        addFileController?.dismiss()
        lifecycleScope.launch(Dispatchers.IO) {
            val fileList = ArrayList<File>()
            val destFile = File(fragmentViewModel?.positionModel?.value?.mCurrentPath)
            for (fileItem in selectData.orEmpty().filterIsInstance<BaseFile>()) {
                fileList.add(File(fileItem.path))
            }
            val resultCode = fileCutter?.transferFiles(requireContext(), fileList, destFile)
            FileManagerLog.debugWithTag(TAG, "cut file result code=$resultCode")
            withContext(Dispatchers.Main) {
                if (resultCode != null) {
                    fragmentViewModel?.reloadCurrentPath()
                }
            }
        }
    }

    private fun hideEmptyView() {
        fileEmptyController.hideEmptyView()
        sortEntryView?.visibility = View.VISIBLE
        fragmentRecyclerView?.visibility = View.VISIBLE
        floatingButton?.visibility = View.VISIBLE
    }

    /**
     * The view model handles the back step first. In FileBrowserActivity its answer is returned as
     * is. In any other host, when it did not handle back and the page came from details, the main
     * menu is shown with -1 and back counts as handled.
     */
    override fun pressBack(): Boolean {
        val activity = activity ?: return false
        val superPressBack = fragmentViewModel?.handleBackPath() ?: false
        if (activity is FileBrowserActivity) {
            return superPressBack
        }
        if (!superPressBack && fromDetail) {
            val mainApi = Injector.injectFactory<ActivityCallbacks>()
            mainApi?.showMenu(-1, activity)
            return true
        }
        return superPressBack
    }

    /**
     * The floating button is placed by window type, and its click runs the same new-folder action
     * as the menu.
     */
    private fun initFloatingButton(view: View) {
        floatingButton = view.findViewById(R.id.add_folder_fab)
        updateFloatingButtonMargin()
        floatingButton?.setFloatingButtonClickListener {
            performMenuAction(R.id.navigation_new_folder)
        }
    }

    /**
     * Scan mode 1 returns false without animating, as does a missing layout helper. While an
     * animation runs it returns true and starts nothing new. Otherwise the open or close animation
     * uses the screen width and the drawer width, 0 when unknown.
     */
    override fun setEditable(isOpen: Boolean): Boolean {
        if (fragmentViewModel?.scanModeLiveData?.value == 1) {
            return false
        }
        ensureLayoutHelper()
        val helper = layoutHelper ?: return false
        if (helper.isDoingAnimation()) {
            return true
        }
        val screenWidth = ViewUtils.getScreenSize(activity).x
        val drawerWidth = baseVMActivity?.sideNavigationBar?.drawerViewWidth ?: 0
        // 3 matches the value given to FileBrowserSettings.getSpanCount in updateSpanCount.
        layoutHelper?.doOpenOrCloseAnimation(isOpen, screenWidth, drawerWidth, 3)
        return true
    }

    override fun startObserve() {
        // Observer registration is posted to the RecyclerView's queue, so it runs after the
        // current main-thread work, never inside startObserve itself.
        fragmentRecyclerView?.post {
            observeViewModel()
        }
    }

    /**
     * popupItems is refilled each time so it matches the list the popup shows. The add-file
     * controller is created once, only with an activity, and reports picks back through
     * onFileList. The file handler is injected once.
     */
    private fun initPopupWindow() {
        val popup = MenuPopup(context)
        val items = buildPopupItems()
        popupItems.clear()
        popupItems.addAll(items)
        popup.setItemList(items)
        popup.setDismissTouchOutside(true)
        popup.setOnDismissListener {
            FileManagerLog.debugWithTag(TAG, "mAddPopupWindow OnDismissListener")
        }
        popup.setOnItemClickListener { _, _, position, _ ->
            onPopupItemClick(position)
        }
        addPopupWindow = popup
        if (addFileController == null) {
            addFileController = if (activity != null) AddFileController() else null
            addFileController?.setListener(this)
        }
        if (fileCutter == null) {
            fileCutter = Injector.injectFactory<FileTransferHandler>()
        }
    }

    override fun getSelectedCount(): Int {
        return fragmentViewModel?.scanModeLiveData?.value ?: 1
    }

    override fun isSelectionMode(): Boolean {
        return fragmentViewModel?.isSelectionMode() ?: false
    }

    /**
     * The app bar consumes every touch, so touches on it never reach views below. In preview
     * select mode the toolbar is not taken from the layout and no status-bar top padding is added.
     * The base class's toolbar points at the same object before it becomes the support action bar.
     */
    private fun initFileViews(view: View) {
        rootView = view.findViewById(R.id.coordinator_layout)
        appBarLayout = view.findViewById(CommonR.id.appbar_layout)
        appBarLayout?.setOnTouchListener { _, _ ->
            true
        }
        if (filePreviewOperate?.isSelectMode() != true) {
            toolbar5 = view.findViewById(CommonR.id.toolbar)
        }
        toolbar = toolbar5
        toolbar5?.apply {
            title = this@FileBrowserFragment.title
            setTitleMarginStart(0)
            setIsTitleCenterStyle(false)
            inflateMenu(R.menu.file_browser_menu)
            updateSettingMenu(this, !childDisplay)
            updateEditMenu(this)
            updateSearchItem(baseVMActivity?.state?.value, childDisplay)
            initPopupWindow()
        }
        if (filePreviewOperate?.isSelectMode() != true) {
            rootView?.apply {
                setPadding(
                    paddingLeft,
                    COUIPanelMultiWindowUtils.getStatusBarHeight(baseVMActivity),
                    paddingRight,
                    paddingBottom
                )
            }
        }
        baseVMActivity?.apply {
            setSupportActionBar(toolbar5)
            updateActionBar(currentPath)
        }
    }
}
