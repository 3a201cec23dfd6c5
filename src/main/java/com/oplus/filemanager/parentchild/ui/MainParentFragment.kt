/*
 * Hosts the side category list of the main screen and turns taps, storage changes and
 * launch-intent extras into pages shown in the second pane of the parent MainCombineFragment. In
 * onCreateView it takes CategoryListViewModel and MainLabelViewModel from the hosting activity's
 * ViewModelProvider. initView builds the CategoryAdapter, and the observers set up in startObserve
 * push each list they receive (storage states, super apps, shortcut folders, labels, remote
 * devices) into that adapter. Row taps come back through onSideCategoryItemClick, which tries the
 * super app, shortcut folder, label and remote device ranges in that order before the fixed
 * category types. The view model's edit-state code switches the toolbar menu and runs two 350 ms
 * animators that cross-fade the main container against the bottom toolbar. Item counts are
 * computed on a ThreadManager thread and applied to the adapter through a main-looper Handler.
 */
package com.oplus.filemanager.parentchild.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.toolbar.COUIActionMenuView
import com.coui.appcompat.toolbar.COUIToolbar
import com.coui.responsiveui.config.UIConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.thread.ThreadManager
import org.apache.commons.lang3.ArrayUtils
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PathUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.oplus.encrypt.FileEncryptControllerFactory
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.R
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import com.oplus.filemanager.main.adapter.ItemDragCallback
import com.oplus.filemanager.main.behavior.PrimaryTitleBehavior
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.category.MainCategoryHelper
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.main.utils.ClassBeanUtil
import com.oplus.filemanager.main.utils.StorageInfoUtils
import com.oplus.filemanager.parentchild.adapter.CategoryAdapter
import advert.AdSwitch
import filemanager.card.CategoryAd
import com.coui.appcompat.animation.COUIMoveEaseInterpolator as MoveEaseInterpolator
import com.velvatra.common.utils.StorageUtils
import app.helper.CategoryHelper
import ui.category.CategoryListViewModel
import app.guide.DialogUtil
import shortcut.ShortcutFolderApi
import dragpanel.DragDispatcher
import expand.CategoryExpandState
import ke.MainLabelViewModel
import preference.PreferencesHelper
import preference.PreferencesUtils
import questionnaire.QuestionnaireApi
import remote.device2.RemoteDeviceInfo
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener
import sidecategory.CategoryItemFactory
import category.MainCategoryItem
import statistics.CategoryStatistics
import category.CategoryProvider
import app.threads.NamedRunnable
import app.screen.fold.ScreenFoldConfig
import app.screen.fold.ConfigEvent
import app.screen.fold.ZoomWindowEvent
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.velvatra.common.R as CommonR
import app.filelist.BaseVMFragment
import com.velvatra.common.utils.InjectorUtils
import app.compat.PrivacyPasswordSettingCompat

/**
 * Registers itself with the adapter as its item click listener in initCategoryRecyclerview, and
 * reaches its parent only through a cast to MainCombineFragment. Every call on the parent is
 * skipped when the fragment sits under any other parent.
 */
class MainParentFragment : BaseMainFragment(), CategoryAdapter.OnItemClickListener {

    companion object {
        private const val TAG = "MainParentFragment"
        private val INTERPOLATOR = MoveEaseInterpolator()

        /**
         * Both factories write "loaddata" as true, so a fragment built this way runs
         * onResumeLoadData at the end of initView. onAttach reads "select_category_type" back into
         * mSelectedCategory.
         */
        fun newInstance(categoryType: Int): MainParentFragment = createWithCategory(categoryType)

        fun createWithCategory(categoryType: Int): MainParentFragment {
            val fragment = MainParentFragment()
            val args = Bundle()
            args.putInt("select_category_type", categoryType)
            args.putBoolean("loaddata", true)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the last StorageInfo state seen by updateUiState; openDfmPage reads its path,
     * deviceName and totalSpace when the page is opened.
     */
    private var storageInfoState: StorageUiState.StorageInfo? = null
    /**
     * Set from the "loaddata" argument in onAttach; stays false when the fragment has no
     * arguments.
     */
    private var loadDataOnStart = false
    private var isDragging: Boolean = false
    private var recyclerView: COUIRecyclerView? = null
    private var categoryAdapter: CategoryAdapter? = null
    private var actionMenuView: View? = null
    /**
     * Together with scrollState, lets the scroll listener hide the keyboard at most once per burst
     * of scrolling (see onScrolled).
     */
    private var lastScrollTime: Long = 0L
    private var scrollState = 0
    private var dragHelper: DragScrollHelper? = null

    // Name of a newly created label, selected once the label list updates
    private var newLabelName: String? = null
    internal var categoryViewModel: CategoryListViewModel? = null
    private var labelViewModel: MainLabelViewModel? = null
    private var categoryAd: CategoryAd? = null
    private var titleBarLayout: RelativeLayout? = null
    private var primaryTitleBehavior: PrimaryTitleBehavior? = null
    private var savedBundle: Bundle? = null
    private var isQuestionnaireShown = false
    private var questionnaireView: View? = null
    /**
     * Despite the names, this pair stores the last OTG state and the last SD card state that
     * updateUiState received.
     */
    private var lastCategoryType = 0
    private var lastGroupType = 0
    /**
     * The ThreadManager is built with this fragment's lifecycle, and asyncItemsCount submits the
     * count jobs to it.
     */
    private var threadManager = ThreadManager(lifecycle)
    private val mainHandler = Handler(Looper.getMainLooper())
    val categoryHelper: MainCategoryHelper by lazy { MainCategoryHelper() }
    /**
     * Starts at 1003. onAttach overrides it from the arguments, and onCreate then overrides it
     * with the saved "key_category_type". For example, arguments of 5 and a saved value of 7 leave
     * 7, which initCategoryRecyclerview hands to the adapter as the first selection.
     */
    private var mSelectedCategory = 1003
    private val dragDispatcher = DragDispatcher()

    // Super path list of the remote computer folder
    private val remoteComputerPaths = arrayOf("Download/Remote PC Control/")
    /**
     * Makes onResumeLoadDataFromParent ignore its first call and reload only on later ones.
     */
    private var isFirstResume = true

    /**
     * Label rows whose item carries no label are ignored, so a tap on a row without a label id
     * changes no selection.
     */
    private val onLabelClick: (MainCategoryItem) -> Unit = { item ->
        val labelId = item.label?.id
        if (labelId != null) {
            setSelectedLabelId(labelId)
        }
    }

    // Db id of the shortcut folder to select when the shortcut folder list updates
    internal var targetCategoryId: Long = -1L

    /**
     * Only the categories from CategoryAdapter.getItemCountCategories are keys, each starting at
     * false. A value of true means a count job for that category is in flight. asyncItemsCount
     * does nothing for a category that is not a key, because replace fails when the key is absent.
     */
    val canAsyncLoadingMap: ConcurrentHashMap<Int, Boolean> by lazy {
        ConcurrentHashMap<Int, Boolean>().apply {
            CategoryAdapter.getItemCountCategories().forEach { put(it, false) }
        }
    }

    private val questionnaire: QuestionnaireApi? by lazy { Injector.injectFactory<QuestionnaireApi>() }

    /**
     * Removes the row from the adapter first, then looks up the label entity in the current
     * LabelViewState. If the state is of another type or the id is not found, deleteLabel is
     * called with null. The parent's delete dialog is cleared in every case.
     */
    private val onLabelDeleted: (Long) -> Unit = { labelId ->
        getCategoryAdapter()?.removeLabel(labelId)
        val label = (labelViewModel?.selectionStateLive?.value as? MainLabelViewModel.LabelViewState)
            ?.allEntityList?.find { it.label.id == labelId }?.label
        labelViewModel?.deleteLabel(label)
        getCombineParent()?.setShowDeleteLabelDialog(null)
    }

    /**
     * The name stays in newLabelName until the label observer finds a row with that exact name.
     * That row is then selected and opened, and the field is cleared. onResumeLoadData installs
     * this callback on the parent each time it runs.
     */
    private val onCreateLabelCallback: (String) -> Unit = { name ->
        FileManagerLog.d(TAG, "onCreateLabelCallback newLabelName $name")
        newLabelName = name
        labelViewModel?.addLabel(name)
        getCombineParent()?.setShowCreateLabelDialog(false)
    }

    /**
     * Forwards the selected remote device's category type to the parent; the adapter and the jump
     * and check methods below all use it.
     */
    private val onRemoteDeviceSelected: (Int) -> Unit = { categoryType ->
        getCombineParent()?.onRemoteDeviceSelected(categoryType)
    }

    val superApp: CategoryProvider? by lazy { Injector.injectFactory<CategoryProvider>() }

    /**
     * Registered in a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires. Only RESULT_OK from the password screen opens category
     * 1001; any other result leaves the current page.
     */
    private val privacyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            FileManagerLog.d(TAG, "launcher privacy password result ${result.resultCode}")
            if (result.resultCode == Activity.RESULT_OK) {
                startCategoryFragment(1001)
            }
        }

    /**
     * Runs from 0 to 1 over 350 ms. updateEditAnimation reads animatedFraction, so each frame sees
     * the elapsed fraction shaped by the move interpolator.
     */
    private val expandAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        addUpdateListener { updateEditAnimation(it) }
        duration = 350L
        interpolator = INTERPOLATOR
    }

