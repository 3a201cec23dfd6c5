/*
 * Shows the contents of one shortcut folder in a RecyclerView that switches between grid and list
 * layouts, with a toolbar menu, an add popup, a floating add button, and empty or permission
 * views. onAttach reads the folder's arguments and builds the adapter. createViewModel builds the
 * view model and the NormalFileOperateController. initView and initData wire the views, and
 * initData may start the first load. startObserve posts observeViewModel, which subscribes to the
 * view model. From there, selectionState drives the adapter data, the empty or content view and
 * the toolbar items. The list-model value switches between the normal toolbar and the edit
 * toolbar, and the scan mode sets the span count. The methods share currentPath, childDisplay and
 * hasShowEmpty, and onResumeLoadData rereads the arguments on every reload.
 */
package com.oplus.filemanager.shortcutfolder.ui

import android.content.Context
import app.screen.fold.ConfigEvent
import android.os.Bundle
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import app.sidenav.animation.SideNavGridController
import app.sidenav.animation.SlideItemAnimator
import search.GlobalSearchController
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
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
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PathUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StringUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.view.FeedbackFloatingButton
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.addfilepanel.AddFileController
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import com.oplus.filemanager.shortcutfolder.R
import app.filelist.FileItem2
import com.velvatra.common.view.FileManagerRecyclerView
import app.filelist.ListItemHolder
import app.filelist.BaseMediaFragment
import app.callback.BackPressHandler
import app.callback.FileOperationCallback
import app.toolbar.ToolbarLayoutListener
import app.filelist2.FileActionCallback
import resid.FileListListener
import app.filelist.FileItem
import java.io.File
import com.bumptech.glide.Glide
import sort.SortChangeListener
import sort.SortPrefs
import sort.SortRecordModeFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.filebrowser.FileBrowserLauncher
import navigationview.NavigationViewListener
import com.coui.appcompat.poplist.PopupListItem as MenuItem2
import com.coui.appcompat.poplist.COUIPopupListWindow as MenuPopup
import file.transfer.FileTransferHandler
import decoration.FileBrowserSettings
import app.helper.CategoryHelper
import app.helper.RecyclerAnimationController
import com.velvatra.common.R as CommonR
import com.support.appcompat.R as CouiR

/**
 * Fragment for one shortcut folder. It implements the back-press, navigation, preview,
 * file-operation and file-list callback interfaces so the host activity and the add-file panel can
 * route events to it; most of those callbacks forward to the view model, fileOperateController or
 * previewOperate.
 */
