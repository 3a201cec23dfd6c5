/*
 * Shows one tab of the APK category list, hosted inside an ApkParentFragment. onAttach reads the
 * tab's arguments and builds the adapter, initView and initData wire the recycler view, grid
 * layout manager and the parent's sort entry, and startObserve then registers every LiveData
 * observer in a post on the recycler view. Data from ApkViewModel's selectionStateLive feeds the
 * adapter, the sort entry count and the empty view. List-model changes switch select mode, the
 * navigation bar and the bottom padding, while ApkSwitchViewModel's mode changes the span count
 * behind a layout animation. Flags such as hasShowEmpty, mIsFirstLoad and mAdKey are shared across
 * these callbacks, and item clicks and menu actions go to NormalFileOperateController, the sort
 * popup or global search.
 */
package com.oplus.filemanager.category.apk.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.FileGridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.common.view.fastscrolll.RecyclerViewFastScroller
import fileinfo.ApkFileInfo
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.category.apk.R
import com.oplus.filemanager.category.apk.adapter.CategoryApkAdapter
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import filemanager.card.AlbumSetAd
import advert.AdSwitch
import api.AppStoreApi
import app.callback.BackPressHandler
import app.callback.GenericMotionConsumer
import app.callback.ScanStateListener
import decoration.FileBrowserSettings
import app.filelist.BaseMediaFragment
import app.filelist.ListItemHolder
import app.helper.AnimationEndCallback
import app.helper.AnimationFinishCallback
import app.helper.RecyclerAnimationController
import navigationview.NavigationViewListener
import navigation.NavigationInterface
import app.screen.fold.ConfigEvent
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import app.sidenav.animation.SideNavGridController
import app.sidenav.animation.SlideItemAnimator
import sort.SortChangeListener
import sort.SortRecordModeFactory
import tablayout.TabLayoutDimens

/**
 * Back presses leave select mode through the view model, and navigation-bar items go to the file
 * operate controller unless the click repeats too quickly.
 */
class ApkFragment : BaseMediaFragment<ApkViewModel>(), BackPressHandler, NavigationViewListener.ItemSelectedListener {

    /**
     * Set only through setPreviewCallbacks. While it is null, every scan and display-state report
     * from this fragment is dropped.
     */
    private var mTabListener: ScanStateListener? = null
    private var mSortEntryView: SortEntryView? = null
    /**
     * Read from the TAB_POSITION argument. It also keys this tab's ApkViewModel, is compared with
     * the parent's currentTabIndex, and tells the adapter, the footer's app store call and the ad
     * request whether this is tab 0 or tab 1.
     */
    private var mTabPosition = 0

    private var mIsFirstLoad = true
    /**
     * Returns true only on the first call and false on every later one. The first mode change
     * therefore sets the span count directly, and later changes animate.
     */
    private fun getAndSetFirstLoad(): Boolean {
         var temp = mIsFirstLoad
         mIsFirstLoad = false
         return temp
    }

    private var mUri: Uri? = null
    private var mSql: String? = null
    private var mTitle: String? = null
    private var mCategoryAdapter: CategoryApkAdapter? = null
    private var mRecyclerAnimationController: RecyclerAnimationController? = null
    private var mApkSwitchViewModel: ApkSwitchViewModel? = null
    private var mFileOperateController: NormalFileOperateController? = null
    private var mSideNavGridController: SideNavGridController? = null
    private val mFileEmptyController: FileEmptyController by lazy {
            FileEmptyController(lifecycle)
        }
    /**
     * When true, showEmptyView adds a footer with an app store link to the empty view.
     */
    private var hasFoundMoreApp = false
    private var isNeedLoadData = false
    private var childDisplay = false
    private var footView: View? = null
    private var mLoadingController: LoadingController? = null
    /**
     * Keeps showEmptyView from adding the empty view twice. It is cleared when data arrives and in
     * onPause, so onResume checks again.
     */
    private var hasShowEmpty = false
    private var isNeedFilter = false
    /**
     * Counts onResumeLoadData calls. The first call never takes the fast-click shortcut.
     */
    private var resumeTime = 0
    /**
     * -1 means the arguments gave no sort. initView then falls back to the default order, and
     * onResumeLoadData passes both values to updateItemRange as they are.
     */
    private var mSortType = -1
    private var mSortDesc = -1

    /**
     * Created once, on the first ad request. It is reused for every later request and set as the
     * adapter's filter key.
     */
    private var mAdKey: String? = null

    private val mSortPopupController by lazy {
        SortPopupController(lifecycle)
    }

    private val mItemDecoration: ListItemHolder by lazy {
        FileBrowserSettings.createListItemHolder(5)
    }

    private val mFolderTransformAnimator: SlideItemAnimator by lazy {
        SlideItemAnimator()
    }

    /**
     * Starts from a stored preference, or true when none is stored. onResumeLoadData compares it
     * with the live permission to notice a change and redo the top padding.
     */
    private var hasInstalledAppsPermission = PreferenceUtils.getBoolean(key = "last_installed_apps_PERMISSION", defaultValue = true)

