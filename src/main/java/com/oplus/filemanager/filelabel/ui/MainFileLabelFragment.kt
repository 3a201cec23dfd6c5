/*
 * Shows the labels of the file manager's main screen as a grid of cards. The screen also has a
 * collapsing app bar, a pull-to-refresh bounce layout, an add-label floating button, an empty view
 * and a permission view. An activity-scoped MainLabelViewMode owns the label list and the
 * selection mode: the list model is 1 while browsing and 2 while editing, and the fragment
 * observes it together with uiState. It swaps the toolbar menus, titles and button to match, and
 * pushes the list into LabelController. The lifecycle runs in this order: onAttach reads the
 * arguments, initView finds the views, initData wires the view model and grid, and startObserve
 * registers the observers after a post. The top-level uiStateObserver extension works only through
 * the internal accessors. It keeps the refresh state, title, tips, adapter and parent pane in step
 * with each new state.
 */
package com.oplus.filemanager.filelabel.ui

import dialog.AlertDialogBuilder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gesture.touch.BounceCallback
import gesture.touch.SwipeDetector
import bounce.DefaultBounceHandler
import service.CloudDriveService
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.PluralsRes
import com.velvatra.common.StringRes
import com.velvatra.common.R as CommonR
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.LoadingController
import navigation.NavigationInterfaceForMain
import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.common.helper.uiconfig.UIConfigMonitor

import com.velvatra.common.utils.DeleteSoundUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.VibratorUtil
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsHelper
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.FeedbackFloatingButton
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.velvatra.fileoperate.base.BaseFileNameDialog
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.COUICollapsableAppBarLayout
import com.google.android.material.appbar.COUICollapsingToolbarLayout
import app.activity.ActivityCallbacks
import com.oplus.filemanager.filelabel.dialog.LabelNameDialog
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.view.SearchEntryView
import com.oplus.filemanager.parentchild.ui.MainLabelCombinationFragment
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.recent.view.MainRecentEmptyLayout
import com.oplus.filemanager.category.globalsearch.view.refresh.BounceLayout
import decoration.FileBrowserSettings
import app.filelist.ListItemHolder
import app.compat.FeatureCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import label.LabelDialogBean
import labelitem.LabelItemView
import labellist.LabelController
import labelres.LabelDimens
import labelres.LabelIds
import labelres.LabelLayouts
import labelres.LabelMenus
import labelres.LabelStyles
import labeltips.LabelTipsHelper
import labeltips.LabelTipsView
import com.coui.appcompat.poplist.PopupListItem
import com.coui.appcompat.poplist.COUIPopupListWindow
import refreshheader.DefaultHeader
import app.toolbar.ToolbarLayoutListener
import res.StyleRes
import app.screen.fold.ConfigEvent
import app.screen.fold.ScreenSizeEvent
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import app.helper.getAnimationStyle
import app.helper.DisplayUtils
import kotlin.math.abs

class MainFileLabelFragment : BaseMainFragment() {
    private var labelTipsView: LabelTipsView? = null
    private var deleteDialog: AlertDialog? = null
    private var bounceLayout: BounceLayout? = null
    private var refreshHeader: DefaultHeader? = null
    private var searchView: SearchEntryView? = null
    private var layoutManager: GridLayoutManager? = null
    private var morePopupMenu: COUIPopupListWindow? = null
    /**
     * Created on first use, so the activity is already attached. It starts from
     * getSpanCount(activity, 2, 12); initData and updateSpanCount then overwrite its span count so
     * it matches the layout manager.
     */
    val itemDecoration by lazy {
        ListItemHolder().apply { setSpanCount(FileBrowserSettings.getSpanCount(activity, 2, 12)) }
    }

    /**
     * Taken from the activity's ViewModelProvider in initData, so every fragment of the same
     * activity that asks for MainLabelViewMode shares this instance and its LiveData.
     */
    private var viewMode: MainLabelViewMode? = null
    private var labelAdapter: LabelController? = null
    private var loadingController: LoadingController? = null

    private var recyclerView: RecyclerView? = null
    private var collapsingToolbar: COUICollapsingToolbarLayout? = null

    /**
     * appBarCollapsed is only ever set to false here, when the offset ratio reaches 1.
     * appBarOffsetRatio caches the last ratio so that repeated offset callbacks with the same
     * value do nothing.
     */
    private var appBarCollapsed = false
    private var appBarOffsetRatio = 0f

    private var emptyLayout: MainRecentEmptyLayout? = null

    /**
     * Read from the "loaddata" argument in onAttach; when true, initData immediately runs
     * onResumeLoadData.
     */
    private var loadDataOnResume: Boolean = false
    /**
     * True from the moment a pull starts a refresh until the next uiState arrives;
     * onUiStateChanged clears it and finishes the bounce animation.
     */
    internal var pullRefreshing = false

    /**
     * True when the list is shown as a pane beside the label detail. It decides where label clicks
     * go, the list's top padding and side margins, and whether uiStateObserver notifies the
     * parent.
     */
    private var childDisplay: Boolean = false

    private var addLabelFab: FeedbackFloatingButton? = null
    private var addLabelFabContainer: LinearLayout? = null
    private var labelNameDialog: LabelNameDialog? = null

    /**
     * Only read and written through isDragBlocked and setDragBlocked.
     */
    private var dragBlocked = false
    /**
     * True only while runInAction is executing its block, so isRunningAction reports a navigation
     * update in progress.
     */
    private var runningAction = false
    /**
     * Set when a rename is confirmed in the name dialog. uiStateObserver reads it to re-send the
     * renamed label to the parent, then clears it.
     */
    private var renameMode = false

    /**
     * Mirrors the last call to updateEmptyViewVisible; updateEmptyMargin does nothing while it is
     * false.
     */
    private var emptyViewVisible = false

    companion object {
        private const val TAG = "MainFileLabelFragment"
        private const val LOAD_DATA_ON_RESUME = "loaddata"
        private const val INTENT_CHILD_DISPLAY = "childdisplay"
        private const val FROM_LABEL_CARD_SHOW_RENAME_LABEL_DIALOG = "from_label_card_show_rename_label_dialog"
    }

    /**
     * Built on the first onSelectPathReturn and tied to this fragment's lifecycle. The operation
     * listener is given the same DragDropSelectionViewModel instance as the controller.
     */
    private val fileOperateController by lazy {
        val keepRenderPool = DragDropSelectionViewModel()
        NormalFileOperateController(lifecycle, 1, keepRenderPool, 9).apply {
            setOperationListener(FileOperatorListener(keepRenderPool))
        }
    }