class ShortcutFolderFragment :
    BaseMediaFragment<ShortcutFolderViewModel>(),
    BackPressHandler,
    NavigationViewListener.ItemSelectedListener,
    FilePreviewView,
    FileOperationCallback,
    FileListListener {
    /**
     * Grid decoration whose span count applySpanCount keeps equal to gridLayoutManager's span
     * count.
     */
    private val itemDecoration: ListItemHolder by lazy {
        ListItemHolder()
    }

    /**
     * Item animator installed on the recycler view in initData. It also receives the loading
     * controller and the instant and span-change flags, and onDestroyView ends its animations.
     */
    internal val mFolderTransformAnimator: SlideItemAnimator by lazy {
        SlideItemAnimator()
    }

    /**
     * Empty-view controller bound to the fragment lifecycle; showEmptyView and showContentView are
     * its only users here.
     */
    private val mFileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }

    private val sortPopupController by lazy {
        SortPopupController(lifecycle)
    }

    /**
     * Created by initLoadingController once observation starts; null before that.
     */
    private var loadingController: LoadingController? = null
    /**
     * Set only in createViewModel; every use goes through ?. so file actions before that call do
     * nothing.
     */
    private var fileOperateController: NormalFileOperateController? = null

    private var title: String? = null
    /**
     * Folder shown by the fragment, read from the "file_path" argument ("" when absent).
     * getItemKey rewrites it when this folder or an ancestor is renamed.
     */
    private var currentPath: String = ""
    /**
     * Path of the subfolder opened last from this list. onItemRemoved compares against it, and
     * onResumeLoadData clears it on every reload.
     */
    private var lastClickedPath = ""
    /**
     * Read from "db_id"; Bundle.getLong yields 0 when the key is missing, and onResumeLoadData
     * shows the empty view instead of loading when it is 0.
     */
    private var dbId = 0L

    /**
     * When true, initData loads immediately instead of waiting for an external onResumeLoadData
     * call.
     */
    private var loadDataOnResume = false
    private var isFilter: Boolean = false
    private var isFromSearch: Boolean = false
    /**
     * One-shot request from the arguments; onResume clears it and posts createNewFolder once.
     */
    private var showAddFileDialog: Boolean = false
    /**
     * Set by showEmptyView and cleared only in onPause, so showContentView leaves it true. While
     * true, onResume returns early and isEmpty2 reports it.
     */
    private var hasShowEmpty: Boolean = false
    private var needsRefresh: Boolean = false
    /**
     * True only while runSuppressingUi runs its action.
     */
    private var suppressUiUpdate: Boolean = false
    /**
     * When true, the back arrow and the setting item are hidden. It comes from the "childdisplay"
     * argument and from setMenuVisible, and it is also passed to the edit, search and scan-mode
     * item updates.
     */
    private var childDisplay: Boolean = false
    /**
     * False until the first emission of the activity state in observeSideNavState, so that first
     * emission skips updateScanModeItem.
     */
    private var sideNavOpen: Boolean = false

    internal var adapter: ShortcutFolderAdapter? = null
    private var gridLayoutManager: GridLayoutManager? = null
    private var addPopupWindow: MenuPopup? = null
    private var addFileController: AddFileController? = null
    private var fileCutter: FileTransferHandler? = null
    /**
     * Copy of the item list handed to addPopupWindow, so the click position maps back to an item
     * id in onPopupItemClick.
     */
    private val popupItems: ArrayList<MenuItem2> = ArrayList<MenuItem2>()
    /**
     * Popup entries keyed by item id: 0 is the new-folder title and 1 the add-file title.
     * onPopupItemClick dispatches on these ids, and the strings are resolved once from the
     * application resources when the fragment is constructed.
     */
    private val menuTitles: Map<Int, String> =
        mapOf(
            0 to MyApplication.appContext.resources.getString(
                CommonR.string.menu_file_list_new_folder,
            ),
            1 to MyApplication.appContext.resources.getString(CommonR.string.label_files_add_file),
        )

    private var previewOperate: FilePreviewCallbacks? = null
    private var dragHelper: DragScrollHelper? = null
    private var floatingButton: FeedbackFloatingButton? = null
    private var sideNavController: SideNavGridController? = null

    private var mToolbar: COUIToolbar? = null
    private var sortEntryView: SortEntryView? = null
    /**
     * -1 means no "DIDE_CATEGORY_TYPE" argument was given; getDropTagId then falls back to its
     * fixed value.
     */
    private var categoryType: Int = -1
    /**
     * True until the first scan-mode emission is consumed, so that first layout change is applied
     * without animation.
     */
    private var initialPending: Boolean = true
    private var recyclerHelper: RecyclerAnimationController? = null

    /**
     * Runs before any view exists. If there is no activity or no arguments it returns early,
     * leaving the adapter null and the fields at their defaults.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity ?: return
        // The host must be a BaseVMActivity; any other activity fails this cast with an exception.
        setBaseActivity(getActivity() as BaseVMActivity)

        val arguments = arguments ?: return
        // Missing keys become "" for the strings, false for the flags and 0 for db_id.
        title = arguments.getString("P_TITLE") ?: ""
        currentPath = arguments.getString("file_path") ?: ""
        dbId = arguments.getLong("db_id")
        isFilter = arguments.getBoolean("is_filter")
        isFromSearch = arguments.getBoolean("is_from_search")
        showAddFileDialog = arguments.getBoolean("show_add_file_dialog")

        this.adapter = ShortcutFolderAdapter(activity, lifecycle)
        // Stable ids are set here, before initData attaches the adapter, because RecyclerView
        // rejects the change once the adapter has observers.
        adapter!!.setHasStableIds(true)
        // The listener is an empty object, so every callback uses the interface's default bodies.
        adapter?.setListener(
            object : ShortcutFolderAdapter.ShortcutFolderListener {},
        )

        // Both flags default to false when the arguments lack them.
        loadDataOnResume = arguments.getBoolean("loaddata", false)
        childDisplay = arguments.getBoolean("childdisplay", false)
        updateCategoryType(arguments)
    }

    /**
     * Inflates into the framework menu, but the setting and edit adjustments are applied to
     * mToolbar's own menu.
     */
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        inflater.inflate(R.menu.shortcut_folder_menu, menu)
        mToolbar?.let {
            updateSettingItem(it)
            updateEditItem(it, childDisplay)
        }
    }

    /**
     * The side-nav controller is destroyed and dropped. The add-file controller and the file
     * cutter are nulled, and initPopupWindow recreates them when it next runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("ShortcutFolderFragment", "onDestroy")
        sideNavController?.destroy()
        sideNavController = null
        addFileController = null
        fileCutter = null
    }

    override fun onDestroyView() {
        Log.i("ShortcutFolderFragment", "onDestroyView")
        // Pending animations are ended before the view hierarchy is torn down so none keep running
        // on detached views.
        mFolderTransformAnimator.endAnimations()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag lets the next onResume run its empty check and its pending actions
        // again.
        hasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        Log.d("ShortcutFolderFragment", "onResume hasShowEmpty:$hasShowEmpty")
        // While the empty view is showing, every step below is skipped, including the pending add
        // dialog and the span-count refresh.
        if (hasShowEmpty) {
            return
        }
        // The empty view is shown only once the list-model holder has been initialised and the
        // current list is null or empty.
        fragmentViewModel?.let { vm: ShortcutFolderViewModel ->
            val state = vm.selectionState4
            if (state != null && state.initState) {
                val items = fragmentViewModel?.selectionState?.value?.fileList
                if (items == null || items.isEmpty()) {
                    showEmptyView()
                }
            }
        }

        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getAlbumKey())
        // The flag is cleared before posting so the request fires once; post defers
        // createNewFolder until the root view's message queue runs.
        if (showAddFileDialog) {
            showAddFileDialog = false
            rootView?.post { createNewFolder() }
        }

        // Only scan mode 2 re-applies its span count on resume; any other mode keeps the current
        // layout.
        fragmentViewModel
            ?.getScanMode()
            ?.value
            ?.takeIf { it == 2 }
            ?.let {
                applySpanCount(2)
            }
    }

    /**
     * Always returns true, so every click is consumed even when ignored. Clicks count only when
     * the list model is 1 and CommonUtils.isQuickClick(101) reports no rapid repeat.
     */
    override fun onItemClick(
        item: ItemDetailsLookup.ItemDetails<Int>,
        e: MotionEvent,
    ): Boolean {
        val vm = fragmentViewModel ?: return true
        val state = vm.selectionState.value ?: return true
        if (state.stateModel.getListModel().value != 1 || CommonUtils.isQuickClick(101)) {
            return true
        }
        // The selection key is mapped back to its file; an unknown key is ignored.
        val file = state.keyMap[item.selectionKey] ?: return true
        val activity = activity ?: return true
        if (file.isDir) {
            val myFileBrowserLauncher = Injector.injectFactory<FileBrowserLauncher>()
            // Recorded so onItemRemoved can react when this folder later disappears.
            lastClickedPath = file.mData ?: ""
            // Small screens open the folder in a new browser activity; larger windows open it as a
            // fragment inside the current activity.
            if (WindowUtils.isSmallScreen(activity)) {
                // addFlags (clear top), not from folder info, from a shortcut folder.
                myFileBrowserLauncher?.startFileBrowserActivity(activity, file.mData, true, false, true)
            } else {
                myFileBrowserLauncher?.startFileBrowserFragment(activity, file.mData, true, true)
            }
        } else {
            // The preview gets the first chance; the operate controller opens the file only when
            // the preview did not handle the click.
            if (!dispatchPreviewSelect(file, fragmentViewModel?.previewFile)) {
                fileOperateController?.onFileClick(activity, file, e)
            }
        }
        // Runs for both folders and files, on the IO dispatcher in the view model's scope rather
        // than the fragment's.
        fragmentViewModel?.let { viewModel ->
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                fragmentViewModel?.updateFileUsedTime(file)
            }
        }
        return true
    }

    /**
     * Returns false for rapid repeat clicks and unknown ids, and true otherwise, including when an
     * action is refused while loading.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isQuickClick(101)) {
            return false
        }
        when (item.itemId) {
            R.id.actionbar_search -> {
                Injector.injectFactory<GlobalSearchController>()?.startGlobalSearch(baseActivity, 4000000, null, currentPath)
                OptimizeStatisticsUtil.reportPageSearch("shortcut_folder")
                StatisticsUtils.statisticsPageExposure(getActivity(), "", "search", "shortcut_folder")
            }

            R.id.actionbar_edit -> {
                // A load state of 0, logged as STATE_START, blocks entering edit mode while
                // loading.
                if (fragmentViewModel?.loadState?.value == 0) {
                    Log.d("ShortcutFolderFragment", "onMenuItemSelected actionbar_edit mFileLoadState = STATE_START")
                    return true
                }

                StatisticsUtils.statisticsCommonEvent(getActivity(), "file_browser_edit")
                OptimizeStatisticsUtil.reportPageEdit("shortcut_folder")
                fragmentViewModel?.setSelectionMode(2)
            }

            R.id.navigation_sort -> {
                // During loading, sort is allowed only when the adapter already has items to sort.
                if (fragmentViewModel?.loadState?.value == 0) {
                    val adapter: ShortcutFolderAdapter? = this.adapter
                    if (adapter == null || adapter.itemCount == 0) {
                        Log.d("ShortcutFolderFragment", "onMenuItemSelected navigation_sort mFileLoadState = STATE_START")
                        return true
                    }
                }

                baseActivity?.let { activity ->
                    StatisticsUtils.statisticsCommonEvent(activity, "sequence_action")
                    OptimizeStatisticsUtil.reportPageSort("shortcut_folder")

                    // The anchor is looked up in the fragment view and may be null.
                    val anchorView = view?.findViewById<View>(CommonR.id.sort_entry_anchor)

                    sortPopupController
                        .showSortPopup(
                            activity,
                            0,
                            anchorView,
                            SortRecordModeFactory.getAlbumKey(),
                            object : SortChangeListener {
                                override fun onSortChanged(
                                    isSortKeyChanged: Boolean,
                                    recordSortMode: Int,
                                    isSortOrderChanged: Boolean,
                                ) {
                                    // Only a sort-key change updates the sort entry and reloads;
                                    // the order flag is just passed along with that update.
                                    if (isSortKeyChanged) {
                                        sortEntryView?.setSortOrder(recordSortMode, isSortOrderChanged)
                                        fragmentViewModel?.reloadLabels()
                                    }
                                }

                                override fun onDismiss() {
                                    sortEntryView?.onRecycle()
                                }
                            },
                        )
                }
            }

            R.id.actionbar_scan_mode -> {
                // The new mode reaches the UI through the scan-mode observer in observeViewMode.
                baseActivity?.let { fragmentViewModel?.toggleScanMode(it) }
            }

            R.id.action_setting -> {
                StatisticsUtils.statisticsCommonEvent(getActivity(), "file_browser_setting")
                OptimizeStatisticsUtil.reportPageSetting("shortcut_folder")
                StatisticsUtils.statisticsPageExposure(getActivity(), "", "setting", "shortcut_folder")
                // After the statistics events, the setting action calls onActivityDetached on the
                // injected ToolbarLayoutListener, if one is present.
                Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(getActivity())
            }

            CommonR.id.action_select_all -> {
                fragmentViewModel?.updateSelection()
            }

            CommonR.id.action_select_cancel -> {
                // Cancel leaves selection only when the list model is currently 2; any other value
                // makes it a no-op.
                fragmentViewModel
                    ?.selectionState4
                    ?.getListModel()
                    ?.value
                    ?.takeIf { it == 2 }
                    ?.let { fragmentViewModel?.setSelectionMode(1) }
            }

            R.id.action_add -> {
                // The popup is anchored to the toolbar's menu view. addPopupWindow stays null
                // until initToolbar has run with a toolbar.
                addPopupWindow?.show(
                    mToolbar
                        ?.menuView,
                )
            }

            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Bottom navigation actions are delegated to the operate controller. The result is false when
     * there is no activity or controller, or when the click is a rapid repeat.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isQuickClick(101)) {
            return false
        }
        var result = false
        activity?.let {
            result = fileOperateController?.onMenuItemClick(it, item) ?: false
        }
        return result
    }

    /**
     * Reload entry point. It checks the permission-empty state, rereads the arguments (getItemKey
     * and restoreState may have changed them), updates the title, then either shows the empty view
     * or asks the view model to load currentPath.
     */
    override fun onResumeLoadData() {
        if (!isAdded) {
            return
        }
        // When the permission empty view is shown, the count is reset to 0 and no load happens.
        if (checkShowPermissionEmpty(false)) {
            sortEntryView?.setCountText(0)
            return
        }
        val bundle = arguments ?: return
        title = bundle.getString("P_TITLE") ?: ""
        currentPath = bundle.getString("file_path") ?: ""
        dbId = bundle.getLong("db_id")
        updateCategoryType(bundle)
        lastClickedPath = ""
        Log.d(
            "ShortcutFolderFragment",
            "onResumeLoadData title:$title path:$currentPath dbID:$dbId",
        )
        // In selection mode the title is left alone, because refreshSelectToolbar writes the
        // selected count there.
        val isSelectMode = fragmentViewModel?.selectionState4?.getListModel()?.value == 2
        if (!isSelectMode) {
            mToolbar?.title = title
        }
        if (!PermissionUtils.hasStoragePermission(requireContext())) {
            return
        }
        // A zero id, whether missing or stored as 0, shows the empty view without querying.
        if (dbId == 0L) {
            Log.w("ShortcutFolderFragment", "onResumeLoadData dbID is zero")
            showEmptyView()
        } else {
            fragmentViewModel?.setPathAndLoad(currentPath, LoaderControllerViewModel.get(this))
        }
    }

    /**
     * Acts only when UIConfigMonitor reports a real change. It re-applies the span count (scan
     * mode defaults to 1), replays the empty animation, and re-shows the empty view only if the
     * list is known to be empty rather than null. It then closes the sort popup and the dialogs
     * and refreshes permission, padding and button margin.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        if (UIConfigMonitor.hasConfigChange(configList)) {
            val mode: Int = fragmentViewModel?.getScanMode()?.value ?: 1
            applySpanCount(mode)
            if (baseActivity != null) {
                mFileEmptyController.applyEmptyAnimation("empty_file.json")
                val items = fragmentViewModel?.selectionState?.value?.fileList
                if (items != null && items.isEmpty()) {
                    showEmptyView()
                }
            }
            sortPopupController.dismissPopup()
            fileOperateController?.onConfigurationChanged(context?.resources?.configuration)
            updatePermissionEmpty()
            fragmentRecyclerView?.let {
                applyRecyclerPadding(it)
            }
            updateFloatingButtonMargin()
            dismissDialogs()
        }
    }

    /**
     * Binds views and the toolbar. In preview select mode the toolbar is not looked up, so
     * mToolbar keeps whatever setupToolbar supplied.
     */
    override fun initView(view: View) {
        if (previewOperate?.isSelectMode() != true) {
            mToolbar = view.findViewById(CommonR.id.toolbar)
        }
        toolbar = mToolbar
        rootView = view.findViewById(R.id.coordinator_layout_label_file)
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        // Uses !!, so the layout must contain recycler_view.
        recyclerHelper = RecyclerAnimationController(fragmentRecyclerView!!)
        appBarLayout = view.findViewById(CommonR.id.appbar_layout)
        initToolbar()
        sortEntryView = view.findViewById(CommonR.id.sort_entry_view)
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getAlbumKey())
        // A click on the sort entry builds an ActionMenuItem with the navigation_sort id and goes
        // through onMenuItemSelected, so it gets the same quick-click and loading guards and the
        // same popup.
        sortEntryView?.setClickSortListener {
            onMenuItemSelected(ActionMenuItem(view.context, 0, R.id.navigation_sort, 0, 0, ""))
        }

        floatingButton = view.findViewById(R.id.add_folder_fab)
        floatingButton?.mainFloatingButton?.contentDescription =
            MyApplication.appContext.getString(CommonR.string.string_add_fast_folder)
        updateFloatingButtonMargin()
        floatingButton?.setFloatingButtonClickListener { createNewFolder() }
        // The drag-scroll helper wraps recyclerView; handleDrag and refreshView use it.
        dragHelper = DragScrollHelper(recyclerView)
    }

    /**
     * Configures the recycler view once views exist, then loads if the arguments asked for it and
     * attaches touch sharing with the operate controller.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fragmentRecyclerView?.let { recyclerView ->
            gridLayoutManager = GridLayoutManager(context, 3)
            recyclerView.addItemDecoration(itemDecoration)
            recyclerView.isNestedScrollingEnabled = true
            recyclerView.clipToPadding = false
            recyclerView.layoutManager = gridLayoutManager!!
            recyclerView.itemAnimator = mFolderTransformAnimator
            // All four animation kinds run for 100 ms.
            recyclerView.itemAnimator?.let { animator ->
                animator.changeDuration = 100L
                animator.addDuration = 100L
                animator.removeDuration = 100L
                animator.moveDuration = 100L
            }
            applyRecyclerPadding(recyclerView)
            adapter?.let { recyclerView.adapter = it }
            // One-shot listener that removes itself on the first app-bar layout. It then sets the
            // list's top padding to the app bar's total height so the first rows start below it.
            appBarLayout?.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        // The layout pass can arrive after the fragment is detached, so padding is
                        // applied only while it is still added.
                        if (isAdded) {
                            // Bottom padding gets the default dimension only when it is still 0.
                            // For example, 0 becomes ftp_text_margin_bottom, while an existing 48
                            // px is kept.
                            val paddingBottom =
                                if (recyclerView.paddingBottom == 0) {
                                    MyApplication.appContext.resources
                                        .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
                                } else {
                                    recyclerView.paddingBottom
                                }
                            recyclerView.setPadding(
                                recyclerView.paddingLeft,
                                ViewUtils.getAppBarTotalHeight(appBarLayout, 0),
                                recyclerView.paddingRight,
                                paddingBottom,
                            )
                        }
                    }
                },
            )
            recyclerView.setLoadStateForScroll(this)
        }
        if (loadDataOnResume) {
            onResumeLoadData()
        }
        TouchShareSupplier.attachToFragment(this, fileOperateController)
    }

    /**
     * Paths that are not Strings are dropped before reaching the controller. For every pageSource
     * except 5, selection mode is left and the list reloads.
     */
    override fun onFilesChanged(
        pageSource: Int,
        selectedFiles: List<*>?,
    ) {
        Log.d("ShortcutFolderFragment", "fromSelectPathResult $pageSource paths:$selectedFiles")
        activity?.let { fileOperateController?.onSelectionChanged(it, pageSource, selectedFiles?.filterIsInstance<String>()) }
        if (pageSource != 5) {
            fragmentViewModel?.setSelectionMode(1)
            fragmentViewModel?.reloadLabels()
        }
    }

    /**
     * Reopens the removed path in the browser when no subfolder was opened from here or the
     * removed one is that subfolder. For example, with lastClickedPath /a/b, a removal of /a/c is
     * ignored and /a/b is reopened.
     */
    override fun onItemRemoved(path: String) {
        if (lastClickedPath.isNotEmpty() && lastClickedPath != path) {
            return
        }
        val activity = getActivity() ?: return
        val myFileBrowserLauncher = Injector.injectFactory<FileBrowserLauncher>()
        if (WindowUtils.isSmallScreen(activity)) {
            myFileBrowserLauncher?.startFileBrowserActivity(activity, path, true, false, true)
        } else {
            myFileBrowserLauncher?.startFileBrowserFragment(activity, path, true, true)
        }
    }

    /**
     * Scrolls the list during a drag and reports whether the scroll offset moved; false without a
     * helper.
     */
    override fun handleDrag(event: DragEvent): Boolean {
        dragHelper?.handleDragScroll(event)
        return dragHelper?.hasOffsetChanged() ?: false
    }

    override fun getLayoutResId(): Int = R.layout.fragment_shortcut_folder

    override fun getPermissionEmptyViewStubId(): Int = R.id.common_permission_empty

    /**
     * After the base class inflates the permission view, its top margin is updated for the current
     * layout.
     */
    override fun createPermissionEmptyView(view: ViewGroup?) {
        super.createPermissionEmptyView(view)
        super.updatePermissionEmptyMarginTop()
    }

    /**
     * Observation is posted to the recycler view's queue so it starts after the current frame. If
     * the recycler view is null, nothing is observed.
     */
    override fun startObserve() {
        fragmentRecyclerView?.post { observeViewModel() }
    }

    /**
     * Reports currentPath as the title rather than the toolbar title.
     */
    override fun getTitle(): String = currentPath

    fun getCurrentPath(): String = currentPath

    override fun getFragment(): Fragment = this

    /**
     * Collects the on-screen item views of the files being dragged. It returns null when the state
     * or list is unavailable; the inline forEach lets the inner return exit the whole function.
     * Files absent from the list (index -1) or without a bound view holder are skipped.
     */
    override fun getFileList(): ArrayList<View>? {
        val selectedFiles = DragUtils.getFileBeans()
        val views = ArrayList<View>()
        val size = fragmentViewModel?.selectionState?.value?.fileList?.size ?: return null
        selectedFiles?.forEach { file ->
            val index = fragmentViewModel?.selectionState?.value?.fileList?.indexOf(file) ?: return null
            if (index in 0 until size) {
                mRecyclerView?.findViewHolderForAdapterPosition(index)?.itemView?.let { views.add(it) }
            }
        }
        return views
    }

    /**
     * Uses the category type when one was given, otherwise the fixed fallback tag.
     */
    override fun getDropTagId(): Int = if (categoryType == -1) 4000000 else categoryType

    /**
     * The cast requires baseActivity to be a non-null BaseVMActivity; otherwise it throws.
     */
    override fun onPermissionRefresh() {
        super.onPermissionRefresh()
        Log.d("ShortcutFolderFragment", "getInstallPerMission")
        (baseActivity as BaseVMActivity).checkGetInstalledAppsPermission()
    }

    /**
     * Returns false in scan mode 1 without animating. Otherwise it creates the side-nav controller
     * if possible and returns true either when an animation is already running or after starting
     * the open or close animation. The drawer width is 0 when there is no drawer.
     */
    override fun setEditable(isOpen: Boolean): Boolean {
        if (fragmentViewModel
                ?.getScanMode()
                ?.value == 1
        ) {
            return false
        }
        initSideNavController()
        val controller = sideNavController ?: return false
        if (controller.isDoingAnimation()) {
            return true
        }
        val displayWidth = ViewUtils.getScreenSize(getActivity()).x
        val sideNavWidth =
            baseActivity
                ?.sideNavigationBar
                ?.drawerViewWidth ?: 0
        sideNavController?.doOpenOrCloseAnimation(isOpen, displayWidth, sideNavWidth, 3)
        return true
    }

    override fun isSelectionMode(): Boolean = fragmentViewModel?.isSelectionMode() ?: false

    /**
     * Leaves selection mode if it is active, by setting the list model back to 1.
     */
    override fun initViews() {
        if (isSelectionMode()) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    override fun isEmpty2(): Boolean = hasShowEmpty

    override fun getSelectedCount(): Int = fragmentViewModel?.getScanMode()?.value ?: 1

    /**
     * On the main dispatcher, navigation items are enabled only when files are selected and no
     * drag is in progress, with flags for compressed and Android-data files.
     */
    override fun onReturn() {
        activity?.lifecycle?.coroutineScope?.launch(Dispatchers.Main) {
            val list = fragmentViewModel?.getSelectedFiles()
            val size = list?.size ?: 0
            val navigation = baseActivity as? NavigationInterface
            navigation?.setNavigateItemAble(
                size > 0 && !DragUtils.isDragStarted(),
                FileUtils2.containsCompressedFile(list),
                AndroidDataHelper.containsAndroidDataPath(list),
            )
        }
    }

    fun onOptionsLoad() {}

    /**
     * Returns the possibly updated currentPath whether or not a rename applied. If the rewritten
     * path no longer exists on disk, currentPath still changes but the arguments are not updated
     * and nothing reloads.
     */
    override fun getItemKey(
        newPath: String,
        file: FileItem2,
    ): String {
        val oldPath = file.mData
        // Example: current path /a/b/c, renamed folder /a/b to /a/x, so current path becomes
        // /a/x/c. The current folder itself or any ancestor folder counts, so renaming an
        // ancestor also moves this view.
        if (oldPath != null && (getCurrentPath() == oldPath || getCurrentPath().startsWith(oldPath + File.separator)) && newPath != oldPath) {
            // The old prefix is replaced and the remainder is kept, separator included. For
            // example, oldPath /a/b has length 4, so /a/b/c keeps "/c" and becomes /a/x/c.
            currentPath = newPath + currentPath.substring(oldPath.length)
            if (File(currentPath).exists()) {
                // The arguments are updated so onResumeLoadData rereads the new path, and the
                // folder's new name becomes the title.
                arguments?.putString("file_path", currentPath)
                arguments?.putString("P_TITLE", File(currentPath).name)
                onResumeLoadData()
            }
        }
        return currentPath
    }

    override fun onSizeChanged(
        newName: String,
        value: Long,
    ) {
    }

    override fun onStatusChanged(
        path: String,
        status: Int,
    ) {
        // Reloads only when the status concerns this folder and CategoryHelper accepts the status
        // value.
        if (path == getCurrentPath() && CategoryHelper.isTypeInRangeFourMillion(status)) {
            onResumeLoadData()
        }
    }

    override fun navigateTo(currentPath: String) {}

    /**
     * Null until createViewModel has built the operate controller.
     */
    override fun createActionModeCallback(
        recentOperateBridge: FileActionCallback.SelectionProvider,
    ): FileActionCallback.FileOperationListener? = fileOperateController?.getCurrentListener()

    override fun getFileAdapter(): FileActionCallback? = FilePreviewView.FilePreviewViewHelper.getDefaultFileAdapter(this)

    /** Back to top of the list. */
    override fun initData() {
        fragmentRecyclerView?.fastSmoothScrollToTop()
    }

    override fun setPreviewCallbacks(operate: FilePreviewCallbacks) {
        previewOperate = operate
    }

    override fun refreshView() {
        dragHelper?.stopDragScroll()
    }

    /**
     * In scan mode 1 all items are rebound, and the sort entry always resets to the saved default
     * order.
     */
    override fun dismissDialogs() {
        if (fragmentViewModel?.getScanMode()?.value == 1) {
            adapter?.notifyDataSetChanged()
        }
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getAlbumKey())
    }

    /**
     * Stores the child-display flag and refreshes the navigation icon, the setting item and the
     * edit item to match it.
     */
    override fun setMenuVisible(shouldShow: Boolean) {
        childDisplay = shouldShow
        updateNavigationIcon()
        mToolbar?.let {
            updateSettingItem(it)
            updateEditItem(it, childDisplay)
        }
    }

    fun setNeedsRefreshFlag(value: Boolean) {
        needsRefresh = value
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
        // Resumes Glide image requests scoped to this fragment.
        Glide.with(this).resumeRequests()
    }

    override fun restoreState(bundle: Bundle?) {
        // Replaces the arguments wholesale; the next onResumeLoadData reads its path, title and id
        // from this bundle.
        arguments = bundle
    }

    override fun setupToolbar(toolbar: COUIToolbar?) {
        mToolbar = toolbar
    }

    /**
     * Moves the files picked in the add-file panel into currentPath. Rapid repeats are ignored.
     * The work runs on IO, non-FileItem2 entries are skipped, and the result code is null when no
     * transfer handler was injected. The list reloads on the main thread afterwards.
     */
    override fun onFileList(selectData: List<*>?) {
        if (CommonUtils.isQuickClick()) {
            Log.w("ShortcutFolderFragment", "click too fast, try later")
            return
        }
        addFileController?.dismiss()
        lifecycleScope.launch(Dispatchers.IO) {
            val files = ArrayList<File>()
            val destDir = File(currentPath)
            selectData?.filterIsInstance<FileItem2>()?.forEach { file: FileItem2 ->
                files.add(File(file.mData))
            }
            val resultCode = fileCutter?.transferFiles(requireContext(), files, destDir)
            Log.d("ShortcutFolderFragment", "cut file result code=$resultCode")
            withContext(Dispatchers.Main) {
                onResumeLoadData()
            }
        }
    }

    /**
     * Back is consumed only in select-all mode, which also passes a null selection to
     * handlePreviewResult.
     */
    override fun pressBack(): Boolean {
        val result = fragmentViewModel?.isSelectAllMode() ?: false
        if (result) {
            handlePreviewResult(null)
        }
        return result
    }

    /**
     * The view model is scoped to this fragment. The operate controller is built here with the
     * saved sort mode for the album key, and is stored so the menu, navigation and click paths can
     * reach it.
     */
    override fun createViewModel(): ShortcutFolderViewModel {
        val vm =
            ViewModelProvider(this@ShortcutFolderFragment).get(
                ShortcutFolderViewModel::class.java,
            )
        val listItemSelect =
            SortPrefs.getRecordSortMode(
                MyApplication.appContext,
                SortRecordModeFactory.getAlbumKey(),
            )
        val controller = NormalFileOperateController(lifecycle, 1006, vm, listItemSelect)
        controller.setOperationListener(FileOperatorListener(vm, false))
        fileOperateController = controller
        return vm
    }

    /**
     * Re-applies the drop tag only when a type was already known and the new one differs. For
     * example, -1 to 5 does nothing, while 5 to 7 re-applies. The new value is stored either way.
     */
    private fun updateCategoryType(bundle: Bundle) {
        val type = bundle.getInt("DIDE_CATEGORY_TYPE", -1)
        if (categoryType != -1 && type != categoryType) {
            rootView?.let { super.applyDropTag(it) }
        }
        categoryType = type
    }

    /**
     * Sets up the toolbar menu and items, and builds the add popup so action_add has a window to
     * show. The click listener and the status-bar top padding are skipped in preview select mode.
     */
    private fun initToolbar() {
        mToolbar?.let { toolbar ->
            toolbar.title = title
            toolbar.setTitleMarginStart(0)
            toolbar.setIsTitleCenterStyle(false)
            toolbar.inflateMenu(R.menu.shortcut_folder_menu)
            setToolbarHeight(toolbar)
            updateSettingItem(toolbar)
            updateEditItem(toolbar, childDisplay)
            initPopupWindow()
            updateEditItem(toolbar, childDisplay)
            // Search is evaluated with the activity's current side-nav state and childDisplay.
            updateSearchItem(baseActivity?.state?.value, childDisplay)

            if (previewOperate?.isSelectMode() != true) {
                toolbar.setOnMenuItemClickListener { menuItem ->
                    onMenuItemSelected(menuItem)
                }
            }
        }

        if (previewOperate?.isSelectMode() != true) {
            rootView?.let {
                it.setPadding(
                    it.paddingLeft,
                    com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(baseActivity),
                    it.paddingRight,
                    it.paddingBottom,
                )
            }
        }
        updateNavigationIcon()
    }

    /**
     * Needs both the activity and the root view. It then shows either the plain empty view or a
     * guide view, hides the list, sort entry and floating button, sets hasShowEmpty and clears the
     * preview selection.
     */
    private fun showEmptyView() {
        if (baseActivity == null || rootView == null) return
        // The plain empty view applies to paths that are not DocumentsUI paths and either outside
        // Android data or covered by the Android-data permission; everything else gets the guide.
        // For example, an Android-data path without that permission takes the guide branch.
        if (!PathUtils.isDocumentUiPath(currentPath) &&
            (AndroidDataHelper.hasAndroidDataPermission() == true || !AndroidDataHelper.startsWithAndroidData(currentPath))
        ) {
            mFileEmptyController.showEmptyFileView(baseActivity!!, rootView!!)
            mFileEmptyController.setEmptyTextViewId(CommonR.string.empty_file)
            // The tip is blank for a permitted Android-data path; otherwise it is the add-content
            // hint.
            val content =
                if (AndroidDataHelper.hasAndroidDataPermission() == true && AndroidDataHelper.startsWithAndroidData(currentPath)) {
                    ""
                } else {
                    MyApplication.appContext.resources.getString(
                        CommonR.string.add_content_tips,
                    )
                }
            mFileEmptyController.setEmptyTip(0, content)
        } else {
            // The guide starts below the toolbar (its y plus measured height), or at 0 without a
            // toolbar. Its callback reloads the folder.
            val offset = toolbar?.let { (it.y + it.measuredHeight).toInt() } ?: 0
            mFileEmptyController.showGuideView(
                baseActivity!!,
                rootView!!,
                currentPath,
                offset,
            ) {
                Log.d("ShortcutFolderFragment", "showEmptyView reloadDataFunction")
                onResumeLoadData()
            }
        }

        sortEntryView?.visibility = View.INVISIBLE
        fragmentRecyclerView?.visibility = View.INVISIBLE
        floatingButton?.visibility = View.GONE
        hasShowEmpty = true
        dismissFilePreview()
        Log.d("ShortcutFolderFragment", "showEmptyView")
    }

    /**
     * Reverses the visibility changes of showEmptyView but leaves hasShowEmpty as it is.
     */
    private fun showContentView() {
        mFileEmptyController.hideEmptyView()
        sortEntryView?.visibility = View.VISIBLE
        fragmentRecyclerView?.visibility = View.VISIBLE
        floatingButton?.visibility = View.VISIBLE
    }

    /**
     * Restores the normal toolbar after edit mode by rebuilding the menu from scratch. The back
     * arrow appears only outside child display, the item visibilities are recomputed, and the
     * preview may adjust the menu.
     */
    private fun setupNormalToolbar(toolbar: COUIToolbar) {
        if (childDisplay) {
            toolbar.navigationIcon = null
        } else {
            toolbar.setNavigationIcon(CouiR.drawable.coui_back_arrow)
            toolbar.setNavigationOnClickListener { navigateUp() }
        }
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(false)
        toolbar.title = title
        toolbar.inflateMenu(R.menu.shortcut_folder_menu)
        updateSettingItem(toolbar)
        updateEditItem(toolbar, childDisplay)
        updateEditItemVisibility(toolbar)
        updateAddItemVisibility(toolbar)
        previewOperate?.updateMenu(toolbar.menu)
        baseActivity?.let { ToolbarUtils.setupToolbar(toolbar, it) }
    }

    /**
     * Edit-mode toolbar with a centred title and the edit-mode menu. The navigation icon is
     * removed only when not in child display.
     */
    private fun setupEditToolbar(toolbar: COUIToolbar) {
        if (!childDisplay) {
            toolbar.navigationIcon = null
            toolbar.setNavigationOnClickListener(null)
        }
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(true)
        toolbar.inflateMenu(CommonR.menu.menu_edit_mode)
        baseActivity?.let { ToolbarUtils.setupToolbar(toolbar, it) }
    }

    /**
     * The title shows the checked count plus an all-selected flag, which is true when the item
     * count equals the selected size. For example, 5 items with 5 selected gives true. Navigation
     * items are enabled only for a non-empty selection.
     */
    private fun refreshSelectToolbar(toolbar: COUIToolbar) {
        val checkedCount = fragmentViewModel?.selectionState?.value?.selectedList?.size ?: 0
        val realFileSize = fragmentViewModel?.getItemCount()
        val selectedSize = fragmentViewModel?.selectionState?.value?.selectedList?.size
        ToolbarUtils.updateSelectedTitle(toolbar, checkedCount, realFileSize == selectedSize)
        if (baseActivity is NavigationInterface) {
            val isEnable = fragmentViewModel?.selectionState?.value?.selectedList?.isNotEmpty() ?: false
            // The navigation update runs with suppressUiUpdate set for its duration.
            runSuppressingUi {
                val navigation = baseActivity as NavigationInterface
                val hasDrmFile = FileUtils2.containsCompressedFile(fragmentViewModel?.getSelectedFiles())
                navigation.setNavigateItemAble(
                    isEnable,
                    hasDrmFile,
                    AndroidDataHelper.containsAndroidDataPath(fragmentViewModel?.getSelectedFiles()),
                )
            }
        }
    }

    private fun updateSettingItem(toolbar: COUIToolbar) {
        toolbar.menu
            .findItem(R.id.action_setting)
            ?.isVisible = !childDisplay
    }

    /**
     * Drops the icon and keeps the edit item in the overflow menu.
     */
    private fun updateEditItem(
        toolbar: COUIToolbar,
        shouldShow: Boolean,
    ) {
        val editItem = toolbar.menu.findItem(R.id.actionbar_edit) ?: return
        editItem.icon = null
        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    private fun updateEditItemVisibility(toolbar: COUIToolbar) {
        val editItem = toolbar.menu.findItem(R.id.actionbar_edit) ?: return
        // A null state or an empty list hides the edit item.
        editItem.isVisible = fragmentViewModel?.selectionState?.value?.fileList?.isNotEmpty() == true
    }

    private fun updateAddItemVisibility(toolbar: COUIToolbar) {
        // Adding is hidden for paths under Android data.
        val shouldShow = !AndroidDataHelper.startsWithAndroidData(getCurrentPath())
        val addItem = toolbar.menu.findItem(R.id.action_add) ?: return
        addItem.isVisible = shouldShow
    }

    /**
     * Chooses the scan-mode title and icon for the current mode. With child display, an empty list
     * and not (side-nav state 2 with scan mode 1), the item shows as an always-visible icon
     * without a title, animated unless skipped. Every other case shows a text item in the overflow
     * menu.
     */
    private fun updateScanModeItem(
        toolbar: COUIToolbar,
        needSkipAnimation: Boolean = true,
    ) {
        val scanItem = toolbar.menu.findItem(R.id.actionbar_scan_mode) ?: return
        val isPalaceMode = fragmentViewModel?.getScanMode()?.value == 1
        val title =
            if (isPalaceMode) {
                MyApplication.appContext.getString(CommonR.string.palace_view)
            } else {
                MyApplication.appContext.getString(CommonR.string.list_view)
            }
        val iconResId =
            if (isPalaceMode) {
                CommonR.drawable.color_tool_menu_ic_mode_grid
            } else {
                CommonR.drawable.color_tool_menu_ic_mode_list
            }
        scanItem.contentDescription = title

        updateSearchItem(baseActivity?.state?.value, childDisplay)

        if (childDisplay) {
            val fileList =
                fragmentViewModel
                    ?.selectionState
                    ?.value
                    ?.fileList
            if (fileList.isNullOrEmpty()) {
                val isExpanded = baseActivity?.state?.value == 2 &&
                    fragmentViewModel?.getScanMode()?.value == 1
                if (!isExpanded) {
                    scanItem.title = null
                    if (needSkipAnimation) {
                        scanItem.setIcon(iconResId)
                    } else {
                        AnimationHelper.animateIconChange(scanItem, iconResId, baseActivity)
                    }
                    scanItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW,
                    )
                    return
                }
            }
        }
        scanItem.icon = null
        scanItem.title = title
        scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * Reads the menu of the base toolbar property. Search moves to the overflow only when the nav
     * state is 2, the scan mode is 1 and child display is on; otherwise it shows as an icon.
     */
    private fun updateSearchItem(
        navMode: Int?,
        isChildDisplay: Boolean,
    ) {
        val menu = toolbar?.menu ?: return
        val searchItem = menu.findItem(R.id.actionbar_search) ?: return
        if (navMode == 2 && fragmentViewModel?.getScanMode()?.value == 1 && isChildDisplay) {
            searchItem.icon = null
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            return
        }
        searchItem.setIcon(CommonR.drawable.color_tool_menu_ic_search)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    }

    /**
     * In selection mode the navigation icon is left as setupEditToolbar set it; otherwise it
     * follows childDisplay.
     */
    private fun updateNavigationIcon() {
        val toolbar = mToolbar ?: return
        if (fragmentViewModel?.isSelectionMode() == true) {
            Log.d(
                "ShortcutFolderFragment",
                "current is in select mode",
            )
        } else if (childDisplay) {
            toolbar.navigationIcon = null
            toolbar.setNavigationOnClickListener(null)
        } else {
            toolbar.setNavigationIcon(CouiR.drawable.coui_back_arrow)
            toolbar.setNavigationOnClickListener { navigateUp() }
        }
    }

    /**
     * A back tap first leaves selection mode (list model 2); only outside it does the activity
     * handle back.
     */
    private fun navigateUp() {
        if (
            fragmentViewModel
                ?.selectionState4
                ?.getListModel()
                ?.value == 2
        ) {
            fragmentViewModel?.setSelectionMode(1)
            return
        }
        baseActivity?.onBackPressed()
    }

    /**
     * Applies only when hosted by ShortcutFolderActivity: 16dp side padding in LARGE windows, 0
     * otherwise. Top and bottom padding are kept.
     */
    private fun applyRecyclerPadding(view: FileManagerRecyclerView) {
        if (activity is ShortcutFolderActivity) {
            if (UIConfigMonitor.getWindowType() == UIConfig.WindowType.LARGE) {
                val padding = MyApplication.appContext.resources.getDimensionPixelSize(CommonR.dimen.dimen_16dp)
                view.setPadding(padding, view.paddingTop, padding, view.paddingBottom)
            } else {
                view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
            }
        }
    }

    /**
     * Sets the button's end margin to 40dp in LARGE windows and 24dp otherwise. Reassigning
     * layoutParams makes the view lay out again.
     */
    private fun updateFloatingButtonMargin() {
        val activity = activity ?: return
        val buttonView = floatingButton ?: return
        // The cast requires the parent to supply margin layout params.
        val layoutParams = buttonView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginEnd =
            if (UIConfigMonitor.getWindowType() == UIConfig.WindowType.LARGE) {
                activity.resources.getDimensionPixelSize(CommonR.dimen.dimen_40dp)
            } else {
                activity.resources.getDimensionPixelSize(CommonR.dimen.dimen_24dp)
            }
        buttonView.layoutParams = layoutParams
    }

    /**
     * The permission empty view shows only outside zoom windows when storage permission is
     * missing.
     */
    private fun updatePermissionEmpty() {
        if (!UIConfigMonitor.isZoomWindowShow(context) && !PermissionUtils.hasStoragePermission(requireContext())) {
            setPermissionEmptyVisible(View.VISIBLE)
            return
        }
        setPermissionEmptyVisible(View.GONE)
    }

    /**
     * While the side navigation is not in state 2, a popup tap opens it and closes the popup
     * without acting. Otherwise item id 0 creates a folder and id 1 opens the add-file panel.
     */
    private fun onPopupItemClick(position: Int) {
        if (!isSideNavOpen()) {
            baseActivity?.sideNavigationBar?.open()
            addPopupWindow?.dismiss()
            return
        }
        when (popupItems[position].id) {
            0 -> createNewFolder()
            1 -> showAddFilePanel()
        }
        addPopupWindow?.dismiss()
    }

    /**
     * Needs a non-null title. It points the panel at currentPath before showing it with the
     * activity's fragment manager.
     */
    private fun showAddFilePanel() {
        if (title == null) {
            return
        }
        addFileController?.setCurrentPath(currentPath)
        activity?.supportFragmentManager?.let { fragmentManager ->
            addFileController?.show(title!!, fragmentManager, lifecycle)
        }
    }

    /**
     * Passes currentPath to the operate controller's onPathChanged. The floating button, popup
     * item 0 and the pending add-dialog request all call this.
     */
    fun createNewFolder() {
        activity?.let { fileOperateController?.onPathChanged(it, currentPath) }
    }

    private fun dismissFilePreview() {
        previewOperate?.clearSelection()
    }

    /**
     * Reuses one builder, reset for each entry. mapOf keeps insertion order, so id 0 sits at
     * position 0 and id 1 at position 1.
     */
    private fun createPopupItems(): List<MenuItem2> {
        val builder = MenuItem2.Builder()
        val items = ArrayList<MenuItem2>()
        for (entry in menuTitles.entries) {
            items.add(
                builder
                    .reset()
                    .setTitle(entry.value)
                    .setId(entry.key)
                    .build(),
            )
        }
        return items
    }

    /**
     * Builds a new popup on every call and refills popupItems with the same list so click
     * positions match. The add-file controller is created once, only while an activity exists,
     * with this fragment as its listener. The transfer handler is injected once and may stay null.
     */
    private fun initPopupWindow() {
        val menu = MenuPopup(context)
        val items = createPopupItems()
        popupItems.clear()
        popupItems.addAll(items)
        menu.setItemList(items)
        menu.setDismissTouchOutside(true)
        menu.setOnDismissListener {
            Log.d("ShortcutFolderFragment", "mAddPopupWindow OnDismissListener")
        }
        menu.setOnItemClickListener { _, _, position, _ -> onPopupItemClick(position) }
        addPopupWindow = menu
        if (addFileController == null) {
            val controller =
                if (getActivity() != null) {
                    AddFileController()
                } else {
                    null
                }
            addFileController = controller
            controller?.setListener(this)
        }
        if (fileCutter == null) {
            fileCutter = Injector.injectFactory<FileTransferHandler>()
        }
    }

    /**
     * Created once, and only after both the recycler view and the activity's side navigation
     * exist; until then setEditable returns false.
     */
    private fun initSideNavController() {
        if (sideNavController == null) {
            val recyclerView = fragmentRecyclerView ?: return
            val sideNavigation = baseActivity?.sideNavigationBar ?: return
            sideNavController = SideNavGridController(recyclerView, sideNavigation)
        }
    }

    /** The side navigation is open (the host activity's state 2). */
    private fun isSideNavOpen(): Boolean = baseActivity?.state?.value == 2

    /**
     * Sets suppressUiUpdate around the action.
     */
    private fun runSuppressingUi(action: () -> Unit) {
        suppressUiUpdate = true
        action()
        suppressUiUpdate = false
    }

    /**
     * True when the preview consumed the click; false without a preview.
     */
    private fun dispatchPreviewSelect(
        item: FileItem2?,
        clickFileLiveData: MutableLiveData<FileItem2>?,
    ): Boolean = previewOperate?.handleItemClick(item, clickFileLiveData) ?: false

    private fun isPreviewOpen(): Boolean = previewOperate?.isEditing() ?: false

    /**
     * Syncs the operate controller's edit mode with the preview's editing state before handing
     * over the selection.
     */
    internal fun handlePreviewResult(selectedPaths: List<FileItem2>?): Boolean {
        fileOperateController?.setEditMode(isPreviewOpen())
        return previewOperate?.onFilesSelected(selectedPaths) ?: false
    }

    /**
     * Runs from the posted startObserve, so it checks isAdded first. It subscribes in this order:
     * list model, selection state, scan mode, loading state, side-nav state, then the previewed
     * file.
     */
    private fun observeViewModel() {
        val vm = fragmentViewModel ?: return
        if (!isAdded) return
        observeDataLegacy(vm)
        observeUiState(vm)
        observeViewMode()
        initLoadingController()
        observeSideNavState()
        vm.previewFile?.observe(this) {
            // Redraw items so the previewed file is highlighted
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Binds a loading overlay to loadState on the root view. The lambda tells the controller
     * whether real files are already present, and the overlay waits 500 ms and animates in and
     * out. The folder animator also gets this controller.
     */
    private fun initLoadingController() {
        val activity = activity ?: return
        val backgroundColor = context?.resources?.getColor(CouiR.color.coui_color_background_with_card)
        val controller = LoadingController(activity, this)
        controller.observeLiveData(fragmentViewModel?.loadState, rootView) {
            val vm = fragmentViewModel
            vm != null && vm.getRealFileSize() > 0
        }
        backgroundColor?.let { controller.setBackgroundColor(it) }
        controller.setDelay(500L)
        controller.setShowAnimation(true)
        controller.setAnimateDismiss(true)
        controller.loadingTips = null
        mFolderTransformAnimator.setLoadingController(controller)
        loadingController = controller
    }

    /**
     * Returns true exactly once, then false on every later call.
     */
    private fun consumeInitialPending(): Boolean {
        val result = initialPending
        initialPending = false
        return result
    }

    /**
     * Refreshes the edit and search items on every state change. The scan-mode item updates only
     * from the second emission on, with childDisplay passed as its skip-animation flag.
     */
    private fun observeSideNavState() {
        val nav = baseActivity ?: return
        nav.state.observe(this) { type: Int? ->
            Log.d("ShortcutFolderFragment", "sideNavigationStatus observe: $type")
            val toolbar = toolbar ?: return@observe
            updateEditItem(toolbar, childDisplay)
            updateSearchItem(type, childDisplay)
            if (sideNavOpen) {
                updateScanModeItem(toolbar, childDisplay)
            }
            sideNavOpen = true
        }
    }

    /**
     * The first emission applies the span count directly. Later emissions block touch and stop
     * scrolling, then run a layout animation that applies the span count in its first callback and
     * restores touch in its second. The scan-mode item updates through delay afterwards.
     */
    private fun observeViewMode() {
        val vm = fragmentViewModel ?: return
        vm.getScanMode().observe(this) { viewMode ->
            val toolbar = mToolbar ?: return@observe
            val needSkipAnimation = consumeInitialPending()
            if (needSkipAnimation) {
                applySpanCount(viewMode)
            } else {
                fragmentRecyclerView?.let {
                    it.mTouchable = false
                    it.stopScroll()
                }
                recyclerHelper?.startLayoutAnimation(
                    { applySpanCount(viewMode) },
                    { fragmentRecyclerView?.mTouchable = true },
                )
            }
            delay {
                updateScanModeItem(toolbar, needSkipAnimation)
            }
        }
    }

    private fun applySpanCount(scanMode: Int) {
        // The column count comes from FileBrowserSettings for this mode with 3 as the default, and
        // the decoration gets the same value.
        val layoutColumns = FileBrowserSettings.getSpanCount(activity, scanMode, 3)
        gridLayoutManager?.spanCount = layoutColumns
        itemDecoration.setSpanCount(layoutColumns)
        adapter?.let { folderAdapter ->
            folderAdapter.mode = scanMode
            mFolderTransformAnimator.setSpanChangeAnim(true)
            // The adapter is rebound through checkComputingAndExecute, with span-change animation
            // enabled.
            adapter?.checkComputingAndExecute { folderAdapter.notifyDataSetChanged() }
        }
        updateSearchItem(baseActivity?.state?.value, childDisplay)
        toolbar?.let { updateEditItem(it, childDisplay) }
    }

    /**
     * Every emission updates the count. Outside selection mode it re-dispatches the previewed
     * file, toggles the empty or content view, refreshes the toolbar items and sets the data. In
     * selection mode it refreshes the select toolbar and sets the data with instant animations. A
     * list that is not an ArrayList is not passed to the adapter.
     */
    fun observeUiState(viewModel: ShortcutFolderViewModel) {
        viewModel.selectionState.observe(this) { state ->
            Log.d(
                "ShortcutFolderFragment",
                "UiModel mUiState =" + state.fileList.size + "," + state.selectedList.size ,
            )
            sortEntryView?.setCountText(viewModel.getItemCount())
            if (state.stateModel.getListModel().value != 2) {
                val file = fragmentViewModel?.previewFile?.value
                dispatchPreviewSelect(file, fragmentViewModel?.previewFile)
                if (state.fileList.isEmpty()) {
                    showEmptyView()
                } else {
                    showContentView()
                }
                mToolbar?.let {
                    updateScanModeItem(it)
                    updateEditItemVisibility(it)
                    updateAddItemVisibility(it)
                }
                if (state.fileList is ArrayList<*>) {
                    adapter?.checkComputingAndExecute {
                        adapter?.setData(state.fileList as ArrayList<FileItem2>, state.selectedList)
                    }
                }
            } else {
                mToolbar?.let { refreshSelectToolbar(it) }
                if (state.fileList is ArrayList<*>) {
                    mFolderTransformAnimator.setInstantAnimations(true)
                    adapter?.checkComputingAndExecute {
                        adapter?.setData(state.fileList as ArrayList<FileItem2>, state.selectedList)
                    }
                }
            }
        }
    }

    fun observeDataLegacy(viewModel: ShortcutFolderViewModel) {
        // Switches between the edit and normal toolbars on list-model changes, ignoring them until
        // the holder reports initState; value 2 selects the edit toolbar.
        viewModel.selectionState4.getListModel().observe(
            this,
            object : Observer<Int> {
                override fun onChanged(value: Int) {
                    if (!viewModel.selectionState4.initState) {
                        return
                    }
                    val isSelectMode = value == 2
                    mToolbar?.let {
                        if (isSelectMode) {
                            setupEditToolbar(it)
                            refreshSelectToolbar(it)
                        } else {
                            setupNormalToolbar(it)
                        }
                    }
                }
            },
        )
    }
}