    /**
     * False when there is no ApkParentFragment parent, because a null index never equals the tab
     * position.
     */
    private val isCurrentTab: Boolean
        get() {
            return getParentApkFragment()?.currentTabIndex == mTabPosition
        }

    /**
     * Creates the controller only once, and only when both the recycler view and the activity's
     * side navigation bar exist. Otherwise the field stays null and updateDrawer returns false.
     */
    private fun ensureDrawerController() {
        if (mSideNavGridController != null) return
        val recyclerView = fragmentRecyclerView ?: return
        val navigationView = baseActivity?.sideNavigationBar ?: return
        mSideNavGridController = SideNavGridController(recyclerView, navigationView)
    }

    /**
     * When the view model reports selection mode, sets it back to 1. The cancel menu action uses
     * the same value to leave list model 2.
     */
    fun reloadData() {
        if(isTempEmpty()){
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    /**
     * Registers ListModeObserver on the list-model LiveData, using this fragment as lifecycle
     * owner.
     */
    private fun observeViewModel(){
        fragmentViewModel?:return
        fragmentViewModel?.let {
            it.getModeState().getListModel().observe(this,ListModeObserver(it,this))
        }
    }

    /**
     * Reacts to list-model changes. It toggles the adapter's choice mode, informs the parent
     * fragment, adjusts the bottom padding and navigation bar, and runs the toolbar action-mode
     * animation.
     */
    private class ListModeObserver(private val  viewModel:ApkViewModel,private val fragment: ApkFragment): Observer<Int>{

        companion object{
            /**
             * In select mode, reports the item count, the selected count (0 when there is no state
             * yet) and the selected files. Otherwise, reports the display state with a flag that
             * is true when nothing is selected, then refreshes the scan-mode icon.
             */
            fun updateSelectionState(isSelectMode: Boolean,fragment: ApkFragment,viewModel: ApkViewModel){
                if(isSelectMode){
                    fragment.mTabListener?.onScanFinished(
                        true,
                        viewModel.getItemCount(),
                        viewModel.selectionStateLive.value?.selected?.size ?: 0,
                        viewModel.getSelectedFiles()
                    )
                }else{
                    fragment.mTabListener?.apply {
                        onDisplayStateChanged(true, viewModel.selectedCount == 0)
                        refreshScanModeItemIcon(true)
                    }
                }
            }
        }

        override fun onChanged(value: Int) {
            // Changes are skipped before the mode state is initialised, or when another tab is
            // showing. The toolbar tag is still set because changeActionModeAnim reads it on the
            // next change this tab handles.
            if (!viewModel.getModeState().initState || !fragment.isCurrentTab) {
                fragment.toolbar?.setTag(ViewIdResIds.toolbar_animation_id, true)
                return
            }
            FileManagerLog.debugWithTag("ApkFragment", "startListSelectModeObserver: mListModel=$value")
            // A list-model value of 2 is treated as select mode. Any other value leaves select
            // mode.
            val isSelectMode = value == 2
            fragment.mCategoryAdapter?.apply {
                setChoiceModeWithNotify(isSelectMode)
            }
            // Entering select mode calls the parent's disableViewPagerInput and hands it the
            // selected files. Leaving select mode hands the parent the current file.
            if (isSelectMode) {
                fragment.getParentApkFragment()?.disableViewPagerInput()
                (fragment.parentFragment as? ApkParentFragment)?.onFilesSelected(fragment.fragmentViewModel?.getSelectedFiles())
            } else {
                val selection = fragment.fragmentViewModel?.currentFile?.value
                (fragment.parentFragment as? ApkParentFragment)?.onFileItemClick(selection, fragment.fragmentViewModel?.currentFile)
            }
            // In select mode the bottom padding is measured against the navigation_tool view;
            // otherwise a fixed dimension is used. The fast scroller's track margin is given the
            // same value so both end at the same edge.
            fragment.fragmentRecyclerView?.let { recycler ->
                val newPadding = if (isSelectMode) {
                    ViewUtils.getListBottomPadding(recycler, fragment.baseActivity?.findViewById(R.id.navigation_tool))
                } else {
                    MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
                }
                recycler.setPadding(recycler.paddingLeft, recycler.paddingTop, recycler.paddingRight, newPadding)
                fragment.fastScroller?.trackMarginBottom = newPadding
            }
            (fragment.baseActivity as? NavigationInterface)?.let { host ->
                if (isSelectMode) {
                    // The navigation bar is shown and then updated from the view model. This only
                    // happens when the activity implements NavigationInterface.
                    host.showNavigation()
                    viewModel.updateNavigation(host)
                } else {
                    host.hideNavigation()
                }
            }
            // updateSelectionState runs as the animation's callback, so the tab listener hears
            // about the new state from inside that animation call. The tag read before it is then
            // set to true for later changes.
            fragment.toolbar?.let { toolbar ->
                fragment.changeActionModeAnim(toolbar, Runnable {
                    updateSelectionState(isSelectMode,fragment,viewModel)
                }, toolbar.getTag(ViewIdResIds.toolbar_animation_id) == true)
                toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
            }
        }
    }

    /**
     * The non-null assertions require the view model to exist. observeAllOf calls this only after
     * createViewModel has run.
     */
    private fun observeUiData() {
        fragmentViewModel?.selectionStateLive!!.observe(this) { state ->
            val apkSize =  fragmentViewModel!!.selectedCount
            FileManagerLog.debugWithTag("ApkFragment", "startUIDataStateObserver apkSize=$apkSize, selectSize=${state.selected.size}, keyWord=${state.keyWord} ")
            // The count is refreshed on every state, before the empty check, so it also drops to
            // zero.
            updateSortEntryCount(state.fileList)
            // With no items, the empty view is shown and the sort entry and fast scroller are
            // hidden. Any item hides the empty view again and clears hasShowEmpty.
            if (apkSize == 0) {
                showEmptyView()
                mSortEntryView?.visibility = View.GONE
                fastScroller?.visibility = View.INVISIBLE
            } else {
                hasShowEmpty = false
                mFileEmptyController.hideEmptyView()
                mSortEntryView?.visibility = View.VISIBLE
                fastScroller?.visibility = View.VISIBLE
            }

            // Outside list model 2, the adapter gets the keyword, data and selection, and ads are
            // requested for the new list. The recycler height becomes WRAP_CONTENT (-2) when empty
            // and MATCH_PARENT (-1) otherwise.
            if (state.state.getListModel().value != 2) {
                (parentFragment as? ApkParentFragment)?.onFileItemClick(fragmentViewModel?.currentFile?.value, fragmentViewModel?.currentFile)
                if (state.fileList is ArrayList<*>) {
                    mCategoryAdapter?.apply {
                        setKeyword(state.keyWord)
                        updateDataAndSelection(state.fileList as ArrayList<ApkFileInfo>, state.selected)
                        startRequestAd(state.fileList as ArrayList<ApkFileInfo>)
                    }
                }
                mTabListener?.apply {
                    onDisplayStateChanged(false, apkSize == 0)
                    refreshScanModeItemIcon(true)
                }
                fragmentRecyclerView?.layoutParams?.height = if (apkSize == 0) -2 else -1
            } else {
                // In list model 2 the tab listener gets a scan-finished report. The adapter gets
                // data and selection without a keyword or ad request, and the ad helper and parent
                // are told the list and selection changed.
                mTabListener?.onScanFinished(false, fragmentViewModel!!.getItemCount(), state.selected.size, fragmentViewModel!!.getSelectedFiles())
                if (state.fileList is ArrayList<*>) {
                    mCategoryAdapter?.updateDataAndSelection(state.fileList as ArrayList<ApkFileInfo>, state.selected)
                    getParentApkFragment()?.apkAdHelper?.onListChanged()
                    (parentFragment as? ApkParentFragment)?.onFilesSelected(fragmentViewModel?.getSelectedFiles())
                }
            }
        }
        // Keeps the adapter's marked item in step with the view model's current file.
        fragmentViewModel?.currentFile?.observe(this) {
            mCategoryAdapter?.setCurrentFile(it)
        }
    }

    /**
     * Runs from a post, so it checks isAdded again. All observers and the loading controller are
     * set up together, once per startObserve.
     */
    private fun observeAllOf() {
        if(!isAdded) return
        observeViewModel()
        observeUiData()
        observeScrollPosition()
        observeListMode()
        initLoadingController()
    }

    private fun initLoadingController() {
        val activity = activity ?: return
        val controller = LoadingController(activity, this)
        controller.observeLiveData(fragmentViewModel?.modeChanges, rootView) {
            // A missing view model counts as 0 items, so the loader treats the list as empty.
            val notEmpty = fragmentViewModel?.getItemCount()?:0>0
            FileManagerLog.debugWithTag("ApkFragment", "isNotEmpty $notEmpty")
            if (notEmpty) {
                hasShowEmpty = false
                mFileEmptyController.hideEmptyView()
            }
            notEmpty
        }
        // The item animator reports animation starts to the loading controller.
        mFolderTransformAnimator.setOnStartHandler(controller)
        mLoadingController = controller
    }

    /**
     * A second call is ignored until hasShowEmpty is reset. Without an activity or root view,
     * nothing is shown, but the fast scroller is still brought to front.
     */
    private fun showEmptyView() {
        if (hasShowEmpty) return
        if (baseActivity != null && rootView != null) {
            mFileEmptyController.showFileEmptyView(baseActivity!!, rootView!!)
            hasShowEmpty = true
            // The footer is created only once, on the first empty view, and only for tabs whose
            // arguments set HAS_FOUND_MORE_APP.
            if (hasFoundMoreApp && footView == null) {
                footView = createFooterView().also {
                    mFileEmptyController.addEmptyChild(it)
                }
            }
            (parentFragment as? ApkParentFragment)?.dismissEditMode()
        }
        fastScroller?.bringToFront()
        FileManagerLog.debugWithTag("ApkFragment", "showEmptyView")
    }

    /**
     * Shows the number of files in the sort entry, leaving out the ad items of the list.
     */
    fun updateSortEntryCount(fileList: List<*>) {
        val apkSize = fileList.size
        // For example, a list of 12 entries of which AdSwitch counts 2 as ads shows a count of 10.
        mSortEntryView?.setCountText(apkSize - AdSwitch.getAdCount(fileList as ArrayList<ApkFileInfo>))
    }

    private fun observeListMode() {
        // Needs mApkSwitchViewModel, which startObserve sets before it posts observeAllOf.
        if(mApkSwitchViewModel == null) return
        val mode = mApkSwitchViewModel!!.modeLiveData
        mode?.observe(this) { mode ->
            updateEmptyOrSelection(mode)
        }
    }

    private fun updateEmptyOrSelection(
        scanMode: Int
    ){
        // The layout type reaches the view model even when no toolbar is set yet. Only the span
        // change waits for the toolbar.
        fragmentViewModel?.setLayoutType(scanMode)
        if (toolbar == null) return
        if (getAndSetFirstLoad()) {
            updateGridLayout(scanMode)
        } else {
            // Touch is disabled and scrolling stopped so no gesture runs while the span count
            // changes mid-animation.
            fragmentRecyclerView?.let {
                it.mTouchable = false
                it.stopScroll()
            }
            // The span count is switched while the list is animated, touch comes back when it ends
            mRecyclerAnimationController?.startLayoutAnimation(object : AnimationFinishCallback {
                // Scrolls to the top before the new span count is applied, so the list restarts at
                // its first row.
                override fun doSth() {
                    (fragmentRecyclerView?.layoutManager as? GridLayoutManager)?.scrollToPosition(0)
                    updateGridLayout(scanMode)
                }
            }, object : AnimationEndCallback {
                override fun onComplete() {
                    fragmentRecyclerView?.mTouchable = true
                }
            })
        }
    }

    fun refreshView() {
        // A missing mode counts as 1. Only then is the adapter fully rebound; the default sort
        // order is reset in every case.
        if ((mApkSwitchViewModel?.modeLiveData?.value ?: 1) == 1) {
            mCategoryAdapter?.notifyDataSetChanged()
        }
        mSortEntryView?.setDefaultOrder(SortRecordModeFactory.getCategoryKey(16))
    }

    private fun observeScrollPosition() {
        fragmentViewModel?:return
        val recycler = fragmentViewModel!!.stateLiveData
        // A null position is ignored; any other value scrolls the grid to that position.
        recycler?.observe(this) { posToReset ->
            if (posToReset != null) {
                (fragmentRecyclerView?.layoutManager as GridLayoutManager).scrollToPosition(posToReset)
            }
        }
    }

    fun createFooterView(): View {
        // Inflated without a parent. The click opens the app store through AppStoreApi, passing
        // whether this is tab 0.
        val view = LayoutInflater.from(context).inflate(R.layout.category_apk_footer_view, null)
        view.findViewById<TextView>(R.id.head_tv_find_more_apps).setOnClickListener { clickedView ->
            Injector.injectFactory<AppStoreApi>()?.openAppStore(clickedView.context, mTabPosition == 0)
        }
        return view
    }

    override fun createViewModel(): ApkViewModel {
        // The view model is scoped to the parent fragment, else the activity, else this fragment.
        // The tab position is its key, so tabs sharing one scope get separate view models. The
        // file operate controller is created here, bound to the same view model.
        val vm = ViewModelProvider(
                parentFragment ?: baseActivity ?: this
            ).get(mTabPosition.toString(), ApkViewModel::class.java)
                .also { apkViewModel ->
                    mFileOperateController = NormalFileOperateController(lifecycle, 16, apkViewModel).also {
                        it.setOperationListener(FileOperatorListener(apkViewModel))
                    }
                }
        return vm
    }

    fun getParentApkFragment(): ApkParentFragment? {
        return parentFragment as? ApkParentFragment
    }

    /**
     * 16 is the same category id passed to the file operate controller, the search call and the
     * sort record key.
     */
    override fun getDropTagId(): Int = 16

    fun getFileOperateController(): NormalFileOperateController? {
        return mFileOperateController
    }

    override fun bringToFront(type: Int) {
        // Only type 8 is forwarded to the base class; every other type is ignored.
        if (8 == type) {
            super.bringToFront(type)
        }
    }

    /**
     * Requires baseActivity to be a BaseVMActivity; the cast throws otherwise.
     */
    override fun onPermissionRefresh() {
        FileManagerLog.debugWithTag("ApkFragment", "getInstallPerMission")
        (baseActivity as BaseVMActivity).checkGetInstalledAppsPermission()
    }

    override fun createPermissionEmptyView(group: ViewGroup?) {
        super.createPermissionEmptyView(group)
        super.updatePermissionEmptyMarginTop()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Nothing here runs without a recycler view. The padding and touch-share setup below still
        // run.
        fragmentRecyclerView?.let { rv->
            rv.addItemDecoration(mItemDecoration)
            rv.isNestedScrollingEnabled = true
            rv.clipToPadding = false
            // Starts with one span. updateGridLayout changes it once the scan mode is known.
            val layoutManager = FileGridLayoutManager(context, 1).also {
                it.setSpanSizeLookup(
                    object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            val type = mCategoryAdapter?.getItemViewType(position)
                            // Full-span view types take the whole row, so they stay one row at any
                            // span count. Every other type takes one cell.
                            return if (isFullSpanType(type)) it.spanCount else 1
                        }
                    }
                )
            }
            rv.layoutManager = layoutManager
            // Add, change, move and remove animations are all 100 ms long.
            rv.itemAnimator = mFolderTransformAnimator
           rv.itemAnimator?.apply {
               addDuration = 100
               changeDuration = 100
               moveDuration = 100
               removeDuration = 100
            }
            // The adapter exists only if onAttach found both URI and SQL arguments. Otherwise the
            // recycler view gets no adapter.
            mCategoryAdapter?.let {
                fragmentRecyclerView!!.adapter  = it
            }
        }
        // Uses the stored permission flag. onResumeLoadData recalls this with the live value when
        // that flag changes.
        updateRecyclerPadding(hasInstalledAppsPermission)
        TouchShareSupplier.attachToFragment(this, mFileOperateController)
    }

