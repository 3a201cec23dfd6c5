/*
 * Shows the files of one tab for a given package in a list or grid, tying a SuperListViewModel, a
 * SuperListAdapter and a NormalFileOperateController to a SuperAppParentFragment that owns the
 * sort entry, app bar and guide flag. onAttach reads the arguments, initView and initData build
 * the recycler and its animators, and startObserve then posts observeViewModel, which sends
 * selection state to applyUiState and list-mode changes to updateToolbarState. The scan mode held
 * by SuperScanViewModel sets the column count. List mode 1 is browsing and mode 2 is edit mode.
 * For two package names a guide dialog is shown once, recorded in preferences and restored after
 * instance-state saves and configuration changes.
 */
package com.velvatra.superapp.ui.superapp

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.BackPressHandler
import app.callback.GenericMotionConsumer
import app.callback.ScanStateListener
import app.screen.fold.ConfigEvent
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import app.filelist.BaseFileBean
import com.velvatra.common.base.BaseVMActivity
import app.filelist.FileListState
import app.filelist.BaseMediaFragment
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import navigation.NavigationInterface
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.velvatra.superappsource.helper.SuperAppHelper
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import databinding.DialogGuideBinding
import decoration.FileBrowserSettings
import dialog.AlertDialogBuilder
import guide.GuideDetailApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.helper.AnimationEndCallback
import app.helper.AnimationFinishCallback
import app.helper.RecyclerAnimationController
import app.helper.SortAnimationHelper
import navigationview.NavigationViewListener
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import app.sidenav.animation.SideNavGridController
import app.sidenav.animation.SlideItemAnimator
import sort.SortRecordModeFactory
import sort.SortChangeListener
import sort.SortPrefs
import superapp.R
import com.velvatra.common.fileutils.FileMediaHelper
import app.filelist.FileItem2
import guide.GuideController

class SuperListFragment : BaseMediaFragment<SuperListViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener {

    /**
     * Picks the image and text of the guide dialog; checkShowGuide and refreshGuideDialog map the
     * two guide package names onto these values.
     */
    enum class Source { WECHAT, QQ }

    /**
     * Receives scan-finished, display-state and icon-refresh calls; set by the owner through
     * setTabListener and may stay null, in which case those notifications are skipped.
     */
    private var tabListener: ScanStateListener? = null

    /**
     * Created in createViewModel with the same view model and the stored sort mode; handles file
     * clicks, menu actions, selection changes and configuration changes.
     */
    private var fileOperateController: NormalFileOperateController? = null

    private var loadingController: LoadingController? = null
    private var adapter: SuperListAdapter? = null
    private var layoutManager: FileGridLayoutManager? = null
    /**
     * Read from the "loaddata" argument; when true, initData calls onResumeLoadData right after
     * the recycler is set up.
     */
    private var loadDataOnResume = false

    /**
     * Set only when showEmptyView could attach the empty view; onResume skips its empty and column
     * checks while it is true, and onPause clears it, so the next resume checks again.
     */
    private var hasShowEmpty = false

    /**
     * Kept so refreshGuideDialog can swap in a newly inflated view after a configuration change.
     */
    private var guideDialogBuilder: AlertDialogBuilder? = null
    /**
     * The guide dialog that is showing, if any; its isShowing state is checked to block a second
     * dialog, to save GUIDE_SHOWING_STATE and to decide on a refresh in onConfigurationChanged.
     */
    private var bottomAlertDialog: AlertDialog? = null

    /** Whether the guide dialog was showing when the instance state was saved */
    private var lastGuideShowing = false

    /**
     * Package for which the guide was last checked; onResumeLoadData compares it with packageName,
     * so the first load (still empty) and any later package switch trigger a new guide check.
     */
    private var guidePackage: String = ""

    /**
     * Bound to this fragment's lifecycle and created on first use.
     */
    private val emptyController by lazy { FileEmptyController(lifecycle) }

    /** Animation controller used when the span count or the data changes */
    private var recyclerAnimator: RecyclerAnimationController? = null

    /** Controls the side navigation bar together with the list */
    private var sideNavHelper: SideNavGridController? = null

    /**
     * Created only when a sort popup is first shown or dismissed, and bound to this fragment's
     * lifecycle.
     */
    private val sortPopupLazy: Lazy<SortPopupController> = lazy {
        SortPopupController(this.lifecycle)
    }

    /**
     * Used for every tab except positions 1 and 2; initView creates exactly one of itemAnimator
     * and sortAnimator.
     */
    private var itemAnimator: SlideItemAnimator? = null
    private var sortAnimator: SortAnimationHelper? = null

    /** Sort entry view owned by the parent fragment */
    private var sortEntryView: SortEntryView? = null

    /**
     * Directories listed by this tab; also turned into the sort record key through
     * SortRecordModeFactory.getSuperKey.
     */
    private var superListPath: Array<String>? = null

    /**
     * Read from the arguments and passed on to the view model in onResumeLoadData.
     */
    private var superDirDepth = 0

    /**
     * Read from the arguments in onAttach; positions 1 and 2 get sort animations and, in scan mode
     * 1, the animated setListData path.
     */
    private var tabPosition = 0

    private var toolbarTitle: String? = null

    private var packageName: String? = null
    private var titleResId = -1

    /**
     * Read from the same "TEMP_SORT_TYPE" argument as sortType.
     */
    private var savedSortType = -1

    /** File path passed in the arguments, handed to the adapter once */
    private var filePath: String? = ""

    /** Category id used as drop tag */
    private var categoryType = -1

    /**
     * Reads tabPosition on first access, so it must not be touched before onAttach has stored the
     * tab position; initData is the first caller.
     */
    private val itemDecorationLazy = lazy {
        FileBrowserSettings.getItemDecoration(4, tabPosition)
    }

    /** Mark whether firstLoad has occurred */
    private var firstLoad = true

    /**
     * Argument value, -1 when absent; initView passes sortDescending == 0 as the descending flag,
     * so a value of 0 means descending and 1 means ascending.
     */
    private var sortDescending = -1

    /**
     * Sort mode from the arguments, -1 when absent; passed to reloadRange until the user picks a
     * sort in the popup, which resets both values to -1.
     */
    private var sortType = -1

    /**
     * Returns true only on the first call and false afterwards; animateColumnChange uses it to
     * apply the first column count with no animation.
     */
    private fun consumeFirstLoad(): Boolean {
        return firstLoad.also { firstLoad = false }
    }

    private fun getSortPopup() = sortPopupLazy.value

    private fun getItemDecoration() = itemDecorationLazy.value