    /**
     * Shared by the normal label menu and the edit-mode menu (initEditToolbar installs it as
     * well); every item is reported as handled.
     */
    private val menuItemListener = object : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                LabelIds.actionbar_label_edit -> {
                    // Without permission the edit action only asks the activity to check
                    // permissions and stays in browse mode.
                    if (!isPermissionGranted()) {
                        baseVMActivity?.checkPermission()
                        return true
                    }
                    StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "recent_menu_edit_clicked")
                    // Selection mode 2 (editing) is entered through the delay helper 50 ms after
                    // the click, not synchronously.
                    delay(50L) {
                        viewMode?.setSelectionMode(2)
                    }
                }

                LabelIds.action_setting -> {
                    StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "action_setting")
                    OptimizeStatisticsUtil.reportPageSetting("label")
                    Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(baseVMActivity)
                }

                LabelIds.actionbar_owork -> {
                    (activity as? MainActivity)?.openOWork()
                }

                LabelIds.action_select_all -> {
                    viewMode?.selectAll()
                }

                // Cancel returns the list model to 1, the browse mode that onSelectionModeChanged
                // maps back to the label toolbar.
                ViewIdResIds.action_select_cancel -> {
                    viewMode?.setSelectionMode(1)
                }
            }
            return true
        }
    }

    private val labelClickListener = object : LabelItemView.OnLabelClickListener {
        override fun onItemClick(view: View, data: LabelEntityWrapper) {
            // Clicks are ignored while the bounce layout is refreshing or loading more.
            if (isRefreshing()) {
                return
            }
            LabelTipsHelper.hideTips(labelTipsView)
            // Item types 0, 1, 3 and 4, clicked in browse mode, open the label. Any other type, or
            // any click in edit mode, goes to the view model's onLabelFileClick and records the
            // label's view time off the main thread.
            if ((data.itemType == 0 ||
                    data.itemType == 1 ||
                    data.itemType == 3 ||
                    data.itemType == 4) &&
                viewMode?.getSelectionState()?.getListModel()?.value == 1
            ) {
                val activity = baseVMActivity ?: return
                StatisticsHelper.labelClick(data, "label")
                // On devices that are neither tablet nor fold, the label opens in its own sub-list
                // activity and the in-page selection is left untouched.
                if (FeatureCompat.isNotTabletOrFold()) {
                    Injector.injectFactory<ActivityCallbacks>()?.startSubLabelListActivity(activity, data.labelEntity.id, data.labelEntity.name, false, false, 5000000)
                    return
                }
                viewMode?.setLabelId(data.labelEntity.id)
                labelAdapter?.setSelectedLabelId(data.labelEntity.id)
                // In the side-by-side pane the parent switches to its detail layout and receives
                // the label's name and id; otherwise the parent only shows the label file list.
                if (childDisplay) {
                    (parentFragment as? MainLabelCombinationFragment)?.switchToDetailLayout()
                    notifyParentLabel(data.labelEntity.name, data.labelEntity.id)
                } else {
                    (parentFragment as? MainLabelCombinationFragment)?.showLabelFileList()
                }
            } else {
                viewMode?.onLabelFileClick(baseVMActivity, data)
                viewMode?.viewModelScope?.launch(Dispatchers.Default) {
                    FileLabelDbHelper.updateLabelViewTime(data.labelEntity.id)
                }
            }
        }

        // Long clicks are ignored while refreshing, as for taps; otherwise the view model handles
        // the selection.
        override fun onItemLongClick(view: View?, data: LabelEntityWrapper) {
            if (isRefreshing()) return
            viewMode?.onLabelLongClick(data)
        }
    }

    /**
     * These internal accessors and wrappers give the uiStateObserver extension and the top-level
     * helpers at the end of the file a way to reach private state, which an extension function
     * cannot touch directly.
     */
    internal fun getViewModeOf(): MainLabelViewMode? = viewMode

    internal fun isChildDisplayOf(): Boolean = childDisplay

    internal fun getLabelAdapter(): LabelController? = labelAdapter

    internal fun isRenameModeOf(): Boolean = renameMode

    internal fun setRenameModeStatic(rename: Boolean) {
        renameMode = rename
    }

    internal fun getCollapsingToolbarOf(): COUICollapsingToolbarLayout? = collapsingToolbar

    internal fun getSearchViewOf(): SearchEntryView? = searchView

    internal fun getBounceLayout(): BounceLayout? = bounceLayout

    internal fun notifyParentLabelStatic(name: String?, labelId: Long) = notifyParentLabel(name, labelId)

    internal fun applyLabelToolbarStatic() = applyLabelToolbar()

    internal fun applyTitleStatic(title: String?) = setLabelTitle(title)

    /** The selection title of the page whose collapsing bar [layout] holds the toolbar. */
    internal fun buildSelectionTitleStatic(layout: COUICollapsingToolbarLayout): String =
        toolbar?.let { getSelectionTitle(it) } ?: ""

    /**
     * The value is written into the arguments as well, so onAttach reads it back when the fragment
     * is attached again. When there are no arguments, only the field changes.
     */
    fun setChildDisplay(childDisplay: Boolean) {
        this.childDisplay = childDisplay
        arguments?.putBoolean(INTENT_CHILD_DISPLAY, this.childDisplay)
    }

    /**
     * The host must be a BaseVMActivity, otherwise the cast throws. Without arguments both flags
     * keep their false defaults.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            setBaseActivity(it as BaseVMActivity)
            val bundle = arguments ?: return
            loadDataOnResume = bundle.getBoolean(LOAD_DATA_ON_RESUME, false)
            childDisplay = bundle.getBoolean(INTENT_CHILD_DISPLAY, false)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // baseVMActivity must already be set by onAttach; the assertion throws otherwise.
        viewMode = ViewModelProvider(baseVMActivity!!)[MainLabelViewMode::class.java]
        // The list usually has no width yet at this point, so listSpanCount falls back to the
        // window's width in dp.
        val spanCount = listSpanCount()
        viewMode?.let {
            it.setShowFilesCount(spanCount)
            if (PermissionUtils.hasStoragePermission(MyApplication.appContext)) {
                it.refreshUi()
            }
        }
        // Signal 20 shows the "can not save" toast once, then resets the value to 0 so that the
        // stored 20 does not raise the toast again for a later observer.
        viewMode?.getMEndEditSignal()?.observe(this) {
            if (it == 20) {
                ToastUtils.show(StringRes.phone_storage_can_not_save)
                viewMode?.getMEndEditSignal()?.value = 0
            }
        }
        val activity = baseVMActivity!!
        labelAdapter = LabelController(activity).apply {
            setOnLabelClickListener(labelClickListener)
            setHasStableIds(true)
        }
        layoutManager = GridLayoutManager(context, spanCount)
        // Header view types take a whole row, label items take one cell
        layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (labelAdapter?.getItemViewType(position)) {
                    // With a span count of 4, a view of type 0, 1 or 4 takes all 4 cells and every
                    // other type takes 1, so four label cards share a row under a full-width
                    // header.
                    0, 1, 4 -> layoutManager!!.spanCount
                    else -> 1
                }
            }
        }
        recyclerView?.let {
            it.layoutManager = layoutManager
            it.adapter = labelAdapter
            itemDecoration.setSpanCount(spanCount)
            it.addItemDecoration(itemDecoration)
            // The columns follow the list's own width (a pane of the window on a wide screen),
            // known once the list is laid out.
            it.addOnLayoutChangeListener { list, left, _, right, _, oldLeft, _, oldRight, _ ->
                if (right - left != oldRight - oldLeft) list.post { applyListSpanCount() }
            }

            if (childDisplay) {
                // Posted so the padding change runs after the toolbar's pending layout.
                toolbar?.post { adjustRecyclerViewPaddingTop(it) }
                toolbar?.title = MyApplication.appContext.getString(StringRes.label)
            }
            updateRecyclerMargin()
        }

        if (loadDataOnResume) {
            onResumeLoadData()
        }

        // Runs after the grid is wired so that initLabelTipsView can attach the tips view to the
        // list.
        loadLabelCount()
    }

    /**
     * Clears only the top padding, keeps the side paddings, and gives a zero bottom padding the
     * ftp_text_margin_bottom size. It does nothing once the fragment is no longer added.
     */
    private fun adjustRecyclerViewPaddingTop(it: RecyclerView) {
        if (isAdded) {
            val paddingBottom = if (it.paddingBottom == 0) {
                MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom)
            } else {
                it.paddingBottom
            }
            it.setPadding(it.paddingLeft, 0, it.paddingRight, paddingBottom)
        }
    }

    override fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    override fun createPermissionEmptyView(viewStub: ViewGroup?) {
        super.createPermissionEmptyView(viewStub)
        // The permission view is positioned under the app bar as soon as it exists.
        updatePermissionEmptyMarginTop()
    }

    override fun getViewModel(): ViewModel? {
        return viewMode
    }

    override fun getPermissionEmptyViewStubId(): Int {
        return LabelIds.common_permission_empty
    }

    /**
     * initFloatingButton, initToolbar and initBounceLayout all rely on the views found above, so
     * the lookups must come first.
     */
    override fun initView(view: View) {
        rootView = view.findViewById(LabelIds.coordinator_layout_main_parent_label)
        collapsingToolbar = view.findViewById(LabelIds.collapsingToolbarLayout)
        collapsingToolbar?.setIsTitleCenterStyle(false)
        appBarLayout = view.findViewById(LabelIds.appBarLayout)
        (appBarLayout as? COUICollapsableAppBarLayout)?.enableAutoExpand(false)
        (appBarLayout as? COUICollapsableAppBarLayout)?.setHasDivider(false)
        toolbar = view.findViewById(LabelIds.toolbar)
        recyclerView = view.findViewById(LabelIds.label_recycle_view)
        bounceLayout = view.findViewById(LabelIds.label_bl)
        addLabelFab = view.findViewById(LabelIds.add_label_fab)
        addLabelFabContainer = view.findViewById(LabelIds.add_label_fab_container)
        searchView = view.findViewById(LabelIds.searchView)
        searchView?.bindShrinkListener(appBarLayout)
        initFloatingButton()
        initToolbar()
        initBounceLayout()
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // A rapid repeat click is dropped and reported as not handled. Every other path also
        // returns false after running its action.
        if (CommonUtils.isQuickClick(101)) {
            return false
        }

        when (item.itemId) {
            ViewIdResIds.navigation_send -> {
                sendLabelFiles()
            }

            ViewIdResIds.navigation_pin -> {
                viewMode?.doPinLabel()
            }

            ViewIdResIds.navigation_rename -> {
                showRenameDialog(this)
            }

            ViewIdResIds.navigation_delete_label -> {
                showDeleteLabelDialog(baseVMActivity)
            }

            ViewIdResIds.navigation_upload_cloud -> {
                uploadToCloud()
            }

            ViewIdResIds.navigation_label_more -> {
                showMoreMenu()
            }
        }
        return false
    }

    /**
     * Dropping emptyLayout makes initEmptyView inflate the stub again in the next view hierarchy
     * rather than keep a view from the destroyed one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.e(TAG, "onDestroyView")
        morePopupMenu?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        emptyLayout = null
        // remove permission empty view
        permissionEmptyView = null
        val activity = baseVMActivity ?: return
        LabelTipsHelper.getTipsView(activity).release()
    }

    /**
     * Records delete operation "5", deletes the selected labels through the view model, plays the
     * delete sound, vibrates if enabled, and returns to browse mode 1.
     */
    private fun onDeleteLabelConfirmed(self: MainFileLabelFragment, dialog: DialogInterface, which: Int) {
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "label_file_select_operation",
            mapOf("label_operation" to "5")
        )
        self.viewMode?.doDeleteSelectedLabels()
        DeleteSoundUtil.onSoundRequested()
        VibratorUtil.vibrateIfEnabled()
        self.viewMode?.setSelectionMode(1)
    }

    override fun refreshContent() {
    }

    /**
     * While in selection mode the toolbar holds the edit menu, so the base menu update is skipped.
     */
    override fun updateOworkMenuItem() {
        if (viewMode?.isSelectionMode() == true) return
        super.updateOworkMenuItem()
    }

    fun updateToolbarMenu() = updateOworkMenuItem()

    /**
     * The button appears only with the all-files permission, and its container then gets its
     * bottom padding recomputed.
     */
    fun showFloatingButton() {
        if (PermissionUtils.hasAllFilesPermission()) {
            addLabelFab?.visibility = View.VISIBLE
            addLabelFab?.show()
            updateFabContainer()
        }
    }

    fun hideFloatingButton() {
        addLabelFab?.hide()
    }

    fun updateStatusBar() {
        val activity = baseVMActivity ?: return
        StatusBarUtils.setStatusBarTextStyle(activity)
    }

    /**
     * Either storage permission or all-files permission is enough to hide the permission view,
     * reload the labels and count them; with neither, only the permission view is shown.
     */
    override fun onResumeLoadData() {
        if (PermissionUtils.hasStoragePermission(MyApplication.appContext) || PermissionUtils.hasAllFilesPermission()) {
            setPermissionEmptyVisible(View.GONE)
            viewMode?.refreshUi()
            loadLabelCount()
        } else {
            setPermissionEmptyVisible(View.VISIBLE)
        }
    }

    /**
     * The empty view's top margin is the app bar's bottom edge minus the status bar height. For
     * example y 0 and measured height 300 with a 90 px status bar give 210. Without an app bar the
     * margin is 0.
     */
    private fun getEmptyMarginTop(): Int {
        return appBarLayout?.let {
            val appBarBottom = it.y + it.measuredHeight
            appBarBottom.toInt() - StatusBarUtils.getStatusBarHeight()
        } ?: 0
    }

    /**
     * The ratio is the absolute offset over the total scroll range: an offset of -150 in a 300
     * range gives 0.5. A zero range returns early before the division.
     */
    private fun onAppBarOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        appBarLayout?.let {
            if (appBarLayout.totalScrollRange == 0) return
            val currentOffsetRatio = abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
            if (appBarOffsetRatio != currentOffsetRatio) {
                appBarOffsetRatio = currentOffsetRatio
                if (appBarOffsetRatio == 1f) {
                    appBarCollapsed = false
                }
                // Reposition the empty view only when fully expanded or fully collapsed
                if ((appBarOffsetRatio == 0f || appBarOffsetRatio == 1f) && emptyViewVisible) {
                    updateEmptyMargin()
                }
                updatePermissionEmptyMarginTop()
            }
        }
    }

    fun initToolbar() {
        collapsingToolbar?.apply {
            title = MyApplication.appContext.getString(StringRes.label)
            // The expanded title style is applied only outside the light version.
            if (!FeatureCompat.isLightVersion()) {
                setExpandedTitleTextAppearance(LabelStyles.Expanded_13_2)
            }
        }
        toolbar?.let { toolbar ->
            toolbar.inflateMenu(LabelMenus.main_label_menu)
            updateToolbarMenu()
            toolbar.setOnMenuItemClickListener(menuItemListener)
        }
        // The root view's top padding is set to the status bar height; onUIConfigChanged sets it
        // again after configuration changes.
        rootView?.let { rootView ->
            rootView.setPadding(rootView.paddingLeft, COUIPanelMultiWindowUtils.getStatusBarHeight(baseVMActivity), rootView.paddingRight, rootView.paddingBottom)
        }
        appBarLayout?.addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                onAppBarOffsetChanged(appBarLayout, verticalOffset)
            }
        )
    }

    /**
     * The add-label dialog opens only when permission is granted and the tap is not a quick
     * repeat.
     */
    private fun initFloatingButton() {
        addLabelFab?.setFloatingButtonClickListener {
            val hasPermission = isPermissionGranted()
            if (!CommonUtils.isQuickClick() && hasPermission) {
                showAddLabelDialog()
            }
        }
        addLabelFab?.mainFloatingButton?.contentDescription = MyApplication.appContext.resources.getString(StringRes.create_label)
    }

    override fun startObserve() {
        // Posted to the root view so the observers are registered after the current frame; the
        // isAdded check covers a fragment that was detached in between.
        rootView?.post {
            if (isAdded) {
                viewMode?.getSelectionState()?.getListModel()?.observe(this@MainFileLabelFragment, SelectionModeObserver(this@MainFileLabelFragment))
                viewMode?.uiState?.observe(this@MainFileLabelFragment) { uiState ->
                    onUiStateChanged(uiState)
                }
                initLoading()
            }
        }
    }

    /**
     * Mode 1 restores the label toolbar and the add button. Any other mode, including null,
     * installs the edit menu, shows the selection count as the title and hides the button. Nothing
     * happens without a toolbar.
     */
    private fun onSelectionModeChanged(mode: Int?) {
        val toolbar = toolbar ?: return
        if (mode == 1) {
            applyLabelToolbar()
            showFloatingButton()
        } else {
            initEditToolbar(toolbar)
            setLabelTitle(getSelectionTitle(toolbar))
            hideFloatingButton()
        }
    }

    private fun onUiStateChanged(uiState: MainLabelViewMode.SelectionState?) {
        // A pull refresh counts as finished on the first state that arrives after it started.
        if (pullRefreshing) {
            pullRefreshing = false
            bounceRefreshCompelted()
        }
        val labelList = uiState?.getWrapperList()
        labelAdapter?.setData(labelList)
        // A null or empty list shows the empty view.
        updateEmptyViewVisible(if (labelList.isNullOrEmpty()) View.VISIBLE else View.GONE)
        if (viewMode?.isSelectionMode() == true) {
            // In selection mode the counts in the title and select-all item may have changed with
            // the new list, so they are rebuilt.
            toolbar?.let { setLabelTitle(getSelectionTitle(it)) }
        }
    }

    private fun initLoading() {
        val context = baseVMActivity ?: return
        loadingController = LoadingController(context, this).apply {
            // The loading controller follows modeChanges on the root view, with a check that
            // reports whether the view model holds any items.
            observeLiveData(viewMode?.modeChanges, rootView) {
                (viewMode?.getItemCount() ?: 0) > 0
            }
        }
    }

    private fun initBounceLayout() {
        val bl = bounceLayout ?: return

        refreshHeader = DefaultHeader(bl.context).also {
            it.setDragDistanceRatio(0.7f)
            bl.setHeaderView(it, bl)
            // The bounce handler drags the label list itself.
            bl.bindTarget(DefaultBounceHandler(), recyclerView)
            bl.setEventForwardingHelper(object : SwipeDetector {
                override fun isWithinBounds(downX: Float, downY: Float, moveX: Float, moveY: Float): Boolean {
                    // Gestures are forwarded only while the app bar is expanded; the touch
                    // coordinates are not consulted.
                    return isAppBarExpanded()
                }
            })
            bl.setBounceCallBack(object : BounceCallback {
                override fun startLoadingMore() {
                    // With permission, the refresh result comes back through uiState, where
                    // onUiStateChanged ends the animation.
                    if (isPermissionGranted()) {
                        pullRefreshing = true
                        viewMode?.refreshUi(true)
                    } else {
                        // Without permission the refresh ends on the next message, and the
                        // permission view appears if storage permission is missing.
                        handler.post {
                            if (isAdded) {
                                bounceRefreshCompelted()
                                if (!PermissionUtils.hasStoragePermission(bl.context)) {
                                    setPermissionEmptyVisible(View.VISIBLE)
                                }
                            }
                        }
                    }
                }
            })
            val refreshViewLocationMac = MyApplication.appContext.resources.getDimensionPixelSize(LabelDimens.main_tool_bar_padding)
            val defaultRefreshHeight = MyApplication.appContext.resources.getDimensionPixelSize(LabelDimens.default_height)
            val initTopPadding = MyApplication.appContext.resources.getDimensionPixelOffset(LabelDimens.pull_refresh_head_top_padding)
            val normalTopPadding = MyApplication.appContext.resources.getDimensionPixelOffset(LabelDimens.pull_refresh_head_bottom_padding)
            // The expression reduces to defaultRefreshHeight + initTopPadding + normalTopPadding.
            // For example 60 + 10 + 20 gives 90 px, whatever main_tool_bar_padding is.
            val normalPullDistance = refreshViewLocationMac - (refreshViewLocationMac - defaultRefreshHeight - initTopPadding) + normalTopPadding
            bl.dragDistanceThreshold = normalPullDistance
            bl.maxDragDistance = MyApplication.appContext.resources.getDimensionPixelOffset(LabelDimens.pull_refresh_max_drag_distance)
        }
    }

    fun bounceRefreshCompelted() {
        bounceLayout?.setRefreshCompleted()
    }

    fun isAppBarExpanded(): Boolean {
        // Without a collapsing toolbar the bar counts as expanded, so gestures are still
        // forwarded.
        return collapsingToolbar?.isExpanded ?: true
    }

    /**
     * The layout manager and the decoration must agree on the count, or the cells and their
     * spacing drift apart.
     */
    private fun updateSpanCount(spanCount: Int) {
        layoutManager?.spanCount = spanCount
        itemDecoration.setSpanCount(spanCount)
    }

    /**
     * The label grid's columns: as many large cells (a file's name on one line) as fit its list's
     * width, the window's before the list is laid out.
     */
    private fun listSpanCount(): Int {
        val list = recyclerView
        // A list that is not laid out reports width 0, so the window's width is used instead.
        // Otherwise the width in pixels is converted to dp: 1080 px at density 3.0 gives 360 dp.
        if (list == null || list.width == 0) return FileBrowserSettings.spanCountLarge(resources.configuration.screenWidthDp)
        return FileBrowserSettings.spanCountLarge((list.width / list.resources.displayMetrics.density).toInt())
    }

    /** Lays the label cards out again when the list's width gives them another column count. */
    private fun applyListSpanCount() {
        val spanCount = listSpanCount()
        // An unchanged count returns early, so layout changes that keep the count cause no reload.
        if (spanCount == layoutManager?.spanCount) return
        updateSpanCount(spanCount)
        // The view model takes the span count as the number of files to show per label, so the
        // data is reloaded with it.
        viewMode?.setShowFilesCount(spanCount)
        viewMode?.refreshUi()
    }

    fun setEditMenuEnabled(enabled: Boolean) {
        toolbar?.menu?.findItem(LabelIds.actionbar_label_edit)?.isEnabled = enabled
    }

    fun updateEmptyViewVisible(visible: Int, tipResId: Int = StringRes.no_labels) {
        // The empty state puts the collapsable app bar in mode 2 and disables the edit item. The
        // list state puts it back in mode 0 and enables the item.
        if (visible == View.VISIBLE) {
            emptyViewVisible = true
            (appBarLayout as? COUICollapsableAppBarLayout)?.setMode(2)
            initEmptyView()
            setEditMenuEnabled(false)
        } else {
            emptyViewVisible = false
            (appBarLayout as? COUICollapsableAppBarLayout)?.setMode(0)
            setEditMenuEnabled(true)
        }
        emptyLayout?.let {
            it.visibility = visible
            if (visible == View.VISIBLE) {
                it.bringToFront()
            }
            it.prepareAnimation()
            it.setTipResId(tipResId)
            // Replay the empty animation at most once per second
            if (SystemClock.elapsedRealtime() - lastStartTime > 1000) {
                lastStartTime = SystemClock.elapsedRealtime()
                it.playAnimation()
            }
        }
    }

    fun initEmptyView() {
        // The stub can be inflated only once, so this runs only while no empty layout is held. The
        // bottom tip inside the inflated layout is always hidden.
        if (emptyLayout == null && rootView != null) {
            emptyLayout = rootView?.findViewById<ViewStub>(LabelIds.main_label_empty_ll)
                ?.inflate()
                ?.findViewById(LabelIds.empty_view_layout)

            rootView?.findViewById<TextView>(LabelIds.empty_bottom_tip)?.apply {
                visibility = View.GONE
            }

            updateEmptyMargin()
        }
    }

    /**
     * Only a CoordinatorLayout child gets the new top margin. Assigning the params back makes the
     * view lay out again.
     */
    fun updateEmptyMargin() {
        if (!emptyViewVisible) {
            return
        }
        emptyLayout?.let {
            val emptyMarginTop = getEmptyMarginTop()
            it.layoutParams?.let { layoutParams0 ->
                if (layoutParams0 is CoordinatorLayout.LayoutParams) {
                    layoutParams0.topMargin = emptyMarginTop
                    it.layoutParams = layoutParams0
                }
            }
        }
    }

    private fun updatePermissionEmptyView() {
        // Uses the same permission test as onResumeLoadData, but without reloading the labels.
        if (PermissionUtils.hasStoragePermission(MyApplication.appContext) || PermissionUtils.hasAllFilesPermission()) {
            setPermissionEmptyVisible(View.GONE)
        } else {
            setPermissionEmptyVisible(View.VISIBLE)
        }
    }

    /**
     * True for a MainActivity host in display mode 2 or for the side-by-side pane; false for any
     * other host.
     */
    internal fun isMultiSelectState(): Boolean {
        val baseActivity = baseVMActivity as? MainActivity
        return baseActivity != null && (baseActivity.getDisplayMode() == 2 || childDisplay)
    }

    fun isRefreshing(): Boolean {
        val isCurrentSearchFile = isBounceRefreshing() || isBounceLoadingMore()
        Log.d(TAG, "isRefresh() = $isCurrentSearchFile")
        return isCurrentSearchFile
    }

    fun isBounceRefreshing(): Boolean {
        return bounceLayout?.isRefreshing() ?: false
    }

    fun isBounceLoadingMore(): Boolean {
        return bounceLayout?.isLoadingMore() ?: false
    }

    fun isDragBlocked(): Boolean {
        return dragBlocked
    }

    fun setDragBlocked(blocked: Boolean) {
        dragBlocked = blocked
    }

    fun isRunningAction(): Boolean {
        return runningAction
    }

    /**
     * Null when there is no view model or no state yet; otherwise whether the state's list is
     * empty.
     */
    fun isListEmpty(): Boolean? {
        return viewMode?.uiState?.value?.getWrapperList()?.isEmpty()
    }

    fun getSelectedCount(): Int {
        return viewMode?.uiState?.value?.getSelectedSize() ?: 0
    }

    /**
     * Without an adapter the id 0 is looked up. If no label has the selected id, the first label
     * is returned, and null when the list is empty or missing.
     */
    fun getSelectedLabel(): LabelEntityWrapper? {
        val selectedId = labelAdapter?.selectedLabelId ?: 0L
        val labelList = viewMode?.uiState?.value?.getWrapperList()
        return labelList?.firstOrNull { it.labelEntity.id == selectedId } ?: labelList?.firstOrNull()
    }

    private fun updateRecyclerMargin() {
        val recycler = recyclerView ?: return
        // The side-by-side pane uses no side margins; otherwise 16 dp on both sides. The list's
        // params must be MarginLayoutParams or the cast throws.
        val margin = if (childDisplay) 0 else MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_16dp)
        val lp = recycler.layoutParams as ViewGroup.MarginLayoutParams
        lp.setMarginStart(margin)
        lp.setMarginEnd(margin)
        recycler.layoutParams = lp
    }

    /**
     * Used for selection titles, which are centred on both the collapsing toolbar and the toolbar.
     */
    fun setLabelTitle(title: String?) {
        collapsingToolbar?.apply {
            this.title = title
            setIsTitleCenterStyle(true)
        }
        toolbar?.title = title
    }

    /**
     * Restores the left-aligned "label" title and main menu. The menu is cleared first so
     * inflating it again does not duplicate the items. Edit stays disabled while the empty view is
     * visible.
     */
    fun applyLabelToolbar() {
        collapsingToolbar?.apply {
            title = MyApplication.appContext.getString(StringRes.label)
            setIsTitleCenterStyle(false)
        }
        toolbar?.apply {
            menu.clear()
            setIsTitleCenterStyle(false)
            inflateMenu(LabelMenus.main_label_menu)
            setOnMenuItemClickListener(menuItemListener)
            updateToolbarMenu()
        }
        setEditMenuEnabled(emptyLayout?.visibility != View.VISIBLE)

        updateStatusBar()
    }

    /**
     * The name dialog is always dismissed. An existing delete dialog that is not showing ends the
     * method early, and an IllegalArgumentException from the dismiss is only logged.
     */
    private fun dismissDialogs() {
        labelNameDialog?.dismissDialog()
        if (deleteDialog != null && !deleteDialog!!.isShowing) {
            return
        }
        try {
            deleteDialog?.dismiss()
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "hideDialog e = ${e.message}")
        }
    }

    internal fun initEditToolbar(toolbar: COUIToolbar) {
        toolbar.menu.clear()
        toolbar.setIsTitleCenterStyle(true)
        toolbar.inflateMenu(CommonR.menu.menu_edit_mode)
        toolbar.setOnMenuItemClickListener(menuItemListener)
    }

    /**
     * Besides building the title, this sets the select-all item's text and updates the activity's
     * navigation items. With 5 selectable and 5 selected it shows "unselect all"; with 0 selected
     * it returns the no-items title; with 3 selected it returns the plural text for 3.
     */
    fun getSelectionTitle(toolbar: COUIToolbar): String {
        val selectAllItem = toolbar.menu?.findItem(LabelIds.action_select_all)
        val labelCount = viewMode?.uiState?.value?.getSelectableSize() ?: 0
        val selectedCount = viewMode?.uiState?.value?.getSelectedSize() ?: 0
        val selectedFileCount = viewMode?.getSelectedFileCount() ?: 0
        val selectAllTitle = if (labelCount == selectedCount) {
            MyApplication.appContext.resources.getString(StringRes.unselect_all)
        } else {
            MyApplication.appContext.resources.getString(StringRes.file_list_editor_select_all)
        }
        selectAllItem?.title = selectAllTitle
        var title = baseVMActivity?.getString(StringRes.mark_selected_no_items)
        if (selectedCount > 0) {
            title = MyApplication.appContext.resources.getQuantityString(
                PluralsRes.mark_selected_items_new,
                selectedCount,
                selectedCount
            )
        }
        if (baseVMActivity is NavigationInterfaceForMain) {
            runInAction {
                val navigation = baseVMActivity as NavigationInterfaceForMain
                // The flags sent are: any label selected, false, more than one selected, all
                // selected pinned, and the selected labels hold no files.
                navigation.updateNavigationItems(
                    selectedCount > 0,
                    false,
                    selectedCount > 1,
                    viewMode?.isAllPinned() ?: false,
                    selectedFileCount < 1
                )
            }
        }
        return title ?: ""
    }

    /**
     * The flag is raised only for the duration of the block, so isRunningAction is true only while
     * navigation items are being updated.
     */
    internal fun runInAction(action: () -> Unit) {
        runningAction = true
        action.invoke()
        runningAction = false
    }

    fun showDeleteLabelDialog(activity: Activity?) {
        if (activity == null) {
            return
        }
        val labelCardCount = viewMode?.uiState?.value?.getSelectableSize() ?: 0
        val labelTotalCount = viewMode?.uiState?.value?.getSelectedSize() ?: 0
        // With 4 labels, all 4 selected gives the delete-all title and button, 1 selected gives
        // the single-label title, and 3 selected gives the plural title for 3. Zero of zero also
        // counts as all.
        val isSelectedAll = labelCardCount == labelTotalCount
        val title = getDeleteTitle(labelTotalCount, isSelectedAll)
        val neturalButtonText = getDeleteButtonText(isSelectedAll)
        deleteDialog = AlertDialogBuilder(activity, StyleRes.COUIAlertDialog_Bottom)
            .setWindowGravity(Gravity.BOTTOM)
            .setWindowAnimStyle(getAnimationStyle(activity))
            .setTitle(title)
            .setMessage(StringRes.delete_label_tips)
            .setNeutralButton(neturalButtonText) { dialogInterface, which -> onDeleteLabelConfirmed(this, dialogInterface, which) }
            .setNegativeButton(StringRes.alert_dialog_no, null)
            .show()
    }

    fun getDeleteTitle(labelTotalCount: Int, isSelectedAll: Boolean): String {
        // The all-selected case is checked first, so selecting the only label shows the delete-all
        // title, not the single-label one.
        return when {
            isSelectedAll -> MyApplication.appContext.getString(StringRes.delete_all_label_title)
            labelTotalCount == 1 -> MyApplication.appContext.getString(StringRes.delete_one_label_title)
            else -> MyApplication.appContext.resources.getQuantityString(
                PluralsRes.delete_label_item_title,
                labelTotalCount,
                labelTotalCount
            )
        }
    }

    fun getDeleteButtonText(isSelectedAll: Boolean): String {
        return if (isSelectedAll) {
            MyApplication.appContext.getString(StringRes.delete_all)
        } else {
            MyApplication.appContext.getString(StringRes.menu_file_list_delete)
        }
    }

    fun sendLabelFiles() {
        if (UIConfigMonitor.isZoomWindowShow()) {
            // In a zoom window only a toast is shown, and sharing still goes ahead.
            ToastUtils.showShort(StringRes.toast_opened_without_window_mode)
        }
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "label_file_select_operation",
            mapOf("label_operation" to "3")
        )
        // The share target is anchored at the send item's rectangle in the window, or null when
        // that item is not found.
        val targetRect = activity?.let { activity0 ->
            activity0.findViewById<View>(ViewIdResIds.navigation_send)?.let {
                DisplayUtils.getViewRectInWindow(it)
            }
        }
        viewMode?.handleShareLabels(this, targetRect)
    }

    /**
     * The button container is lifted by the navigation height while the label file list is in
     * selection mode with its navigation showing, and sits at 0 otherwise. Nothing changes without
     * a MainActivity host or a file list fragment.
     */
    fun updateFabContainer() {
        val activity = activity as? MainActivity ?: return
        val fileListFragment = activity.getLabelCombinationFragment()?.getLabelFileListFragment() ?: return
        if (fileListFragment.isSelectionMode() && !activity.isNavigationHidden()) {
            addLabelFabContainer?.setPadding(addLabelFabContainer!!.paddingLeft, addLabelFabContainer!!.paddingTop, addLabelFabContainer!!.paddingRight, activity.getNavigationHeight())
        } else {
            addLabelFabContainer?.setPadding(addLabelFabContainer!!.paddingLeft, addLabelFabContainer!!.paddingTop, addLabelFabContainer!!.paddingRight, 0)
        }
    }

    /**
     * 显示创建标签对话框并监听创建结果
     * Show the create new label dialog, and listen to the creation result
     */
    fun showCreateLabelDialog(activity: Activity?, type: Int, fileName: String? = null) {
        // Type 1 creates a label and type 2 renames the selected one. Creating is refused with a
        // toast once the view model reports the maximum label count.
        if (activity == null) {
            return
        }
        if (type == 1 && viewMode?.isLabelCountMax() == true) {
            Toast.makeText(activity, getString(StringRes.exceed_label_counts), Toast.LENGTH_SHORT).show()
            return
        }
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "crate_new_label")
        val dialogBean = LabelDialogBean(
            type,
            object : BaseFileNameDialog.OnDialogButtonClickListener {
                override fun onClick(dialog: AlertDialog, which: Int, newName: String?) {
                    // Only the positive button changes data. Even when newName is null, the dialog
                    // is still dismissed and browse mode restored.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        newName?.also {
                            when (type) {
                                1 -> {
                                    viewMode?.addLabel(it)
                                }
                                2 -> {
                                    // The flag is set before the name change so that the state it
                                    // produces re-sends the renamed label to the parent.
                                    renameMode = true
                                    viewMode?.doChangeLabelName(it)
                                }
                                else -> {
                                    viewMode?.addLabel(it)
                                }
                            }
                        }
                        labelNameDialog?.dismissDialog()
                        viewMode?.setSelectionMode(1)
                        viewMode?.viewModelScope?.launch(Dispatchers.Default) {
                            StatisticsHelper.labelNameReport(activity, newName)
                        }
                        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "crate_new_label_click_positive_button")
                    } else {
                        labelNameDialog?.dismissDialog()
                    }
                }
            }, fileName
        )
        // Each call builds a new dialog and replaces the reference kept for dismissDialogs.
        labelNameDialog = LabelNameDialog(activity, lifecycleScope, dialogBean)
        labelNameDialog?.showDialog()
    }

    /**
     * The rename dialog is prefilled with the view model's selected label name, and operation "4"
     * is recorded.
     */
    fun showRenameDialog(self: MainFileLabelFragment) {
        self.showCreateLabelDialog(self.baseVMActivity, 2, self.viewMode?.selectedLabelName)
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "label_file_select_operation",
            mapOf("label_operation" to "4")
        )
    }

    fun showAddLabelDialog() {
        showCreateLabelDialog(baseVMActivity, 1)
    }

    fun uploadToCloud() {
        viewMode?.handleDeleteFiles(this)
        StatisticsUtils.statisticsMapEvent(MyApplication.appContext, "label_file_select_operation", mapOf("label_operation" to "6"))
    }

    fun notifyParentLabel(name: String?, labelId: Long) {
        (parentFragment as? MainLabelCombinationFragment)?.updateLabelFileList(name, labelId)
    }

    fun createMenuItem(resId: Int, enable: Boolean = true): PopupListItem {
        return PopupListItem.Builder()
            .setTitle(getString(resId))
            .setEnable(enable)
            .build()
    }

    fun showMoreMenu() {
        // The popup is built once and reused. Click positions follow the item list built below: 0
        // is delete, 1 is the cloud entry.
        if (morePopupMenu == null) {
            morePopupMenu = COUIPopupListWindow(activity).apply {
                setDismissTouchOutside(true)
                setOnItemClickListener { _, _, position, _ ->
                    when (position) {
                        0 -> {
                            showDeleteLabelDialog(baseVMActivity)
                        }
                        1 -> {
                            uploadToCloud()
                        }
                    }
                    morePopupMenu?.dismiss()
                }
            }
        }
        val itemList = ArrayList<PopupListItem>()
        itemList.add(createMenuItem(StringRes.menu_file_list_delete))
        val cloudDiskService = Injector.injectFactory<CloudDriveService>()
        // The cloud entry is added only when an injected cloud service supports background upload,
        // so the list holds one or two items.
        if (cloudDiskService != null && cloudDiskService.isSupportBackgroundUpload(requireContext())) {
            itemList.add(PopupListItem(this.getString(StringRes.cloud_belrafen_item_menu), true))
        }
        // The items are refreshed only while the popup is hidden. Nothing is shown when the host
        // is missing, finishing or destroyed.
        if (morePopupMenu?.isShowing != true) {
            morePopupMenu?.setItemList(itemList)
            val vmActivity: BaseVMActivity = baseVMActivity ?: return
            if (vmActivity.isFinishing || vmActivity.isDestroyed) return
            morePopupMenu?.show(vmActivity.findViewById(ViewIdResIds.navigation_label_more))
        }
    }

    fun onSelectPathReturn(code: Int, path: String?) {
        activity?.let {
            // A null path reaches the controller as an empty list.
            fileOperateController.onSelectionChanged(it, code, listOfNotNull(path))
        }
        val vmActivity = baseVMActivity
        // Code 10 with a non-null path additionally starts decompression through the view model.
        if (vmActivity != null && path != null && code == 10) {
            viewMode?.onDecompress(vmActivity, path)
        }
    }

    fun loadLabelCount() {
        if (!isPermissionGranted()) {
            return
        }
        val isDeviceFold = context?.let { UIConfigMonitor.getInstance().isFoldable(it) }
        val isZoomWindow = if (context != null) UIConfigMonitor.isZoomWindowShow() else null
        // The count is taken only on a folded foldable, a device that is neither tablet nor fold,
        // or in a zoom window. Without a context the fold check is null and counts as false.
        if ((isDeviceFold == true && UIConfigMonitor.getInstance().isFolded()) ||
            FeatureCompat.isNotTabletOrFold() ||
            isZoomWindow == true
        ) {
            viewMode?.viewModelScope?.launch(Dispatchers.Default) {
                val labelsCount = FileLabelDbHelper.getAllLabels().size
                OptimizeStatisticsUtil.reportCategoryFileCount(1012, labelsCount.toString())

                Log.d(TAG, "labelsCount = $labelsCount")
                // The label count is read off the main thread, and the tips are shown back on the
                // main thread only when at least one label exists.
                withContext(Dispatchers.Main) {
                    if (labelsCount > 0) {
                        initLabelTipsView()
                    }
                }
            }
        }
    }

    fun initLabelTipsView() {
        val activity = baseVMActivity ?: return
        // The tips view is looked up and attached to the list and app bar only once per fragment;
        // later calls just show the tips again.
        if (labelTipsView == null) {
            labelTipsView = LabelTipsHelper.getTipsView(activity)
            labelTipsView?.attach(recyclerView, appBarLayout)
        }
        val fileListTipsHeight = activity.resources.getDimensionPixelSize(DimenRes.dimen_76dp)
        LabelTipsHelper.showTips(labelTipsView, searchView, StringRes.label_tips_enter_label, 4, fileListTipsHeight)
    }

    fun handleLabelTipsVisible(show: Boolean) {
        Log.d(TAG, "handleLabelTipsVisible show:$show")
        labelTipsView?.setTipsVisible(show)
    }

    override fun pressBack(): Boolean {
        // Back is consumed only when the view model leaves selection mode; without a view model it
        // is not consumed.
        return viewMode?.exitSelectMode() ?: false
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        // Every step below runs only when the monitor reports a configuration change in the event
        // list.
        if (UIConfigMonitor.hasConfigChange(configList)) {
            rootView?.let { rootView ->
                rootView.setPadding(rootView.paddingLeft, COUIPanelMultiWindowUtils.getStatusBarHeight(baseVMActivity), rootView.paddingRight, rootView.paddingBottom)
            }
            val spanCount = listSpanCount()
            configList.forEach {
                if (it is ScreenSizeEvent) {
                    // Screen size events make the list recompute its item decorations.
                    recyclerView?.invalidateItemDecorations()
                }
            }
            updateSpanCount(spanCount)
            viewMode?.let {
                it.setShowFilesCount(spanCount)
                // The light version reloads only with storage permission; other versions always
                // reload.
                if (!FeatureCompat.isLightVersion() || PermissionUtils.hasStoragePermission(MyApplication.appContext)) {
                    it.refreshUi()
                }
            }
            dismissDialogs()
            updateRecyclerMargin()
            updatePermissionEmptyView()
            updatePermissionEmptyMarginTop()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isPermissionGranted()) {
            viewMode?.viewModelScope?.launch(Dispatchers.Default) {
                // The stored flag is read off the main thread and cleared before the dialog is
                // shown on the main thread, so each request opens the rename dialog once.
                val showRenameLabelDialog = PreferenceUtils.getBoolean(key = FROM_LABEL_CARD_SHOW_RENAME_LABEL_DIALOG)
                Log.d(TAG, "onResume showRenameLabelDialog = $showRenameLabelDialog")
                if (showRenameLabelDialog) {
                    PreferenceUtils.putValue(key = FROM_LABEL_CARD_SHOW_RENAME_LABEL_DIALOG, value = false)
                    withContext(Dispatchers.Main) {
                        showRenameDialog(this@MainFileLabelFragment)
                    }
                }
            }
            // The add button returns only outside selection mode.
            if (viewMode?.isSelectionMode() != true) {

                showFloatingButton()
            }
        } else {
            setPermissionEmptyVisible(View.VISIBLE)
        }
        updateToolbarMenu()
    }

    override fun getLayoutResId(): Int {
        return LabelLayouts.main_parent_child_label
    }

    /** An event from the label page's host (a code and a path): the labels are read again. */
    fun dispatchEvent(code: Int, value: String?) {
        // Both arguments are only logged; every event reloads the same way.
        Log.d(TAG, "dispatchEvent $code $value")
        onResumeLoadData()
    }

    /** The navigation bar changed: the list and the add button take their paddings again. */
    fun updateListPadding() {
        recyclerView?.let { adjustRecyclerViewPaddingTop(it) }
        updateFabContainer()
    }
}