    fun updateRecyclerPadding(hasAppLoaded: Boolean) {
        // Posting on the toolbar defers the measured-height reads until after the current UI work.
        // With no toolbar, the padding is not updated.
        fragmentRecyclerView?.let { rv->
             toolbar?.post { updatePaddingOf(rv, hasAppLoaded) }
        }
    }

    private fun updatePaddingOf(recyclerView: FileManagerRecyclerView, hasAppLoaded: Boolean) {
        if (isAdded) {
            // An existing bottom padding is kept, so one set by the select-mode observer survives.
            // Only 0 is replaced by the default dimension.
            val bottomPadding = if (recyclerView.paddingBottom == 0) {
                MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
            } else {
                recyclerView.paddingBottom
            }
            recyclerView.setPadding(recyclerView.paddingLeft, getRecyclerViewTopPadding(hasAppLoaded),
                recyclerView.paddingRight, bottomPadding)
        }
    }

    fun getRecyclerViewTopPadding(isShowSortImmediately: Boolean): Int {
        // Returns 0 for the sort entry's height if it has not been measured or is missing.
        val sortEntryHeight = mSortEntryView?.measuredHeight ?:0
        var sortEntryMarginTop = 0
        mSortEntryView?.let { sortView ->
                    val marginLayoutParams = sortView.layoutParams as LinearLayout.LayoutParams
                    // Expects the sort entry's layout params to be LinearLayout.LayoutParams. The
                    // top margin is 12dp when the flag is set and 0 otherwise, then read back
                    // below.
                    marginLayoutParams.topMargin = if (isShowSortImmediately) {
                        MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.dimen_12dp)
                    } else {
                        0
                    }
                    sortView.layoutParams = marginLayoutParams
        }
        mSortEntryView?.let {
            val sortEntryLp = mSortEntryView?.layoutParams as? ViewGroup.MarginLayoutParams
            sortEntryMarginTop = sortEntryLp?.topMargin ?:0
        }