    /**
     * Get the ViewModel shared with the Activity, which holds the scan mode.
     *
     * @return SuperScanViewModel instance, null if it can't be created
     */
    fun getParentViewModel(): SuperScanViewModel? {
        // Scoped to the activity when baseActivity is set, so every tab shares one scan mode;
        // otherwise it falls back to this fragment's own store.
        return try {
            val owner: ViewModelStoreOwner = baseActivity ?: this
            ViewModelProvider(owner)[SuperScanViewModel::class.java]
        } catch (e: IllegalStateException) {
            FileManagerLog.d(TAG, "getParentViewModel IllegalStateException：${e.message}")
            null
        }
    }

    /**
     * Initialize LoadingController and bind it to the loading state of the list.
     */
    private fun initLoadingController() {
        // Without an activity no controller is made and loadingController stays null.
        val activity = activity ?: return
        val controller = LoadingController(activity, this)
        // Each modeChanges update hides the empty view, and the lambda reports whether the view
        // model holds more than zero real files.
        controller.observeLiveData(fragmentViewModel?.modeChanges, rootView) {
            emptyController.hideEmptyView()
            (fragmentViewModel?.getRealFileSize() ?: 0) > 0
        }
        // The slide animator receives the controller too; on tabs 1 and 2 itemAnimator is null and
        // this call does nothing.
        itemAnimator?.setLoadingController(controller)
        loadingController = controller
    }

    private fun observeScanMode() {
        // Each scan-mode change updates the sort animator for tabs 1 and 2 and then animates the
        // switch to the new column count.
        getParentViewModel()?.getScanMode()?.observe(this) { scanMode ->
            sortAnimator?.updateItemAnimator(fragmentRecyclerView, scanMode)
            animateColumnChange(scanMode)
        }
    }

    /**
     * A null position from the view model is ignored rather than scrolling.
     */
    private fun observeScrollPosition() {
        val viewModel = fragmentViewModel ?: return
        viewModel.getScrollPosition().observe(this) { position ->
            position?.let {
                layoutManager?.scrollToPosition(it)
            }
        }
    }

    /**
     * Stores the layout type on the view model first, so it is updated even when the toolbar is
     * missing and no columns are changed.
     */
    private fun animateColumnChange(newColumnCount: Int) {
        fragmentViewModel?.setLayoutType(newColumnCount)
        if (toolbar == null) return

        // The first change only sets the columns; later changes run the layout animation below.
        if (consumeFirstLoad()) {
            setupGridColumns(newColumnCount)
            return
        }

        // Stop scrolling and block touch events while the animation runs
        fragmentRecyclerView?.let {
            it.setMTouchable(false)
            it.stopScroll()
        }
        // The column change happens in doSth, in the middle of the animation after scrolling back
        // to the top, and touch is enabled again only in onComplete.
        recyclerAnimator?.startLayoutAnimation(
            object : AnimationFinishCallback {
                override fun doSth() {
                    layoutManager?.scrollToPosition(0)
                    setupGridColumns(newColumnCount)
                }
            },
            object : AnimationEndCallback {
                override fun onComplete() {
                    fragmentRecyclerView?.setMTouchable(true)
                }
            }
        )
    }

    /**
     * Lazily create the side navigation controller once the list and the side navigation bar exist.
     */
    private fun initSideNavHelper() {
        // Needs both the recycler and the activity's side navigation bar; if either is missing,
        // sideNavHelper stays null and toggleSideNav returns false.
        if (sideNavHelper != null) return
        val r = fragmentRecyclerView ?: return
        val navBar = baseActivity?.sideNavigationBar ?: return

        sideNavHelper = SideNavGridController(r, navBar)
    }

    /**
     * Check if this Fragment is the tab currently selected in the parent Fragment.
     */
    private fun isCurrentTab(): Boolean {
        // Returns false when there is no SuperAppParentFragment parent, since null never equals
        // tabPosition.
        val parent = parentFragment as? SuperAppParentFragment
        return parent?.getTabPosition() == tabPosition
    }

    /**
     * FileBrowserSettings turns the scan mode, the value 4 and the tab into a span count; the same
     * count goes to the item decoration so the spacing matches the grid.
     */
    private fun setupGridColumns(columns: Int) {
        val spanCount = FileBrowserSettings.getSpanCount(
            activity,
            columns,
            4,
            tabPosition
        )
        layoutManager?.spanCount = spanCount
        getItemDecoration().setMode(spanCount)
        adapter?.let { listAdapter ->
            listAdapter.setViewMode(columns)
            // Item animations are made instant and the adapter is refreshed ANIM_DURATION (100 ms)
            // later on the recycler's queue; with no adapter neither step runs.
            itemAnimator?.setInstantAnimations(true)
            fragmentRecyclerView?.postDelayed({
                notifyAdapterChanged(listAdapter)
            }, ANIM_DURATION)
        }
    }

    /**
     * hasShowEmpty is set and the parent told only when both the activity and the root view exist;
     * the empty title is set either way.
     */
    private fun showEmptyView() {
        val activity = baseActivity
        val root = rootView
        if (activity != null && root != null) {
            emptyController.showEmptyFileView(activity, root)
            hasShowEmpty = true
            // Tell the parent Fragment that the empty view is shown
            (parentFragment as? SuperAppParentFragment)?.onShowEmptyView()
        }
        emptyController.setFileEmptyTitle(CommonR.string.empty_file)
        FileManagerLog.d(TAG, "showEmptyView")
    }

    private fun notifyAdapterChanged(listAdapter: SuperListAdapter) {
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Rebuild the guide dialog content from the current activity context, used after configuration changes
     */
    fun refreshGuideDialog() {
        // Returns at once for any other package, so the dialog is left as it is.
        val source = when (guidePackage) {
            "com.tencent.mm" -> Source.WECHAT
            "com.tencent.mobileqq" -> Source.QQ
            else -> return
        }

        val activity = activity ?: return
        val binding = DialogGuideBinding.inflate(LayoutInflater.from(activity), null, false)
        // The new view is set on the stored builder; the dialog that is already showing is not
        // rebuilt or shown again here.
        setupGuideContent(source, binding, activity)
        guideDialogBuilder?.let {
            it.setView(binding.root)
            FileManagerLog.d(TAG, "updateGuideDialog success")
        }
    }

    /**
     * Can be called after setup: it updates the view model's paths, the adapter's work-space flag
     * and package, and the default sort key; a null package turns the work-space flag off.
     */
    fun setListPathAndPackage(listPath: Array<String>?, packageName: String?) {
        this.superListPath = listPath
        this.packageName = packageName
        fragmentViewModel?.updatePaths(superListPath)
        adapter?.let { listAdapter ->
            val isWorkSpace = packageName?.let { isOplusWork(it) } ?: false
            listAdapter.setShowWorkSpace(isWorkSpace)
            listAdapter.setPackageName(packageName)
        }
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getSuperKey(superListPath))
    }

