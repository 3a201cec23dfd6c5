/*
 * Shows a bottom-sheet panel in which the user picks files from a recently loaded list, split over
 * six tabs: all, photos, videos, audio, documents and other. initView inflates the layout, binds
 * the views, gets the RecentFilesViewModel from the activity, starts observing it, and then builds
 * the tab pages and loads data. Loading starts at once if the privacy policy is already agreed;
 * otherwise it waits for the policy listener. Each allFiles emission is sorted into per-type
 * buckets, and the bucket for the current tab is pushed into that tab's AddFileListFragment.
 * Selection callbacks from the child pages keep a shared id set and ask the ViewModel to filter by
 * it, and the filteredFiles emissions then drive the selection summary and the add button.
 */
package com.oplus.filemanager.addfilepanel.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider

import app.filelist.BaseFileBean
import app.filelist.BaseFragmentPagerAdapter
import app.filelist.FileItem
import app.activity.ActivityCallbacks
import color.ColorUtils
import extension.FileExtensionConfig
import resid.LayoutIds
import resid.MenuIds
import resid.ViewIds
import com.google.android.material.tabs.TabLayout
import com.velvatra.common.ColorRes
import app.files.recent.RecentFilesViewModel
import com.coui.appcompat.button.SingleButtonWrap

import com.coui.appcompat.button.COUIButton
import com.coui.appcompat.panel.COUIPanelFragment
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.tablayout.COUITabLayout
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.controller.PrivacyPolicyController.PrivacyPolicyListener
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.VersionUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.ViewPagerWrapperForPC
import com.velvatra.common.view.viewpager.RTLViewPager

import kotlin.math.min
import kotlin.properties.Delegates

/**
 * Acts as its own tab listener, so tab switches reach updateData. It is also a privacy policy
 * listener, so that loading can be deferred until the user answers the policy prompt.
 */
class AddFilePanelFragment : COUIPanelFragment(), TabLayout.OnTabSelectedListener, PrivacyPolicyListener {

    private var addFileBtn: COUIButton? = null
    private var contentLayout: RelativeLayout? = null
    private var addFilePanelViewModel: RecentFilesViewModel? = null
    private var buttonDivider: View? = null

    private var loadingController: LoadingController? = null
    /**
     * Elapsed-realtime milliseconds at which the loading view was last dismissed. It stays 0 until
     * the first dismiss. showLoadingView compares against it to skip re-showing the loader within
     * DISMISS_TIME_GAP.
     */
    private var disMissTime: Long = 0
    private var mAddFileDialogInterface: AddFileDialogInterface? = null
    /**
     * Index of the selected tab. It indexes mPages and mTabTitles, and starts at 0 to match the
     * pager's initial currentItem.
     */
    private var mPosition = 0
    private var mTabView: COUITabLayout? = null
    private var mViewPager: RTLViewPager? = null
    private var mViewPagerWrapper: ViewPagerWrapperForPC? = null

    private var statisticsArrowUpView: ImageView? = null
    private var statisticsRootView: ViewGroup? = null
    private var statisticsSelectBodyView: TextView? = null
    private var statisticsSelectTitleView: TextView? = null
    private var toolBar: COUIToolbar? = null
    private var verticalButtonWrap: SingleButtonWrap? = null
    private var rootView: ViewGroup? = null
    /**
     * Receives the ViewModel's current filteredFiles list when the add button is pressed. The
     * default does nothing.
     */
    var addFileClickCallback: (List<FileItem>) -> Unit = {}
    /**
     * Must be assigned before initView runs, because initFragment reads it for every new page;
     * reading it unassigned throws IllegalStateException.
     */
    var lifeCycle: Lifecycle by Delegates.notNull()