/**
 * Returns an observer for label states. Each state starts an auto refresh unless one is already
 * running, in which case it completes it. It also refreshes the title in mode 2, shows tips only
 * for an empty list, and has the adapter bind the selection.
 */
fun MainFileLabelFragment.uiStateObserver(): (MainLabelViewMode.SelectionState) -> Unit {
    return observer@{ state ->
        if (!isBounceRefreshing()) {
            Log.debug("MainFileLabelFragment", "mIsReloaded false,autoRefresh")
            getBounceLayout()?.autoRefresh()
        } else {
            bounceRefreshCompelted()
        }
        Log.debug("MainFileLabelFragment", "uiState setData mAllLabelsWithFilesList size = " + state.getWrapperList().orEmpty().size + ", allLabelsSize = " + state.getSelectableSize() + ", SelectedLabels size = " + state.selectedList.size)
        val selectionMode = getViewModeOf()?.getSelectionState()?.getListModel()?.value
        if (selectionMode == 2) {
            getCollapsingToolbarOf()?.let { applyTitleStatic(buildSelectionTitleStatic(it)) }
        }
        if (state.getWrapperList().orEmpty().isEmpty()) {
            handleLabelTipsVisible(true)
        } else {
            handleLabelTipsVisible(false)
        }
        val adapter = getLabelAdapter() ?: return@observer
        adapter.submitAction(BindLabelSelectionAction(adapter, state, this))
        // In the side-by-side pane, label id 0 clears the parent's label. A pending rename, or an
        // adapter label differing from the view model's, resets the counts and sends the matching
        // label to the parent; a missing view model counts as differing. If no label in the state
        // has that id, nothing is sent.
        if (isChildDisplayOf()) {
            val selectedLabelId = getViewModeOf()?.getLabelId()
            if (selectedLabelId != null && selectedLabelId == 0L) {
                notifyParentLabelStatic(null, 0L)
                return@observer
            } else if (isRenameModeOf() || getViewModeOf()?.let { adapter.getCurrentLabelId() == it.getLabelId() } != true) {
                setRenameModeStatic(false)
                adapter.submitAction(ResetLabelCountAction(adapter, this))
                val viewModeOf = getViewModeOf()
                val notifyLabelInfo = state.getWrapperList().orEmpty().firstOrNull { notifyInfo -> notifyInfo.labelEntity.id == viewModeOf?.getLabelId() }?.labelEntity
                if (notifyLabelInfo != null) {
                    notifyParentLabelStatic(notifyLabelInfo.name, notifyLabelInfo.id)

                }
            } else {
                return@observer
            }
        }
    }
}

/**
 * Top-level shortcuts to the fragment's internal accessors.
 */
internal fun viewModeOf(fragment: MainFileLabelFragment): MainLabelViewMode? = fragment.getViewModeOf()

internal fun collapsingToolbarOf(fragment: MainFileLabelFragment): COUICollapsingToolbarLayout? = fragment.getCollapsingToolbarOf()

internal fun getSearchViewOf(fragment: MainFileLabelFragment): SearchEntryView? = fragment.getSearchViewOf()
