/*
 * Shows the recycle bin's deleted files in a RecyclerView and switches its toolbar between a
 * normal menu and an edit (selection) menu. onAttach builds the adapter and reads the arguments,
 * initView finds the views and sets up the toolbar, initData attaches the adapter, and
 * startObserve posts the LiveData observers until after the list exists. The ViewModel's selection
 * state flows into onUiDataChanged, which feeds the adapter, the empty view, the sort-entry count
 * and the bottom navigation. List-model changes flow into updateListDataState, which toggles
 * selection mode; the value 2 there is the one the edit menu item sets. Changes to the recycle
 * store's content URI trigger a debounced reload, and the privacy-password menu and tip are
 * refreshed from state read off the main thread.
 */
package com.velvatra.recyclebin.ui

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.callback.BackPressHandler
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.coui.appcompat.tips.def.COUIDefaultTopTips
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.ArrayRes
import com.velvatra.common.DimenRes
import com.velvatra.common.DrawableResIds as DrawableRes
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.base.observer.SimpleUriChangeObserver
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.controller.LoaderControllerViewModel
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.SortPopupController
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.recyclebin.R
import com.velvatra.recyclebin.controller.RecycleFileOperatorController
import com.velvatra.recyclebin.ui.adapter.RecycleBinAdapter
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.filemanager.interfaze.touchshare.TouchShareNotSupportSupplier
import com.oplus.filemanager.interfaze.touchshare.TouchShareSupplier
import couiappcompat.R.drawable as AppCompatDrawable
import res.StyleRes as DialogStyle
import couiappcompat.R.drawable as MenuDrawable
import decoration.RecycleBinItemDecoration
import dialog.AlertDialogBuilder
import entity.FileEntity
import app.filelist.BaseMediaFragment
import app.sidenav.animation.SlideItemAnimator as FileItemAnimator
import app.filelist.FileListState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.NavigationInterface
import navigation.NavigationInterfaceForMain
import navigation.NavigationListener
import navigationview.NavigationViewListener
import app.compat.PrivacyPasswordSettingCompat
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import sort.SortChangeListener
import sort.SortRecordModeFactory
import app.screen.fold.ConfigEvent
import app.screen.fold.ScreenSizeEvent

/**
 * Implements BackPressHandler so back first tries to leave selection mode. It also implements the
 * navigation item listener so that bottom-navigation taps are passed on to the file operator
 * controller.
 */