    /**
     * Stores only the toolbar and the title; nothing is redrawn here.
     */
    fun setToolbarTitle(toolbar: COUIToolbar?, title: String) {
        this.toolbar = toolbar
        toolbarTitle = title
    }

    fun setTabListener(tabListener: ScanStateListener) {
        this.tabListener = tabListener
    }

    /**
     * Set category ID and apply the drop tag.
     *
     * @param categoryType category ID
     */
    fun setCategoryType(categoryType: Int) {
        // When the root view exists the drop tag is applied again at once, so a later category
        // change also takes effect.
        this.categoryType = categoryType
        rootView?.let { super.applyDropTag(it) }
    }

    /**
     * Falls back to a fixed tag id while no category was given, which is shown by -1.
     */
    override fun getDropTagId(): Int {
        return if (this.categoryType == -1) {
            3000000
        } else {
            this.categoryType
        }
    }

    /**
     * Forwards to the base class only for type 8; every other type is ignored.
     */
    override fun bringToFront(type: Int) {
        if (8 == type) {
            super.bringToFront(type)
        }
    }

    override fun createPermissionEmptyView(emptyViewParent: ViewGroup?) {
        super.createPermissionEmptyView(emptyViewParent)
        // The base toolbar padding is applied again after the permission empty view is added.
        super.setupToolbarPadding()
    }

    /**
     * Reads tabPosition and superListPath, so both must already hold their argument values, as
     * onAttach sets them.
     */
    override fun createViewModel(): SuperListViewModel {
        // The key is the tab position, so each tab position gets its own SuperListViewModel in
        // this fragment's store.
        val viewModel = ViewModelProvider(this)[tabPosition.toString(), SuperListViewModel::class.java]
        // The stored sort mode for this tab's path key is handed to the file operate controller.
        val sortMode = SortPrefs.getRecordSortMode(
            MyApplication.appContext,
            SortRecordModeFactory.getSuperKey(superListPath)
        )
        fileOperateController = NormalFileOperateController(
            lifecycle,
            512,
            viewModel,
            sortMode
        ).apply { setOperationListener(FileOperatorListener(viewModel, false)) }
        return viewModel
    }

    /**
     * Leave the selection mode if it is active
     */
    fun reloadIfNeeded() {
        // hasMoreData is true while the view model is in selection mode, so this sets list mode 1
        // only in that case.
        if (hasMoreData()) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.super_app_list_fragment
    }

    override fun getPermissionEmptyViewStubId() = R.id.common_permission_empty

