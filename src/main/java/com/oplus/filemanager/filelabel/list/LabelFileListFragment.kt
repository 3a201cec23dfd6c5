/*
 * Shows the files attached to one label as a list or grid, with a toolbar, a sort entry, empty and
 * loading views, a selection mode, drag scrolling, a preview hand-off and an add-file panel filled
 * from recent files. The arguments bundle supplies the title, label id and flags; onAttach reads
 * it, and onResumeLoadData reads it again before each load. createViewModel builds the
 * LabelListViewModel and the NormalFileOperateController that runs file actions. initView finds
 * the views and the toolbar, initData sets up the RecyclerView grid, and startObserve subscribes
 * to the view model's LiveData to redraw the toolbar and adapter. The add-file panel gets recent
 * files through loadSucc, and its clicks go to AddLabelViewModel, whose state 2 triggers a delayed
 * reload.
 */
package com.oplus.filemanager.filelabel.list

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import app.sidenav.animation.SlideItemAnimator
import app.sidenav.animation.SideNavGridController
import app.filelist.BaseFileBean
import app.filelist.BaseMediaFragment
import app.filelist.ListItemHolder
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import app.screen.fold.ConfigEvent
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.filelabel.R
import com.oplus.filemanager.filelabel.controller.AddFileClickListener
import com.oplus.filemanager.filelabel.controller.AddFileController
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.parentchild.ui.MainCombineFragment
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.recent.task.RecentLoadCallback
import com.oplus.filemanager.recent.utils.RecentFileObserver
import com.oplus.labelmanager.AddLabelViewModel
import app.filebrowser.FileBrowserLauncher
import fragmentapi.IDragFragment
import fragmentapi.IFileListFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import decoration.FileBrowserSettings
import navigation.NavigationInterface
import navigationview.NavigationViewListener
import app.filelist2.FileActionCallback
import model.RecentFileGroup
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import sort.SortChangeListener
import sort.SortPrefs
import sort.SortRecordModeFactory
import app.helper.RecyclerAnimationController
import com.velvatra.common.fileutils.JavaFileHelper
import java.io.File
import com.velvatra.common.R as CommonR
import com.support.appcompat.R as CouiR
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.oplus.labelmanager.R as LabelManagerR
import com.velvatra.common.ViewIdResIds
import ui.filepicker.FilePickerFactory
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.fileutils.FileMediaHelper
import helper.FileListHelper
import com.velvatra.common.utils.ViewUtils
import androidx.lifecycle.Observer
import resources2.IdResources
import app.filelist.FileItem2
import app.filelist.RecyclerSelectionFragment
import com.velvatra.common.DimenRes
import androidx.lifecycle.lifecycleScope

/**
 * Besides the page callbacks, the class answers the recent-file loader (loadSucc, loadFail,
 * loadInvalid), the preview host (setPreviewCallbacks) and drag handling. Several interface
 * members here are empty or forward to another member.
 */