    /**
     * mCurrentPath, isExternalReference and limitCount are copied into each child page only when
     * initFragment creates that page, so they must be set before the view is built.
     * isExternalReference also turns off the zoom-window branch of setPanelMaxHeight.
     */
    var mCurrentPath: String = ""
    var isExternalReference: Boolean = false
    var limitCount: Int = 0
    var title: String? = null
    /**
     * The six labels are in tab order, and that order has to match the bucket chosen for each
     * position in updateData. They are read once, from the application context, when the fragment
     * is constructed.
     */
    private var mTabTitle: ArrayList<String> = arrayListOf(
        MyApplication.appContext.resources.getString(StringRes.total),
        MyApplication.appContext.resources.getString(StringRes.string_photos),
        MyApplication.appContext.resources.getString(StringRes.string_videos),
        MyApplication.appContext.resources.getString(StringRes.string_audio),
        MyApplication.appContext.resources.getString(StringRes.string_documents),
        MyApplication.appContext.resources.getString(StringRes.string_other),

        )
    /**
     * Maps each tab position to the type code passed to updateData and setMFragmentType. Its size
     * sets how many child pages initData creates and the pager's offscreen limit.
     */
    private val mTabTitles = intArrayOf(0, 1, 2, 3, 4, 5)
    /**
     * Filled in tab order by initFragment; TabPagerAdapter.getItem indexes it directly by
     * position.
     */
    private var mPages = ArrayList<AddFileListFragment>()
    /**
     * allFiles holds every loaded item, and the five lists below split the same items by type;
     * setViewPagerData rebuilds all six on each emission.
     */
    private val allFiles: MutableList<BaseFileBean> = ArrayList()
    private val imageFiles: MutableList<BaseFileBean> = ArrayList()
    private val videoFiles: MutableList<BaseFileBean> = ArrayList()
    private val audioFiles: MutableList<BaseFileBean> = ArrayList()
    private val docFiles: MutableList<BaseFileBean> = ArrayList()
    private val otherFiles: MutableList<BaseFileBean> = ArrayList()

    /**
     * Ids of the selected files. Being a set, it holds each id once, and LinkedHashSet keeps the
     * order of selection. The same set instance is handed to child pages through setSelectedData.
     */
    private val mSelectArrayByID: MutableSet<Long> = LinkedHashSet()

    /**
     * Also clears the selection ids, so each new data emission starts with nothing selected.
     */
    private fun clearDataList() {
        allFiles.clear()
        imageFiles.clear()
        videoFiles.clear()
        audioFiles.clear()
        docFiles.clear()
        otherFiles.clear()
        mSelectArrayByID.clear()
    }

    private fun getCurrentFragment(): AddFileListFragment? {
        // Returns null while mPages is still shorter than the selected index, for example before
        // initData has created the pages.
        return if (mPosition < mPages.size) mPages[mPosition] else null
    }

    private fun getLayoutResId(): Int {
        return LayoutIds.add_file_panel_dialog
    }

    /**
     * Called through each child page's empty callback. An empty list hides the loader and makes
     * the divider above the button invisible.
     */
    private fun handleFileEmptyView(isEmpty: Boolean) {
        if (isEmpty) {
            showLoadingView(false)
            buttonDivider?.alpha = 0f
        } else {
            buttonDivider?.alpha = 1f
        }
    }

    /**
     * Worked example: with a height of 1200 px and a navigation bar of 130 px on a foldable, the
     * result is 1070 px. When no branch applies, the height is returned unchanged.
     */
    private fun handleNavModeHeight(activity: Activity, height: Int): Int {
        val navigationBarHeight = ViewUtils.getNavigationBarHeight(activity)
        var finalHeight = height
        val logTag = "ShortcutFolderAddFilePanelFragment"
        // A tablet loses the navigation bar height only in portrait. Other devices lose it when
        // foldable, or when the window is not the upper split-screen window.
        if (ModelUtils.isTablet()) {
            if (UIConfigMonitor.getInstance().isPortrait(activity)) {
                finalHeight -= navigationBarHeight
                FileManagerLog.debugWithTag(logTag, "handleNavMode pad portrait height:$finalHeight")
            }
        } else {
            if (UIConfigMonitor.getInstance().isFoldable(activity)) {
                finalHeight -= navigationBarHeight
                FileManagerLog.debugWithTag(logTag, "handleNavMode fold height:$finalHeight")
            } else if (!COUIPanelMultiWindowUtils.isDisplayInUpperWindow(activity)) {
                finalHeight -= navigationBarHeight
                FileManagerLog.debugWithTag(
                    logTag,
                    "handleNavMode phone lower split screen height:$finalHeight"
                )
            }
        }
        return finalHeight
    }