    /**
     * The layout must contain recycler_view, because the animation controller below is built with
     * a non-null assertion.
     */
    override fun initView(view: View) {
        rootView = view.findViewById(R.id.root_view)
        fastScroller = view.findViewById(R.id.fastScroller)
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)
        fragmentRecyclerView?.setOnGenericMotionListener(GenericMotionConsumer())
        // Initialize animation controller
        recyclerAnimator = RecyclerAnimationController(fragmentRecyclerView!!)
        // Take the SortEntryView from the parent Fragment
        sortEntryView = (parentFragment as? SuperAppParentFragment)?.getSortEntryView()
        // The default order is set first; an argument sort of a type other than -1 then overrides
        // it.
        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getSuperKey(superListPath))
        // Use the sort order passed in the arguments if there is one
        if (sortType != -1) {
            sortEntryView?.setSortOrder(sortType, sortDescending == 0)
        } else {
            sortEntryView?.setDefaultOrder(SortRecordModeFactory.getSuperKey(superListPath))
        }
        // Tabs 1 and 2 use SortAnimationHelper built from this tab's sort key; every other tab
        // uses SlideItemAnimator.
        if (tabPosition == 1 || tabPosition == 2) {
            val errorType = SortRecordModeFactory.getSuperKey(superListPath)
            sortAnimator = SortAnimationHelper(errorType)
        } else {
            itemAnimator = SlideItemAnimator()
        }
    }

    /**
     * If no activity is attached or no arguments exist, the fields keep their defaults and no
     * adapter is created.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity ?: return
        setBaseActivity(this.activity as BaseVMActivity)
        val arguments = this.arguments ?: return
        tabPosition = arguments.getInt("TAB_POSITION")
        packageName = arguments.getString("P_PACKAGE")
        superListPath = arguments.getStringArray("super_list_path")
        superDirDepth = arguments.getInt("SUPER_DIR_DEPTH")
        titleResId = arguments.getInt("TITLE_RES_ID")
        savedSortType = arguments.getInt("TEMP_SORT_TYPE", -1)
        loadDataOnResume = arguments.getBoolean("loaddata")
        sortDescending = arguments.getInt("TEMP_SORT_DESC", -1)
        sortType = arguments.getInt("TEMP_SORT_TYPE", -1)
        categoryType = arguments.getInt("DIDE_CATEGORY_TYPE", -1)
        filePath = arguments.getString("file_path")

        // A package name that isOplusWork accepts makes the adapter show the work-space state.
        val isOplusWork = packageName?.let { isOplusWork(it) } ?: false
        adapter = SuperListAdapter(
            activity, tabPosition, lifecycle,
            packageName, isOplusWork
        ).apply { setHasStableIds(true) }

        // Checked now, while the arguments are fresh; onViewCreated and onResumeLoadData may check
        // again.
        checkShowGuide()
    }

    /**
     * Runs after initView, since it uses the recycler, the animators and the sort entry view built
     * there.
     */
    override fun initData(savedInstanceState: Bundle?) {
        fragmentViewModel?.setPageIndex(tabPosition)
        fragmentRecyclerView?.let { recyclerView ->
            recyclerView.addItemDecoration(getItemDecoration())
            // With no scan mode available the grid starts as scan mode 1.
            val scanMode = getParentViewModel()?.getScanMode()?.value ?: 1
            val gridManager = FileGridLayoutManager(
                context,
                FileBrowserSettings.getSpanCount(activity, scanMode, 4, tabPosition)
            )
            // Example: with a span count of 4, an item of view type 999 takes 4 spans (the full
            // row) and any other item takes 1.
            gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val viewType = adapter?.getItemViewType(position)
                    // Items of view type 999 take the full row
                    return if (viewType == null || viewType != 999) 1 else gridManager.spanCount
                }
            }
            layoutManager = gridManager
            recyclerView.isNestedScrollingEnabled = true
            recyclerView.clipToPadding = false
            recyclerView.layoutManager = gridManager
            // Uses the same tab split as initView: SlideItemAnimator for most tabs, the sort
            // helper's animator for tabs 1 and 2.
            recyclerView.itemAnimator = if (tabPosition != 1 && tabPosition != 2) {
                itemAnimator
            } else {
                sortAnimator?.getItemAnimator()
            }
            // All four animation kinds use ANIM_DURATION, 100 ms, matching the delay used in
            // setupGridColumns.
            recyclerView.itemAnimator?.apply {
                addDuration = ANIM_DURATION
                changeDuration = ANIM_DURATION
                moveDuration = ANIM_DURATION
                removeDuration = ANIM_DURATION
            }
            adapter?.let { recyclerView.adapter = it }

            // Apply the paddings once the toolbar has been laid out
            toolbar?.post { applyRecyclerPadding(recyclerView) }
            recyclerView.setLoadStateForScroll(this)
        }
        if (loadDataOnResume) {
            onResumeLoadData()
        }
        // Without the needed permission the sort entry shows a count of 0.
        if (!isPermissionGranted()) {
            sortEntryView?.setCountText(0)
        }
        TouchShareSupplier.attachToFragment(this, fileOperateController)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FileManagerLog.d(TAG, "onViewCreated")
        // The flag saved by onSaveInstanceState brings the guide back after the fragment is
        // recreated, and it is cleared once used so later checks follow the usual rules.
        lastGuideShowing = savedInstanceState?.getBoolean(GUIDE_SHOWING_STATE, false) ?: false
        FileManagerLog.d(
            TAG,
            "onViewCreated lastGuideShowing $lastGuideShowing mPackage $packageName"
        )
        if (lastGuideShowing) {
            checkShowGuide()
            lastGuideShowing = false
        }
    }

    override fun onResumeLoadData() {
        FileManagerLog.d(TAG, "onResumeLoadData")
        // Returns early when the fragment is not added, because the parent-scoped loader and the
        // views are not available.
        if (!isAdded) {
            FileManagerLog.e(TAG, "onResumeLoadData fragment don't add")
            return
        }
        // When the permission empty view is shown, loading is skipped and the count is set to 0.
        if (checkShowPermissionEmpty()) {
            sortEntryView?.setCountText(0)
            return
        }
        // The loader controller is taken from the parent fragment when there is one, so it can be
        // shared by the tabs.
        fragmentViewModel?.setup(
            LoaderControllerViewModel.get(parentFragment ?: this),
            tabPosition,
            superListPath,
            superDirDepth
        )
        // Marks the parent as needing the guide and checks again, so a tab whose package differs
        // from the last checked package can show its own guide.
        if (guidePackage != packageName) {
            (parentFragment as? SuperAppParentFragment)?.setNeedShowGuide(true)
            checkShowGuide()
        }
        // Sends the argument sort, or -1 and -1 once the user has sorted through the popup.
        fragmentViewModel?.reloadRange(sortType, sortDescending)
    }

    /**
     * Returns early unless the guide is being restored, or the package is one of the two guide
     * packages and the parent (when present) still wants the guide. Example: package
     * "com.tencent.mm", parent needing the guide, preference "key_wechat" false leads to the
     * dialog being shown.
     */
    fun checkShowGuide() {
        val parent = parentFragment as? SuperAppParentFragment
        val isNotGuideApp = packageName != "com.tencent.mm" && packageName != "com.tencent.mobileqq"
        if (!lastGuideShowing && ((parent != null && !parent.isNeedShowGuide()) || isNotGuideApp)) {
            FileManagerLog.d(TAG, "checkShowGuide return")
            return
        }
        // Clears the parent flag before showing, so other tabs do not show the guide again.
        parent?.setNeedShowGuide(false)
        guidePackage = packageName ?: ""
        FileManagerLog.d(TAG, "checkShowGuide lastGuideShowing:$lastGuideShowing")
        when (guidePackage) {
            "com.tencent.mm" -> {
                // The preference is written as true by showGuideDialog, so the guide shows once
                // per package unless it is restored from saved state.
                val isShowWechat = PreferenceUtils.getBoolean(key = "key_wechat")
                if (!isShowWechat || lastGuideShowing) {
                    showGuideDialog(Source.WECHAT)
                }
            }

            "com.tencent.mobileqq" -> {
                val isShowQQ = PreferenceUtils.getBoolean(key = "key_qq")
                if (!isShowQQ || lastGuideShowing) {
                    showGuideDialog(Source.QQ)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cleared on every pause so the next onResume checks the empty state and the column count
        // again.
        hasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        FileManagerLog.d(TAG, "onResume hasShowEmpty:$hasShowEmpty")
        if (hasShowEmpty) {
            return
        }
        // An empty file list from the view model brings back the empty view after a resume.
        if (fragmentViewModel?.selectionStateLive?.value?.fileList?.isEmpty() == true) {
            showEmptyView()
        }
        // In scan mode 2 the grid columns are applied again on resume.
        if (getParentViewModel()?.getScanMode()?.value == 2) {
            setupGridColumns(2)
        }
    }

    override fun onDestroyView() {
        FileManagerLog.i(TAG, "onDestroyView")
        // Only the slide animator is released here; on tabs 1 and 2 it is null.
        itemAnimator?.release()
        super.onDestroyView()
    }

    override fun onDestroy() {
        FileManagerLog.d(TAG, "onDestroy")
        // The guide dialog is dismissed so it does not outlive the fragment.
        if (bottomAlertDialog != null && bottomAlertDialog!!.isShowing) {
            bottomAlertDialog?.dismiss()
            bottomAlertDialog = null
        }
        sideNavHelper?.destroy()
        sideNavHelper = null
        super.onDestroy()
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // Only screen size changes are handled, and only while the fragment is attached.
        if (UIConfigMonitor.isScreenSizeChanged(configList) && !isDetached) {
            val scanMode = getParentViewModel()?.getScanMode()?.value ?: 1
            // Columns are rebuilt only in scan mode 2, where the span count can depend on the
            // window size.
            if (scanMode == 2) {
                setupGridColumns(scanMode)
            }
            baseActivity?.let {
                emptyController.showEmptyViews()
            }
            // An open sort popup is dismissed because its anchor position can change with the
            // screen size; this also creates the popup controller if it did not exist yet.
            getSortPopup().dismissPopup()
            fileOperateController?.onConfigurationChanged(context?.resources?.configuration)
            // Edit mode is set again when it was active.
            if (fragmentViewModel?.getSelectionHolder()?.getListModel()?.value == 2) {
                fragmentViewModel?.setSelectionMode(2)
            }
            refreshAdapterAndSort()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        FileManagerLog.d(TAG, "onSaveInstanceState")
        // The flag is written only while the guide dialog is showing; onViewCreated reads it back.
        if (bottomAlertDialog != null && bottomAlertDialog!!.isShowing) {
            outState.putBoolean(GUIDE_SHOWING_STATE, true)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        FileManagerLog.d(TAG, "onConfigurationChanged")
        // Only a showing guide dialog is refreshed; otherwise nothing is done.
        if (bottomAlertDialog != null && bottomAlertDialog!!.isShowing) {
            refreshGuideDialog()
        }
    }

    /**
     * The adapter is refreshed only in scan mode 1, or when no scan mode is known, while the sort
     * entry margins are applied in every mode.
     */
    fun refreshAdapterAndSort() {
        if ((getParentViewModel()?.getScanMode()?.value ?: 1) == 1) {
            adapter?.notifyDataSetChanged()
        }
        sortEntryView?.applyMargins()
    }

    private fun applyRecyclerPadding(recyclerView: FileManagerRecyclerView) {
        // Returns when the fragment is no longer added, since this runs from a post on the
        // toolbar.
        if (!isAdded) return
        // A bottom padding of 0 is replaced by the ftp_text_margin_bottom dimension; any other
        // value is kept as the base.
        val bottomPadding = if (recyclerView.paddingBottom == 0) {
            MyApplication.appContext.resources.getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom)
        } else {
            recyclerView.paddingBottom
        }
        val appBarLayout =
            (parentFragment as? SuperAppParentFragment)?.getAppBarLayout()
        val footerBar = baseActivity?.findViewById<View>(R.id.footer_layout)
        // Adds the dimen_64dp value when the footer layout is visible, so the last rows are not
        // hidden under it.
        val footerBarPadding = if (footerBar != null && footerBar.visibility == View.VISIBLE) {
            MyApplication.appContext.resources.getDimensionPixelSize(CommonR.dimen.dimen_64dp)
        } else {
            0
        }
        // The top padding is the full app bar height, so the first row starts below the app bar
        // and the list can scroll under it.
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            ViewUtils.getAppBarTotalHeight(appBarLayout, 0),
            recyclerView.paddingRight,
            bottomPadding + footerBarPadding
        )
        fastScroller?.setTrackMarginBottom(bottomPadding + footerBarPadding)
    }

    /**
     * Always returns true, so the click counts as handled even when nothing is opened.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        val uiModel = fragmentViewModel?.selectionStateLive?.value ?: return true
        val currentMode = uiModel.stateModel.getListModel().value

        // Opens files only in list mode 1 and when the click is not a repeat within the
        // CommonUtils window, so taps in edit mode are left to the selection handling.
        if (currentMode == 1 && !CommonUtils.isRepeatClick(101)) {
            val baseFile = uiModel.keyMap[item.selectionKey]
            FileManagerLog.d(TAG, "onItemClick baseFile=$baseFile")
            if (baseFile == null) return true

            val activity = activity ?: return true

            // Let the parent Fragment handle the click first
            val fragmentIntercept = (parentFragment as? SuperAppParentFragment)
                ?.handleFileClick(baseFile, fragmentViewModel?.events)
            if (fragmentIntercept != true) {
                // Records the statistics page from the toolbar title before the click is handled.
                fileOperateController?.optionPage =
                    OptimizeStatisticsUtil.signalToPage(toolbar?.title?.toString() ?: "")
                var clickedFile: BaseFileBean? = null
                // Bound to lifecycleScope, so the coroutine is cancelled with the fragment;
                // onFileClick itself runs on the main thread.
                lifecycleScope.launch(Dispatchers.IO) {
                    clickedFile = baseFile
                    withContext(Dispatchers.Main) {
                        fileOperateController?.onFileClick(activity, clickedFile, e)
                    }
                }
            }
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // A repeat click returns false without reaching the controller.
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        var result = false
        activity?.let {
            val operator = fileOperateController
            // Returns false when there is no activity or no controller.
            if (operator != null) {
                operator.optionPage = OptimizeStatisticsUtil.signalToPage(toolbar?.title?.toString() ?: "")
                result = operator.onMenuItemClick(it, item)
            }
        }
        return result
    }

    override fun pressBack(): Boolean {
        // Returns true only when the view model reports that it left selection mode; otherwise the
        // back press is passed on.
        return fragmentViewModel?.exitSelectionMode() == true
    }

    /**
     * Handle menu item click events
     * @param item MenuItem
     * @return true if handled event
     */
    fun onMenuItemSelected(item: MenuItem?): Boolean {
        // Returns false for a null item, a repeat click or an unknown id, and true for every id
        // handled below.
        if (item == null) {
            return false
        }
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        when (item.itemId) {
            android.R.id.home -> {
                baseActivity?.onBackPressed()
            }

            R.id.actionbar_search -> {
                Injector.injectFactory<GlobalSearchController>()?.startGlobalSearch(activity, 512, null, packageName)
                val page = OptimizeStatisticsUtil.signalToPage(toolbar?.title?.toString() ?: "")
                OptimizeStatisticsUtil.reportPageSearch(page)
                StatisticsUtils.statisticsPageExposure(activity, "", "search", page)
            }

            R.id.actionbar_edit -> {
                fragmentViewModel?.setSelectionMode(2)
                OptimizeStatisticsUtil.reportPageEdit(
                    OptimizeStatisticsUtil.signalToPage(toolbar?.title?.toString() ?: "")
                )
            }

            R.id.navigation_sort -> {
                showSortMenu()
            }

            R.id.actionbar_scan_mode -> {
                // The tab listener is told about the refresh before the scan mode changes, and the
                // shared scan mode then reaches every tab through observeScanMode.
                tabListener?.onRefreshingChanged(true)
                getParentViewModel()?.toggleScanMode(baseActivity)
            }

            R.id.action_setting -> {
                Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(activity)
                val page = OptimizeStatisticsUtil.signalToPage(toolbar?.title?.toString() ?: "")
                OptimizeStatisticsUtil.reportPageSetting(page)
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", page)
            }

            R.id.action_select_all -> {
                fragmentViewModel?.refreshResults()
            }

            CommonR.id.action_select_cancel -> {
                // Cancel has an effect only from edit mode 2, which it turns back into list mode
                // 1.
                if (fragmentViewModel?.getSelectionHolder()?.getListModel()?.value == 2) {
                    fragmentViewModel?.setSelectionMode(1)
                }
            }

            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Returns when a guide dialog is already showing, so only one exists at a time.
     */
    fun showGuideDialog(source: Source) {
        if (bottomAlertDialog != null && bottomAlertDialog!!.isShowing) {
            FileManagerLog.d(TAG, "mBottomAlertDialog isShowing return")
            return
        }
        activity?.also {
            val binding = DialogGuideBinding.inflate(LayoutInflater.from(it), null, false)
            val builder = AlertDialogBuilder(it)
            guideDialogBuilder = builder
            setupGuideContent(source, binding, it)
            builder.setNegativeButton(CommonR.string.menu_file_list_detail) { dialog, which ->
                onGuideDetailClicked(dialog, which)
            }
            builder.setPositiveButton(CommonR.string.positive_ok) { dialog, which ->
                onGuideOkClicked(dialog, which)
            }
            builder.setView(binding.root)
            bottomAlertDialog = builder.show()
            // Lets a tap outside the dialog close it.
            bottomAlertDialog?.setCanceledOnTouchOutside(true)
        }

        // The preference is set to true once this point is reached, even when no activity was
        // available to show the dialog.
        when (source) {
            Source.WECHAT -> PreferenceUtils.putValue(
                key = "key_wechat",
                value = true
            )

            Source.QQ -> PreferenceUtils.putValue(
                key = "key_qq",
                value = true
            )
        }
    }

    fun setupGuideContent(
        source: Source,
        binding: DialogGuideBinding,
        activity: FragmentActivity
    ) {
        // The small image is used only on a small screen that is not in multi-window mode or whose
        // window type is 3; any other case takes the big image and the dealWindowLarge padding.
        val isMiddleAndLarge = !WindowUtils.isSmallScreen(activity)
        val isInMultiWindowMode = activity.isInMultiWindowMode
        val currentWindowType = WindowUtils.getCurrentWindowType(activity)
        FileManagerLog.d(
            TAG,
            "isMiddleAndLargeScreen $isMiddleAndLarge" +
                    " currentWindowType $currentWindowType" +
                    " isInMultiWindowMode $isInMultiWindowMode"
        )
        when (source) {
            Source.WECHAT -> {
                if (!isMiddleAndLarge && (!isInMultiWindowMode || currentWindowType == 3)) {
                    binding.image.setImageResource(R.drawable.ic_guide_wechat)
                } else {
                    binding.image.setImageResource(R.drawable.ic_guide_wechat_big)
                    dealWindowLarge(binding)
                }
                // The format string gets the source name twice and the app name in the middle.
                binding.text.text =
                    resources.getString(
                        CommonR.string.app_guide_description,
                        getString(CommonR.string.string_wechat),
                        getString(CommonR.string.app_name),
                        getString(CommonR.string.string_wechat)
                    )
            }

            Source.QQ -> {
                if (!isMiddleAndLarge && (!isInMultiWindowMode || currentWindowType == 3)) {
                    binding.image.setImageResource(R.drawable.ic_guide_qq)
                } else {
                    binding.image.setImageResource(R.drawable.ic_guide_qq_big)
                    dealWindowLarge(binding)
                }

                binding.text.text =
                    resources.getString(
                        CommonR.string.app_guide_description,
                        getString(CommonR.string.string_qq),
                        getString(CommonR.string.app_name),
                        getString(CommonR.string.string_qq)
                    )
            }
        }
    }

    fun dealWindowLarge(binding: DialogGuideBinding) {
        // Only window type 3 changes the top padding; for any other type the container keeps its
        // padding.
        if (WindowUtils.getCurrentWindowType(context) == 3) {
            FileManagerLog.d(TAG, "dealWindowLarge")
            val container = binding.container
            // The dimen_11dp value is read as pixels and then passed through DensityUtils.dpToPx
            // before it becomes the top padding.
            val paddingTop = DensityUtils.dpToPx(
                container.context,
                container.resources.getDimension(CommonR.dimen.dimen_11dp).toInt()
            )
            container.setPadding(
                container.paddingLeft, paddingTop,
                container.paddingRight, container.paddingBottom
            )
        }
    }

    private fun onGuideDetailClicked(dialog: DialogInterface, which: Int) {
        // Opens the guide details through GuideDetailApi with the instance from Injector; the
        // dialog is not dismissed here.
        val guideApi = Injector.injectFactory<GuideDetailApi>()
        GuideDetailApi.open(guideApi)
        activity
    }

    private fun onGuideOkClicked(dialog: DialogInterface, which: Int) {
        bottomAlertDialog?.dismiss()
    }

    /**
     * observeViewModel runs from a post on the recycler, so with no recycler nothing is observed.
     */
    override fun startObserve() {
        fragmentRecyclerView?.post {
            observeViewModel()
        }
    }

    /**
     * Passes the affected file paths to the controller, dropping files whose path is null.
     */
    fun onFileOperated(optype: Int, dataList: List<BaseFileBean>?) {
        activity?.let { fileOperateController?.onSelectionChanged(it, optype, dataList?.mapNotNull { file -> file.path }) }
        // Operation types 5 and 10 keep the current list mode; any other type returns to list mode
        // 1.
        if (optype != 5 && optype != 10) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    fun getSelectedFiles(): List<BaseFileBean>? {
        return fragmentViewModel?.getSelectedFiles()
    }

    fun getFileOperateController(): NormalFileOperateController? {
        return fileOperateController
    }

    fun getFileList(): List<BaseFileBean>? {
        return fragmentViewModel?.selectionStateLive?.value?.fileList
    }

    /**
     * True when SuperAppHelper has a flag for the package or when isOplusWork accepts it;
     * applyUiState uses this to hide the fast scroller on an empty list.
     */
    fun isSuperAppInstalled() =
        SuperAppHelper.getAppFlag(context, packageName) != null || isOplusWork(packageName)

    fun hasMoreData() = fragmentViewModel?.isSelectionMode() == true

    fun isEmptyShown() = hasShowEmpty

    /**
     * Update the side navigation bar together with the grid list.
     * Returns false if there is nothing to update.
     */
    fun toggleSideNav(isScrollingUp: Boolean): Boolean {
        // Returns false in scan mode 1 and when no side navigation helper can be built; returns
        // true while an animation is running, without starting another.
        if (getParentViewModel()?.getScanMode()?.value == 1) return false
        initSideNavHelper()
        val helper = sideNavHelper ?: return false
        if (helper.isDoingAnimation()) return true

        val screenWidth = ViewUtils.getScreenSize(activity).x
        val drawerWidth = baseActivity?.sideNavigationBar?.drawerViewWidth ?: 0
        // Passes the screen width and drawer width, both in pixels, with the value 4.
        sideNavHelper?.doOpenOrCloseAnimation(isScrollingUp, screenWidth, drawerWidth, 4)
        return true
    }

    fun isOplusWork(p: String?) = p == "com.oplus.owork"

    /**
     * Returns after only tagging the toolbar when the model is not in selection mode or this is
     * not the parent's current tab, so hidden tabs never change the shared toolbar or navigation.
     */
    fun updateToolbarState(model: SuperListViewModel, mListModel: Int) {
        if (!model.isSelectionMode() || !isCurrentTab()) {
            toolbar?.setTag(CommonR.id.toolbar_animation_id, true)
            return
        }
        FileManagerLog.d(TAG, "mListModel=$mListModel")
        // Keep the list above the footer bar when it is visible
        val footerLayout = baseActivity?.findViewById<View>(R.id.footer_layout)
        val footerPadding = if (footerLayout != null && footerLayout.visibility == View.VISIBLE) {
            MyApplication.appContext.resources.getDimensionPixelSize(CommonR.dimen.dimen_64dp)
        } else {
            0
        }
        // Mode 2 enters edit mode: shows the navigation, switches the adapter to choice mode,
        // tells the parent, and raises the bottom padding above the navigation tool and footer.
        if (mListModel == 2) {
            if (baseActivity is NavigationInterface) {
                (baseActivity as NavigationInterface).showNavigation()
                model.updateNavigation(baseActivity as NavigationInterface)
            }
            adapter?.setChoiceModeWithNotify(true)
            (parentFragment as? SuperAppParentFragment)?.onSelectionChanged(
                fragmentViewModel?.getSelectedFiles()
            )
            (parentFragment as? SuperAppParentFragment)?.onEnterEditMode()
            fragmentRecyclerView?.let { recyclerView ->
                val paddingBottom = ViewUtils.getListBottomPadding(
                    recyclerView,
                    baseActivity?.findViewById(R.id.navigation_tool)
                ) + footerPadding
                recyclerView.setPadding(
                    recyclerView.paddingLeft, recyclerView.paddingTop,
                    recyclerView.paddingRight, paddingBottom
                )
                fastScroller?.setTrackMarginBottom(paddingBottom)
            }
            toolbar?.let {
                // The scan-finished callback runs from the action-mode animation, with the real
                // file count and the number of selected items.
                changeActionModeAnim(it, {
                    tabListener?.onScanFinished(
                        true,
                        model.getRealFileSize(),
                        model.selectionStateLive.value?.selected?.size ?: 0,
                        model.getSelectedFiles()
                    )
                })
                it.setTag(CommonR.id.toolbar_animation_id, true)
            }
        } else {
            (parentFragment as? SuperAppParentFragment)?.handleFileClick(
                fragmentViewModel?.events?.value,
                fragmentViewModel?.events
            )

            adapter?.setChoiceModeWithNotify(false)
            fragmentRecyclerView?.let { recyclerView ->
                val paddingBottom = MyApplication.appContext.resources
                    .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom) + footerPadding
                recyclerView.setPadding(
                    recyclerView.paddingLeft, recyclerView.paddingTop,
                    recyclerView.paddingRight, paddingBottom
                )
                fastScroller?.setTrackMarginBottom(
                    MyApplication.appContext.resources
                        .getDimensionPixelSize(CommonR.dimen.ftp_text_margin_bottom) + footerPadding
                )
            }
            toolbar?.let {
                // The toolbar tag's current value is passed as the third argument and set to true
                // again afterwards.
                changeActionModeAnim(
                    it,
                    {
                        tabListener?.let { listener ->
                            val hasFiles = model.selectionStateLive.value?.fileList?.isNotEmpty() == true
                            listener.onDisplayStateChanged(true, !hasFiles)
                            listener.refreshScanModeItemIcon(true)
                        }
                    },
                    it.getTag(CommonR.id.toolbar_animation_id) == true
                )
                it.setTag(CommonR.id.toolbar_animation_id, true)
            }
            (baseActivity as? NavigationInterface)?.hideNavigation()
        }
    }

    private fun observeViewModel() {
        val viewModel = fragmentViewModel ?: return
        // Returns when there is no view model or the fragment is not added, so the observers below
        // are never set up.
        if (!isAdded) return

        // Registered before the selection state so toolbar and edit-mode changes are in place when
        // data arrives.
        viewModel.getSelectionHolder().getListModel().observe(this) { listModel ->
            updateToolbarState(viewModel, listModel)
        }

        viewModel.selectionStateLive.observe(this) { uiModel ->
            applyUiState(uiModel, viewModel)
        }

        observeScrollPosition()

        observeScanMode()

        // Built after the observers, using the itemAnimator that initView created.
        initLoadingController()

        viewModel.events.observe(this) {
            tabListener?.refreshScanModeItemIcon(true)
        }
    }

    /**
     * Any mode other than 2, including null, is treated as browsing: the empty view, sort entry
     * and fast scroller follow whether the file list is empty.
     */
    fun applyUiState(mUiState: FileListState, model: SuperListViewModel) {
        FileManagerLog.d(TAG, "SuperListUiModel mUiState =${mUiState.fileList.size},${mUiState.selected.size},${mUiState.state}")
        val fileCount = model.getRealFileSize()
        sortEntryView?.setCountText(fileCount)
        val modelValue = mUiState.stateModel.getListModel().value
        if (modelValue == null || modelValue != 2) {
            (parentFragment as? SuperAppParentFragment)?.handleFileClick(
                fragmentViewModel?.events?.value,
                fragmentViewModel?.events
            )
            // Show empty view if list is empty
            val isEmpty = mUiState.fileList.isEmpty()
            if (isEmpty) {
                showEmptyView()
                sortEntryView?.visibility = View.GONE
                // On an empty list the fast scroller stays visible only when isSuperAppInstalled
                // is true.
                if (!isSuperAppInstalled()) {
                    fastScroller?.visibility = View.INVISIBLE
                } else {
                    fastScroller?.visibility = View.VISIBLE
                }
            } else {
                emptyController.hideEmptyView()
                sortEntryView?.visibility = View.VISIBLE
                fastScroller?.visibility = View.VISIBLE
            }
            tabListener?.apply {
                onDisplayStateChanged(false, isEmpty)
                refreshScanModeItemIcon(true)
            }
            // Data goes to the adapter only when the file list is an ArrayList, because updateData
            // needs an ArrayList.
            if (mUiState.fileList is ArrayList) {
                // In scan mode 1 on tabs 1 and 2 the data goes through setListData so a sort
                // change can be animated.
                if (getParentViewModel()?.getScanMode()?.value == 1 && (tabPosition == 1 || tabPosition == 2)) {
                    setListData(mUiState, true)
                    return
                }
                adapter?.apply {
                    setListKey(mUiState.keyWord)
                    updateData(mUiState.fileList as ArrayList<BaseFileBean>, mUiState.selected, filePath)
                    // The argument file path goes to the adapter only with the first update.
                    filePath = null
                }
            }
        } else {
            // In edit mode the tab listener gets the count and selection only when a toolbar is
            // set.
            if (toolbar != null) {
                tabListener?.onScanFinished(false, fileCount, mUiState.selected.size, model.getSelectedFiles())
            }
            sortEntryView?.visibility = View.VISIBLE
            if (mUiState.fileList is ArrayList) {
                if (getParentViewModel()?.getScanMode()?.value == 1 && (tabPosition == 1 || tabPosition == 2)) {
                    setListData(mUiState, true)
                    return
                }
                adapter?.also { listAdapter ->
                    listAdapter.updateData(mUiState.fileList as ArrayList<BaseFileBean>, mUiState.selected, filePath)
                }
                filePath = null
            }
        }
    }

    /**
     * The file list must be an ArrayList, or the cast throws; applyUiState checks this before
     * calling.
     */
    fun setListData(mUiState: FileListState, clearCheck: Boolean) {
        val data = mUiState.fileList as ArrayList<BaseFileBean>
        // Check whether the change needs an animation
        val animate = sortAnimator?.hasSortChanged() ?: false
        FileManagerLog.d(TAG, "list setData animate $animate")
        // Without a recycler animator or a sort change the data is updated at once; otherwise it
        // is swapped in the middle of the layout animation.
        if (recyclerAnimator == null || !animate) {
            // Every caller here passes true, so the search keyword is not set on this path.
            if (!clearCheck) {
                adapter?.setListKey(mUiState.keyWord)
            }
            adapter?.updateData(data, mUiState.selected, filePath)
            filePath = null
            // With clearCheck the parent is told the current selection after the update.
            if (clearCheck) {
                (parentFragment as? SuperAppParentFragment)?.onSelectionChanged(
                    fragmentViewModel?.getSelectedFiles()
                )
            }
        } else {
            // Stop scrolling and block touch events while the animation runs
            fragmentRecyclerView?.let {
                // Touch is blocked and scrolling stopped until onComplete, so the list cannot move
                // while the data is swapped.
                it.setMTouchable(false)
                it.stopScroll()
            }
            recyclerAnimator?.startLayoutAnimation(
                object : AnimationFinishCallback {
                    override fun doSth() {
                        adapter?.updateData(data, mUiState.selected, filePath)
                        filePath = null
                        if (clearCheck) {
                            (parentFragment as? SuperAppParentFragment)?.onSelectionChanged(
                                fragmentViewModel?.getSelectedFiles()
                            )
                        }
                    }
                },
                object : AnimationEndCallback {
                    override fun onComplete() {
                        fragmentRecyclerView?.setMTouchable(true)
                    }
                })
        }
    }

    /**
     * Needs baseActivity; without it no statistics are sent and no popup is shown.
     */
    fun showSortMenu() {
        val activity = baseActivity ?: return
        StatisticsUtils.statisticsEvent(activity, "sequence_action")
        OptimizeStatisticsUtil.reportPageSort(OptimizeStatisticsUtil.signalToPage(toolbar?.title?.toString() ?: ""))
        // The popup gets the argument sort, its descending flag and the record key for this tab's
        // paths.
        val params = Bundle()
        params.putInt("TEMP_SORT_TYPE", sortType)
        params.putInt("TEMP_SORT_DESC", sortDescending)
        params.putString("record_mode", SortRecordModeFactory.getSuperKey(superListPath))
        val anchorView = parentFragment?.view?.findViewById<View>(CommonR.id.sort_entry_anchor)
        getSortPopup().showSortPopupWithBundle(activity, anchorView, params, object : SortChangeListener {
            override fun onSortChanged(isChanged: Boolean, sortMode: Int, isDesc: Boolean) {
                // A change clears the one-time argument sort, updates the sort entry and reloads
                // with -1 and -1, so the chosen order is used.
                if (isChanged) {
                    sortType = -1
                    sortDescending = -1
                    sortEntryView?.setSortOrder(sortMode, isDesc)
                    fragmentViewModel?.reloadRange(-1, -1)
                    fragmentViewModel?.forceReload()
                }
            }

            override fun onDismiss() {
                // The sort entry view is recycled whenever the popup closes, whether or not the
                // sort changed.
                sortEntryView?.onRecycle()
            }
        })
    }

    /**
     * 处理文件点击
     */
    private suspend fun handleFileClick(
        file: FileItem2,
        activity: FragmentActivity,
        motionEvent: MotionEvent,
    ) {
        var mediaIds: ArrayList<String>? = null
        if (FileMediaHelper.hasMediaId(file)) {
            val fileList = fragmentViewModel?.selectionStateLive?.value?.fileList
            mediaIds = FileMediaHelper.getMediaImageIds(file, fileList)
            withContext(Dispatchers.Main) {
                fileOperateController?.onFileClick(activity, file, motionEvent, mediaIds)
            }
        } else {
            withContext(Dispatchers.Main) {
                fileOperateController?.onFileClick(activity, file, motionEvent, mediaIds)
            }
        }
    }

    /**
     * Forwards the clicked item to the adapter's onItemClick; nothing happens when there is no
     * adapter.
     */
    inner class ItemClickCallback : (FileItem2) -> Unit {
        override fun invoke(item: FileItem2) {
            adapter?.onItemClick(item)
        }
    }

    /**
     * Applies a new state through applyUiState; the state must not be null, or the non-null
     * assertion throws.
     */
    inner class UpdateStateCallback(private val viewModel: SuperListViewModel) :
        (FileListState?) -> Unit {
        override fun invoke(state: FileListState?) {
            applyUiState(state!!, viewModel)
        }
    }

    /**
     * Treats the value as the list mode for updateToolbarState; a null value throws on the
     * non-null assertion.
     */
    inner class UpdateCountCallback(private val viewModel: SuperListViewModel) :
        (Int?) -> Unit {
        override fun invoke(count: Int?) {
            updateToolbarState(viewModel, count!!)
        }
    }

    /**
     * Unlike showGuideDialog(Source), this hands the request to the GuideController from Injector
     * and does nothing when none is provided.
     */
    fun showGuideDialog(animate: Boolean) {
        Injector.injectFactory<GuideController>()?.showGuideDialogIfNeed(animate)
    }

    companion object {
        private const val TAG = "SuperListFragment"
        /**
         * Shared by the item animator durations and the adapter refresh delay in setupGridColumns.
         */
        private const val ANIM_DURATION = 100L
        private const val GUIDE_SHOWING_STATE = "guide_showing_state"
    }
}