        FileManagerLog.info(TAG, "getRecyclerViewTopPadding sortView:$sortEntryHeight, sortEntryMarginTop:$sortEntryMarginTop")
        // The running total is in pixels. For example, a divider of 1, a toolbar of 56, a sort
        // entry of 40, a margin of 12 and a tab layout of 36 gives a top padding of 145 with the
        // flag set. Without the flag, the margin and tab terms are 0, giving 97.
        var paddingBottom = MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.divider_background_height)
        paddingBottom += (toolbar?.measuredHeight?:0) +  sortEntryHeight
        paddingBottom += sortEntryMarginTop
        paddingBottom += if (isShowSortImmediately) MyApplication.getAppContext().resources.getDimensionPixelSize(TabLayoutDimens.tablayout_small_layout_height) else 0
        return paddingBottom
    }

    /**
     * View types that take the whole row of the grid.
     */
    fun isFullSpanType(type: Int?): Boolean {
         // Must agree with the adapter's view types, or a full-width item would be squeezed into
         // one cell.
         return type == 101 || type == 104 || type == 103 || type == 105
    }

    private fun updateGridLayout(spanSizeType: Int) {
        // The span count comes from FileBrowserSettings for the given mode. The item decoration
        // and adapter then switch to match.
        val newSpanCount = FileBrowserSettings.getSpanCount(activity, spanSizeType, 5)
        val layoutManager = fragmentRecyclerView?.layoutManager as? GridLayoutManager
        layoutManager?.spanCount = newSpanCount
        mItemDecoration.setMode(newSpanCount)
        // All items are rebound after the view type changes, and the ad helper is told the grid
        // changed.
        mCategoryAdapter?.apply {
            setDefaultViewType(spanSizeType)
            mFolderTransformAnimator.setSlideRight(true)
            notifyDataSetChanged()
            getParentApkFragment()?.apkAdHelper?.onGridChanged()
        }
    }

    /**
     * Returns the state's whole file list, not only the selected entries.
     */
    fun getSelectedFiles() = fragmentViewModel?.selectionStateLive?.value?.fileList

    /**
     * Returns the view model's selected files.
     */
    fun getSelectedList() = fragmentViewModel?.getSelectedFiles()

    /**
     * Returns false when there is no view model.
     */
    fun isTempEmpty() = fragmentViewModel?.isSelectionMode()?:false

    fun handleFileOperation(operationType: Int, list: List<*>?) {
        activity?.let {
            // Only String entries of the list reach the controller; other element types are
            // dropped.
            mFileOperateController?.onSelectionChanged(it, operationType, list?.filterIsInstance<String>())
        }
        // Every operation except types 5 and 10 sets selection mode back to 1 afterwards.
        if (operationType != 5 && operationType != 10) {
            fragmentViewModel?.setSelectionMode(1)
        }
    }

    override fun getLayoutResId(): Int = R.layout.apk_list_fragment

    override fun getPermissionEmptyViewStubId(): Int = R.id.common_permission_empty

    override fun initView(view: View) {
        rootView = view.findViewById(R.id.root_view)
        fastScroller = view.findViewById(R.id.fastScroller) as RecyclerViewFastScroller
        fragmentRecyclerView = view.findViewById(R.id.recycler_view) as FileManagerRecyclerView
        fragmentRecyclerView?.setOnGenericMotionListener(GenericMotionConsumer())
        mRecyclerAnimationController = RecyclerAnimationController(fragmentRecyclerView!!)
        // The sort entry belongs to the parent fragment. A sort type from the arguments is
        // applied, with a stored sortDesc of 0 passed as true. Otherwise the default order is
        // used.
        mSortEntryView = getParentApkFragment()?.sortEntryView?.also {
            it.setDefaultOrder(SortRecordModeFactory.getCategoryKey(16))
            if (mSortType != -1) {
                 it.setSortOrder(mSortType, mSortDesc == 0)
            } else {
                val defaultOrder = SortRecordModeFactory.getCategoryKey(16)
                it.setDefaultOrder(defaultOrder)
            }
        }
    }

    fun getHasShowEmpty(): Boolean {
        return hasShowEmpty
    }


    override fun onDestroyView() {
        FileManagerLog.info("ApkFragment", "onDestroyView")
        // The skip checker is cleared before the base class tears down the view.
        mFolderTransformAnimator.clearSkipChecker()
         super.onDestroyView()
    }

    fun setPreviewCallbacks(tabListener: ScanStateListener) {
        mTabListener = tabListener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Returns early without an activity or arguments, leaving all argument-backed fields at
        // their defaults.
        val activity = activity ?: return
        setBaseActivity(getActivity() as BaseVMActivity)
        val arguments: Bundle? = getArguments()
        if (arguments == null) {
            return
        }
        val data = arguments.getString("URI")
        arguments.getString("SQL").also{
            mSql = it
        }
        mSortType = arguments.getInt("TEMP_SORT_TYPE", -1)
        isNeedFilter = arguments.getBoolean("IS_NEED_FILTER")
        childDisplay = arguments.getBoolean("childdisplay", false)
        mTabPosition = arguments.getInt("TAB_POSITION")
        hasFoundMoreApp = arguments.getBoolean("HAS_FOUND_MORE_APP", false)
        isNeedLoadData = arguments.getBoolean("loaddata", false)
        mSortDesc = arguments.getInt("TEMP_SORT_DESC", -1)
        // The adapter, with stable ids, is only built when both URI and SQL are present. Otherwise
        // mCategoryAdapter stays null, and views and ads that need it are skipped.
        if (data != null && mSql != null) {
            mUri = Uri.parse(data)
            val isFirstTab = mTabPosition == 0
            val apkAdapter = CategoryApkAdapter(
                    activity,
                    isFirstTab,
                    hasFoundMoreApp,
                    lifecycle,
                    getParentApkFragment()?.apkAdHelper
                ).also { it.setHasStableIds(true) }
            mCategoryAdapter = apkAdapter
        }
    }

    override fun onDestroy() {
        FileManagerLog.debugWithTag("ApkFragment", "onDestroy")
        super.onDestroy()
        // The side-navigation controller is destroyed and dropped, so ensureDrawerController would
        // build a new one.
        mSideNavGridController?.destroy()
        mSideNavGridController = null
    }

    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        // Always returns true, so the click counts as handled even when it is ignored.
        val recyclerAdapter  = fragmentViewModel?:return true
        val value = recyclerAdapter.selectionStateLive.value ?: return true
        // Clicks act only in list model 1 and when they are not repeated too quickly. A missing
        // file for the key is ignored.
        if (value.state.getListModel().value == 1 && !CommonUtils.isRepeatClick(101)) {
            val baseFile = value.keyMap[item.selectionKey]
            FileManagerLog.debugWithTag("ApkFragment", "onItemClick baseFile=$baseFile")
            if (baseFile == null) return true
            activity?.let {
                // The parent fragment sees the click first. The file operate controller opens the
                // file unless the parent's result is true.
                var isProgress : Any? = null
                (parentFragment as? ApkParentFragment)?.let { parent ->
                    isProgress = parent.onFileItemClick(baseFile, fragmentViewModel?.currentFile)
                }

                if (isProgress != true) {
                    mFileOperateController?.onFileClick(it, baseFile, e)
                }
            }
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
         // Returns false for a repeated click, or when there is no activity or controller.
         return  if (CommonUtils.isRepeatClick(101)) {
             false
        }else{
             mFileOperateController?.onMenuItemClick(activity?:return false,item)?:false
         }
    }

    fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
        // Returns false for a null item, a repeated click or an unknown id. Handled ids return
        // true.
        menuItem?:return false
        if (CommonUtils.isRepeatClick(101)) {
            return false
        }
        when (menuItem.itemId) {
            android.R.id.home -> {
                baseActivity?.let {
                    it.onBackPressed()
                }
            }
            R.id.actionbar_search -> {
                Injector.injectFactory<GlobalSearchController>()?.startGlobalSearch(activity, 16, null, null)

                OptimizeStatisticsUtil.reportPageSearch("apk")
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "category_apk")
            }
            ViewIdResIds.action_select_cancel -> {
                fragmentViewModel?.let {
                    // Cancel only acts while the list is in model 2.
                    if (it.getModeState().getListModel().value == 2) {
                        fragmentViewModel?.setSelectionMode(1)
                    }
                }
            }
            R.id.actionbar_edit -> {
                fragmentViewModel?.setSelectionMode(2)
                OptimizeStatisticsUtil.reportPageEdit("apk")
            }
            R.id.navigation_sort -> {
                baseActivity?.let {
                    StatisticsUtils.statisticsEvent(it, "sequence_action")
                    OptimizeStatisticsUtil.reportPageSort("apk")
                    // The popup gets this tab's stored sort and its record key. Only a confirmed
                    // change updates the sort entry, resets the item range with -1 and -1, and
                    // triggers a delayed load.
                    val bundle = Bundle().apply {
                        putInt("TEMP_SORT_TYPE",  mSortType)
                        putInt("TEMP_SORT_DESC",  mSortDesc)
                        putString("record_mode",  SortRecordModeFactory.getCategoryKey(16))
                    }
                    val anchorView = parentFragment?.view?.findViewById<View>(ViewIdResIds.sort_entry_anchor)
                    mSortPopupController.showSortPopupWithBundle(it,
                        anchorView, bundle,object : SortChangeListener {
                            override fun onDismiss() {
                                mSortEntryView?.onRecycle()
                            }

                            override fun onSortChanged(
                                confirmed: Boolean,
                                sortType: Int,
                                sortDesc: Boolean
                            ) {
                                if(!confirmed) return
                                mSortEntryView?.setSortOrder(sortType, sortDesc)
                                fragmentViewModel?.updateItemRange(-1,-1)
                                fragmentViewModel?.onDelayedLoad()
                            }
                        })
                }
            }
            R.id.actionbar_scan_mode -> {
                // The tab listener is told a refresh started. The mode toggle then reaches
                // observeListMode, which switches the span count.
                mTabListener?.onRefreshingChanged(true)
                baseActivity?.let { mApkSwitchViewModel?.toggleScanMode(it) }
            }
            R.id.action_setting -> {
                Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(activity)
                OptimizeStatisticsUtil.reportPageSetting("apk")
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "category_apk")
            }
            R.id.action_select_all -> {
                fragmentViewModel?.toggleSelectAll()
            }
            else -> {
                return false
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag makes the next onResume check the empty state again.
        hasShowEmpty = false
    }

    override fun onResume() {
        super.onResume()
        FileManagerLog.debugWithTag("ApkFragment", "onResume hasShowEmpty:$hasShowEmpty")
        if (hasShowEmpty) return
        // Counts as empty only when a state exists and its selected count is 0. Before the first
        // state arrives, no empty view is shown.
        val tempEmpty = (fragmentViewModel?.selectionStateLive?.value != null && fragmentViewModel?.selectedCount == 0)
        FileManagerLog.debugWithTag("ApkFragment", "onResume tempEmpty:$tempEmpty")
        // The permission empty view takes priority over the ordinary empty view.
        if (tempEmpty && !isShowPermissionEmptyView) {
            mLoadingController?.dismiss(true)
            showEmptyView()
        }

        // Mode 2 reapplies the span count on each resume, since the settings may give a different
        // count.
        val modeValue = mApkSwitchViewModel?.modeLiveData?.value
        if (modeValue == 2) {
            updateGridLayout(modeValue)
        }
    }

    override fun onResumeLoadData() {
        // Incremented before the isAdded check, so a call while detached still counts toward
        // resumeTime.
        resumeTime++
        if(!isAdded) return
        // A fast repeat after the first resume skips loading. It only matches the sort entry to
        // the adapter: hidden when there are no items, or shown again with the adapter's count
        // when it was hidden.
        val pair = CommonUtils.isFastClick() && resumeTime != 1
        if (pair) {
            if (mCategoryAdapter == null || mCategoryAdapter!!.itemCount <= 0) {
                mSortEntryView?.visibility = View.GONE
            } else if (mSortEntryView != null && mSortEntryView!!.visibility == View.GONE) {
                mSortEntryView?.visibility = View.VISIBLE
                mSortEntryView?.setCountText(mCategoryAdapter?.itemCount?:0)
            }
            return
        }
        // While the permission empty view is shown, the count is zeroed and nothing loads.
        if (checkShowPermissionEmpty(false)) {
            mSortEntryView?.setCountText(0)
            return
        }
       fragmentViewModel?.let { vm->
            val hasPermission = PermissionUtils.canGetInstalledApps()
            // When the installed-apps permission changed since last check, the flag is updated and
            // the top padding redone. If the state is not initialised, the display state is reset
            // and navigation hidden.
            if (hasInstalledAppsPermission != hasPermission) {
                hasInstalledAppsPermission = hasPermission
                val value = vm.selectionStateLive.value
                if (value?.state?.initState != true) {
                    mTabListener?.onDisplayStateChanged(true, false)
                    (baseActivity as? NavigationInterface)?.hideNavigation()
                }
                updateRecyclerPadding(hasPermission)
            }
            // The view model is initialised with the tab's URI, SQL, position and filter flag,
            // then given the stored sort range.
            vm.init(LoaderControllerViewModel.get(baseActivity ?: this@ApkFragment), mUri, mSql, mTabPosition, isNeedFilter)
            vm.updateItemRange(mSortType, mSortDesc)
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // Only screen-size changes are handled. The span count, empty views, sort popup,
        // controller configuration and select mode are refreshed in that order.
        if (UIConfigMonitor.isScreenSizeChanged(configList)) {
            val value = mApkSwitchViewModel?.modeLiveData?.value?: 1
            if (value == 2) {
                updateGridLayout(value)
            }
            baseActivity?.let {
               mFileEmptyController.showEmptyViews()
            }
            mSortPopupController.dismissPopup()
            mFileOperateController?.onConfigurationChanged(context?.resources?.configuration)
            // Setting select mode 2 again makes the list-model observer redo padding and
            // navigation for the new size.
            if (fragmentViewModel?.getModeState()?.getListModel()?.value == 2) {
                fragmentViewModel?.setSelectionMode(2)
            }
            refreshView()
        }
    }

    fun setToolbarAndTitle(toolbar: COUIToolbar?, title: String) {
        // The toolbar must be set before updateEmptyOrSelection can do anything beyond updating
        // the view model.
        this.toolbar = toolbar
        mTitle = title
    }

    override fun pressBack(): Boolean {
        // Returns false when there is no view model, leaving the back press to the caller.
        return fragmentViewModel?.exitSelectMode()?:false
    }

    fun updateDrawer( pairs: Boolean): Boolean {
        // Returns false in mode 1 or without a controller. During a running animation, it returns
        // true without starting another.
        if (mApkSwitchViewModel?.modeLiveData?.value == 1) {
            return false
        }
        ensureDrawerController()
        val controller = mSideNavGridController ?: return false
        if (controller.isDoingAnimation()) return true
        val screenWidth = ViewUtils.getScreenSize(activity).x
        // A missing drawer counts as width 0. Both widths and the value 5 go to the grid
        // animation.
        val drawerWidth =  baseActivity?.sideNavigationBar?.drawerViewWidth ?: 0

        mSideNavGridController?.doOpenOrCloseAnimation(pairs, screenWidth, drawerWidth, 5)
        return true
    }

   override fun startObserve() {
        baseActivity?.let {
            // The switch view model is scoped to the activity, so every tab observes the same
            // mode.
            mApkSwitchViewModel = ViewModelProvider(it)[ApkSwitchViewModel::class.java]
        }
        // Observers are registered in a post on the recycler view, after this call returns.
        fragmentRecyclerView?.post { observeAllOf() }
    }


    fun startRequestAd(list: ArrayList<*>) {
        FileManagerLog.info("ApkFragment", "startRequestAd:  mTabPosition:$mTabPosition   $list")
        baseActivity?.let { ac ->
            getParentApkFragment()?.apkAdHelper?.let { helper ->
                if (mTabPosition == 1 && AlbumSetAd.isHideApkInstallAd()) return@let
                // Tab 1 requests no ads when AlbumSetAd hides them. The key is made once and kept
                // for this fragment.
                if (mAdKey.isNullOrEmpty()) {
                    mAdKey = helper.createAdKey("ApkFragment")
                    mCategoryAdapter?.setFilterKey(mAdKey!!)
                }
                // Needs the adapter from onAttach. The ad is requested and then bound for the same
                // list.
                helper.requestAd(ac, mAdKey!!, mCategoryAdapter!!, list, false)
                helper.bindAd(ac, mCategoryAdapter!!, list)
            }
        }
    }

    companion object {
        private const val TAG = "ApkFragment"
    }
}