    /**
     * Derives the panel height from the visible window rectangle: bottom minus top minus the
     * minimum top margin minus the navigation bar height. For example, 2000 − 100 − 50 − 120 =
     * 1730. If no rectangle is available, the incoming height is returned unchanged.
     */
    private fun handleZoomWindowHeight(activity: Activity, height: Int): Int {
        var panelHeight = height
        val logTag = "ShortcutFolderAddFilePanelFragment"
        val navigationBarHeight = ViewUtils.getNavigationBarHeight(activity)
        val configuration = activity.resources.configuration
        val minPanelTopMargin =
            activity.resources.getDimensionPixelOffset(DimenRes.panel_min_top_margin)
        val zoomWindowRect = COUIPanelMultiWindowUtils.getCurrentWindowVisibleRect(activity)
        if (zoomWindowRect != null) {
            // A top of 0 is treated as unset and is replaced by the minimum top margin before the
            // difference is taken.
            if (zoomWindowRect.top == 0) {
                FileManagerLog.debugWithTag(
                    logTag,
                    "handleZoomWindowHeight: rect $zoomWindowRect top is invalid, reset"
                )
                zoomWindowRect.top =
                    activity.resources.getDimensionPixelOffset(DimenRes.panel_min_top_margin)
            }

            // A bottom of 0 is treated as unset and is replaced by the full screen height.
            if (zoomWindowRect.bottom == 0) {
                zoomWindowRect.bottom = ViewUtils.getScreenSize(activity).y
                FileManagerLog.debugWithTag(
                    logTag,
                    "handleZoomWindowHeight: rect $zoomWindowRect bottom is invalid, reset ${zoomWindowRect.bottom}"
                )
            }
            val diff =
                zoomWindowRect.bottom - zoomWindowRect.top - minPanelTopMargin - navigationBarHeight
            FileManagerLog.debugWithTag(
                logTag,
                "handleZoomWindowHeight: height $diff = ${zoomWindowRect.bottom}-${zoomWindowRect.top}-$minPanelTopMargin-$navigationBarHeight"
            )
            panelHeight = diff
        }
        return panelHeight
    }

    /**
     * Caches the views that the later steps use; initToolBar, resetStatisticsView and
     * showLoadingView read these fields. It must therefore run before initData, and it ends by
     * sizing the panel.
     */
    private fun initContentView(view: View) {
        val logTag = "ShortcutFolderAddFilePanelFragment"
        FileManagerLog.debugWithTag(logTag, "initContentView")
        hideDragView()
        rootView = view.findViewById(ViewIds.dialog_layout)
        toolBar = view.findViewById(ViewIds.toolbar)
        mTabView = view.findViewById(ViewIds.tab_layout)
        mViewPager = view.findViewById(ViewIds.viewPager)
        // Forwards the pager wrapper's loading flag to the injected ActivityCallbacks. Nothing
        // happens when the fragment has no activity or no factory is injected.
        mViewPagerWrapper = view.findViewById<ViewPagerWrapperForPC>(ViewIds.view_pager_wrapper)
            .apply {
                setNotifyMainViewPager { isInCallBack ->
                    activity?.let {
                        Injector.injectFactory<ActivityCallbacks>()?.setLoading(
                            it, isInCallBack
                        )
                    }
                }
            }
        val addFile = view.findViewById<COUIButton>(ViewIds.btn_add_file)
        // The wrapper holds the add button and is released in onDestroy.
        verticalButtonWrap = SingleButtonWrap(addFile, 2)
        addFile.setOnClickListener {
            FileManagerLog.debugWithTag(
                logTag,
                "addFileBtn click. select:${addFilePanelViewModel?.filteredFiles?.value?.size}"
            )
            // Passes the list only when filteredFiles has a value; with no value the click is
            // ignored.
            addFilePanelViewModel?.filteredFiles?.value?.let {
                addFileClickCallback(it)
            }
        }
        addFileBtn = addFile
        contentLayout = view.findViewById(ViewIds.content_layout)
        buttonDivider = view.findViewById(ViewIds.button_divider)
        statisticsSelectTitleView = view.findViewById(ViewIds.select_title_content)
        statisticsSelectBodyView = view.findViewById(ViewIds.select_body_content)
        statisticsArrowUpView = view.findViewById(ViewIds.select_arraw_up)
        statisticsRootView = view.findViewById<ViewGroup>(ViewIds.select_root_view).apply {
            setOnClickListener {
                // Debounces repeated taps on the summary bar.
                if (CommonUtils.isFastClick()) {
                    FileManagerLog.warnWithTag(logTag, "click too fast, try later")
                    return@setOnClickListener
                }
                // Opens the selected-files view through the dialog interface. The bar is clickable
                // only while at least one file is selected; updateStatisticsSelectView and
                // resetStatisticsView switch this.
                this@AddFilePanelFragment.addFilePanelViewModel?.filteredFiles?.value?.let {
                    mAddFileDialogInterface?.showSelectedFiles(it)
                }
            }
        }
        setPanelMaxHeight()
    }