class RecycleBinNewFragment() : BaseMediaFragment<RecycleBinViewModel>(), BackPressHandler,
    NavigationViewListener.ItemSelectedListener {

    companion object {
        /**
         * Also serves as the key under which createViewModel stores the ViewModel in this
         * fragment's ViewModelProvider, so repeated calls return the same instance for this owner.
         */
        private const val TAG = "RecycleBinNewFragment"
        /**
         * Argument flag read once by onResumeLoadData: when true it re-installs toolbar3 as the
         * support action bar, then writes false back so later resumes skip it.
         */
        private const val KEY_RESET_TOOLBAR = "reset_toolbar"
    }

    /**
     * Assigned in initView and also handed to the base class's toolbar field, so both refer to the
     * same view.
     */
    private var toolbar3: COUIToolbar? = null

    private var sortEntryView: SortEntryView? = null
    private var topTips: COUIDefaultTopTips? = null
    private var tipsCountView: TextView? = null

    private var privacyDialog: AlertDialogBuilder? = null
    private var privacyDialogInstance: androidx.appcompat.app.AlertDialog? = null

    /**
     * Written on the IO dispatcher in updatePrivacyMenu and read on the main thread by
     * showPrivacyPasswordDialog and updatePrivacyTip. It stays false until the first check
     * completes, so early taps take the "choose a password type" dialog path.
     */
    private var isSettingPrivacy = false

    val sortPopupController by lazy {
        SortPopupController(lifecycle)
    }

    private var loadingController: LoadingController? = null


    private val fileEmptyController by lazy {
        FileEmptyController(lifecycle)
    }

    private var fileOperatorController: RecycleFileOperatorController? = null

    private var mAdapter: RecycleBinAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null

    private var title: String? = null
    /**
     * Read from the "childdisplay" argument. When true, the home arrow and the settings item are
     * hidden.
     */
    private var childDisplay = false
    /**
     * When the "loaddata" argument is true, initData starts loading at once instead of waiting for
     * onResumeLoadData to be called elsewhere.
     */
    private var loadData = false
    /**
     * Seeded in initView from whether the list model is 2. In the main-activity branch of
     * updateToolbarForNavigation it becomes true after RECYCLE_NORMAL is shown and false after
     * RECYCLE_EDIT is shown, so each type is shown only when the flag says the other one came
     * last.
     */
    private var wasEditMode = false
    /**
     * Set by showEmptyView and cleared in onPause. While true, onResume skips its own empty-list
     * check so the empty view is not shown twice.
     */
    private var showEmpty = false
    private val refreshAction = RefreshRunnable()
    private var sortOrder = -1

    /**
     * Besides building the ViewModel, it creates the RecycleFileOperatorController bound to that
     * ViewModel and this lifecycle, with a FileOperatorListener on it. fileOperatorController
     * stays null until this runs, which is why every later use goes through a null-safe call.
     */
    public override fun createViewModel(): RecycleBinViewModel {
        val providerVM = ViewModelProvider(this)[TAG, RecycleBinViewModel::class.java]
        val viewModel = RecycleFileOperatorController(this.lifecycle, providerVM).also {
            it.setOperationListener(FileOperatorListener(providerVM, false))
        }
        fileOperatorController = viewModel
        return providerVM
    }

    /**
     * Maps the row tapped in the password-type dialog (0, 1 or 2) to an argument for the privacy
     * password setup screen. Any other index only dismisses the dialog, which happens in every
     * case.
     */
    private fun onPrivacyChoiceClick(
        activity: BaseVMActivity,
        dialog: DialogInterface,
        which: Int
    ) {
        FileManagerLog.debug(TAG, "createChoicePrivacyOptionsDialog: chick which = $which")
        when (which) {
            0 -> {
                PrivacyPasswordSettingCompat.jumpPrivacySettingPasswordChoose(activity, 2)
            }

            1 -> {
                PrivacyPasswordSettingCompat.jumpPrivacySettingPasswordChoose(activity, 4)
            }

            2 -> {
                PrivacyPasswordSettingCompat.jumpPrivacySettingPasswordChoose(activity, 5)
            }

            else -> {}
        }
        dialog.dismiss()
    }

    private fun onDialogCancelClick(dialog: DialogInterface, which: Int) {
    }

    /**
     * Runs from a post in initData, so the fragment may already be detached; the isAdded check
     * covers that. A zero bottom padding is replaced with ftp_text_margin_bottom, and
     * clipToPadding is turned off so rows still draw inside that padded area while scrolling.
     */
    private fun adjustListPadding() {
        if (!isAdded) {
            return
        }
        val listView = mRecyclerView
        listView?.let {
            it.clipToPadding = false
            var listBottom = it.paddingBottom
            if (listBottom == 0) {
                listBottom =
                    MyApplication.getAppContext().resources.getDimensionPixelSize(R.dimen.ftp_text_margin_bottom)
            }
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, listBottom)
        }
    }

    /**
     * Rebinds every row so it picks up the current margins from FileImageVHUtils. It then gives
     * the tips banner and the count text a start margin from getCurrentMargin and an end margin
     * from getDefaultMargin. Both casts assume a LinearLayout parent.
     */
    private fun updateMargins() {
        mAdapter?.notifyDataSetChanged()
        topTips?.let {
            val params = it.layoutParams as LinearLayout.LayoutParams
            params.marginStart = FileImageVHUtils.getCurrentMargin()
            params.marginEnd = FileImageVHUtils.getDefaultMargin()
            it.layoutParams = params
        }
        tipsCountView?.let {
            val params = it.layoutParams as LinearLayout.LayoutParams
            params.marginStart = FileImageVHUtils.getCurrentMargin()
            params.marginEnd = FileImageVHUtils.getDefaultMargin()
            it.layoutParams = params
        }
        sortEntryView?.applyMargins()
    }

    /**
     * The menu is cleared and re-inflated, so the visibility of the edit, settings and privacy
     * items is lost each time. The two update calls at the end recompute it.
     */
    private fun setupNormalToolbar(toolbar: COUIToolbar) {
        getBaseVMActivity()?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(!childDisplay)
            setHomeAsUpIndicator(AppCompatDrawable.coui_back_arrow)
        }
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(false)
        toolbar.title = title
        toolbar.inflateMenu(R.menu.recycle_bin_file_list_option)

        // Update edit menu visibility based on data
        updateEditMenuVisibility(toolbar)
        updateToolbarMenuItems(toolbar, !childDisplay)
    }

    /**
     * Hides the home button, centres the title and loads the edit-mode menu. The selection title
     * itself is set afterwards by updateSelectionToolbar when entered through
     * setupEditToolbarLater.
     */
    private fun setupEditToolbar(toolbar: COUIToolbar) {
        getBaseVMActivity()?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
        }
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(true)
        toolbar.inflateMenu(MenuResIds.menu_edit_mode)
    }

    private fun setupEditToolbarLater(toolbar: COUIToolbar) {
        setupEditToolbar(toolbar)
        updateSelectionToolbar(toolbar)
    }

    private fun setupNormalToolbarLater(toolbar: COUIToolbar) {
        setupNormalToolbar(toolbar)
    }

    /**
     * Select-all means the real file size equals the selected count; for example, 5 files with 5
     * selected gives true, while 5 files with 3 selected gives false. Navigation items are enabled
     * only while something is selected, and a second flag reports whether any selected file is
     * compressed.
     */
    private fun updateSelectionToolbar(toolbar: COUIToolbar) {
        val listState = getViewModel()?.selectionStateLive?.value
        val selectedCount = listState?.selectedList?.size ?: 0
        val isSelectAll = getViewModel()?.getRealFileSize() == listState?.selectedList?.size
        ToolbarUtils.updateSelectionTitle(toolbar, selectedCount, isSelectAll)
        (getActivity() as? NavigationInterface)?.let { navInterface ->
            navInterface.setNavigateItemAble(
                listState?.selectedList?.isNotEmpty() == true,
                FileUtils2.containsCompressedFile(getViewModel()?.getSelectedFiles())
            )
        }
    }

    /**
     * Every change of the list model goes to updateListDataState. The fragment itself, not its
     * view lifecycle, is the lifecycle owner.
     */
    fun observeSelectionMode() {
        getViewModel()?.selectState?.getListModel()?.observe(this) { listModel ->
            updateListDataState(listModel)
        }
    }

    fun observeUiState() {
        getViewModel()?.selectionStateLive?.observe(this) { uiState ->
            onUiDataChanged(uiState)
        }
    }

    /**
     * Jumps the list to each position the ViewModel emits; null positions are ignored.
     */
    private fun observeScrollPosition() {
        getViewModel()?.let { viewModel ->
            viewModel.getScrollPosition()?.observe(this) { position ->
                if (position != null) {
                    mLayoutManager?.scrollToPosition(position)
                }
            }
        }
    }

    /**
     * Each change on the recycle store's internal file URI asks refreshAction for a reload, so a
     * burst of changes causes a single reloadAll. Nothing is scheduled while the list view is
     * null.
     */
    fun registerUriChangeObserver() {
        SimpleUriChangeObserver.observe(this, RecycleStore.RecycleUri.getInternalFileUri()) {
            mRecyclerView?.let { listView ->
                refreshAction.scheduleReload(listView)
            }
        }
    }

    /**
     * Needs a host activity, and is skipped if there is none. The loader follows the ViewModel's
     * loadingState, and the last lambda reports whether any real file exists, returning false when
     * there is no ViewModel.
     */
    private fun initLoadingController() {
        val activity = activity ?: return
        loadingController = LoadingController(activity, this).apply {
            observeLiveData(getViewModel()?.loadingState, null, {
                getViewModel()?.getRealFileSize()?.let { it > 0 } ?: false
            })
        }
    }

    /**
     * Runs from the post in startObserve, after the list view exists, because both the scroll
     * observer and the URI observer use mRecyclerView or mLayoutManager.
     */
    private fun observeSelectionModeLater() {
        observeSelectionMode()
        observeUiState()
        observeScrollPosition()
        initLoadingController()
        registerUriChangeObserver()
    }

    /**
     * Returns what exitSelectMode reports, or false without a ViewModel, so the host handles back
     * when selection mode was not exited.
     */
    override fun pressBack(): Boolean {
        return getViewModel()?.exitSelectMode() ?: false
    }

    fun handleBackPress() {
        getViewModel()?.exitSelectMode()
    }

    /**
     * The sort entry and the count text are always shown or hidden together.
     */
    fun hideOrShowSortEntry(value: Boolean) {
        sortEntryView?.visibility = if (value) View.VISIBLE else View.GONE
        tipsCountView?.visibility = if (value) View.VISIBLE else View.GONE
        FileManagerLog.debug(TAG, "hideOrShowSortEntry isShow:$value")
    }

    fun updateToolbarMenu(toolbar: COUIToolbar) {
        updateEditMenuVisibility(toolbar)
        updateToolbarMenuItems(toolbar, !childDisplay)
    }

    /**
     * The edit item shows only when the current file list is non-empty; a missing state counts as
     * empty.
     */
    fun updateEditMenuVisibility(toolbar: COUIToolbar) {
        toolbar.menu.findItem(R.id.actionbar_edit)?.isVisible =
            getViewModel()?.selectionStateLive?.value?.fileList?.isNotEmpty() == true
    }

    /**
     * The flag is also written into the arguments so onAttach reads the same value after the
     * fragment is re-created. In selection mode the home button becomes a cancel icon. Otherwise
     * it shows only when this is not a child display.
     */
    fun setChildDisplay(sub: Boolean) {
        childDisplay = sub
        arguments?.putBoolean("childdisplay", childDisplay)
        toolbar3?.let {
            updateToolbarMenuItems(it, !childDisplay)
        }
        getBaseVMActivity()?.supportActionBar?.apply {
            val isSel = getViewModel()?.isSelectionMode() == true
            if (isSel){
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(MenuDrawable.coui_menu_ic_cancel)
            } else {
                setDisplayHomeAsUpEnabled(!childDisplay)
            }
        }
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    override fun getPermissionEmptyViewStubId() = R.id.common_permission_empty

    override fun createPermissionEmptyView(group: ViewGroup?) {
        super.createPermissionEmptyView(group)
        super.updatePermissionEmptyMarginTop()
    }

    /**
     * If privacy is unavailable, the item and the tip are hidden and nothing more is done.
     * Otherwise the password check and the stored flags are read on the IO dispatcher, then the
     * main thread applies the result. The menu title is the "privacy" text only when a password is
     * set and recently-deleted verification passed, and the "set privacy" text otherwise.
     * updatePrivacyTip runs last because it reads the isSettingPrivacy value just written.
     */
    fun updatePrivacyMenu(toolbar: COUIToolbar?) {
        if (!PrivacyPasswordSettingCompat.isPrivacyAvailable()) {
            toolbar?.menu?.findItem(R.id.action_privacy)?.isVisible = false
            topTips?.visibility = View.GONE
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            this@RecycleBinNewFragment.isSettingPrivacy = PrivacyPasswordSettingCompat.checkPrivacySettingPassword(getActivity())
            val spSettingPrivacy = getViewModel()?.isPasswordShown()?.not()
            val spPrivacyPasswordTip = getViewModel()?.isPasswordTipShown()
            FileManagerLog.debug(
                TAG,
                "updatePrivacyPasswordMenu spSettingPrivacy:$spSettingPrivacy" + "spPrivacyPasswordTip:$spPrivacyPasswordTip " + "isSettingPrivacy:$isSettingPrivacy"
            )

            withContext(Dispatchers.Main) {
                val privacyMenuItem = toolbar?.menu?.findItem(R.id.action_privacy)
                privacyMenuItem?.title = if (this@RecycleBinNewFragment.isSettingPrivacy
                    && PrivacyPasswordSettingCompat.isRecentlyDeletedPrivacyVerified(MyApplication.getAppContext())
                ) {
                    context?.resources?.getString(
                        StringRes.privacy_button_text
                    )
                } else {
                    context?.resources?.getString(
                        StringRes.set_privacy_button_text
                    )
                }

                updatePermissionEmptyMarginTop()
                // The red-dot value depends on whether the privacy entry has already been marked
                // as shown.
                toolbar?.setRedDot(
                    R.id.action_privacy, if (getViewModel()?.isPasswordShown()?.not() == true) -1 else 0
                )

                updatePrivacyTip()
            }
        }
    }

    /**
     * Every call also starts the privacy refresh coroutine, so each toolbar rebuild re-reads the
     * password state.
     */
    private fun updateToolbarMenuItems(toolbar: COUIToolbar, shouldShow: Boolean) {
        toolbar.menu.findItem(R.id.action_setting)?.isVisible = shouldShow
        updatePrivacyMenu(toolbar)
    }

    override fun getDropTagId(): Int {
        return 1001
    }

    /**
     * Only logs and shows the popup when the host is a BaseVMActivity. The popup anchors to
     * sort_entry_anchor and is keyed by the recycle bin sort record.
     */
    fun showSortPopup() {
        getBaseVMActivity()?.let {
            StatisticsUtils.statisticsEvent(it, "sequence_action")
            sortPopupController.showSortPopup(
                it,
                sortOrder,
                view?.findViewById(ViewIdResIds.sort_entry_anchor),
                SortRecordModeFactory.getRecycleBinKey(),
                object : SortChangeListener {
                    // The sortOrder parameter here shadows the fragment's field. A change updates
                    // the sort entry and reloads everything only when isTrashMode is true.
                    override fun onSortChanged(isTrashMode: Boolean , sortOrder : Int , orderAsc: Boolean) {
                        if (isTrashMode){
                            sortEntryView?.setSortOrder(sortOrder, orderAsc)
                            getViewModel()?.reloadAll()
                        }
                    }

                    override fun onDismiss() {
                        // Closing the popup always resets the entry to the stored default for the
                        // recycle bin key.
                        sortEntryView?.setDefaultOrder(SortRecordModeFactory.getRecycleBinKey())
                    }
                })
        }
    }

    public fun scrollToTop() {
        mRecyclerView?.scrollToTop()
    }

    /**
     * true means navigation is shown and picks recycle_bin_list_bottom_padding; false picks
     * ftp_text_margin_bottom. Without an activity the current padding is kept. The fast scroller's
     * track margin is set to the same value so it stays clear of the bottom.
     */
    fun updateBottomPadding(toolbarAnimation: Boolean) {
        val bottomPadding = activity?.resources?.getDimensionPixelSize(
                if (toolbarAnimation) DimenRes.recycle_bin_list_bottom_padding else R.dimen.ftp_text_margin_bottom
            )
        mRecyclerView?.let { listView ->
            val finalPadding = bottomPadding ?: listView.paddingBottom
            listView.setPadding(
                listView.paddingLeft, listView.paddingTop, listView.paddingRight, finalPadding
            )
            fastScroller?.setTrackMarginBottom(finalPadding)
        }
    }

    /**
     * Builds a menu item carrying the actionbar_sort id so a tap on the sort entry goes through
     * onMenuItemSelected, quick-click guard included.
     */
    private fun onSortClick(view: View) {
        onMenuItemSelected(ActionMenuItem(view.context, 0, R.id.actionbar_sort, 0, 0, ""))
    }

    /**
     * toolbar3 must be found before initToolbar runs. wasEditMode is seeded from the current list
     * model so the first navigation update matches a restored edit state.
     */
    override fun initView(view: View) {
        rootView = view.findViewById(R.id.coordinator_layout)
        appBarLayout = view.findViewById(R.id.appBarLayout)
        toolbar3 = view.findViewById(R.id.toolbar)
        toolbar = toolbar3
        fragmentRecyclerView = view.findViewById(R.id.recycler_view)

        fastScroller = view.findViewById(R.id.fastScroller)
        topTips = view.findViewById(R.id.header_layout)
        tipsCountView = view.findViewById(R.id.header_tips_count_view)
        initToolbar()

        sortEntryView = view.findViewById<SortEntryView>(R.id.sort_entry_view)?.apply {
            setDefaultOrder(SortRecordModeFactory.getRecycleBinKey())
        }
        sortEntryView?.setClickSortListener {
            onSortClick(view)
        }
        updateMargins()
        // true only when the list model is already 2 at view creation.
        wasEditMode = getViewModel()?.selectState?.getListModel()?.value == 2
    }

    /**
     * Configures the toolbar, then makes it the support action bar with a back arrow unless this
     * is a child display. The root view's top padding is replaced with the status bar height so
     * content sits below it.
     */
    private fun initToolbar() {
        toolbar3?.apply {
            title = this@RecycleBinNewFragment.title
            titleMarginStart = 0
            setIsTitleCenterStyle(false)
            inflateMenu(R.menu.recycle_bin_file_list_option)
            updateToolbarMenuItems(this, !this@RecycleBinNewFragment.childDisplay)
            setToolbarMenuListener(this)
        }

        getBaseVMActivity()?.apply {
            setSupportActionBar(toolbar3)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(!this@RecycleBinNewFragment.childDisplay)
                setHomeAsUpIndicator(AppCompatDrawable.coui_back_arrow)
            }
            StatusBarUtils.setStatusBarTextStyle(this)
        }

        rootView?.apply {
            setPadding(
                paddingLeft, com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(context), paddingRight, paddingBottom
            )
        }
    }

    /** Toolbar menu taps go through [onMenuItemSelected], like the options menu's. */
    private fun setToolbarMenuListener(toolbar: COUIToolbar) {
        toolbar.setOnMenuItemClickListener { onMenuItemSelected(it) }
    }

    /**
     * The adapter is built only when the host is a BaseVMActivity. The arguments are read here so
     * that childDisplay and the title are ready before initView sets up the toolbar.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        getBaseVMActivity()?.let {
            mAdapter = RecycleBinAdapter(
                it, this.lifecycle
            ).apply {
                setHasStableIds(true)
            }
        }

        arguments?.apply {
            childDisplay = getBoolean("childdisplay", false)
            loadData = getBoolean("loaddata", false)
            title = IntentUtils.getTitle(context, this)
        }
    }

    override fun getLayoutResId(): Int = R.layout.recycle_bin_new_fragment


    /**
     * Attaches the layout manager, item animator (change animations off), adapter and item
     * decoration to the list. The padding fix is posted so it runs after the first layout.
     */
    override fun initData(savedInstanceState: Bundle?) {
        mRecyclerView?.let { listView ->
            mLayoutManager = LinearLayoutManager(context)
            listView.apply {
                setNestedScrollingEnabled(true)
                setLayoutManager(mLayoutManager)
                itemAnimator = FileItemAnimator().apply {
                    supportsChangeAnimations = false
                }
                mAdapter?.let { recycleAdapter ->
                    adapter = recycleAdapter
                    recycleAdapter.bindLayoutManager(mLayoutManager)
                }
                setForceDarkAllowed(false)

                addItemDecoration(RecycleBinItemDecoration(mAdapter, context))
            }
        }

        rootView?.post { adjustListPadding() }

        if (loadData) {
            onResumeLoadData()
        }
        // The count starts at 0 until data arrives, except while the permission empty view is
        // shown.
        if (!isShowPermissionEmptyView) {
            sortEntryView?.setCountText(0)
        }
        // Tapping to share from this list only shows a toast saying deleted files can't be shared.
        TouchShareSupplier.attachSupplier(this, object : TouchShareNotSupportSupplier(1001) {
            override fun showNotSupportedTip() {
                ToastUtils.showToast(StringRes.share_not_support_deleted_file_toast)
            }
        })

        (getActivity() as? RecycleBinActivity)?.also { recycleBinActivity ->
            val navController = recycleBinActivity.getNormalNavigation() ?: return@also
            // In a RecycleBinActivity, `also` yields the activity even after return@also, so the
            // elvis branch below runs only when the host is not a RecycleBinActivity. The listener
            // only sets the navigation's visibility once its hide animation ends.
            navController.setListener(NavigationAnimationListener(navController))
        } ?: (getActivity() as? NavigationInterfaceForMain)?.resetNavigation()
    }

    /**
     * Dragging never starts from this list.
     */
    override fun onDragStart(e: MotionEvent): Boolean = false

    /**
     * Requires a BaseVMActivity host and a list view. Observers are registered in a post on the
     * list view, not right away.
     */
    override fun startObserve() {
        getBaseVMActivity()?.let {
            mRecyclerView?.let {
                it.post { observeSelectionModeLater() }
            }
        }
    }

    /**
     * Checks the permission state and starts loading through this fragment's loader controller
     * before handling the one-time toolbar reset flag.
     */
    public override fun onResumeLoadData() {
        if (!isAdded) return
        checkShowPermissionEmpty()

        getViewModel()?.startLoad(LoaderControllerViewModel.get(this))
        val localArguments = arguments ?: return

        if (localArguments.getBoolean(KEY_RESET_TOOLBAR, false)) {
            getBaseVMActivity()?.let {
                it.setSupportActionBar(this.toolbar3)
                it.supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(!childDisplay)
                    setHomeAsUpIndicator(AppCompatDrawable.coui_back_arrow)
                }
            }
            localArguments.putBoolean(KEY_RESET_TOOLBAR, false)
        }
    }

    /**
     * Rebuilds the adapter and empty view for the new configuration. A missing or non-empty list
     * shows the sort entry; only a known-empty list shows the empty view. For example, a null
     * state makes `isEmpty() != true` true, so the sort entry is shown. Any open sort popup is
     * dismissed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mAdapter?.refreshOnConfigChange()
        if (getBaseVMActivity() != null) {
            fileEmptyController.refreshEmptyView()
            val uiState = getViewModel()?.selectionStateLive?.value
            if (uiState?.fileList?.isEmpty() != true) {
                hideOrShowSortEntry(true)
            } else {
                showEmptyView()
            }
        }
        sortPopupController.dismissPopup()
        fileOperatorController?.onConfigurationChanged(newConfig)
    }

    /**
     * Inflates into the given menu, but the visibility update is applied to toolbar3's menu, not
     * to that one.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.recycle_bin_file_list_option, menu)
        toolbar3?.let {
            updateToolbarMenuItems(it, !childDisplay)
        }
    }

    /**
     * The selection key is looked up in keyMap to find the file. Items that cannot be clicked give
     * a null key and open nothing. The event is always reported as consumed.
     */
    override fun onItemClick(
        item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent
    ): Boolean {
        val details = if (item.canLongPressOrClick()) item else null
        val position = details?.selectionKey
        val fileEntity =
            position?.let { (getViewModel()?.selectionStateLive?.value)?.keyMap?.get(it) }
        if (fileEntity != null) {
            getBaseVMActivity()?.let {
                fileOperatorController?.onFileClick(
                    it, fileEntity, e
                )
            }
        }
        FileManagerLog.warnWithTag(TAG, "onItemClick ${item.selectionKey}")
        return true
    }

    override fun onPause() {
        super.onPause()
        showEmpty = false
    }

    override fun onResume() {
        super.onResume()
        // Password settings are reloaded on each resume before the tip is redrawn.
        getViewModel()?.loadPasswordSettings()
        if (!isShowPermissionEmptyView) {
            updatePrivacyTip()
        }
        FileManagerLog.debug(TAG, "onResume hasShowEmpty:$showEmpty")

        if (showEmpty) return

        // A null state or list counts as not empty, so nothing is shown until data is known.
        val isTempEmpty = getViewModel()?.selectionStateLive?.value?.fileList?.let {
            it.size == 0
        } ?: false

        FileManagerLog.debug(TAG, "onResume tempEmpty:$isTempEmpty")
        if (isTempEmpty) {
            loadingController?.dismiss(true)
            showEmptyView()
        }
    }

    /**
     * showEmpty is set only when both the activity and the root view exist. The title, the
     * retention-time summary and hiding the sort entry apply in every case.
     */
    private fun showEmptyView() {
        getBaseVMActivity()?.let {
            rootView?.let { rootView ->
                fileEmptyController.showFileEmptyView(
                    it, rootView
                )
                showEmpty = true
                StatusBarUtils.adaptNavigationBarColor(it)
            }
        }

        fileEmptyController.setFileEmptyTitle(StringRes.empty_file)
        fileEmptyController.setEmptySummary(
            0, MyApplication.getAppContext().getString(StringRes.recycle_file_retain_time_tips)
        )
        hideOrShowSortEntry(false)
        FileManagerLog.debug(TAG, "showEmptyView")
    }

    /**
     * An empty list cancels any running file action and shows the empty view first, whatever the
     * mode. The count uses getRealFileSize, not fileList.size. Outside list model 2 the empty view
     * is toggled, the toolbar menu is refreshed and the adapter gets the keyword and data. In
     * model 2 only the selection title and the data are updated. The adapter is fed only when
     * fileList is an ArrayList.
     */
    fun onUiDataChanged(uiState: FileListState) {
        FileManagerLog.debug(
            TAG,
            "setUIDataChangeObserve mUiState =" + uiState.fileList.size + "," + uiState.selectedList.size +
                    "," + uiState.keyWord + "," + uiState.stateModel
        )
        if (uiState.fileList.isEmpty()) {
            fileOperatorController?.cancelCurrentAction()
            hideOrShowSortEntry(false)
            showEmptyView()
        }
        updateToolbarForNavigation()
        val realFileSize = getViewModel()?.getRealFileSize() ?: 0
        sortEntryView?.setCountText(realFileSize)
        if (uiState.stateModel.getListModel().value != 2) {
            if (uiState.fileList.isEmpty()) {
                showEmptyView()
            } else {
                fileEmptyController.hideFileEmptyView()
                hideOrShowSortEntry(true)
            }
            getBaseVMActivity()?.let {
                StatusBarUtils.adaptNavigationBarColor(it)
            }
            toolbar3?.let {
                updateToolbarMenu(it)
            }
            (uiState.fileList as? ArrayList<FileEntity>)?.let { list ->
                mAdapter?.let {
                    it.setExtraInfo(uiState.keyWord)
                    it.setData(list, uiState.selectedList, realFileSize)
                }
            }
        } else {
            toolbar3?.let {
                updateSelectionToolbar(it)
            }
            (uiState.fileList as? ArrayList<FileEntity>)?.let { list ->
                mAdapter?.setData(list, uiState.selectedList, realFileSize)
            }
        }
    }

    /**
     * The password entry is marked as shown before the menu refresh, so that refresh computes its
     * red dot from the new flag.
     */
    fun onPrivacyActionClick() {
        FileManagerLog.debug(TAG, "action_privacy click")
        getViewModel()?.setPasswordShown()
        updatePrivacyMenu(toolbar3)
        showPrivacyPasswordDialog()
    }

    /**
     * A fast double tap is ignored. With a password already set, it opens the privacy settings.
     * Otherwise it shows a bottom list dialog of password types that an outside tap does not
     * close, and keeps the dialog in privacyDialogInstance.
     */
    fun showPrivacyPasswordDialog() {
        if (CommonUtils.isFastDoubleClick()) {
            FileManagerLog.debug(TAG, "click too fast")
            return
        }
        getBaseVMActivity()?.let { activity ->
            if (isSettingPrivacy) {
                PrivacyPasswordSettingCompat.jumpPrivacySettingPrivacy(activity)
            } else {
                val builder = AlertDialogBuilder(activity, DialogStyle.COUIAlertDialog_List_Bottom)
                privacyDialog = builder
                builder.setTitle(StringRes.privacy_password_choice_title)
                builder.setListItems(ArrayRes.privacy_password_dialog_multi_options) { dialog, which ->
                    onPrivacyChoiceClick(activity, dialog, which)
                }
                builder.setNegativeButton(StringRes.dialog_cancel) { dialog, which ->
                    onDialogCancelClick(dialog, which)
                }
                builder.setCancelableOutside(false)
                privacyDialog = builder
                privacyDialogInstance = builder.show()
            }
        }
    }

    /**
     * With no password set, the banner shows only when the tip has not yet been marked shown; a
     * missing ViewModel hides it. "Set" opens the password dialog, while "ignore" records the tip
     * as shown and hides it.
     */
    fun updatePrivacyTip() {
        if (!isSettingPrivacy) {
            topTips?.visibility =
                if (getViewModel()?.isPasswordTipShown() == false) View.VISIBLE else View.GONE
            topTips?.let {
                val params = it.layoutParams as LinearLayout.LayoutParams
                params.width = LinearLayout.LayoutParams.MATCH_PARENT
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                it.layoutParams = params
            }
            topTips?.apply {
                setTipsText(resources.getString(StringRes.privacy_password_tip))
                setStartIcon(ContextCompat.getDrawable(context, DrawableRes.privacy_psd_header_lock))
                setPositiveButton(resources.getString(StringRes.set_button_text))
                setNegativeButton(resources.getString(StringRes.questionnaire_ignore_btn))
                setPositiveButtonListener {
                    showPrivacyPasswordDialog()
                }
                setNegativeButtonListener {
                    getViewModel()?.setPasswordTipShown()
                    topTips?.visibility = View.GONE
                }
            }
        } else {
            topTips?.visibility = View.GONE
        }
    }

    /**
     * In a RecycleBinActivity, list model 2 shows navigation type 2, a non-empty list shows type
     * 1, and anything else hides it. In a main host the NavigationType calls go through the
     * wasEditMode toggle. The bottom padding then follows whether navigation is on. For example, a
     * non-empty list outside edit mode uses recycle_bin_list_bottom_padding.
     */
    fun updateToolbarForNavigation() {
        var showNavigation = false
        val recycleBinActivity = getActivity() as? RecycleBinActivity
        if (recycleBinActivity != null) {
            if (getViewModel()?.selectState?.getListModel()?.value == 2) {
                recycleBinActivity.showNavigation(2)
                showNavigation = true
            } else if (getViewModel()?.selectionStateLive?.value?.fileList?.isNotEmpty() == true) {
                recycleBinActivity.showNavigation(1)
                showNavigation = true
            } else {
                recycleBinActivity.hideNavigation()
            }
        } else {
            (getActivity() as? NavigationInterfaceForMain)?.let { mainNavigation ->
                if (getViewModel()?.selectState?.getListModel()?.value == 2) {
                    if (wasEditMode) {
                        mainNavigation.showNavigation(NavigationType.RECYCLE_EDIT, false)
                        wasEditMode = false
                    }
                    showNavigation = true
                } else if (getViewModel()?.selectionStateLive?.value?.fileList?.isNotEmpty() == true) {
                    if (!wasEditMode) {
                        mainNavigation.showNavigation(NavigationType.RECYCLE_NORMAL, true)
                        wasEditMode = true
                    }
                    showNavigation = true
                } else {
                    mainNavigation.hideNavigation()
                }
            }
        }
        updateBottomPadding(showNavigation)
    }

    /**
     * Passes the drawer width (0 without a side bar) and 1 or 2 for open or closed to
     * FileImageVHUtils, then reapplies the margins. Always returns false.
     */
    fun onSideNavigationClicked(isOpen: Boolean): Boolean {
        getBaseVMActivity()?.let { activity ->
            val navigationBar = activity.sideNavigationBar
            FileImageVHUtils.updateListMargin(
                activity,
                navigationBar?.drawerViewWidth ?: 0,
                if (isOpen) 1 else 2
            )
            updateMargins()
        }
        return false
    }

    /**
     * Within the quick-click window it returns false, so the item counts as unhandled. Unknown ids
     * also return false; every other listed id returns true.
     */
    fun onMenuItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isQuickClick(101)) {
            return false
        }

        when (item.itemId) {
            android.R.id.home -> activity?.onBackPressed()

            R.id.actionbar_search -> {
                val controller = Injector.injectFactory<GlobalSearchController>()
                controller?.startSearch(activity, 1001)
                StatisticsUtils.statisticsPageExposure(activity, "", "search", "recycleBin")
            }

            // List model 2 is the edit mode that updateListDataState and onUiDataChanged test for.
            R.id.actionbar_edit -> getViewModel()?.setSelectionMode(2)
            R.id.actionbar_sort -> { showSortPopup() }
            R.id.action_setting -> {
                val controller = Injector.injectFactory<ToolbarLayoutListener>()
                controller?.onActivityDetached(activity)
                StatisticsUtils.statisticsPageExposure(activity, "", "setting", "recycleBin")
            }

            R.id.action_privacy -> onPrivacyActionClick()
            R.id.action_select_all -> {
                getViewModel()?.updateSelection(mAdapter)
            }
            // Cancel drops back to list model 1 only when currently in model 2.
            ViewIdResIds.action_select_cancel -> {
                val isSelectMode =
                    getViewModel()?.selectState?.getListModel()?.value == 2
                if (isSelectMode) {
                    getViewModel()?.setSelectionMode(1)
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * Passes the tap to the file operator controller, but returns false even when it is handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (CommonUtils.isQuickClick(101)) {
            return false
        }
        activity?.let {
            fileOperatorController?.onMenuItemClick(it, item)
        }
        return false
    }

    /**
     * When already in model 2, it sets model 2 again so observers rebuild the edit UI for the new
     * configuration. Screen-size events reapply the margins.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        val viewModel = getViewModel()
        if (viewModel?.selectState?.getListModel()?.value == 2) {
            viewModel.setSelectionMode(2)
        }
        configList.forEach {
            when (it) {
                is ScreenSizeEvent -> {
                    updateMargins()
                }
            }
        }
    }

    /**
     * When initState is false, it only tags the toolbar for animation and returns. A null
     * initState goes on. Model 2 turns on adapter checkboxes, animates to the edit toolbar and
     * updates navigation. Any other model leaves selection, animates back only if the toolbar was
     * tagged, re-tags it and reloads all.
     */
    fun updateListDataState(listModel: Int) {
        val dataChange =
            getViewModel()?.selectState?.initState
        if (dataChange == false) {
            toolbar3?.setTag(
                ViewIdResIds.toolbar_animation_id, true
            )
            return
        }

        FileManagerLog.debug(TAG, "addListDataChangeObserve listModel=$listModel")

        if (listModel == 2) {
            mAdapter?.apply {
                setSelectionMode(true)
                setCheckBoxAnimation(true)
            }
            toolbar3?.let { toolbar ->
                changeActionModeAnim(toolbar, {
                    setupEditToolbarLater(toolbar)
                })
                toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
            }
            updateToolbarForNavigation()
            (activity as? NavigationInterface)?.let { navInterface ->
                getViewModel()?.updateNavigation(navInterface)
            }

        } else {
            mAdapter?.apply {
                setSelectionMode(false)
                setCheckBoxAnimation(false)
            }
            toolbar3?.let {
                val isAnimation = it.getTag(ViewIdResIds.toolbar_animation_id) == true
                changeActionModeAnim(it, { setupNormalToolbarLater(it) }, isAnimation)
                it.setTag(ViewIdResIds.toolbar_animation_id, true)
            }
            getViewModel()?.reloadAll()
        }
    }

    /**
     * Sets the controller's navigation visibility after its hide animation finishes.
     */
    private class NavigationAnimationListener(
        private val controller: NavigationController
    ) : NavigationListener {
        override fun onHideAnimationEnd() {
            super.onHideAnimationEnd()
            FileManagerLog.debug(TAG, "getNormalNavController onHideAnimationEnd")
            controller.setNavigationVisibility(4)
        }
    }

    // Collapses reload requests that arrive within 500 ms into a single reload.
    private inner class RefreshRunnable : Runnable {
        /**
         * Set before posting and cleared only after reloadAll runs. Requests arriving in between
         * are dropped; for example, changes at 0, 100 and 300 ms give one reload at about 500 ms.
         */
        @Volatile
        private var pending = false

        fun scheduleReload(view: View) {
            if (pending) {
                return
            }
            pending = true
            FileManagerLog.debug(TAG, "recycleBinRefreshAction: post reload")
            view.postDelayed(this, 500L)
        }

        override fun run() {
            FileManagerLog.debug(TAG, "recycleBinRefreshAction: execute reload")
            getViewModel()?.reloadAll()
            pending = false
        }
    }
}