    /**
     * Runs from 1 to 0 over 350 ms. updateBackAnimation reads animatedValue, so the value it sees
     * falls from 1 to 0, mirroring the expand animation.
     */
    private val collapseAnimator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
        addUpdateListener { updateBackAnimation(it) }
        duration = 350L
        interpolator = INTERPOLATOR
    }

    private fun getCombineParent(): MainCombineFragment? {
        return parentFragment as? MainCombineFragment
    }

    override fun getLayoutResId(): Int {
        // The layout must contain main_recycle_view, toolbar and appBarLayout, because initView
        // and initToolbar look these ids up.
        return R.layout.main_parent_fragment
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return false
    }

    override fun getRecyclerView(): RecyclerView? {
        // Returns null, so the base class is not handed a list; the category list lives in the
        // recyclerView field instead.
        return null
    }

    override fun getViewModel(): ViewModel? {
        // Stays null until onCreateView has obtained the activity-scoped view model.
        return categoryViewModel
    }

    fun setSavedBundle(bundle: Bundle?) {
        savedBundle = bundle
    }

    override fun initData(savedInstanceState: Bundle?) {}

    override fun refreshContent() {
        // Refreshing content is the same as a full resume reload.
        onResumeLoadData()
    }

    override fun initView(view: View) {
        // Order matters here. The recycler view must be found before DragScrollHelper wraps it,
        // and the toolbar before initToolbar styles it. The adapter must exist before the three
        // load calls push their placeholder lists, because they are no-ops while categoryAdapter
        // is null.
        rootView = view as? ViewGroup
        recyclerView = view.findViewById(R.id.main_recycle_view)
        dragHelper = DragScrollHelper(recyclerView)
        toolbar = rootView?.findViewById(R.id.toolbar)
        initToolbar()
        initCategoryRecyclerview()
        loadSuperAppList()
        loadDefaultShortcutFolders()
        loadDefaultLabels()
        // The home ad is attached to the list only when the global switch is on and CategoryAd
        // supports the home ad; otherwise categoryAd stays null and the later load calls skip it.
        if (AdSwitch.isEnabled() && CategoryAd.isSupportHomeAd()) {
            recyclerView?.let {
                val ad = CategoryAd(lifecycle)
                ad.attach(it, R.id.main_ad_vsub)
                categoryAd = ad
            }
        }

        // True only for fragments built through createWithCategory or newInstance.
        if (loadDataOnStart)
            onResumeLoadData()
    }

    /**
     * Asynchronously loads the item count of a category.
     *
     * @param categoryType categoryType
     */
    fun asyncItemsCount(categoryType: Int) {
        // replace(key, false, true) is atomic, so when two calls race for the same category only
        // one wins and submits a job; the other sees true and returns. The flag goes back to false
        // in applyItemCount or asyncItemsCountError.
        if (canAsyncLoadingMap.replace(categoryType, false, true)) {
            threadManager.submitDefault(NamedRunnable(Runnable { updateTabEnabledState(categoryType) }, TAG))
        }
    }

    private fun updateTabEnabledState(currentCategory: Int) {
        // -1 marks a failed count; the runCatching block overwrites it only when
        // getCountByCategory returns.
        var itemCount: Long = -1
        runCatching {
            // Runs on the worker thread from asyncItemsCount; the statistic is saved with the
            // fresh count before any UI update.
            itemCount = categoryHelper.getCountByCategory(currentCategory)
            CategoryHelper.saveLastStatistics(currentCategory, itemCount, 0L)
        }.onFailure {
            asyncItemsCountError(currentCategory, it)
        }

        if (itemCount == -1L) {
            //若取不到数据则不更新tab图标和统计数据
            return
        }
        CollectPrivacyUtils.collectItemCount(currentCategory, itemCount)
        // The adapter must be touched on the main thread, so the result is posted to the main
        // looper. canAsyncLoadingMap is released there, after the UI has the value.
        mainHandler.post { applyItemCount(currentCategory, itemCount) }
    }

    /**
     * Handle asynchronous item count query error.
     */
    private fun asyncItemsCountError(currentCategory: Int, e: Throwable) {
        // Releases the in-flight flag so a later asyncItemsCount can retry this category.
        canAsyncLoadingMap[currentCategory] = false
        FileManagerLog.e(TAG, "asyncItemsCount $e")
    }

    /**
     * Apply the computed item count to adapter and update loading flag.
     */
    private fun applyItemCount(currentCategory: Int, itemCount: Long) {
        // Fills the adapter's count map first, so getItemCount can return the value, and then
        // redraws the row that shows it.
        categoryAdapter?.getItemCountMap()?.put(currentCategory, itemCount)
        categoryAdapter?.updateItemCount(currentCategory, itemCount)
        canAsyncLoadingMap[currentCategory] = false
    }

    private fun changeEditState() {
        categoryViewModel?.toggleSourceEditState()
    }

    /**
     * Apply the storage panel states to the adapter.
     * @param data updated data
     **/
    internal fun updateUiState(data: List<StorageUiState>) {
        // Walks the states in order. OTG, SD card and storage info states are recorded and checked
        // at once. For remote devices, hasRemoteMac ends up reflecting only the last
        // RemoteDeviceState in the list. The full list is then handed to the adapter, and the
        // remote-device jump runs only after the adapter holds the new rows.
        var isChanged = false
        var hasRemoteMac = false

        for (state in data) {
            when (state) {
                is StorageUiState.OtgState -> {
                    isChanged = isChanged || lastCategoryType != state.state
                    lastCategoryType = state.state
                    // Runs before setStorageList, so a selected OTG page can fall back to the
                    // default category before the rows change.
                    checkOTGState(state.state)
                }
                is StorageUiState.SdCardState -> {
                    isChanged = isChanged || lastGroupType != state.state
                    lastGroupType = state.state
                }
                is StorageUiState.StorageInfo -> {
                    isChanged = isChanged || storageInfoState?.state != state.state
                    storageInfoState = state
                    // Also handles the one-shot jump to the dfm page when the launch intent names
                    // this device.
                    directJumpDfm(state.state, state.path)
                }
                is StorageUiState.RemoteDeviceState -> {
                    checkRemoteMacDevice(state.devices)
                    hasRemoteMac = !state.devices.isNullOrEmpty()
                }
                else -> {}
            }
        }

        categoryAdapter?.setStorageList(data)
        if (hasRemoteMac) {
            jumpRemoteDeviceFileIfNeed()
        }
    }

    private fun updateBackAnimation(it: ValueAnimator) {
        // The value falls from 1 to 0. At 1 the main container is unclickable with alpha 0 and the
        // bottom toolbar has alpha 1; at 0.5 both have alpha 0.5; at 0 the container is clickable
        // again, its pressed state is cleared, and the toolbar is hidden with GONE.
        val fraction = it.animatedValue as Float
        val mainContainer = (parentFragment as? MainCombineFragment)?.getMainContainerView()
        if (fraction == 1f) {
            mainContainer?.isClickable = false
        } else if (fraction == 0f) {
            mainContainer?.isClickable = true
            mainContainer?.isPressed = false
        }
        mainContainer?.alpha = 1 - fraction

        val bottomToolbar = (parentFragment as? MainCombineFragment)?.getBottomToolbarView()
        bottomToolbar?.alpha = fraction
        if (fraction == 0f) {
            bottomToolbar?.visibility = View.GONE
        }
    }


    private fun updateEditAnimation(it: ValueAnimator) {
        // The fraction rises from 0 to 1. At 0 the main container is clickable with alpha 1 and
        // the bottom toolbar is shown at alpha 0. At 1 the container stops taking clicks and
        // jumpDrawablesToCurrentState drops any running press ripple. The toolbar is set VISIBLE
        // on every frame, so it reappears even after a collapse has set it to GONE.
        val fraction = it.animatedFraction
        val mainContainer = (parentFragment as? MainCombineFragment)?.getMainContainerView()
        if (fraction == 1f) {
            mainContainer?.isClickable = false
            mainContainer?.jumpDrawablesToCurrentState()
        } else if (fraction == 0f) {
            mainContainer?.isClickable = true
        }
        mainContainer?.alpha = 1 - fraction

        val bottomToolbar = (parentFragment as? MainCombineFragment)?.getBottomToolbarView()
        bottomToolbar?.alpha = fraction
        bottomToolbar?.visibility = View.VISIBLE
    }

    /**
     * @param selectState only 2 means the OTG storage is mounted
     */
    fun checkOTGState(selectState: Int) {
        // Only an unmounted state does anything. The selection falls back only when 1007 is
        // selected and the window is LARGE or MEDIUM; in a SMALL window the selection stays.
        if (selectState != 2) {
            FileManagerLog.i(TAG, "checkOTGState -> unmount!!")
            // 1003 is used when the adapter is missing, so in that case the 1007 check cannot
            // match.
            val currentCategory = categoryAdapter?.getSelectedCategoryType() ?: 1003
            val configType = UIConfigMonitor.getWindowType()
            if (currentCategory == 1007 && (configType == UIConfig.WindowType.LARGE || configType == UIConfig.WindowType.MEDIUM)) {
                categoryAdapter?.selectDefaultCategory()
                (parentFragment as? MainCombineFragment)?.refreshCurrentFragment()
            }
        }
    }

    /** A storage row went away: a selection on it falls back to the default category. */
    fun onStorageRemoved(storageId: Int) {
        // storageId is compared with the selected category type as is, so callers must pass the
        // category type of the storage row.
        if (categoryAdapter?.getSelectedCategoryType() == storageId) {
            categoryAdapter?.selectDefaultCategory()
            (parentFragment as? MainCombineFragment)?.refreshCurrentFragment()
        }
    }

    /**
     * @param state only 2 means the dfm storage is mounted
     * @param path dfm storage path
     */
    fun directJumpDfm(state: Int, path: String?) {
        // An unmounted state only moves the selection off 2054. A mounted state checks the launch
        // intent: if is_from_device is true and the mounted path equals remote_device_id, item
        // 2054 is clicked.
        if (state != 2) {
            FileManagerLog.i(TAG, "directJumpDFM -> unmount!!")
            if (categoryAdapter?.getSelectedCategoryType() == 2054) {
                categoryAdapter?.selectDefaultCategory()
                (parentFragment as? MainCombineFragment)?.refreshCurrentFragment()
            }
            return
        }
        val baseActivity: Activity = getBaseActivity() ?: return
        val intent = baseActivity.intent
        val isFromDevice = IntentUtils.getBooleanExtra(intent, "is_from_device", false)
        // Without a remote_device_id extra no jump is possible, so the method stops here.
        val id = IntentUtils.getStringExtra(intent, "remote_device_id") ?: return
        FileManagerLog.d(TAG, "directJumpDFM -> isFromDevice:$isFromDevice id:$id")
        if (isFromDevice && path.equals(id)) {
            // Clearing the extra makes the jump one-shot; later mount updates with the same path
            // do not reopen the page.
            intent.putExtra("is_from_device", false)
            onSideCategoryItemClick(MainCategoryItem(2054, 10))
        }
    }

    override fun startObserve() {
        // Each observer feeds one adapter list or one state. The remote device list is observed
        // with the fragment itself as owner, while the storage panel flow is bound to the view
        // lifecycle.
        startStoragePanelObserver()
        observeDeleteCount()
        observeAppList()
        observeSideCategories()
        observeLabelsAndStatus()
        observeEditState()
        categoryViewModel?.getRemoteDevices()?.observe(this) { list ->
            getCategoryAdapter()?.setRemoteDevices(list)
        }
    }

    fun startStoragePanelObserver() {
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle restarts the collection each time the view reaches STARTED and
            // cancels it on STOP, so updateUiState never runs while the view is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                categoryViewModel?.categoryUiStateFlow?.collect { updateUiState(it.items) }
            }
        }
    }

    val isEditState: Boolean
        get() = categoryViewModel?.isEditMode() ?: false

    fun getCategoryViewModel(): CategoryListViewModel? = categoryViewModel

    fun getCategoryAdapter(): CategoryAdapter? {
        return categoryAdapter
    }

    fun getItemCount(categoryType: Int): Long {
        // Returns 0 both for a category with no count yet and for a category whose count is 0.
        return categoryAdapter?.getItemCountMap()?.get(categoryType) ?: 0L
    }

    fun getLabelIdByCategory(categoryType: Int): Long? {
        // Matches the label row by category type, the 5000001-based code assigned in
        // buildLabelItemList.
        return categoryAdapter?.getLabelItems()?.find { it.categoryType == categoryType }?.label?.id
    }

    fun getCategoryFilePath(categoryType: Int): String? {
        // Returns the first path of the matching shortcut folder; it is null when no folder
        // matches or its fileList is empty.
        return categoryViewModel?.getShortcutFolders()?.value?.find { it.sideCategoryType == categoryType }?.fileList?.getOrNull(0)
    }

    fun getCategoryFilePaths(categoryType: Int): Array<String>? {
        // Reads the super app list from getAppList, not the shortcut folders, and returns the
        // whole path array.
        return categoryViewModel?.getAppList()?.value?.find { it.sideCategoryType == categoryType }?.fileList
    }

    fun getSelectedCategoryType(): Int {
        return categoryAdapter?.getSelectedCategoryType() ?: -1
    }

    fun exitDragMode() {
        // Exit always runs the collapse animation and ends the highlight, while enterDragMode
        // expands and highlights only when the drag comes from a Mac; in the other case the
        // collapse leaves the container as it already was.
        categoryAdapter?.setDragging(false)
        startCollapseAnimation()
        categoryAdapter?.endDragHighlight()
        isDragging = false
        val isEdit = categoryViewModel?.isEditMode() ?: false
        // The drag dispatcher receives the current edit mode and the progress callback, so both
        // entering and leaving drive the same holder updates.
        dragDispatcher.exitDragMode(isEdit, createDragPanelCallback())
    }

    fun enterDragMode() {
        // setDragging(true) is applied for every drag, but isDragging is set only for a drag from
        // a Mac.
        categoryAdapter?.setDragging(true)

        if (MacDragUtil.DragState.isDraggingFromMac()) {
            startExpandAnimation()
            categoryAdapter?.startDragHighlight()
            isDragging = true
        }
        val isEdit = categoryViewModel?.isEditMode() ?: false
        dragDispatcher.enterDragMode(isEdit, createDragPanelCallback())
    }

    // Applies the drag panel progress to the side list view holders
    private fun createDragPanelCallback(): (Float, Boolean) -> Unit = { fraction, _ ->
        val storageHolder = getCategoryAdapter()?.getStorageHolder()
        val adapter = getCategoryAdapter()
        if (adapter != null) {
            // The storage holder also receives whether the storage group is expanded. The boolean
            // the dispatcher passes as the second argument is ignored here. Holders the adapter
            // has not created are skipped.
            val expanded = adapter.isStorageExpanded()
            storageHolder?.onDragProgress(fraction, expanded)
        }
        val superAppHolder = getCategoryAdapter()?.getSuperAppHolder()
        val labelHolder = getCategoryAdapter()?.getLabelHolder()
        val shortcutHolder = getCategoryAdapter()?.getShortcutHolder()
        superAppHolder?.onDragProgress(fraction)
        labelHolder?.onDragProgress(fraction)
        shortcutHolder?.onDragProgress(fraction)
    }

    fun showRecentPage() {
        // Selects the default category and asks the parent to redraw its second pane.
        categoryAdapter?.selectDefaultCategory()
        (parentFragment as? MainCombineFragment)?.refreshCurrentFragment()
    }

    fun isInEditMode(): Boolean = categoryViewModel?.isEditMode() ?: false

    /** The tool bar's edit-labels entry: the side list goes into edit mode. */
    fun onEditLabelClick() = setEditState()

    /** The tool bar's add-label entry: as a click on the side list's add-label row. */
    fun onAddLabelClick() = onSideCategoryItemClick(CategoryItemFactory.createAddLabelItem())

    fun setSelectedLabelId(id: Long) {
        // onLabelClick routes label taps here.
        categoryAdapter?.setSelectedLabelId(id)
    }

    fun refreshView() {
        // Rebinds every row; nothing in the view models is reloaded.
        categoryAdapter?.notifyDataSetChanged()
    }

    fun refreshCategory() {
        categoryViewModel?.refreshCategoryItems()
    }

    fun refreshLabels() {
        labelViewModel?.reloadLabels()
    }

    fun updateRemoteDeviceStatus(deviceId: String, status: Int) {
        categoryViewModel?.updateDeviceStatus(deviceId, status)
    }

    fun jumpRemoteDeviceFileIfNeed() {
        // Acts only when the launch intent carries from_remote_control_jump_type 1 and a non-empty
        // remote_device_id. The loop keeps the last adapter row with that id. When one is found,
        // the device page is opened, selected and announced, and the extra is reset to 0 so the
        // jump happens at most once. If the device is not listed yet, the extra stays set, and
        // updateUiState calls this again when devices arrive.
        val activity: Activity = getBaseActivity() ?: return
        val intent = activity.intent
        val jumpType = IntentUtils.getIntExtra(intent, "from_remote_control_jump_type", 0)
        val remoteDeviceId = IntentUtils.getStringExtra(intent, "remote_device_id")
        FileManagerLog.d(
            TAG,
            "jumpRemoteDeviceFileIfNeed jumpType:$jumpType id:$remoteDeviceId name:" +
                IntentUtils.getStringExtra(intent, "device_name")
        )
        if (jumpType == 1 && !remoteDeviceId.isNullOrEmpty()) {
            val list = categoryAdapter?.getRemoteDevices() ?: ArrayList()
            var deviceBean: MainCategoryItem? = null
            for (item in list) {
                if (item.deviceId == remoteDeviceId) {
                    deviceBean = item
                }
            }
            FileManagerLog.d(TAG, "jumpRemoteDeviceFileIfNeed deviceBean:$deviceBean")
            if (deviceBean != null) {
                openRemoteDevice(deviceBean)
                categoryAdapter?.setSelectedCategoryType(deviceBean.categoryType)
                onRemoteDeviceSelected(deviceBean.categoryType)
                intent.putExtra("from_remote_control_jump_type", 0)
                (parentFragment as? MainCombineFragment)?.refreshCurrentFragment()
            }
        }
    }

    fun openPositionGroupIfNeed() {
        // Group 1000000 is expanded for a remote-control launch, so the device rows are visible
        // before jumpRemoteDeviceFileIfNeed selects one; an already expanded group is left alone.
        if (CategoryExpandState.isExpanded(1000000)) {
            return
        }
        val activity: Activity = getBaseActivity() ?: return

        val intent = activity.intent
        val fromRemoteControlJumpType =
            IntentUtils.getIntExtra(intent, "from_remote_control_jump_type", 0)
        val remoteDeviceId = IntentUtils.getStringExtra(intent, "remote_device_id")
        FileManagerLog.d(
            TAG,
            "openPositionGroupIfNeed fromRemoteControlJumpType:" +
                "$fromRemoteControlJumpType " +
                "id:$remoteDeviceId name:" +
                IntentUtils.getStringExtra(intent, "device_name")
        )

        if (fromRemoteControlJumpType == 1 && !remoteDeviceId.isNullOrEmpty()) {
            CategoryExpandState.setExpanded(1000000, true)
        }
    }

    fun loadPreferences() {
        val context = MyApplication.appContext
        val needLoad = PreferencesHelper.get(context, "class_item_type_is_need_load", false)
        // This is a one-shot flag. It is cleared before the reload, so side categories are rebuilt
        // once per request; the first load builds them too.
        if (needLoad || categoryViewModel?.getSideCategories()?.value == null) {
            PreferencesUtils.put(MyApplication.appContext, "class_item_type_is_need_load", false)
            categoryViewModel?.getSideCategories()?.value = ClassBeanUtil.loadCategoryBeans()
        }
    }

    fun loadDefaultLabels() {
        // A placeholder holding only the add-label row; observeLabelsAndStatus replaces it with
        // the real list.
        val list = ArrayList<MainCategoryItem>()
        list.add(CategoryItemFactory.createAddLabelItem())
        categoryAdapter?.setLabelList(list)
    }

    fun loadDefaultShortcutFolders() {
        // A placeholder holding only the add-folder row until observeSideCategories delivers the
        // stored shortcut folders.
        val list = ArrayList<MainCategoryItem>()
        list.add(CategoryItemFactory.createAddShortcutFolderItem())
        categoryAdapter?.setShortcutFolderList(list)
    }

    fun loadSuperAppList() {
        // Entries that are not MainCategoryItem are dropped. Without an activity, provider or
        // items the adapter keeps its current super app list.
        val list = activity?.let { superApp?.getCategoryItems(it) }?.filterIsInstance<MainCategoryItem>()
        if (!list.isNullOrEmpty()) {
            categoryAdapter?.setSuperAppList(toSuperAppRows(list, true))
        }
    }

    /**
     * The super apps as side list rows: buildSuperAppItems numbers them (count), and that number is
     * the row's category type.
     */
    private fun toSuperAppRows(list: List<MainCategoryItem>, updateBean: Boolean): List<MainCategoryItem> {
        // updateBean is true for the provider's initial list and false for the observed app list.
        categoryViewModel?.buildSuperAppItems(list, updateBean)
        // The items are changed in place and the same list is returned. An item whose count is
        // null keeps its old category type.
        list.forEach { item -> item.count?.let { item.categoryType = it } }
        return list
    }

    fun loadItemCounts() {
        // Each category starts its own job, and asyncItemsCount skips a category whose previous
        // job is still running.
        for (categoryType in CategoryAdapter.getItemCountCategories()) {
            asyncItemsCount(categoryType)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate into mSelectedCategory, so the same row is selected after the
        // fragment is recreated.
        categoryAdapter?.getSelectedCategoryType()?.let {
            outState.putInt("key_category_type", it)
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Taps inside the 100 ms quick-click window, or while no base activity is attached, fall
        // through to false.
        if (!CommonUtils.isQuickClick(100) && getBaseActivity() != null) {
            val itemId = item.itemId
            if (itemId == R.id.action_search) {
                getBaseActivity()?.let { onActionSearchClick(it) }
            } else {
                if (itemId == R.id.action_setting) {
                    onActionSettingClick()
                    return true
                }
                if (itemId == R.id.actionbar_owork) {
                    (activity as? MainActivity)?.openOWork()
                    return true
                }
                if (itemId == R.id.action_edit) {
                    onActionEditClick()
                    return true
                }
                if (itemId == R.id.finish_edit) {
                    onFinishEditClick()
                    return true
                }
            }
        }
        return false
    }

    private fun onActionSearchClick(a: BaseVMActivity) {
        StatisticsUtils.statisticsCommonEvent(a, "action_search")
        StatisticsUtils.statisticsPageExposure(activity, "", "search", "main")
        // The search page is started through the injected GlobalSearchController; if none is
        // bound, only the statistics are recorded.
        Injector.injectFactory<GlobalSearchController>()?.startSearch(a)
    }

    private fun onActionSettingClick() {
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "action_setting")
        OptimizeStatisticsUtil.reportPageSetting("home_page_file")
        StatisticsUtils.statisticsPageExposure(activity, "", "setting", "main")
        // Records the setting statistics, then hands the base activity to the injected
        // ToolbarLayoutListener.
        Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(getBaseActivity())
    }

    private fun onActionEditClick() {
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "enter_edit_mode")
        // The view model toggles the edit state; observeEditState then switches the toolbar,
        // adapter and animations.
        changeEditState()
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "pad_slide_edit_click_event")
    }

    private fun onFinishEditClick() {
        completeEditState()
    }

    override fun onResume() {
        // Both run before super.onResume, so a pending jump set by the parent is handled as the
        // fragment resumes.
        updateVisibility()
        refreshShowType()
        super.onResume()
    }

    private fun updateVisibility() {
        val activity = getBaseActivity() ?: return
        val view = activity.findViewById<View>(R.id.right_item)
        // The right_item view is shown only when StorageInfoUtils reports cleanup support, and
        // only once the view model exists.
        if (view != null && categoryViewModel != null) {
            view.visibility = if (StorageInfoUtils.isCleanupSupported()) View.VISIBLE else View.GONE
        }
    }

    override fun onResumeLoadData() {
        FileManagerLog.d(TAG, "onResumeLoadData ")
        // The view model loads run only when the view model exists; side categories, item counts
        // and the create-label callback are handled either way.
        if (categoryViewModel != null) {
            categoryViewModel?.fetchStorageInfo(false)
            categoryViewModel?.loadSuperAppData()
            categoryViewModel?.loadCategoryItems()
            categoryViewModel?.loadRemoteDevices()
            categoryViewModel?.loadShortcutFolders()
            labelViewModel?.reloadLabels()
            getBaseActivity()?.let { activity ->
                categoryAd?.load(activity)
                showQuestionnaire()
            }
        }
        loadPreferences()
        // The side categories are pushed with true here, while drag reorders push them with false.
        categoryViewModel?.getSideCategories()?.value?.let { categoryAdapter?.setSideCategories(it, true) }
        loadItemCounts()
        // Installed on each reload so the parent's create-label dialog reaches
        // onCreateLabelCallback.
        getCombineParent()?.createLabelAction = onCreateLabelCallback
    }

    fun onResumeLoadDataFromParent() {
        FileManagerLog.d(TAG, "onResumeLoadDataFromParent")
        // The first call from the parent is skipped, because the first load runs elsewhere; every
        // later call reloads.
        if (isFirstResume) {
            isFirstResume = false
            return
        }
        onResumeLoadData()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without arguments mSelectedCategory stays 1003 and loadDataOnStart stays false.
        val args = arguments ?: return
        mSelectedCategory = args.getInt("select_category_type", 1003)
        loadDataOnStart = args.getBoolean("loaddata")
        FileManagerLog.d(TAG, "onAttach mSelectedCategory:$mSelectedCategory")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Read before super.onCreate; a saved bundle without the key resets the selection to
            // 1003.
            mSelectedCategory = savedInstanceState.getInt("key_category_type", 1003)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        FileManagerLog.d(TAG, "onDestroy")
        questionnaire?.release()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val editState = categoryViewModel?.isEditMode() ?: false
        // The menu matches the current edit mode, falling back to the normal menu when there is no
        // view model.
        toolbar?.let { updateToolbarMenu(it, editState) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        activity?.let {
            // Both view models come from the activity's store, so this fragment and anything else
            // in the activity using that store share one instance.
            categoryViewModel = ViewModelProvider(it)[CategoryListViewModel::class.java]
            labelViewModel = ViewModelProvider(it)[MainLabelViewModel::class.java]
        }
        return view
    }

    override fun pressBack(): Boolean {
        // Back is consumed only when it leaves edit mode; otherwise false lets the caller handle
        // it.
        return completeEditState()
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        // A ScreenFoldConfig event is preferred over a ZoomWindowEvent, and either one reloads the
        // labels.
        val config = configList.find { it is ScreenFoldConfig } ?: configList.find { it is ZoomWindowEvent }
        FileManagerLog.d(TAG, "onUIConfigChanged config $config")
        if (config != null) {
            labelViewModel?.reloadLabels()
        }
    }

    private fun bindCombineCallbacks() {
        // Bound when edit mode starts; the label limit check answers false while no label view
        // model exists.
        getCombineParent()?.labelListener = onLabelDeleted
        getCombineParent()?.fileLabelHandler = { labelViewModel?.isLabelLimitReached() ?: false }
    }

    private fun observeEditState() {
        // An edit state code of -1 is ignored; any other code, including null, redraws the
        // toolbar, the margins and the adapter.
        categoryViewModel?.sourceEditState?.observe(this) { code ->
            val editState = categoryViewModel?.isEditMode() ?: false
            FileManagerLog.d(TAG, "startEditStateObserve editState $code isEdit $editState")
            if (code == null || code != -1) {
                (parentFragment as? MainCombineFragment)?.updateNavigationViewMargin(editState)
                toolbar?.let { toolbar ->
                    updateToolbarMenu(toolbar, editState)
                }

                if (editState) {
                    // In edit mode the combine parent first gets the label callbacks, and then the
                    // edit title and the expand animation run.
                    bindCombineCallbacks()
                    showEditToolbar()
                } else {
                    restoreNormalToolbar()
                    // When leaving edit mode, the super app selection is settled first, and the
                    // edited category list is saved on the activity lifecycle scope with the IO
                    // dispatcher.
                    updateSuperAppSelection()
                    activity?.let {
                        it.lifecycle.coroutineScope.launch(Dispatchers.IO) {
                            categoryViewModel?.let { vm -> vm.categoryLiveData.value?.let { vm.saveCategoryEditSource(it) } }
                        }
                    }
                }

                // Adapter mode, the change notice, the reload of the initial categories and the
                // selection refresh run in this order for both directions.
                getCategoryAdapter()?.setEditMode(editState)
                getCategoryAdapter()?.notifyEditModeChanged()
                categoryViewModel?.loadInitCategories()
                getCategoryAdapter()?.refreshSelection()
            }
        }
    }

    private fun updateToolbarMenu(toolbar: COUIToolbar, isEditState: Boolean) {
        // The menu is always cleared before inflating, so switching modes never stacks both menus.
        // The normal menu also refreshes the category items and sets the OWork title.
        if (!isEditState) {
            toolbar.menu.clear()
            toolbar.inflateMenu(R.menu.main_category_menu)
            categoryViewModel?.refreshCategoryItems()
            toolbar.findViewById<View>(R.id.no_action).importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            toolbar.menu.findItem(R.id.actionbar_owork)?.title = StorageUtils.getOworkSpaceTitle(3)
        } else {
            toolbar.menu.clear()
            toolbar.inflateMenu(R.menu.main_category_edit_menu)
            toolbar.findViewById<View>(R.id.no_action_edit).importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        // The click listener is set again after each inflate, and every entry goes through
        // onMenuItemSelected.
        toolbar.setOnMenuItemClickListener { item ->
            onMenuItemSelected(item)
        }

        // Keeps the first COUIActionMenuView child found after the new menu is laid out;
        // actionMenuView keeps its old value when none exists.
        for (i in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(i)
            if (child is COUIActionMenuView) {
                actionMenuView = child
                break
            }
        }
    }

    /**
     * Once the privacy policy is agreed, no questionnaire is shown.
     */
    private fun showQuestionnaire() {
        if (PrivacyPolicyController.isPolicyAgreed()) {
            return
        }
        if (!isQuestionnaireShown) {
            // The view captured by the adapter's questionnaire callback is bound before each load
            // while isQuestionnaireShown is false.
            questionnaire?.bindView(questionnaireView)
        }
        questionnaire?.loadQuestionnaire(getBaseActivity())
    }

    private fun initToolbar() {
        titleBarLayout = rootView?.findViewById(R.id.appBarLayout)
        primaryTitleBehavior =
            (titleBarLayout?.layoutParams as? CoordinatorLayout.LayoutParams)
                ?.behavior as? PrimaryTitleBehavior
        primaryTitleBehavior?.initBehavior(rootView, R.id.main_recycle_view)
        val appName = MyApplication.appContext.getString(CommonR.string.app_name)
        primaryTitleBehavior?.updateTitle(appName, true)
        val toolbar = toolbar
        if (toolbar != null) {
            val params = toolbar.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                params.marginEnd =
                    toolbar.resources.getDimension(CommonR.dimen.dimen_12dp).toInt()
                toolbar.layoutParams = params
            }
            toolbar.setIsTitleCenterStyle(true)
            toolbar.setIsInsideSideNavigationBar(true)
            updateToolbarMenu(toolbar, categoryViewModel?.isEditMode() ?: false)
        }

        rootView?.let { root ->
            val topPadding = com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(getBaseActivity())
            // The root is padded down by the status bar height, keeping its other paddings.
            root.setPadding(root.paddingLeft, topPadding, root.paddingRight, root.paddingBottom)
        }
    }

    fun refreshShortcutByPath(path: String) {
        // Reloads all shortcut folders once if any folder's name contains the path. Nothing
        // happens when the list is not loaded yet or no name matches.
        val value = categoryViewModel?.getShortcutFolders()?.value ?: return
        for ((_, bean) in value.withIndex()) {
            val name = bean.name
            if (name.contains(path)) {
                categoryViewModel?.loadShortcutFolders()
                return
            }
        }
    }

    fun reloadStorageData() {
        categoryViewModel?.let {
            // Passes true here, while onResumeLoadData passes false.
            it.fetchStorageInfo(true)
            it.loadSuperAppData()
        }
    }

    private fun refreshShowType() {
        // The three parent jumps are checked in a fixed order: recycle bin (1001), document (3),
        // then super app. Each flag is cleared before its page opens.
        val activity = getBaseActivity() ?: return
        val fragment = parentFragment as? MainCombineFragment ?: return
        FileManagerLog.i(
            TAG,
            "refreshShowType recBin:${fragment.isJumpRecycleBin()} doc:${fragment.isJumpDocument()} super:${fragment.isJumpSuperApp()}"
        )
        if (fragment.isJumpRecycleBin()) {
            fragment.setJumpRecycleBin(false)
            startCategoryFragment(1001)
        } else if (fragment.isJumpDocument()) {
            fragment.setJumpDocument(false)
            startCategoryFragment(3)
        } else if (fragment.isJumpSuperApp()) {
            // The super app flag is cleared only after the matching app is found. While the app
            // list is missing, the jump stays pending and observeAppList retries it when the list
            // arrives.
            val value = categoryViewModel?.getAppList()?.value ?: return
            val bean = value.firstOrNull { it.itemType == fragment.getJumpSuperAppType() } ?: return
            fragment.setJumpSuperApp(false)
            val parent = File(fragment.getJumpSuperAppPath()).parent!!
            // The parent directory of the target path, with its root prefix removed by PathUtils
            // and a separator appended, is added to the app's path list. The target path becomes
            // its filePath, so the page opens at that file.
            val rootPath = PathUtils.removeRootPrefix(activity, parent) + File.separator
            bean.fileList = ArrayUtils.add(bean.fileList, rootPath)
            bean.filePath = fragment.getJumpSuperAppPath()
            FileManagerLog.i(TAG, "checkJumpToSuperApp categoryType:${fragment.getJumpSuperAppType()} item:$bean")
            categoryAdapter?.selectCategory(MainCategoryItem(bean.sideCategoryType, 11))
            fragment.refreshCurrentFragment()
            scrollToCategoryItem()
        }
    }

    private fun startCategoryFragment(categoryType: Int, bundle: Bundle? = null) {
        // The selection is updated first, so the check below sees the new type unless
        // selectCategoryType kept 1007 or 10071.
        selectCategoryType(categoryType)
        val currentCategory = categoryAdapter?.getSelectedCategoryType()
        val parent = parentFragment
        if (parent is MainCombineFragment) {
            // With 1007 selected and more than one OTG path, route 10071 opens. With one OTG path,
            // no path list or no view model, the requested type opens.
            if (currentCategory == null || currentCategory != 1007) {
                parent.replaceSecondFragment(categoryType, bundle)
            } else {
                val viewModel = categoryViewModel
                if (viewModel != null) {
                    val list = viewModel.getOtgPaths()
                    // More than one OTG storage opens the OTG list page
                    if (list != null && list.size > 1) {
                        parent.replaceSecondFragment(10071, bundle)
                    } else {
                        parent.replaceSecondFragment(categoryType, bundle)
                    }
                } else {
                    parent.replaceSecondFragment(categoryType, bundle)
                }
            }
        }
        // Page exposure is recorded even when the parent is not a MainCombineFragment and no page
        // opened.
        StatisticsUtils.statisticsPageExposure(getBaseActivity(), "", CategoryStatistics.getCategoryName(categoryType), "main")
    }

    fun resetDragScroll() {
        // Stops any auto scroll that onDragEvent started.
        dragHelper?.stopDragScroll()
    }

    fun scrollToTop() {
        recyclerView?.scrollToPosition(0)
    }

    fun onDragEvent(event: DragEvent): Boolean {
        // The helper scrolls the list near its edges; the return value tells the caller whether
        // the list offset moved.
        dragHelper?.handleDragScroll(event)
        return dragHelper?.hasOffsetChanged() ?: false
    }

    private fun observeLabelsAndStatus() {
        labelViewModel?.selectionStateLive?.observe(this) { state ->
            val data = state as? MainLabelViewModel.LabelViewState ?: return@observe
            val isEdit = categoryViewModel?.isEditMode() ?: false
            FileManagerLog.d(TAG, "startObserve label list ${data.allEntityList.size} isEdit $isEdit newLabelName $newLabelName")
            val list = buildLabelItemList(data)
            getCategoryAdapter()?.setLabelList(list)
            // Auto-open is skipped in edit mode. newLabelName is cleared once any update arrives
            // outside edit mode, even when no row has the name.
            if (!isEdit && newLabelName != null) {
                val target = list.find { it.name == newLabelName }
                if (target != null) {
                    getCategoryAdapter()?.setSelectedCategoryType(target.categoryType)
                    openLabelCategory(target)
                    StatisticsUtils.statisticsPageExposure(getBaseActivity(), "", "label", "main")
                }
                newLabelName = null
            }
        }

        labelViewModel?.errorLiveData?.observe(this) { errorCode ->
            if (errorCode != null && errorCode == 20) {
                // Error code 20 shows the storage toast, and the error is reset to 0 so the same
                // code does not toast again.
                ToastUtils.showToast(CommonR.string.phone_storage_can_not_save)
                labelViewModel?.errorLiveData?.value = 0
            }
        }
    }

    private fun buildLabelItemList(model: MainLabelViewModel.LabelViewState): ArrayList<MainCategoryItem> {
        val labelEntries = model.allEntityList
        val labelCategoryItems = ArrayList<MainCategoryItem>()

        // Rows are numbered in list order from 5000001: three labels get 5000001, 5000002 and
        // 5000003, and the add-label row comes last with its own type.
        var labelIntentCode = 5000001
        for (label in labelEntries) {
            val item = MainCategoryItem(labelIntentCode, 11)
            item.name = label.label.name
            item.itemCount = label.getFileCount().toString()
            item.iconRes = CommonR.drawable.color_tool_menu_ic_label_new
            item.label = label.label
            labelCategoryItems.add(item)
            labelIntentCode++
        }
        labelCategoryItems.add(CategoryItemFactory.createAddLabelItem())
        return labelCategoryItems
    }

    private fun openLabelCategory(label: MainCategoryItem): Boolean {
        // Only types that pass isTypeAboveFiveMillion open as labels. A row without a label opens
        // with id 0 and an empty title.
        if (!CategoryHelper.isTypeAboveFiveMillion(label.categoryType)) return false
        val labelId = label.label?.id ?: 0L
        val title = label.label?.name ?: ""
        val bundle = Bundle().apply {
            putString("P_TITLE", title)
            putLong("labelId", labelId)
            putInt("DIDE_CATEGORY_TYPE", label.categoryType)
        }
        (parentFragment as? MainCombineFragment)?.replaceSecondFragment(label.categoryType, bundle)
        StatisticsUtils.statisticsPageExposure(getBaseActivity(), "", "label", "main")
        return true
    }

    fun openRemoteDevice(deviceItem: MainCategoryItem): Boolean {
        // Only types in the one-million range open as devices. The device id becomes the
        // MacDragUtil drag source, an empty string when absent, and is stored on the parent before
        // the page is replaced.
        if (!CategoryHelper.isTypeInRangeOneMillion(deviceItem.categoryType)) return false
        FileManagerLog.d(TAG, "onRemoteDeviceItemClick name:${deviceItem.name} status:${deviceItem.deviceStatus}")

        val deviceId = deviceItem.deviceId
        MacDragUtil.DragState.source = deviceId ?: ""

        val deviceName = deviceItem.name
        val deviceStatus = deviceItem.deviceStatus
        val isSameAccount = deviceItem.sameAccount
        val bundle = Bundle().apply {
            putString("P_REMOTE_DEVICE_ID", deviceId)
            putString("P_REMOTE_DEVICE_NAME", deviceName)
            putInt("P_REMOTE_DEVICE_STATUS", deviceStatus)
            putInt("P_REMOTE_DEVICE_SAME_ACCOUNT", isSameAccount)
        }

        (parentFragment as? MainCombineFragment)?.currentSelectedRemoteDeviceId = deviceId
        (parentFragment as? MainCombineFragment)?.replaceSecondFragment(deviceItem.categoryType, bundle)
        StatisticsUtils.statisticsPageExposure(getBaseActivity(), "", "remote_file_list", "main")
        return true
    }

    fun openShortcutFolderItem(item: MainCategoryItem): Boolean {
        // The db id and the folder path go into the bundle, so the page can show that folder's
        // files.
        if (!CategoryHelper.isTypeInRangeFourMillion(item.categoryType)) return false
        val categoryId = item.dbId
        val title = item.name
        val folderPath = item.path
        FileManagerLog.d(TAG, "onShortcutFolderItemClick name:$title dbID:$categoryId path:$folderPath")

        val bundle = Bundle().apply {
            putString("P_TITLE", title)
            putString("file_path", folderPath)
            putLong("db_id", categoryId)
            putInt("DIDE_CATEGORY_TYPE", item.categoryType)
        }
        (parentFragment as? MainCombineFragment)?.replaceSecondFragment(item.categoryType, bundle)
        StatisticsUtils.statisticsPageExposure(getBaseActivity(), "", "shortcut_folder", "main")
        return true
    }

    fun openSuperAppItem(categoryType: Int): Boolean {
        // 2052 and 2053 are accepted even though they lie outside the three-million range.
        val isFileDrive = categoryType == 2052 || categoryType == 2053
        if (!CategoryHelper.isTypeInRangeThreeMillion(categoryType) && !isFileDrive) {
            return false
        }
        val bean = categoryViewModel?.getAppList()?.value?.find { it.sideCategoryType == categoryType }
        // Once the type is in range, true is returned even when no app matches, so the click goes
        // no further. Apps other than 2052 and 2053 open by category type with their path list,
        // and those two open by item type as a file drive.
        if (bean != null) {
            if (bean.itemType != 2052 && bean.itemType != 2053) {
                val bundle = Bundle()
                bundle.putString("file_path", bean.filePath)
                bundle.putString("TITLE", bean.name)
                bundle.putString("P_PACKAGE", bean.packageName)
                bundle.putStringArray("P_SUPER_PATH_LIST", bean.fileList)
                bundle.putInt("SUPER_DIR_DEPTH", superApp?.getItemSortKey(bean) ?: 0)
                bundle.putInt("TITLE_RES_ID", bean.titleResId)
                bundle.putInt("DIDE_CATEGORY_TYPE", bean.sideCategoryType)
                (parentFragment as? MainCombineFragment)?.replaceSecondFragment(categoryType, bundle)
            } else {
                val bundle = Bundle()
                bundle.putString("TITLE", bean.name)
                bundle.putInt("TITLE_RES_ID", bean.titleResId)
                bundle.putInt("file_drive_type", bean.itemType)
                bundle.putBoolean("is_authorizing", false)
                (parentFragment as? MainCombineFragment)?.replaceSecondFragment(bean.itemType, bundle)
            }
            StatisticsUtils.statisticsPageExposure(activity, "", bean.name, "main")
        }
        return true
    }

    private fun openRemoteComputer(superAppList: List<MainCategoryItem>?) {
        // Only an app with item type 257 opens; its page uses the fixed remote computer title,
        // package string and path list at depth 0.
        val bean = superAppList?.firstOrNull { it.itemType == 257 }
        if (bean != null) {
            val bundle = Bundle().apply {
                putString("TITLE", getString(CommonR.string.remote_computer_file))
                putString("P_PACKAGE", getString(CommonR.string.remote_computer_file))
                putStringArray("P_SUPER_PATH_LIST", remoteComputerPaths)
                putInt("SUPER_DIR_DEPTH", 0)
                putInt("TITLE_RES_ID", CommonR.string.remote_computer_file)
            }
            startCategoryFragment(bean.sideCategoryType ?: 0, bundle)
        }
    }

    fun onSelectShortcutFolder(paths: List<String>) {
        // The paths are saved on the IO dispatcher, and the shortcut folders reload only after the
        // save has finished.
        categoryViewModel?.launchTask {
            withContext(Dispatchers.IO) {
                Injector.injectFactory<ShortcutFolderApi>()?.updatePaths(paths)
            }
            categoryViewModel?.loadShortcutFolders()
        }
    }

    fun observeAppList() {
        categoryViewModel?.getAppList()?.observe(this) { appList ->
            FileManagerLog.d(TAG, "startObserve appList ${appList.size}")
            // Only apps that are switched on become rows; the full list is still searched for the
            // remote computer entry and for the pending jumps.
            val superApps = appList.filter { it.isSwitchOn }.toList()
            getCategoryAdapter()?.setSuperAppList(toSuperAppRows(superApps, false))
            val parent = parentFragment
            if (parent != null) {
                // The remote computer jump is one-shot: the flag is cleared on both the parent and
                // the activity after the page opens.
                if (parent is MainCombineFragment && parent.isFromRemoteComputer()) {
                    openRemoteComputer(appList)
                    parent.setFromRemoteComputer(false)
                    (activity as? MainActivity)?.setFromRemoteComputer(false)
                    scrollToCategoryItem()
                }
                refreshShowType()
            }
        }
    }

    fun observeSideCategories() {
        categoryViewModel?.getShortcutFolders()?.observe(this) { items ->
            val list = items.map { bean ->
                val item = MainCategoryItem(bean.sideCategoryType, 11)
                // Type 1016 is the add-folder row, so it gets layout type 2 and no path. Every
                // other row takes fileList[0] as its path.
                if (bean.sideCategoryType != 1016) {
                    item.dbId = bean.dbId
                    item.path = bean.fileList[0]
                } else {
                    item.layoutType = 2
                }
                item.iconRes = bean.iconRes
                item.name = bean.name
                item
            }
            getCategoryAdapter()?.setShortcutFolderList(list)

            // Select the shortcut folder whose db id was requested
            var selected = false
            // Each row whose db id equals targetCategoryId is selected and opened; with the
            // default -1 only a row with db id -1 would match.
            list.forEach {
                if (it.dbId == targetCategoryId) {
                    getCategoryAdapter()?.setSelectedCategoryType(it.categoryType)
                    onSideCategoryItemClick(it)
                    selected = true
                }
            }
            val currentSelect = getCategoryAdapter()?.getSelectedCategoryType() ?: 1003
            // Only the add item is left, fall back to the recent page
            val aloneAdd = (list.size <= 1)
            FileManagerLog.d(
                TAG,
                "startShortcutFolderObserver select:$selected currentSelect:$currentSelect" +
                    " aloneAdd:$aloneAdd"
            )
            // When only the add row is left and a shortcut folder type is still selected, the
            // selection falls back to 1003. For example, deleting the last folder leaves one row
            // and opens 1003.
            if (aloneAdd && CategoryHelper.isTypeInRangeFourMillion(currentSelect)) {
                getCategoryAdapter()?.setSelectedCategoryType(1003)
                onSideCategoryItemClick(MainCategoryItem(1003, 2))
            }
            // Reset after every update, so a requested selection is applied to one list delivery
            // only.
            targetCategoryId = -1L
        }
    }

    fun observeDeleteCount() {
        categoryViewModel?.getDeleteCount()?.observe(this) { pair ->
            FileManagerLog.d(TAG, "startObserve delete count ${pair.second}")
            // Each change in the delete count recounts the items; jobs still running are skipped
            // per category by asyncItemsCount.
            lifecycleScope.launch(Dispatchers.IO) {
                loadItemCounts()
            }
        }
    }

    private fun showEditToolbar() {
        val title = ResourceUtils.getString2(CommonR.string.menu_recent_file_edit)
        primaryTitleBehavior?.updateTitle(title, true)
        // The group state is redrawn with false for edit mode here, and restoreNormalToolbar
        // passes true.
        categoryAdapter?.refreshGroupState(categoryAdapter?.getExpandState(), false, true)
        // The opposite animator is cancelled first, so only one drives the alpha values at a time.
        if (collapseAnimator.isRunning) {
            collapseAnimator.cancel()
        }
        expandAnimator.startDelay = 0L
        expandAnimator.start()
    }

    private fun restoreNormalToolbar() {
        val title = resources.getString(CommonR.string.app_name)
        primaryTitleBehavior?.updateTitle(title, true)
        categoryAdapter?.refreshGroupState(categoryAdapter?.getExpandState(), true, true)
        if (expandAnimator.isRunning) {
            expandAnimator.cancel()
        }
        // Leaving edit mode starts the fade back 100 ms late, while the drag-mode collapse starts
        // at once.
        collapseAnimator.startDelay = 100L
        collapseAnimator.start()
    }

    fun startExpandAnimation() {
        if (collapseAnimator.isRunning) {
            collapseAnimator.cancel()
        }
        expandAnimator.startDelay = 0L
        expandAnimator.start()
    }

    fun startCollapseAnimation() {
        if (expandAnimator.isRunning) {
            expandAnimator.cancel()
        }
        collapseAnimator.startDelay = 0L
        collapseAnimator.start()
    }

    fun initCategoryRecyclerview() {
        val activity = getBaseActivity() ?: return
        // Without a base activity no adapter is built, and every later adapter call in this
        // fragment becomes a no-op.
        categoryAdapter = CategoryAdapter(activity, getBaseActivity()!!).also {
            it.setOnLabelOrderChanged { list -> labelViewModel?.saveEditedLabels(list) }
        }
        categoryAdapter?.setOnLabelClick(onLabelClick)
        categoryAdapter?.setOnSuperAppOrderChanged { list -> categoryViewModel?.applySuperAppOrder(list) }
        categoryAdapter?.setOnSideCategoryChanged { list ->
            categoryViewModel?.getSideCategories()?.postValue(list)
            // The new order is posted to the view model and also pushed to the adapter at once,
            // with false as in the other reorder paths.
            getCategoryAdapter()?.setSideCategories(list, false)
        }
        // Counts reported by the adapter are copied into the matching side category items as
        // strings.
        categoryAdapter?.setOnItemCountChanged { categoryType, count ->
            categoryViewModel?.getSideCategories()?.value?.forEach { item ->
                if (item.categoryType == categoryType) {
                    item.itemCount = count.toString()
                }
            }
        }
        categoryAdapter?.setOnRemoteDeviceSelected(onRemoteDeviceSelected)
        categoryAdapter?.setOnItemClickListener(this)
        categoryAdapter?.setSuperAppDragCallback(object : ItemDragCallback<MainCategoryItem>() {
            override fun onDeleteItem(dbId: Long) {}

            override fun onItemDragged(list: List<MainCategoryItem>) {
                categoryViewModel?.launchTask {
                    categoryViewModel?.saveMainSuperAppData(list)
                }
            }

            override fun onItemClick(position: Int, bean: MainCategoryItem) {}
        })
        // Each move is applied to the side category list held by the view model through the
        // adapter's drag callback.
        categoryAdapter?.setOnItemMove { viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder ->
            categoryViewModel?.getSideCategories()?.value?.let { value ->
                getCategoryAdapter()?.getSideCategoryDragCallback()?.onItemMove(viewHolder, target, value)
            }
        }
        categoryAdapter?.setOnItemMoveFinished {
            // When a drag ends, the callback gets the reordered list and the adapter redraws it;
            // nothing happens while the view model has no list.
            categoryViewModel?.getSideCategories()?.value?.let { value ->
                getCategoryAdapter()?.getSideCategoryDragCallback()?.onItemDragged(value)
                getCategoryAdapter()?.setSideCategories(value, false)
            }
        }
        categoryAdapter?.setShortcutDragCallback(object : ItemDragCallback<MainCategoryItem>() {
            override fun onDeleteItem(dbId: Long) {
                FileManagerLog.d(TAG, "onDeleteItem $dbId")
                getCombineParent()?.showDeleteShortcutFolderDialog(dbId, Consumer<Long> { id ->
                    lifecycleScope.launch { deleteShortcutFolder(id, Consumer<Boolean> { deleted ->
                    if (deleted) {
                        // After a delete, targetCategoryId is set to the neighbouring folder's db
                        // id from the adapter, so the reload in observeSideCategories selects and
                        // opens that folder.
                        targetCategoryId = getCategoryAdapter()?.getNextDbId(dbId) ?: -1L
                        categoryViewModel?.loadShortcutFolders()
                    }
                }) }
                })
            }

            override fun onItemDragged(list: List<MainCategoryItem>) {
                categoryViewModel?.launchTask {
                    // The db ids are saved in their new order, which becomes the stored order of
                    // the folders.
                    Injector.injectFactory<ShortcutFolderApi>()?.saveShortcuts(list.map { it.dbId }.toMutableList())
                }
            }

            override fun onItemClick(position: Int, bean: MainCategoryItem) {}
        })
        categoryAdapter?.setOnQuestionnaireViewShow { view ->
            questionnaireView = view
            if (!isQuestionnaireShown) {
                showQuestionnaire()
            }
        }
        // Applied before the adapter is attached, so the first bind already shows the selected
        // row.
        categoryAdapter?.setSelectedCategoryType(mSelectedCategory)
        recyclerView?.let { list ->
            list.layoutManager = LinearLayoutManager(activity)
            list.adapter = categoryAdapter
            list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    scrollState = newState
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Hide the soft keyboard when the user starts dragging the list
                    if (SystemClock.elapsedRealtime() - lastScrollTime > 1000L
                        && scrollState == RecyclerView.SCROLL_STATE_DRAGGING
                    ) {
                        // The keyboard is hidden only during a drag that starts more than 1000 ms
                        // after the last scroll callback. Because every callback resets
                        // lastScrollTime, a continuous scroll hides it once, at its start.
                        val inputMethodManager =
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.hideSoftInputFromWindow(list.windowToken, 0)
                    }
                    lastScrollTime = SystemClock.elapsedRealtime()
                }
            })
            // Keeps up to 10 off-screen rows bound so short scrolls reuse them without rebinding.
            list.setItemViewCacheSize(10)
        }
        openPositionGroupIfNeed()
        // Runs after the remote device group may have been expanded.
        categoryViewModel?.loadInitCategoryList()
    }

    fun checkRemoteMacDevice(list: List<RemoteDeviceInfo>?) {
        val currentDeviceId = (parentFragment as? MainCombineFragment)?.currentSelectedRemoteDeviceId
        val currentCategory = categoryAdapter?.getSelectedCategoryType() ?: 1003
        // Applies only outside SMALL windows and only while a remote device type is selected.
        if (UIConfigMonitor.getWindowType() != UIConfig.WindowType.SMALL &&
            CategoryHelper.isTypeInRangeOneMillion(currentCategory)
        ) {
            var exist = false
            // Remote mac devices use category types counted up from 1010001
            var categoryType = 1010000
            if (!list.isNullOrEmpty() && !currentDeviceId.isNullOrEmpty()) {
                for (device in list) {
                    // The counter moves once per device before the match test. With three devices
                    // and the second one current, the loop stops at 1010002; if that differs from
                    // the selected type, the selection moves to it.
                    categoryType++
                    if (device.deviceId == currentDeviceId) {
                        exist = true
                        break
                    }
                }
            }
            // A missing device, an empty list or no remembered device id all fall back to the
            // default category and clear the parent's remembered device.
            if (!exist) {
                FileManagerLog.i(TAG, "current remote mac device not exist, jump to recent page")
                categoryAdapter?.selectDefaultCategory()
                (parentFragment as? MainCombineFragment)?.currentSelectedRemoteDeviceId = null
                (parentFragment as? MainCombineFragment)?.refreshCurrentFragment()
            } else if (categoryType != currentCategory) {
                categoryAdapter?.setSelectedCategoryType(categoryType)
                onRemoteDeviceSelected(categoryType)
            }
        }
    }

    private fun scrollToCategoryItem() {
        val list = categoryAdapter?.getItemList() ?: return
        var position = 0
        for (item in list) {
            // Smooth-scrolls to the first row of type 7; nothing moves when no row has that type.
            if (item.categoryType == 7) {
                recyclerView?.smoothScrollToPosition(position)
                return
            }
            position++
        }
    }

    /**
     * Switching between 1007 and 10071 in either direction keeps the old selection, and every
     * other change is applied. For example, old 1007 and new 10071 stays at 1007, while old 1007
     * and new 5 selects 5.
     */
    fun selectCategoryType(categoryType: Int) {
        val old = categoryAdapter?.getSelectedCategoryType()
        FileManagerLog.d(TAG, "selectCategoryType old:$old new:$categoryType")
        // Switching between the OTG page and the OTG list page keeps the selection
        if ((old != 1007 || categoryType != 10071) && (old != 10071 || categoryType != 1007)) {
            categoryAdapter?.setSelectedCategoryType(categoryType)
        }
    }

    private fun updateSuperAppSelection() {
        // When the adapter reports a changed super app with a valid type, that app is selected;
        // otherwise the default category is selected.
        if (categoryAdapter?.isSuperAppChanged() == true) {
            val bean = categoryAdapter?.getNewSuperAppBean()
            val categoryType = bean?.categoryType ?: -1
            FileManagerLog.d(TAG, "newSuperAppBean=${bean?.name},newSelectCategoryType=$categoryType")
            if (bean != null && -1 != categoryType) {
                categoryAdapter?.selectCategory(bean)
            } else {
                categoryAdapter?.selectDefaultCategory()
            }
        }
    }

    fun completeEditState(): Boolean {
        FileManagerLog.d(TAG, "completeEditState...")
        val isEdit = categoryViewModel?.isEditMode() ?: false
        // Toggles only when edit mode is on, so the call is safe to repeat, and its result tells
        // pressBack whether anything changed.
        if (isEdit) {
            changeEditState()
        }
        return isEdit
    }

    fun setEditState() {
        val isEdit = categoryViewModel?.isEditMode() ?: false
        FileManagerLog.d(TAG, "setEditState isEdit $isEdit")
        // Toggles only when edit mode is off, so repeated calls keep the list in edit mode.
        if (!isEdit) {
            categoryViewModel?.toggleSourceEditState()
        }
    }

    fun refreshRemoteDevices() {
        categoryViewModel?.refreshRemoteDevices()
    }

    fun setToolbarVisibility(visibility: Int) {
        // Any running animation is cleared first. When showing, the toolbar is made visible at
        // alpha 0 and fades in; the requested visibility itself is set only after the 150 ms fade
        // ends.
        toolbar?.clearAnimation()
        val animator: ObjectAnimator
        if (visibility == View.VISIBLE) {
            toolbar?.visibility = View.VISIBLE
            toolbar?.alpha = 0f
            animator = ObjectAnimator.ofFloat(toolbar, "alpha", 0f, 1f)
        } else {
            animator = ObjectAnimator.ofFloat(toolbar, "alpha", 1f, 0f)
        }
        animator.duration = 150L
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                toolbar?.visibility = visibility
                // The listener removes itself, so the animator holds no reference to it after the
                // end.
                animator.removeListener(this)
                FileManagerLog.d(TAG, "animator.removeListener: $this")
            }
        })
        animator.start()
    }

    override fun onSideCategoryItemClick(categoryListBean: MainCategoryItem) {
        // Routes a tap in a fixed order: super app, shortcut folder, label, remote device, then
        // the fixed types. Types 1003, 1009, 1006, 1007 and the item-count categories open their
        // category page. 1018, 1001, 2054, 901, 1013, 1016 and 1017 have their own branches, and
        // any other type does nothing.
        val type = categoryListBean.categoryType
        val isEdit = categoryViewModel?.isEditMode() ?: false
        FileManagerLog.d(TAG, "onSideCategoryItemClick categoryType $categoryListBean isEdit:$isEdit")
        if (openSuperAppItem(type)) return
        if (openShortcutFolderItem(categoryListBean)) return
        if (openLabelCategory(categoryListBean)) return
        val activity = getBaseActivity() ?: return
        // While dragging from a Mac the device page still opens, but the click is not reported and
        // handling continues below, where no branch matches a device type.
        if (openRemoteDevice(categoryListBean) && !MacDragUtil.DragState.isDraggingFromMac()) {
            OptimizeStatisticsUtil.reportRemoteDevClick(categoryListBean.deviceStatus, 1)
            return
        }
        if (type == 1018) {
            StatisticsUtils.statisticsEvent(MyApplication.appContext, "clean_file")
            StatisticsUtils.statisticsPageExposure(getBaseActivity(), "", "clear_up", "main")
            // In a zoom window a toast is shown first, and the phone manager is still started
            // afterwards.
            if (UIConfigMonitor.isZoomWindowActive()) {
                ToastUtils.showShortToast(CommonR.string.toast_opened_without_window_mode)
            }
            val bundle = Bundle()
            bundle.putBoolean("same_task_animation", true)
            bundle.putString("filemanager_to_securesafe_string", getString(CommonR.string.garbage_cleanup))
            getBaseActivity()?.let { KtAppUtils.startPhoneManager(it, bundle) }
        } else if (type == 1001) {
            // 1001 is ignored while dragging from a Mac; otherwise the password check decides
            // between opening the page and the password screen.
            if (MacDragUtil.DragState.isDraggingFromMac()) {
                FileManagerLog.d(TAG, "is dragging, return")
                return
            }
            checkPrivacyAndOpen(type)
        } else if (type != 1003 && type != 1009 && type != 1006 && type != 1007 &&
            !CategoryAdapter.getItemCountCategories().contains(type)
        ) {
            if (type == 2054) {
                // The dfm page opens only after the network agreement dialog is accepted.
                DialogUtil.showAgreementDialog(activity, CommonR.string.use_net_tips_for_dfs) { openDfmPage() }
            } else if (type == 901) {
                val isCloudDisk = CategoryHelper.isType901(type)
                if (isCloudDisk && MacDragUtil.DragState.isDraggingFromMac()) {
                    FileManagerLog.d(TAG, "setItemOnClickListener -> is drag from mac state, return!")
                    return
                }
                getBaseActivity()?.let { categoryViewModel?.openCloudDisk(it) }
            } else if (type == 1013) {
                getBaseActivity()?.let {
                    StatisticsUtils.statisticsEvent(MyApplication.appContext, "action_encrypt")
                    FileEncryptControllerFactory.startFileSafeActivity(it)
                }
            } else if (type == 1016) {
                // The add-folder and add-label rows are ignored while MainApi reports a drag in
                // the activity.
                if (MainApi.isDragging(activity)) {
                    FileManagerLog.d(TAG, "is dragging, return")
                    return
                }
                getCombineParent()?.showSelectShortcutFolderDialog()
            } else if (type == 1017) {
                if (MainApi.isDragging(activity)) {
                    FileManagerLog.d(TAG, "is dragging, return")
                    return
                }
                getCombineParent()?.setShowCreateLabelDialog(true)
            }
        } else {
            startCategoryFragment(type)
        }
    }

    private fun openDfmPage() {
        // Without a stored storage state or path nothing opens; the title comes from the stored
        // device name.
        val state = storageInfoState ?: return
        val path = state.path ?: return
        val bundle = Bundle()
        bundle.putString("P_TITLE", storageInfoState?.deviceName)
        bundle.putString("CurrentPath", path)
        startCategoryFragment(2054, bundle)
        StatisticsUtils.statisticsDfmConnectResult(
            MyApplication.appContext,
            storageInfoState?.deviceName ?: "",
            storageInfoState?.totalSpace ?: 0L
        )
    }

    /**
     * The password check runs on the IO dispatcher, and the page or the password screen is opened
     * back on Main (checkPrivacyThenNavigate). Without a password to verify the page opens at once;
     * otherwise the result is handled by privacyLauncher.
     */
    fun checkPrivacyAndOpen(categoryType: Int, bundle: Bundle? = null) {
        val activity = getBaseActivity() ?: return
        // The activity is captured before the coroutine starts, so the check still has it after a
        // thread switch.
        lifecycleScope.launch(Dispatchers.IO) {
            checkPrivacyThenNavigate(activity, categoryType, bundle)
        }
    }

    private fun startStoragePanelObserver(deferredUiState: Lifecycle.State) {
        lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(deferredUiState) {
                val viewModel = getCategoryViewModel()
                val uiStateFlow = viewModel?.categoryUiStateFlow ?: return@repeatOnLifecycle
                uiStateFlow.collect(
                    StorageItemsCollector(this@MainParentFragment)
                )
            }
        }
    }

    private fun scheduleShortcutRefresh() {
        lifecycleScope.launch {
            runDelayed(350L) {
                getCategoryViewModel()?.loadShortcutFolders()
                getLabelViewModel()?.reloadLabels()
            }
        }
    }

    private fun getMainHostActivity(): BaseVMActivity? = activity as? BaseVMActivity

    private fun navigateTo(route: Int, bundle: Bundle?) = startCategoryFragment(route, bundle)

    private fun getPrivacyLauncher(): ActivityResultLauncher<Intent> = privacyLauncher

    private fun getLabelViewModel(): MainLabelViewModel? = labelViewModel

    private suspend fun runDelayed(delayMillis: Long, block: () -> Unit) {
        kotlinx.coroutines.delay(delayMillis)
        block()
    }

    /**
     * Called on the IO dispatcher by checkPrivacyAndOpen; both password checks run there, off the
     * main thread.
     */
    private suspend fun checkPrivacyThenNavigate(activity: BaseVMActivity, route: Int, bundle: Bundle?) {
        // The password page is shown only when a password is set and the verification state asks for it
        val needPrivacy = PrivacyPasswordSettingCompat.checkPrivacySettingPassword(activity) &&
            PrivacyPasswordSettingCompat.isRecentlyDeletedPrivacyVerified(MyApplication.getAppContext())
        // Opening a page or launching the password screen touches fragments and views, so it runs
        // on the Main dispatcher.
        withContext(Dispatchers.Main) {
            if (!needPrivacy) {
                navigateTo(route, bundle)
            } else {
                StatisticsUtils.statisticsPageExposure(getMainHostActivity(), "", "privacy_pwd", "main")
                getPrivacyLauncher().launch(PrivacyPasswordSettingCompat.privacySettingPasswordIntent(activity))
            }
        }
    }
}