    /**
     * Sets up the toolbar and tab link first, resets the summary, creates all pages, and only then
     * attaches the adapter, which reads mPages. Loading is started last.
     */
    private fun initData() {
        initToolBar()
        resetStatisticsView()
        val fm = childFragmentManager
        // After recreation the child fragment manager may already hold the pages, and those are
        // reused instead of new ones being built.
        val fragments = fm.fragments
        for (position in mTabTitles.indices) {
            initFragment(position, fragments)
        }
        initViewPager()
        if (PrivacyPolicyController.Companion.isPolicyAgreed()) {
            loadData()
        } else {
            PrivacyPolicyController.Companion.bindPrivacyPolicyListener(this)
        }
    }

    /**
     * A reused fragment is taken as it is and gets none of the callbacks or settings below; only a
     * freshly created page is configured here.
     */
    private fun initFragment(position: Int, fragments: List<Fragment>): Fragment? {
        FileManagerLog.debugWithTag("ShortcutFolderAddFilePanelFragment", "initFragment")
        var fragment: Fragment? = null
        if (!fragments.isEmpty()) {
            fragment = fragments[position]
        }
        if (fragment == null) {
            fragment = AddFileListFragment().apply {
                setExternalReference(this@AddFilePanelFragment.isExternalReference)
                setLifeCycle(this@AddFilePanelFragment.lifeCycle)
                // Adds the id and converts the whole set to strings for filterByIds. The resulting
                // filteredFiles emission updates the summary through startObserver.
                setMOnItemSelectCallback { posInSelect, fileId ->
                    mSelectArrayByID.add(fileId)
                    addFilePanelViewModel?.filterByIds(mSelectArrayByID.mapTo(HashSet()) { it.toString() })
                }
                // Removes the id and filters again, so filteredFiles shrinks to the remaining
                // selection.
                setMOnItemUnSelectCallback { posInUnselect, fileId ->
                    mSelectArrayByID.remove(fileId)
                    addFilePanelViewModel?.filterByIds(mSelectArrayByID.mapTo(HashSet()) { it.toString() })
                }
                setMFileEmptyCallback {
                    handleFileEmptyView(it)
                }
                setMCurrentPath(this@AddFilePanelFragment.mCurrentPath)
                setLimitCount(this@AddFilePanelFragment.limitCount)
            }
        }
        if (fragment is AddFileListFragment) mPages.add(fragment)
        return fragment
    }


    /**
     * Sets the centred title and makes the cancel menu item dismiss the dialog through the dialog
     * interface. It also links the tab layout to the pager, so tab labels come from
     * TabPagerAdapter.getPageTitle, and registers this fragment for tab changes.
     */
    private fun initToolBar() {
        toolBar?.apply {
            visibility = View.VISIBLE
            setTitle(MyApplication.appContext.resources.getString(StringRes.encryption_file_select_title))
            setIsTitleCenterStyle(true)
            inflateMenu(MenuIds.add_file_panel_dialog_menu_bar)
            menu.findItem(ViewIds.cancel).setOnMenuItemClickListener {
                mAddFileDialogInterface?.dismissDialog()
                true
            }
        }
        if (mTabView != null && mViewPager != null && mTabView != null) {
            mTabView!!.setupWithViewPager(mViewPager, false)
            mTabView!!.addOnTabSelectedListener(this)
            mTabView!!.setUpdateindicatorposition(true)
        }
    }