class LabelFileListFragment : BaseMediaFragment<LabelListViewModel>(), IFileListFragment,
    NavigationViewListener.ItemSelectedListener, RecentLoadCallback, FilePreviewView, IDragFragment {

    companion object {
        private const val TAG = "LabelListFragment"
    }

    /**
     * Comes from the "P_TITLE" argument and becomes "" when that key is missing, so it is null
     * only until onAttach or onResumeLoadData has read a bundle. showAddFileDialog does nothing
     * while it is null.
     */
    private var mTitle: String? = null
    /**
     * Read from the "labelId" argument and 0 until then. onResumeLoadData will not start the
     * loader while it is 0. It also picks which rename events apply, which label files are removed
     * from the recent list, and which label gets its view time updated.
     */
    private var mLabelId: Long = 0
    /**
     * Copied into the view model's includeHiddenLiveData when createViewModel runs.
     */
    private var mIsFilter = false
    private var mIsFromSearch = false
    /**
     * Assigned in initView only when the preview is not in select mode; setupToolbar can also
     * supply it. initView then copies it into the base class's toolbar field, which the observers
     * use.
     */
    private var mToolbar: COUIToolbar? = null
    internal var mSortEntryView: SortEntryView? = null
    /**
     * Created in onAttach with stable ids, so it stays null if the fragment is attached without an
     * activity or without arguments.
     */
    internal var mAdapter: LabelFileListAdapter? = null
    internal var mLayoutManager: FileGridLayoutManager? = null
    /**
     * -1 means no category has been read yet. getCurrentSideCategoryType reports 5000000 in that
     * case, and updateSideCategoryType applies a drop tag only after a real value has been stored.
     */
    private var mSideCategoryType = -1
    private var mViewModeSwitchAnimator: RecyclerAnimationController? = null
    private var mFileOperateController: NormalFileOperateController? = null
    private var mLoadingController: LoadingController? = null
    /**
     * Taken from the "loaddata" argument; when true, initData starts the first load itself through
     * onResumeLoadData.
     */
    private var mNeedLoadData = false
    /**
     * True when the page is shown inside a combined parent. The back arrow and the setting item
     * are then hidden, and the placement of the scan-mode and search items changes.
     */
    internal var mIsChildDisplay = false
    /**
     * Set by showEmptyView and cleared in onPause, so isEmpty2 reports whether the empty view has
     * been shown since the page last resumed.
     */
    private var mHasShowEmpty = false
    private var mDragScrollHelper: DragScrollHelper? = null
    private var mIsSelected = false
    private var mAddFileController: AddFileController? = null
    private var mAddLabelViewModel: AddLabelViewModel? = null
    /**
     * One-shot request from the "show_add_file_dialog" argument; onResume consumes it and opens
     * the panel once.
     */
    private var mShowAddFileDialog = false
    /**
     * Guards the AddLabelViewModel observer, so a state of 2 triggers the refresh, toast and
     * reload only for an add started from this page's panel.
     */
    private var mIsAddingFiles = false
    private val mRecentLoader = RecentFileObserver()
    /**
     * Lets the side-navigation observer skip the scan-mode icon update on its first emission and
     * apply it on every later one.
     */
    private var mSideNavStatusObserved = false
    /**
     * True only while runWithNavigationFlag runs its action; isRunningAction exposes it to
     * callers.
     */
    private var mIsUpdatingNavigation = false
    private var mPreviewOperate: FilePreviewCallbacks? = null
    private var mSideNavAnimator: SideNavGridController? = null
    /**
     * Read once by isFirstScanModeChange, so only the first scan-mode value skips the switch
     * animation.
     */
    private var mIsFirstScanMode = true

    /**
     * Used as the RecyclerView item animator. It also receives the span-change flag from
     * updateScanModeView and the loading controller from initLoadingController.
     */
    internal val mFolderTransformAnimator: SlideItemAnimator by lazy { SlideItemAnimator() }

    internal val mFileEmptyController: FileEmptyController by lazy { FileEmptyController(lifecycle) }

    private val mSortPopupController: SortPopupController by lazy { SortPopupController(lifecycle) }

    /**
     * Serves both as a RecyclerView item decoration and as the holder of the current span count,
     * so it must be told of every span change.
     */
    private val mFileOperateDataSupplier: ListItemHolder by lazy { ListItemHolder() }

    /**
     * Creates the grid animator once, and only when both the RecyclerView and the activity's side
     * navigation bar exist; otherwise it stays null and onSideNavigationAnimation returns false.
     */
    private fun initSideNavigationAnimator() {
        if (mSideNavAnimator == null) {
            val fileRecyclerView = fragmentRecyclerView ?: return
            val sideNavigationBar = baseVMActivity?.sideNavigationBar ?: return
            mSideNavAnimator = SideNavGridController(fileRecyclerView, sideNavigationBar)
        }
    }

    /**
     * Rebuilds the normal-mode menu from scratch. The menu is cleared before inflating so items
     * are not added twice, and the visibility and edit updates come after inflation because they
     * look items up by id. The preview gets the final menu last so it can adjust it. In child
     * display the back arrow is removed; otherwise it calls onBackClick.
     */
    private fun initToolbarNormalMode(toolbar: COUIToolbar) {
        if (mIsChildDisplay) {
            toolbar.navigationIcon = null
        } else {
            toolbar.setNavigationIcon(CouiR.drawable.coui_back_arrow)
            toolbar.setNavigationOnClickListener { onBackClick() }
        }
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(false)
        toolbar.title = mTitle
        toolbar.inflateMenu(R.menu.label_list_menu)
        updateMenuItemVisibility(toolbar)
        updateEditItem(toolbar, mIsChildDisplay)
        updateEditItemVisible(toolbar)
        mPreviewOperate?.updateMenu(toolbar.menu)
        baseVMActivity?.let { ToolbarUtils.setupToolbar(toolbar, it) }
    }

    private fun notifyPreviewEmptyList() {
        mPreviewOperate?.refresh()
    }

    /**
     * Switches the toolbar to the common edit-mode menu with a centred title. The navigation icon
     * is removed only outside child display, and refreshSelectToolbar fills in the title after
     * this.
     */
    private fun initToolbarSelectedMode(toolbar: COUIToolbar) {
        if (!mIsChildDisplay) {
            toolbar.navigationIcon = null
            toolbar.setNavigationOnClickListener(null)
        }
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(true)
        toolbar.inflateMenu(CommonR.menu.menu_edit_mode)
        baseVMActivity?.let { ToolbarUtils.setupToolbar(toolbar, it) }
    }

    /**
     * Applies a scan mode to the grid: FileBrowserSettings gives the span count, which the layout
     * manager and the decoration both receive so cells and spacing agree. The adapter gets the new
     * mode, the animator is told a span change is coming, and the full rebind goes through
     * checkComputingAndExecute. The search and edit items are then re-evaluated, because their
     * placement depends on the scan mode.
     */
    internal fun updateScanModeView(scanMode: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(activity, scanMode, 13)
        mLayoutManager?.spanCount = spanCount
        mFileOperateDataSupplier.updateSpanCount(spanCount)
        mAdapter?.let { adapter ->
            adapter.mode = scanMode
            mFolderTransformAnimator.setSpanChangeAnim(true)
            mAdapter?.checkComputingAndExecute { adapter.notifyDataSetChanged() }
        }
        updateSearchItem(baseVMActivity?.state?.value, mIsChildDisplay)
        toolbar?.let {
            updateEditItem(it, mIsChildDisplay)
        }
    }

    /**
     * When the scan mode is 1, the item is labelled palace_view with the grid icon; otherwise it
     * is labelled list_view with the list icon. The icon is shown (title cleared, flag 10) only in
     * child display with an empty file list, and only when the side navigation status is not 2 or
     * the scan mode is not 1. Every other case shows the text title with flag 0 and no icon.
     */
    internal fun updateScanModeItemIcon(toolbar: COUIToolbar, needSkipAnimation: Boolean = true) {
        val item = toolbar.menu.findItem(R.id.actionbar_scan_mode) ?: return
        val desc: String
        val iconRes: Int
        if (fragmentViewModel?.scanModeLiveData?.value == 1) {
            desc = MyApplication.appContext.getString(CommonR.string.palace_view)
            iconRes = CommonR.drawable.color_tool_menu_ic_mode_grid
        } else {
            desc = MyApplication.appContext.getString(CommonR.string.list_view)
            iconRes = CommonR.drawable.color_tool_menu_ic_mode_list
        }
        item.contentDescription = desc
        if (mIsChildDisplay) {
            // Example: child display, empty list, side navigation status 2 and scan mode 1 fail
            // the check below, so the item falls through to the text form.
            val fileList = fragmentViewModel?.selectionState?.value?.fileList
            if (fileList.isNullOrEmpty()) {
                val sideNavigationStatus = baseVMActivity?.state?.value
                val scanMode = fragmentViewModel?.scanModeLiveData?.value
                if (sideNavigationStatus != 2 || scanMode != 1) {
                    item.title = null
                    // With needSkipAnimation true the icon is set directly. Otherwise AnimationHelper
                    // animates the change.
                    if (needSkipAnimation) {
                        item.setIcon(iconRes)
                    } else {
                        AnimationHelper.animateIconChange(item, iconRes, baseVMActivity)
                    }
                    item.setShowAsAction(10)
                    return
                }
            }
            item.icon = null
            item.title = desc
            item.setShowAsAction(0)
        } else {
            item.icon = null
            item.title = desc
            item.setShowAsAction(0)
        }
    }

    /**
     * The title shows the selected count. The flag passed with it is true when the real file size
     * equals the selected size, for example 5 of 5. Navigation actions are enabled only when
     * something is selected and no drag is running. The call is wrapped in runWithNavigationFlag,
     * so isRunningAction reports true while the host updates its items.
     */
    internal fun refreshSelectToolbar(toolbar: COUIToolbar) {
        val selectedCount = fragmentViewModel?.selectionState?.value?.selectedList?.size ?: 0
        ToolbarUtils.updateSelectedTitle(
            toolbar, selectedCount,
            fragmentViewModel?.getRealFileSize() == fragmentViewModel?.selectionState?.value?.selectedList?.size
        )
        val hasSelected = fragmentViewModel?.selectionState?.value?.selectedList?.isNotEmpty() ?: false
        val isEnable = hasSelected && !DragUtils.isDragStarted()
        if (baseVMActivity is NavigationInterface) {
            runWithNavigationFlag {
                val navigation = baseVMActivity as NavigationInterface
                val selectedFiles = fragmentViewModel?.getSelectedFiles()
                navigation.setNavigateItemAble(
                    isEnable,
                    FileUtils2.containsCompressedFile(selectedFiles),
                    AndroidDataHelper.containsAndroidDataPath(fragmentViewModel?.getSelectedFiles())
                )
            }
        }
    }

    /**
     * Only applies when the host is LabelFileListActivity: large windows get dp_16 horizontal
     * padding, other windows get none. Top and bottom padding are kept as they are.
     */
    private fun updateRecyclerViewPadding(view: FileManagerRecyclerView) {
        if ((activity as? LabelFileListActivity) != null) {
            if (UIConfigMonitor.getWindowType() == UIConfig.WindowType.LARGE) {
                view.setPadding(
                    MyApplication.appContext.resources.getDimensionPixelSize(LabelManagerR.dimen.dp_16), view.paddingTop,
                    MyApplication.appContext.resources.getDimensionPixelSize(LabelManagerR.dimen.dp_16), view.paddingBottom
                )
            } else {
                view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
            }
        }
    }

    /**
     * Hides the search icon (flag 0) under the same three conditions used for the scan-mode item:
     * side navigation status 2, scan mode 1 and child display. Otherwise it shows the search icon
     * with flag 10.
     */
    private fun updateSearchItem(sideNavigationStatus: Int?, isChildDisplay: Boolean) {
        val item = toolbar?.menu?.findItem(R.id.actionbar_search) ?: return
        if (sideNavigationStatus == 2 && fragmentViewModel?.scanModeLiveData?.value == 1 && isChildDisplay) {
            item.icon = null
            item.setShowAsAction(0)
            return
        }
        item.setIcon(CommonR.drawable.color_tool_menu_ic_search)
        item.setShowAsAction(10)
    }

    /**
     * The edit item is always set to text form with flag 0 and no icon.
     */
    internal fun updateEditItem(toolbar: COUIToolbar, isChildDisplay: Boolean) {
        val item = toolbar.menu.findItem(R.id.actionbar_edit) ?: return
        item.icon = null
        item.setShowAsAction(0)
    }

    /**
     * Returns true when the attached preview handled the click; without a preview it returns
     * false, and onItemClick then opens the file through the operate controller.
     */
    internal fun previewClickedFile(file: BaseFileBean?, selectedFile: MutableLiveData<BaseFileBean>?): Boolean {
        return mPreviewOperate?.handleItemClick(file, selectedFile) ?: false
    }

    /**
     * The loading overlay follows modeChanges. Its condition lambda reports whether the view model
     * already holds files (real size above 0). A 500 ms delay and show/dismiss animations are set.
     * Any previous controller is disabled before the new one replaces it, and the item animator is
     * given the same controller.
     */
    private fun initLoadingController() {
        val activity = activity ?: return
        val backgroundColor = context?.resources?.getColor(CouiR.color.coui_color_background_with_card)
        val controller = LoadingController(activity, this)
        controller.observeLiveData(fragmentViewModel?.modeChanges, rootView) {
            val viewModel = fragmentViewModel
            viewModel != null && viewModel.getRealFileSize() > 0
        }
        if (backgroundColor != null) {
            controller.setBackgroundColor(backgroundColor)
        }
        controller.setDelay(500L)
        controller.setShowAnimation(true)
        controller.setAnimateDismiss(true)
        mLoadingController?.setEnable(false)
        mFolderTransformAnimator.setLoadingController(controller)
        mLoadingController = controller
    }

    /**
     * The adapter cache is cleared for every emission. The first value is applied at once. For
     * later values, touch is turned off and scrolling stopped, then the layout animation applies
     * the new mode in its first callback and turns touch back on in its second. The toolbar icon
     * is refreshed through delay after either path.
     */
    private fun startScanModeObserver() {
        fragmentViewModel?.scanModeLiveData?.observe(this) { scanMode ->
            mAdapter?.clearCache()
            mToolbar?.let { toolbar ->
                if (isFirstScanModeChange()) {
                    updateScanModeView(scanMode)
                } else {
                    fragmentRecyclerView?.let {
                        it.setMTouchable(false)
                        it.stopScroll()
                    }
                    mViewModeSwitchAnimator?.startLayoutAnimation(
                        { updateScanModeView(scanMode) },
                        { fragmentRecyclerView?.setMTouchable(true) }
                    )
                }
                delay {
                    updateScanModeItemIcon(toolbar)
                }
            }
        }
    }

    /**
     * Each side navigation state change re-evaluates the search and edit items. The scan-mode icon
     * is updated only from the second emission on, with needSkipAnimation set to mIsChildDisplay.
     */
    private fun startSideNavigationStatusObserver() {
        baseVMActivity?.state?.observe(this) { sideNavigationStatus ->
            Log.d(TAG, "sideNavigationStatus observe: $sideNavigationStatus")
            toolbar?.let { toolbar ->
                if (mSideNavStatusObserved) {
                    updateScanModeItemIcon(toolbar, mIsChildDisplay)
                }
                mSideNavStatusObserved = true
                updateSearchItem(sideNavigationStatus, mIsChildDisplay)
                updateEditItem(toolbar, mIsChildDisplay)
            }
        }
    }

    /**
     * Edit is visible only when the current state holds at least one file; a missing state hides
     * it.
     */
    internal fun updateEditItemVisible(toolbar: COUIToolbar) {
        val item = toolbar.menu.findItem(R.id.actionbar_edit) ?: return
        item.isVisible = fragmentViewModel?.selectionState?.value?.fileList?.isNotEmpty() == true
    }

    /**
     * Tells the operate controller whether the preview is editing, then hands the files to the
     * preview. Passing null is how leaving selection mode is reported, and the result is false
     * when no preview is attached.
     */
    internal fun previewEditedFiles(files: List<BaseFileBean>?): Boolean {
        mFileOperateController?.setEditMode(isPreviewOpen())
        return mPreviewOperate?.onFilesSelected(files) ?: false
    }

    /**
     * First toolbar setup, run from initView. The menu click listener and the status-bar top
     * padding on the root are applied only when the preview is not in select mode, where the
     * preview's host handles those.
     */
    private fun initToolbar() {
        mToolbar?.let { toolbar ->
            toolbar.title = mTitle
            toolbar.titleMarginStart = 0
            toolbar.setIsTitleCenterStyle(false)
            toolbar.inflateMenu(R.menu.label_list_menu)
            baseVMActivity?.let { ToolbarUtils.setupToolbar(toolbar, it) }
            updateMenuItemVisibility(toolbar)
            updateEditItem(toolbar, mIsChildDisplay)
            updateSearchItem(baseVMActivity?.state?.value, mIsChildDisplay)
            if (mPreviewOperate?.isSelectMode() != true) {
                toolbar.setOnMenuItemClickListener { onMenuItemSelected(it) }
            }
        }
        if (mPreviewOperate?.isSelectMode() != true) {
            rootView?.let {
                it.setPadding(it.paddingLeft, COUIPanelMultiWindowUtils.getStatusBarHeight(baseVMActivity), it.paddingRight, it.paddingBottom)
            }
        }
        updateNavigationIcon()
    }

    /**
     * Needs both the activity and the root view. The list is made INVISIBLE rather than GONE, so
     * it keeps its layout for when files return. The preview is also refreshed so it can reflect
     * the empty list.
     */
    internal fun showEmptyView() {
        if (baseVMActivity != null && rootView != null) {
            mFileEmptyController.showEmptyFileView(baseVMActivity!!, rootView!!)
            mFileEmptyController.setEmptyTextViewId(CommonR.string.empty_file)
            mFileEmptyController.setEmptyTip(
                0, MyApplication.appContext.resources.getString(CommonR.string.add_content_tips)
            )
            fragmentRecyclerView?.visibility = View.INVISIBLE
            mHasShowEmpty = true
            notifyPreviewEmptyList()
            Log.d(TAG, "showEmptyView")
        }
    }

    /**
     * Returns true only for the first scan mode change, so it is applied without the switch animation.
     */
    private fun isFirstScanModeChange(): Boolean {
        // Reads and clears the flag in one step, so every later call returns false.
        val isFirst = mIsFirstScanMode
        mIsFirstScanMode = false
        return isFirst
    }

    /**
     * Flattens the recent groups into one list, skipping null entries. An entry with a recorded
     * size of 0 gets its size and modification time from disk, with the time turned from
     * milliseconds to seconds (5000 ms becomes 5). If that lookup throws, the error is logged and
     * the entry is still kept. Null or empty input gives an empty list.
     */
    private fun initData(recentGroups: List<RecentFileGroup>?): MutableList<FileItem2> {
        val recentFiles = ArrayList<FileItem2>()
        if (!recentGroups.isNullOrEmpty()) {
            for (group in recentGroups) {
                for (recentFile in group.fileList) {
                    if (recentFile == null) {
                        continue
                    }
                    if (recentFile.fileSize == 0L) {
                        try {
                            val file = File(recentFile.absolutePath)
                            recentFile.fileSize = file.length()
                            recentFile.modifiedTime = file.lastModified() / 1000L
                        } catch (e: Exception) {
                            Log.e(TAG, e.message)
                        }
                    }
                    recentFiles.add(recentFile)
                }
            }
        }
        return recentFiles
    }

    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? {
        // The action-mode callback comes from the operate controller's current listener.
        return mFileOperateController?.getCurrentListener()
    }

    /**
     * Stores the preview host; until it is set, all preview calls fall back to their defaults
     * (false or no-op).
     */
    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        mPreviewOperate = operate
    }

    override fun handleDragEnd() {
        mDragScrollHelper?.stopDragScroll()
    }

    override fun onDragStart() {}

    /**
     * Results come back asynchronously through this fragment's RecentLoadCallback members, mainly
     * loadSucc.
     */
    fun getRecentData() {
        Log.d(TAG, "loadRecentData")
        mRecentLoader.loadRecentData(1, null, this)
    }

    override fun updateCurrentPath(path: String, type: Int) {}

    /**
     * In scan mode 1 (also used when no value is set yet), the adapter cache is cleared and every
     * item is rebound; the sort entry margins are re-applied in every mode.
     */
    override fun showLoading() {
        val scanMode = fragmentViewModel?.scanModeLiveData?.value ?: 1
        if (scanMode == 1) {
            mAdapter?.clearCache()
            mAdapter?.notifyDataSetChanged()
        }
        mSortEntryView?.applyMargins()
    }

    /**
     * Changing the display form updates the navigation icon and every menu item whose visibility
     * or placement depends on it.
     */
    override fun setIsChildDisplay(isChildDisplay: Boolean) {
        mIsChildDisplay = isChildDisplay
        updateNavigationIcon()
        mToolbar?.let {
            updateMenuItemVisibility(it)
            updateEditItem(it, mIsChildDisplay)
            updateScanModeItemIcon(it)
        }
    }

    fun setFragmentSelected(isSelected: Boolean) {
        mIsSelected = isSelected
    }

    /**
     * The recent-file load starts before the title check, so the panel receives its data later
     * through loadSucc. The panel opens only when an activity fragment manager and the controller
     * both exist.
     */
    fun showAddFileDialog() {
        getRecentData()
        if (mTitle == null) {
            return
        }
        activity?.supportFragmentManager?.let { fragmentManager ->
            mAddFileController?.openPanel(mTitle!!, fragmentManager, lifecycle)
        }
    }

    override fun backToTop() {
        fragmentRecyclerView?.fastSmoothScrollToTop()
    }

    /**
     * Delegates to the preview host and reports false when none is attached.
     */
    fun isPreviewOpen(): Boolean {
        return mPreviewOperate?.isEditing() ?: false
    }

    /**
     * The flag is set only around the synchronous call; any work the action posts for later runs
     * with the flag already false again.
     */
    fun runWithNavigationFlag(action: () -> Unit) {
        mIsUpdatingNavigation = true
        action.invoke()
        mIsUpdatingNavigation = false
    }

    /**
     * The permission empty view is shown only when both the storage permission and the all-files
     * permission are missing.
     */
    fun updatePermissionEmptyView() {
        if (!PermissionUtils.hasStoragePermission(MyApplication.appContext) && !PermissionUtils.hasAllFilesPermission()) {
            setPermissionEmptyVisible(View.VISIBLE)
            return
        }
        setPermissionEmptyVisible(View.GONE)
    }

    override fun getFragment(): Fragment {
        return this
    }

    /**
     * Maps the dragged files to the item views now on screen by their index in the current file
     * list. Files that are not in the list, or whose rows are off screen, give no view and are
     * skipped. The return inside forEach leaves the whole method with null if the state disappears
     * mid-loop.
     */
    override fun getSelectedItemView(): ArrayList<View>? {
        val selectedFiles = DragUtils.getFileBeans()
        val itemViews = ArrayList<View>()
        val size = fragmentViewModel?.selectionState?.value?.fileList?.size ?: return null
        selectedFiles?.forEach { file ->
            val fileList = fragmentViewModel?.selectionState?.value?.fileList ?: return null
            val index = fileList.indexOf(file)
            if (index in 0 until size) {
                val itemView = mRecyclerView?.findViewHolderForAdapterPosition(index)?.itemView
                if (itemView != null) {
                    itemViews.add(itemView)
                }
            }
        }
        return itemViews
    }

    override fun getCurrentSideCategoryType(): Int {
        // -1 is reported as 5000000; any stored value is returned unchanged.
        return if (mSideCategoryType == -1) 5000000 else mSideCategoryType
    }

    /**
     * Asks the host activity to check the installed-apps permission; the host must be a
     * BaseVMActivity.
     */
    override fun getInstallPermission() {
        super.getInstallPermission()
        Log.d(TAG, "getInstallPerMission")
        (baseVMActivity as BaseVMActivity).checkGetInstalledAppsPermission()
    }

    override fun createPermissionEmptyView(rootView: ViewGroup?) {
        super.createPermissionEmptyView(rootView)
        super.updatePermissionEmptyMarginTop()
    }

    /**
     * Sets selection mode 1 only when the view model says it is in selection mode.
     */
    override fun exitSelectionMode() {
        if (fragmentViewModel?.isSelectionMode() == true) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    override fun checkNewName(newName: String, file: BaseFileBean): String {
        return ""
    }

    /**
     * Sets up the grid. The layout manager starts with one span, and updateScanModeView later sets
     * the real count. The span lookup makes view types 101, 103 and 104 take a full row, while
     * every other item takes one cell. All item animation durations are 100 ms. After the
     * RecyclerView setup, the first load runs if requested, and touch sharing is attached to the
     * operate controller.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fragmentRecyclerView?.let { fileRecyclerView ->
            val layoutManager = FileGridLayoutManager(context, 1)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val viewType = mAdapter?.getItemViewType(position)
                    return if (viewType == 101 || viewType == 103 || viewType == 104) {
                        layoutManager.spanCount
                    } else {
                        1
                    }
                }
            }
            mLayoutManager = layoutManager
            fileRecyclerView.addItemDecoration(mFileOperateDataSupplier)
            fileRecyclerView.isNestedScrollingEnabled = true
            fileRecyclerView.clipToPadding = false
            fileRecyclerView.layoutManager = mLayoutManager!!
            fileRecyclerView.itemAnimator = mFolderTransformAnimator
            fileRecyclerView.itemAnimator?.let {
                it.changeDuration = 100L
                it.addDuration = 100L
                it.removeDuration = 100L
                it.moveDuration = 100L
            }
            updateRecyclerViewPadding(fileRecyclerView)
            mAdapter?.let {
                fileRecyclerView.adapter = it
            }
            // One-shot listener: it removes itself on the app bar's first layout. It then pads the
            // list top by the app bar height so the first row starts below it. A bottom padding of
            // 0 is replaced with ftp_text_margin_bottom, and the isAdded check skips this if the
            // fragment has already left.
            appBarLayout?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    if (isAdded) {
                        val paddingBottom = if (fileRecyclerView.paddingBottom == 0) {
                            MyApplication.appContext.resources.getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
                        } else {
                            fileRecyclerView.paddingBottom
                        }
                        fileRecyclerView.setPadding(
                            fileRecyclerView.paddingLeft,
                            ViewUtils.getAppBarTotalHeight(appBarLayout, 0),
                            fileRecyclerView.paddingRight, paddingBottom
                        )
                    }
                }
            })
            fileRecyclerView.setLoadStateForScroll(this)
        }
        if (mNeedLoadData) {
            onResumeLoadData()
        }
        TouchShareSupplier.attachToFragment(this, mFileOperateController)
    }

    override fun onLabelRenamed(newName: String, labelId: Long) {
        // Only the shown label reacts. The new name is written into the arguments because
        // onResumeLoadData reads the title from there.
        if (labelId == mLabelId) {
            arguments?.putString("P_TITLE", newName)
            onResumeLoadData()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_label_list
    }

    override fun getPermissionEmptyViewStubId(): Int {
        return R.id.common_permission_empty
    }

    /**
     * The operate controller receives the underlying mData of each BaseFileBean, and entries of
     * other types are dropped. For any action other than 5 and 10, the page leaves selection (mode
     * 1) and reloads.
     */
    override fun onFilesChanged(action: Int, files: List<*>?) {
        activity?.let {
            mFileOperateController?.onSelectionChanged(it, action, files?.mapNotNull { file -> (file as? BaseFileBean)?.mData })
        }
        if (action != 5 && action != 10) {
            fragmentViewModel?.setSelectionMode(1)
            fragmentViewModel?.loadData()
        }
    }

    /**
     * Order matters: the toolbar must be assigned before initToolbar, and the RecyclerView must be
     * found before the animator that wraps it. The sort entry's click builds an ActionMenuItem
     * with navigation_sort, so it follows the same path as the menu's sort item.
     */
    override fun initView(view: View) {
        if (mPreviewOperate?.isSelectMode() != true) {
            mToolbar = view.findViewById(R.id.toolbar)
        }
        toolbar = mToolbar
        rootView = view.findViewById(R.id.coordinator_layout_label_file)
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        mViewModeSwitchAnimator = RecyclerAnimationController(fragmentRecyclerView!!)
        appBarLayout = view.findViewById(CommonR.id.appbar_layout)
        initToolbar()
        mSortEntryView = view.findViewById(CommonR.id.sort_entry_view)
        mSortEntryView?.visibility = View.VISIBLE
        mSortEntryView?.setDefaultOrder(SortRecordModeFactory.getLabelFileKey())
        mSortEntryView?.setClickSortListener {
            onMenuItemSelected(ActionMenuItem(view.context, 0, R.id.navigation_sort, 0, 0, ""))
        }
        // The add-file panel controller exists only while an activity is present;
        // showAddFileDialog and loadSucc do nothing with a null controller.
        mAddFileController = if (activity != null) AddFileController() else null
        mAddLabelViewModel = ViewModelProvider(this)[AddLabelViewModel::class.java]
        mAddFileController?.setAddFileClickListener(object : AddFileClickListener {
            override fun onAddFileClick(labelNames: List<String>, fileList: List<BaseFileBean>) {
                mIsAddingFiles = true
                mAddLabelViewModel?.mapFilesToLabels(labelNames, fileList)
            }
        })
        // State 2 after an add from this panel: the panel refreshes, the list reloads after 500
        // ms, and a success toast is shown. In child display under a PreviewCombineFragment inside
        // a MainCombineFragment, the parent's label list is refreshed too. The flag is cleared so
        // later state 2 values are ignored.
        mAddLabelViewModel?.stateLiveData?.observe(this) { state ->
            if (state == 2 && mIsAddingFiles) {
                mAddFileController?.refresh()
                Handler(Looper.getMainLooper()).postDelayed({
                    fragmentViewModel?.loadData()
                }, 500L)
                ToastUtils.showShort(CommonR.string.label_add_files_successed)
                if (mIsChildDisplay && parentFragment is PreviewCombineFragment) {
                    val mainCombineFragment =
                        (parentFragment as PreviewCombineFragment).parentFragment as? MainCombineFragment
                    mainCombineFragment?.refreshParentLabels()
                }
                mIsAddingFiles = false
            }
        }
        mDragScrollHelper = DragScrollHelper(recyclerView)
    }

    /**
     * Opens the path in the file browser when the launcher can be injected and an activity exists;
     * otherwise nothing happens.
     */
    override fun onClickDir(path: String) {
        val fileBrowser = Injector.injectFactory<FileBrowserLauncher>()
        val activity = activity
        if (activity != null && fileBrowser != null) {
            fileBrowser.toFileBrowserActivity(activity, path)
        }
    }

    override fun restoreState(bundle: Bundle?) {
        // The whole argument bundle is replaced, so later reads of title, label id and category
        // come from it.
        arguments = bundle
    }

    override fun onDragCancel() {}

    override fun setupToolbar(toolbar: COUIToolbar?) {
        mToolbar = toolbar
    }

    override fun getCurrentPath(): String {
        return ""
    }

    override fun loadFail(type: Int, msgObj: Any?) {
        Log.d(TAG, "loadFail type = ${type}msgObj = $msgObj")
    }

    override fun loadInvalid() {
        Log.d(TAG, "loadInvalid")
    }

    /**
     * Builds the recent list and drops files the label already holds. The panel is then updated
     * through the main looper, with an empty preselection list. An empty result shows the panel's
     * no-file view, and any other result hides it.
     */
    override fun loadSucc(type: Int, data: List<RecentFileGroup>?) {
        val recentSelectionFiles = ArrayList<String>()
        val recentFiles = initData(data)
        Log.d(TAG, "loadSucc recentFiles = ${recentFiles.size}")
        removeDuplicateFiles(recentFiles)
        Handler(Looper.getMainLooper()).postDelayed({
            mAddFileController?.setData(recentFiles.toMutableList(), recentSelectionFiles)
            if (recentFiles.size > 0) {
                mAddFileController?.hideNoFileView()
            } else {
                mAddFileController?.showNoFileView()
            }
        }, 0L)
    }

    override fun updateNavigationToolPanel() {
        // Runs on the main dispatcher in the activity's lifecycle scope. Navigation items are
        // enabled only when files are selected and no drag is running; compressed files and
        // Android data paths are reported separately.
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val selectedFiles = fragmentViewModel?.getSelectedFiles()
            val selectedCount = selectedFiles?.size ?: 0
            val navigation = baseVMActivity as? NavigationInterface
            navigation?.setNavigateItemAble(
                selectedCount > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(selectedFiles),
                AndroidDataHelper.containsAndroidDataPath(selectedFiles)
            )
        }
    }

    override fun isEmpty2(): Boolean {
        // Reports the flag from showEmptyView, which onPause clears.
        return mHasShowEmpty
    }

    override fun navigateTo(currentPath: String) {}

    /** Files were added (a paste or new folder in this page): the label's list loads again. */
    fun onItemsInserted(insertStartPosition: Int, insertedItems: List<*>?) = onResumeLoadData()

    /** A listed file was renamed or changed: the label's list loads again. */
    fun onFileModified(newName: String, modifyTime: Long) = onResumeLoadData()

    fun onPathChanged(path: String) = navigateTo(path)

    override fun handleDrag(event: DragEvent): Boolean = handleDragScroll(event)

    /**
     * Feeds the event to the scroll helper and returns whether the helper's offset changed, or
     * false when no helper exists yet.
     */
    fun handleDragScroll(event: DragEvent): Boolean {
        mDragScrollHelper?.handleDragScroll(event)
        return mDragScrollHelper?.hasOffsetChanged() ?: false
    }

    /**
     * A back press in list model 2 only returns to mode 1; otherwise the activity handles back.
     */
    fun onBackClick() {
        if (fragmentViewModel?.viewModeHolder?.getListModel()?.value == 2) {
            fragmentViewModel?.setSelectionMode(1)
            return
        }
        baseVMActivity?.onBackPressed()
    }

    /**
     * Arguments are read only when an activity is present and a bundle exists; in any other case
     * the adapter is not created. A missing title becomes "", and missing booleans default to
     * false.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let { activity ->
            setBaseActivity(this.activity as BaseVMActivity)
            val bundle = arguments ?: return
            mTitle = bundle.getString("P_TITLE") ?: ""
            mLabelId = bundle.getLong("labelId")
            mIsFilter = bundle.getBoolean("is_filter")
            mIsFromSearch = bundle.getBoolean("is_from_search")
            mShowAddFileDialog = bundle.getBoolean("show_add_file_dialog")
            mAdapter = LabelFileListAdapter(activity, lifecycle)
            mAdapter!!.setHasStableIds(true)
            mNeedLoadData = bundle.getBoolean("loaddata", false)
            mIsChildDisplay = bundle.getBoolean("childdisplay", false)
            updateSideCategoryType(bundle)
        }
    }

    /**
     * Inflates into the given menu, but the visibility updates are applied to mToolbar's menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.label_list_menu, menu)
        mToolbar?.let {
            updateMenuItemVisibility(it)
            updateEditItem(it, mIsChildDisplay)
        }
    }

    /**
     * The recent loader is destroyed and the side navigation animator is released, so a later
     * onSideNavigationAnimation would create a new one.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAddFileController = null
        mRecentLoader.destroy()
        mSideNavAnimator?.destroy()
        mSideNavAnimator = null
    }

    override fun onDestroyView() {
        Log.i(TAG, "onDestroyView")
        // Clears the animator's skip checker before the base class tears down the views.
        mFolderTransformAnimator.clearSkipChecker()
        super.onDestroyView()
    }

    /**
     * Clicks act only in list model 1 and when CommonUtils.isQuickClick(101) is false; an unknown
     * selection key ends the click. Folders open in the file browser. Files go to the preview
     * first; if the preview does not take them, media image ids are read on IO and the file is
     * opened on the main thread. Any click that acts updates the label's view time on IO, and the
     * method always returns true.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        fragmentViewModel?.selectionState?.value?.let { uiModel ->
            if (uiModel.stateModel.getListModel().value == 1 && !CommonUtils.isQuickClick(101)) {
                val file = uiModel.keyMap[item.selectionKey] ?: return true
                activity?.let { activity ->
                    if (file.isDir) {
                        val fileBrowser = Injector.injectFactory<FileBrowserLauncher>()
                        fileBrowser?.toFileBrowserActivity(activity, file.path)
                    } else {
                        if (!previewClickedFile(file, fragmentViewModel?.previewSelectedFile)) {
                            var mediaImgIds: ArrayList<String>? = null
                            fragmentViewModel?.viewModelScope?.launch(Dispatchers.IO) {
                                mediaImgIds = fragmentViewModel?.getMediaImgIds(file)
                                withContext(Dispatchers.Main) {
                                    mFileOperateController?.onFileClick(activity, file, e, mediaImgIds)
                                }
                            }
                        }
                    }
                    fragmentViewModel?.viewModelScope?.launch(Dispatchers.IO) {
                        FileLabelDbHelper.updateLabelViewTime(mLabelId)
                    }
                }
            }
        }
        return true
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Hosts other than MainActivity give null here, which counts as able to click.
        val canClick = (baseVMActivity as? MainActivity)?.canRespondToClick() != false
        if (CommonUtils.isQuickClick(101) || !canClick) {
            return false
        }
        when (item.itemId) {
            R.id.actionbar_search -> {
                val search = Injector.injectFactory<GlobalSearchController>()
                search?.startGlobalSearch(baseVMActivity, Int.MIN_VALUE, null, null)
                OptimizeStatisticsUtil.reportPageSearch("label_file")
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "label_file")
            }

            R.id.actionbar_edit -> {
                // While modeChanges is 0 the edit request is only logged; otherwise the page
                // enters selection mode 2.
                if (fragmentViewModel?.modeChanges?.value == 0) {
                    Log.d(TAG, "onMenuItemSelected actionbar_edit mFileLoadState = STATE_START")
                } else {
                    StatisticsUtils.statisticsCommonEvent(activity, "file_browser_edit")
                    OptimizeStatisticsUtil.reportPageEdit("label_file")
                    fragmentViewModel?.setSelectionMode(2)
                }
            }

            R.id.navigation_sort -> {
                // Sort is ignored only when modeChanges is 0 and the adapter is empty. Otherwise
                // the popup anchors to sort_entry_anchor. A change (flag true) updates the entry
                // view and reloads the loader, and closing the popup turns the arrow back.
                if (fragmentViewModel?.modeChanges?.value == 0 && (mAdapter?.itemCount ?: 0) == 0) {
                    Log.d(TAG, "onMenuItemSelected navigation_sort mFileLoadState = STATE_START")
                } else {
                    baseVMActivity?.let { activity ->
                        StatisticsUtils.statisticsCommonEvent(activity, "sequence_action")
                        OptimizeStatisticsUtil.reportPageSort("label_file")
                        val anchorView = view?.findViewById<View>(CommonR.id.sort_entry_anchor)
                        mSortPopupController.showSortPopup(
                            activity, 0, anchorView, SortRecordModeFactory.getLabelFileKey(),
                            object : SortChangeListener {
                                override fun onSortChanged(flag: Boolean, sortMode: Int, isDesc: Boolean) {
                                    if (flag) {
                                        mSortEntryView?.setSortOrder(sortMode, isDesc)
                                        fragmentViewModel?.reloadLoader()
                                    }
                                }

                                override fun onDismiss() {
                                    mSortEntryView?.rotateArrow()
                                }
                            })
                    }
                }
            }

            // toggleScanMode changes scanModeLiveData, and startScanModeObserver applies the new
            // value.
            R.id.actionbar_scan_mode -> baseVMActivity?.let { fragmentViewModel?.toggleScanMode(it) }

            R.id.action_setting -> {
                StatisticsUtils.statisticsCommonEvent(activity, "file_browser_setting")
                OptimizeStatisticsUtil.reportPageSetting("label_file")
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "label_file")
                val setting = Injector.injectFactory<ToolbarLayoutListener>()
                setting?.onActivityDetached(activity)
            }

            // Select-all and cancel only change view model state; the selection and list-model
            // observers redraw the toolbar and items.
            CommonR.id.action_select_all -> fragmentViewModel?.toggleSelectAll()

            CommonR.id.action_select_cancel -> {
                if (fragmentViewModel?.viewModeHolder?.getListModel()?.value == 2) {
                    fragmentViewModel?.setSelectionMode(1)
                }
            }

            R.id.action_add -> showAddFileDialog()

            else -> return false
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Quick repeated taps are dropped; otherwise the operate controller handles the navigation
        // action, and the result is false when there is no activity.
        if (CommonUtils.isQuickClick(101)) {
            return false
        }
        return activity?.let {
            mFileOperateController?.onMenuItemClick(it, item)

        } ?: false
    }

    override fun onPause() {
        super.onPause()
        // Clears the empty flag so isEmpty2 reports only what was shown after the next resume.
        mHasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume hasShowEmpty:$mHasShowEmpty")
        // The default order is re-read on every resume, since the sort mode can change while the
        // page is hidden.
        mSortEntryView?.setDefaultOrder(SortRecordModeFactory.getLabelFileKey())
        if (mShowAddFileDialog) {
            mShowAddFileDialog = false
            // Posting to the root view delays the panel until the view's queued work has run.
            rootView?.post {
                showAddFileDialog()
            }
        }
    }

    /**
     * Gates in order: the fragment must be added; a permission empty view sets the count to 0 and
     * stops; arguments must exist. The title, label id and category are then refreshed and the
     * label id is pushed to the view model. The toolbar title changes only outside mode 2. The
     * loader starts only with the all-files permission and a nonzero label id.
     */
    override fun onResumeLoadData() {
        if (!isAdded) {
            return
        }
        if (checkShowPermissionEmpty(false)) {
            mSortEntryView?.setCountText(0)
            return
        }
        val bundle = arguments ?: return
        mTitle = bundle.getString("P_TITLE") ?: ""
        mLabelId = bundle.getLong("labelId")
        updateSideCategoryType(bundle)
        fragmentViewModel?.folderIdLiveData?.value = mLabelId
        if (fragmentViewModel?.viewModeHolder?.getListModel()?.value != 2) {
            mToolbar?.title = mTitle
        }
        if (!PermissionUtils.hasAllFilesPermission()) {
            return
        }
        if (mLabelId == 0L) {
            Log.w(TAG, "onResumeLoadData mLabelId is zero")
        } else {
            fragmentViewModel?.initOrReloadLoader(LoaderControllerViewModel.get(this))
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // Only screen-size changes act. The grid, empty icon, permission view and padding are
        // rebuilt for the new size, the sort popup is dismissed, and the operate controller gets
        // the new configuration.
        if (UIConfigMonitor.isScreenSizeChanged(configList)) {
            val scanMode = fragmentViewModel?.scanModeLiveData?.value ?: 1
            updateScanModeView(scanMode)
            if (baseVMActivity != null) {
                mFileEmptyController.changeEmptyFileIcon()
                if (fragmentViewModel?.selectionState?.value?.fileList?.isEmpty() == true) {
                    showEmptyView()
                }
            }
            mSortPopupController.dismissPopup()
            mFileOperateController?.onConfigurationChanged(context?.resources?.configuration)
            updatePermissionEmptyView()
            fragmentRecyclerView?.let {
                updateRecyclerViewPadding(it)
            }
            showLoading()

        }
    }

    /**
     * The label id and filter flag are copied into the view model. The operate controller is built
     * with the sort mode saved under the label-file key and is kept for file actions, clicks and
     * navigation items.
     */
    override fun createViewModel(): LabelListViewModel {
        val viewModel = ViewModelProvider(this)[LabelListViewModel::class.java]
        viewModel.folderIdLiveData.value = mLabelId
        viewModel.includeHiddenLiveData.value = mIsFilter
        val sortMode = SortPrefs.getRecordSortMode(MyApplication.appContext, SortRecordModeFactory.getLabelFileKey())
        val controller = NormalFileOperateController(lifecycle, 1012, viewModel, sortMode)
        controller.setOperationListener(FileOperatorListener(viewModel, false))
        mFileOperateController = controller
        return viewModel
    }

    override fun pressBack(): Boolean {
        // When the view model reports a reset (isGridModeAndReset), the preview is told the
        // selection is gone and back is consumed.
        val result = fragmentViewModel?.isGridModeAndReset() ?: false
        if (result) {
            previewEditedFiles(null)
        }
        return result
    }

    fun updateMenuItemVisibility(toolbar: COUIToolbar) {
        // Setting is hidden in child display, and Add is always visible.
        toolbar.menu.findItem(R.id.action_setting)?.isVisible = !mIsChildDisplay
        toolbar.menu.findItem(R.id.action_add)?.isVisible = true
    }

    /**
     * Returns false in scan mode 1, so the caller runs its own animation. While an animation is
     * running the request is consumed without starting another. Otherwise the grid animates
     * against the screen width and drawer width, with 0 used when no drawer exists.
     */
    override fun onSideNavigationAnimation(isOpen: Boolean): Boolean {
        if (fragmentViewModel?.scanModeLiveData?.value == 1) {
            return false
        }
        initSideNavigationAnimator()
        val animator = mSideNavAnimator ?: return false
        if (animator.isRunning()) {
            return true
        }
        val windowWidth = ViewUtils.getScreenSize(activity).x
        val sideNavigationWidth = baseVMActivity?.sideNavigationBar?.drawerViewWidth ?: 0
        mSideNavAnimator?.doOpenOrCloseAnimation(isOpen, windowWidth, sideNavigationWidth, 13)
        return true
    }

    /**
     * In selection mode the icon is left as the selected-mode toolbar set it; child display
     * removes it, and other cases show a back arrow that calls onBackClick.
     */
    fun updateNavigationIcon() {
        mToolbar?.let { toolbar ->
            if (fragmentViewModel?.isSelectionMode() == true) {
                Log.d(TAG, "current is in select mode")
            } else if (mIsChildDisplay) {
                toolbar.navigationIcon = null
                toolbar.setNavigationOnClickListener(null)
            } else {
                toolbar.setNavigationIcon(CouiR.drawable.coui_back_arrow)
                toolbar.setNavigationOnClickListener { onBackClick() }
            }
        }
    }

    override fun startObserve() {
        // Posting to the RecyclerView lets the views finish setup first. The view model and
        // isAdded are checked again because the fragment can leave before the post runs.
        fragmentRecyclerView?.post {
            val viewModel = fragmentViewModel ?: return@post
            if (!isAdded) {
                return@post
            }
            viewModel.viewModeHolder.getListModel().observe(this) { mode ->
                toolbar?.let { toolbar ->
                    if (mode == 2) {
                        initToolbarSelectedMode(toolbar)
                        refreshSelectToolbar(toolbar)
                    } else {
                        initToolbarNormalMode(toolbar)
                    }
                }
            }
            // Every selection update swaps the empty view and list, gives the adapter the files
            // and selection together, and redraws either the selection title or the edit item.
            viewModel.selectionState.observe(this) { uiModel ->
                if (uiModel.fileList.isNullOrEmpty()) {
                    showEmptyView()
                } else {
                    mFileEmptyController.hideEmptyView()

                    fragmentRecyclerView?.visibility = View.VISIBLE
                }
                mAdapter?.setData(uiModel.fileList, uiModel.selectedList)
                toolbar?.let { toolbar ->
                    if (viewModel.isSelectionMode()) {
                        refreshSelectToolbar(toolbar)
                    } else {
                        updateEditItemVisible(toolbar)
                    }
                }
            }
            startScanModeObserver()
            initLoadingController()
            startSideNavigationStatusObserver()
            // A change of the preview-selected file marks its row and rebinds every item.
            viewModel.previewSelectedFile?.observe(this) {
                mAdapter?.selectedItem = it
                mAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Queries the label's files on the calling thread and removes every recent file whose absolute
     * path equals a labelled file path. Each recent file is compared with every labelled file. A
     * null list or null query result leaves the input unchanged.
     */
    fun removeDuplicateFiles(recentFiles: MutableList<FileItem2>?) {

        Log.d(TAG, "start doDuplicateData")
        val labelFiles = FileLabelMappingDbHelper.getFileListByLabelId(mLabelId)
        val iterator = recentFiles?.iterator()
        while (iterator != null && iterator.hasNext()) {
            val recentFile = iterator.next()
            if (labelFiles != null) {
                for (labelFile in labelFiles) {
                    if (recentFile.absolutePath == labelFile.filePath) {
                        Log.d(TAG, "remove file path = ${recentFile.absolutePath} filePath = ${labelFile.filePath}")
                        iterator.remove()
                    }
                }
            }
        }
    }

    fun getLabelId(): Long {
        return mLabelId
    }

    override fun setMenuVisible(visible: Boolean) = setIsChildDisplay(visible)

    override fun hideLoading() = backToTop()

    override fun initData() = handleDragEnd()

    override fun setEditable(editable: Boolean): Boolean = onSideNavigationAnimation(editable)

    override fun getTitle(): String = mTitle ?: ""

    /**
     * 0 when no state exists.
     */
    override fun getSelectedCount(): Int = fragmentViewModel?.selectionState?.value?.selectedList?.size ?: 0

    /**
     * Returns a new ArrayList copy of the current files, or null when there is no state.
     */
    override fun getFileList(): ArrayList<*>? = fragmentViewModel?.selectionState?.value?.fileList?.let { ArrayList(it) }

    override fun getFileAdapter(): FileActionCallback? = mFileOperateController

    override fun refreshView() {}

    override fun initViews() {}

    override fun dismissDialogs() {}

    override fun onReturn() {}


    override fun getScanMode(): Int {
        // 1 is used whenever the view model or its value is missing.
        return fragmentViewModel?.scanModeLiveData?.value ?: 1
    }

    override fun isSelectionMode(): Boolean {
        return fragmentViewModel?.isSelectionMode() ?: false
    }

    /**
     * Reads the "DIDE_CATEGORY_TYPE" argument, which defaults to -1. A drop tag is applied to the
     * root only when a value was already stored and the new one differs. For example, -1 to 3 only
     * stores 3, while 3 to 4 applies the tag and stores 4.
     */
    fun updateSideCategoryType(bundle: Bundle) {
        val categoryType = bundle.getInt("DIDE_CATEGORY_TYPE", -1)
        if (mSideCategoryType != -1 && categoryType != mSideCategoryType) {
            val root = rootView
            if (root != null) {
                super.applyDropTag(root)
            }
        }
        mSideCategoryType = categoryType
    }

    private val fileListHelper by lazy { FileListHelper() }

    private val fileLoader by lazy { FilePickerFactory.createLoader(13) }

    /**
     * Media image ids are read on IO only for files that have a media id. Both branches switch to
     * the main thread to open the file, passing null ids in the second.
     */
    private fun openFile(file: FileItem2, event: MotionEvent?) {
        activity?.let {
            var mediaImageIds: ArrayList<String>? = null
            lifecycleScope.launch(Dispatchers.IO) {
                if (FileMediaHelper.hasMediaId(file)) {
                    mediaImageIds = FileMediaHelper.getMediaImageIds(
                        file,
                        mViewModel?.selectionStateLive?.value?.getFiles()
                    )
                    withContext(Dispatchers.Main) {
                        mFileOperateController?.onFileClick(it, file, event, mediaImageIds)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        mFileOperateController?.onFileClick(it, file, event, mediaImageIds)
                    }
                }
            }
        }
    }

    private fun checkFileExist(file: FileItem2) {
        lifecycleScope.launch {
            // Reload the list when the file is no longer there
            if (!JavaFileHelper.fileExists(file)) {
                mViewModel?.reloadLoader()
            }
        }
    }

    private fun startListSelectModeObserver(viewModel: LabelListViewModel) {
        // Until the view mode holder reports initState, changes only tag the toolbar and return.
        // Mode 2 turns on adapter selection, hands the selected files to the preview and raises
        // the bottom padding above the navigation tool plus 22 dp. It then animates the selected
        // toolbar and shows the navigation panel in a later post.
        viewModel.viewModeHolder.getListModel().observe(this, object : Observer<Int> {
            override fun onChanged(value: Int) {
                if (!viewModel.viewModeHolder.initState) {
                    mToolbar?.setTag(ViewIdResIds.toolbar_animation_id, true)
                    return
                }
                FileManagerLog.d(TAG, "mListModel=$value")
                if (value == 2) {
                    mAdapter?.onSelectModeChanged(true)
                    mAdapter?.initListChoiceModeAnimFlag(true)
                    previewEditedFiles(mViewModel?.getSelectedFiles())
                    mRecyclerView?.let { recyclerView ->
                        val navigationTool = mActivity?.findViewById<View>(IdResources.navigation_tool)
                        recyclerView.setPadding(
                            recyclerView.paddingLeft,
                            recyclerView.paddingTop,
                            recyclerView.paddingRight,
                            ViewUtils.getListBottomPadding(recyclerView, navigationTool)
                                    + MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_22dp)
                        )
                    }
                    mToolbar?.let { toolbar ->
                        changeActionModeAnim(toolbar, {
                            initToolbarSelectedMode(toolbar)
                            refreshSelectToolbar(toolbar)
                        })
                        toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
                    }
                    handler.post {
                        (mActivity as? NavigationInterface)?.let { navigation ->
                            navigation.showNavigation()
                            mViewModel?.updateNavigation(navigation)
                        }
                    }
                } else {
                    // Leaving mode 2 undoes those steps. The preview gets null, the bottom padding
                    // returns to 52 dp, and the animation receives whether the toolbar was already
                    // tagged. The navigation panel is hidden in a later post.
                    previewEditedFiles(null)
                    mAdapter?.initListChoiceModeAnimFlag(false)
                    mRecyclerView?.let { recyclerView ->
                        recyclerView.setPadding(
                            recyclerView.paddingLeft,
                            recyclerView.paddingTop,
                            recyclerView.paddingRight,
                            MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_52dp)
                        )
                    }
                    mToolbar?.let { toolbar ->
                        changeActionModeAnim(toolbar, {
                            initToolbarNormalMode(toolbar)
                        }, toolbar.getTag(ViewIdResIds.toolbar_animation_id) == true)
                        toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
                    }
                    mAdapter?.onSelectModeChanged(false)
                    handler.post {
                        (mActivity as? NavigationInterface)?.hideNavigation()

                    }
                }
            }
        })
    }

    /** In selection mode the page holds the drag (the host shows its navigation panel then). */
    fun isDragBlocked(): Boolean = isSelectionMode()

    /**
     * True only while runWithNavigationFlag is running its action.
     */
    fun isRunningAction(): Boolean = mIsUpdatingNavigation

    fun refreshList() {
        fragmentViewModel?.loadData()
    }

    /** An event from the label page's host (a code and a path): the list is loaded again. */
    fun dispatchEvent(code: Int, value: String?) {
        // The code and value are only logged; every event gives the same reload.
        Log.d(TAG, "dispatchEvent $code $value")
        refreshList()
    }
}