    private fun initViewModel(activity: FragmentActivity) {
        // The ViewModel is scoped to the activity rather than to this fragment, which is why
        // onDestroy clears its files explicitly.
        addFilePanelViewModel = ViewModelProvider(activity).get(RecentFilesViewModel::class.java)
    }

    private fun initViewPager() {
        mViewPager?.apply {
            // Six offscreen pages keeps every tab's fragment alive while switching.
            offscreenPageLimit = mTabTitles.size
            adapter = TabPagerAdapter(this@AddFilePanelFragment)
            currentItem = 0
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    /**
     * Shows the loader before asking the ViewModel to load. The allFiles observer hides it when
     * results arrive. No request is made while detached from an activity.
     */
    private fun loadData() {
        FileManagerLog.debugWithTag("ShortcutFolderAddFilePanelFragment", "loadData")
        showLoadingView(true)
        activity?.run {
            addFilePanelViewModel?.loadRecentFiles(this)
        }
    }

    /**
     * The no-selection state: the add button is disabled, the prompt text is shown, the size line
     * and arrow are hidden, and the bar cannot be tapped.
     */
    private fun resetStatisticsView() {
        addFileBtn?.isEnabled = false
        statisticsSelectTitleView?.run {
            visibility = View.VISIBLE
            text =
                MyApplication.appContext.resources.getString(StringRes.not_selected_file)
        }
        statisticsSelectBodyView?.run {
            visibility = View.GONE
            text = ""
        }
        statisticsArrowUpView?.visibility = View.GONE
        statisticsRootView?.isClickable = false
    }

    /**
     * In a zoom window on API 30+ for internal use, the height is computed once and stored in the
     * arguments under PANEL_MAX_HEIGHT, so a recreated panel reuses it; a stored 0 means it is not
     * yet computed. Otherwise the height is changed only in multi-window mode.
     */
    private fun setPanelMaxHeight() {
        if (activity == null) return
        val rootView = this.rootView ?: return
        val panelLayoutParams = rootView.layoutParams ?: return
        if (UIConfigMonitor.isZoomWindowShow() && VersionUtils.isSdkAtLeast30() && !isExternalReference) {
            val savedHeight = arguments?.getInt(PANEL_MAX_HEIGHT) ?: 0
            FileManagerLog.debugWithTag(
                "ShortcutFolderAddFilePanelFragment",
                "setPanelMaxHeight savedHeight = $savedHeight"
            )
            if (savedHeight == 0) {
                panelLayoutParams.height =
                    handleZoomWindowHeight(requireActivity(), panelLayoutParams.height)
                // If the fragment has no arguments bundle, nothing is stored and the height is
                // recomputed on the next call.
                arguments?.putInt(PANEL_MAX_HEIGHT, panelLayoutParams.height)
            } else {
                panelLayoutParams.height = savedHeight
            }
            FileManagerLog.debugWithTag(
                "ShortcutFolderAddFilePanelFragment",
                "setPanelMaxHeight height = ${panelLayoutParams.height}"
            )
        } else {
            val screenHeight =
                DensityUtils.dpToPx(requireActivity(), requireActivity().resources.configuration.screenHeightDp)
            val panelConfigHeight =
                COUIPanelMultiWindowUtils.getPanelMaxHeight(requireActivity(), requireActivity().resources.configuration)
            FileManagerLog.debugWithTag(
                "ShortcutFolderAddFilePanelFragment",
                "setPanelMaxHeight screenHeight:$screenHeight panelH:$panelConfigHeight height:${panelLayoutParams.height}"
            )
            if (requireActivity().isInMultiWindowMode) {
                if (StatusBarUtils.isGestureNavMode(requireActivity())) {
                    panelLayoutParams.height = handleGestureNavModeHeight(requireActivity(), panelLayoutParams.height)
                } else {
                    // Example: a screen height of 2400 px and a configured maximum of 1800 px give
                    // 1800 − 40dp, which is 1680 px at density 3. The navigation bar rule is then
                    // applied.
                    panelLayoutParams.height = min(screenHeight, panelConfigHeight) -
                            requireActivity().resources.getDimensionPixelOffset(DimenRes.dimen_40dp)
                    panelLayoutParams.height = handleNavModeHeight(requireActivity(), panelLayoutParams.height)
                }
            }
            this.rootView?.layoutParams = panelLayoutParams
        }
    }

    /**
     * Sorts each item into exactly one type bucket. A JPEG goes to images, and a document-type
     * file rejected by the extension config goes to other.
     */
    private fun setViewPagerData(it: List<FileItem>) {
        FileManagerLog.debugWithTag("ShortcutFolderAddFilePanelFragment", "setViewPagerData")
        clearDataList()
        allFiles.addAll(it)
        // When no config is injected, the check below is never true, so every document-like file
        // lands in other.
        val fileExtensionConfig =
            Injector.injectFactory<FileExtensionConfig>()
        it.forEach {
            when {
                FileTypeHelper.isImageType(it.fileType) -> {
                    imageFiles.add(it)
                }

                FileTypeHelper.isVideoType(it.fileType) -> {
                    videoFiles.add(it)
                }

                FileTypeHelper.isAudioType(it.fileType) -> {
                    audioFiles.add(it)
                }

                FileTypeHelper.isDocType(it.fileType) || FileTypeHelper.isOtherDocType(
                    it.fileType
                ) -> {
                    // document-like types count as documents only when the extension config accepts them
                    if (fileExtensionConfig?.isDocExtension(it) != true) {
                        otherFiles.add(it)
                    } else {
                        docFiles.add(it)
                    }
                }

                else -> {
                    otherFiles.add(it)
                }
            }
        }
        // Only the visible tab gets new data here; other tabs are filled when they are selected.
        updateData(mTabTitles[mPosition])
    }

    /**
     * Creates a new LoadingController on every show. If the last dismiss was less than 1000 ms ago
     * and the new controller reports a non-zero showTimeMillis, it returns without showing.
     */
    private fun showLoadingView(show: Boolean) {
        val logTag = "ShortcutFolderAddFilePanelFragment"
        if (show) {
            FileManagerLog.debugWithTag(logTag, "showLoadingView disMissTime $disMissTime")
            activity?.let {
                loadingController = LoadingController(it, this)
                FileManagerLog.debugWithTag(
                    logTag,
                    "showLoadingView getLoadingShowStartTime " + loadingController?.showTimeMillis
                )
                if (SystemClock.elapsedRealtime() - disMissTime < DISMISS_TIME_GAP) {
                    if (loadingController?.showTimeMillis != 0L) {
                        return
                    }
                }
                contentLayout?.let { layout -> loadingController?.showIn(layout) }
            }
        } else {
            FileManagerLog.debugWithTag(logTag, "showLoadingView dismissLoading")
            loadingController?.dismissNow()
            // Recorded so that a show request immediately after this dismiss can be held back.
            disMissTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Uses the fragment as lifecycle owner. A non-null allFiles list hides the loader and rebuilds
     * the buckets, which also drops the selection. A non-null filteredFiles list refreshes the
     * summary.
     */
    private fun startObserver() {
        addFilePanelViewModel?.run {
            allFiles?.observe(this@AddFilePanelFragment) {
                it?.let {
                    showLoadingView(false)
                    setViewPagerData(it)
                }
            }
            filteredFiles?.observe(this@AddFilePanelFragment) {
                it?.let {
                    updateStatisticsSelectView(it)
                }
            }
        }
    }

    /**
     * Sets the page type and the matching bucket on the current page only, then shares the
     * selection id set with it. A code outside 0–5 sets no list but still passes the selection.
     */
    private fun updateData(currentPosition: Int) {
        val curFragment = getCurrentFragment()
        curFragment?.setMFragmentType(currentPosition)
        when (currentPosition) {
            0 -> {
                curFragment?.setData(allFiles)
            }

            1 -> {
                curFragment?.setData(imageFiles)
            }

            2 -> {
                curFragment?.setData(videoFiles)
            }

            3 -> {
                curFragment?.setData(audioFiles)
            }

            4 -> {
                curFragment?.setData(docFiles)
            }

            5 -> {
                curFragment?.setData(otherFiles)
            }
        }
        curFragment?.setSelectedData(mSelectArrayByID)
        FileManagerLog.debugWithTag(
            "ShortcutFolderAddFilePanelFragment",
            "allFiles=${allFiles.size}, imageFiles=${imageFiles.size}, videoFiles=${videoFiles.size}," +
                " audioFiles=${audioFiles.size}, docFiles=${docFiles.size}, otherFiles=${otherFiles.size}"
        )
    }

    /**
     * An empty list restores the no-selection state. Otherwise it shows a pluralised count and the
     * summed byte size of the selected items, formatted by updateSizeFormat.
     */
    private fun updateStatisticsSelectView(it: List<FileItem>) {
        if (it.size <= 0) {
            FileManagerLog.debugWithTag("ShortcutFolderAddFilePanelFragment", "unselect file")
            resetStatisticsView()
            return
        }
        addFileBtn?.isEnabled = true

        statisticsSelectTitleView?.visibility = View.VISIBLE
        statisticsSelectTitleView?.text = MyApplication.appContext.resources.getQuantityString(
            StringResIds.mark_selected_items_new,
            it.size,
            it.size
        )
        statisticsSelectBodyView?.run {
            visibility = View.VISIBLE
            var storage: Long = 0L
            it.forEach {
                storage += it.size
            }
            text = MyApplication.appContext.resources.getString(
                StringRes.selected_size,
                updateSizeFormat(storage)
            )
        }
        statisticsArrowUpView?.visibility = View.VISIBLE
        statisticsRootView?.isClickable = true
    }

    /**
     * Uses 1024-based units. Example: 1536 gives 1536 / 1024.0 = "1.5 KB". 1,572,864 is first
     * divided as a Long to 1536, then by 1024.0, giving "1.5 MB". Below 1024 bytes the text is
     * like "512B". String.format uses the default locale, so the decimal separator can be a comma.
     */
    @SuppressLint("DefaultLocale")
    fun updateSizeFormat(size: Long): String {
        return when {
            size < NUM -> "${size}B"
            size < NUM * NUM -> "${String.format(
                "%.1f",
                size / DECIMAL_NUM
            )} KB"

            size < NUM * NUM * NUM -> "${String.format(
                "%.1f",
                size / NUM / DECIMAL_NUM
            )} MB"

            else -> "${
                String.format(
                    "%.1f",
                    size / NUM / NUM / DECIMAL_NUM
                )
            } GB"
        }
    }

    /**
     * The layout is inflated without a parent and added to contentView when that is a ViewGroup.
     * Observers are started before initData so the emission triggered by loadData is caught.
     * Nothing is set up if there is no activity.
     */
    override fun initView(view: View) {
        activity?.let { act ->
            LayoutInflater.from(act).inflate(getLayoutResId(), null, false)?.let {
                val parent = contentView
                if (parent is ViewGroup) {
                    parent.addView(it)
                }
                initContentView(it)
                initViewModel(act)
                startObserver()
                initData()
            }
        }
    }

    /**
     * Rebuilds the id set from the filteredFiles items that report isSelected, then pushes it to
     * the current page only and asks that page to refresh.
     */
    fun notifyUpdate() {
        mSelectArrayByID.clear()
        addFilePanelViewModel?.filteredFiles?.value?.forEach {
            if (it.isSelected()) {
                it.getFileId()?.toLong()?.run {
                    mSelectArrayByID.add(this)
                }
            }
        }
        getCurrentFragment()?.run {
            setSelectedData(mSelectArrayByID)
            notifyUpdate()
        }
    }

    /**
     * Registered in initData only when the policy was not yet agreed; it starts loading when the
     * listener reports.
     */
    override fun onAgreeResult(agree: Boolean, isNeverShow: Boolean) {
        loadData()
    }

    /**
     * Clears the activity-scoped ViewModel's files as well as local lists, so a later panel in the
     * same activity does not start from stale data.
     */
    override fun onDestroy() {
        FileManagerLog.debugWithTag("ShortcutFolderAddFilePanelFragment", "onDestroy")
        super.onDestroy()
        verticalButtonWrap?.release()
        clearDataList()
        addFilePanelViewModel?.clearFiles()
    }

    /**
     * Tints the sheet background only when the parent is a COUIBottomSheetDialogFragment whose
     * dialog is a COUIBottomSheetDialog.
     */
    override fun onShow(b: Boolean?) {
        super.onShow(b)
        (parentFragment as? COUIBottomSheetDialogFragment)?.dialog?.let { dialog ->
            (dialog as? COUIBottomSheetDialog)?.setPanelBackgroundTintColor(
                ColorUtils.getAttrColor(requireContext(), ColorRes.couiColorBackgroundElevatedWithCard),
            )
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    // for switch
    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Always records the new position, but refreshes data only when no loader is showing.
        // While loading, the later allFiles emission calls updateData with this updated position.
        FileManagerLog.debugWithTag(
            "ShortcutFolderAddFilePanelFragment",
            "onTabSelected tab.postion=" + tab?.getPosition()
        )
        tab?.run {
            mPosition = getPosition()
            if (loadingController == null || !loadingController!!.showing) {
                updateData(mTabTitles[mPosition])
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    /**
     * Needed for the cancel action and for the selected-files view; until it is set, both do
     * nothing.
     */
    fun setAddFileDialogInterface(addFileDialog: AddFileDialogInterface) {
        mAddFileDialogInterface = addFileDialog
    }

    /**
     * The page count comes from mTabTitle and the items from mPages, so both must hold six entries
     * before the pager queries the adapter; initData creates the pages before attaching it.
     */
    inner class TabPagerAdapter(fm: Fragment) : BaseFragmentPagerAdapter(fm) {
        override fun getPageTitle(position: Int): CharSequence {
            return mTabTitle[position]
        }

        override fun getItem(position: Int): Fragment {
            return mPages[position]
        }

        override fun getCount(): Int {
            return mTabTitle.size
        }
    }

    companion object {
        /**
         * Window in milliseconds after a dismiss during which showLoadingView may skip showing
         * again.
         */
        private const val DISMISS_TIME_GAP = 1000L
        /**
         * Integer divisor for the B/KB/MB thresholds and the whole-unit steps in updateSizeFormat.
         */
        private const val NUM = 1024
        private const val DELAY_TIME = 50L
        /**
         * Float divisor used for the last step, so the result keeps one decimal place.
         */
        private const val DECIMAL_NUM = 1024.0f
        private const val TAG = "ShortcutFolderAddFilePanelFragment"
        /**
         * Arguments key under which setPanelMaxHeight stores the zoom-window panel height.
         */
        private const val PANEL_MAX_HEIGHT = "panel_max_height"
    }

    /**
     * Example: a height of 1500 px in the lower window with the gesture bar shown becomes 1500 −
     * 48 = 1452 px at density 3.
     */
    fun handleGestureNavModeHeight(activity: Activity, height: Int): Int {
        // Height is unchanged in the upper split-screen window. Otherwise 16dp is subtracted only
        // while the gesture bar is shown.
        if (COUIPanelMultiWindowUtils.isDisplayInUpperWindow(activity)) {
            return height
        }
        val logTag = "ShortcutFolderAddFilePanelFragment"
        var finalHeight = height
        if (StatusBarUtils.shouldShowGestureNavBar(activity)) {
            finalHeight -= activity.resources.getDimensionPixelOffset(DimenRes.dimen_16dp)
            FileManagerLog.debugWithTag(
                logTag,
                "handleGestureNavMode lower split screen with show gesture nvaBar height:$finalHeight"
            )
        }
        return finalHeight
    }
}
