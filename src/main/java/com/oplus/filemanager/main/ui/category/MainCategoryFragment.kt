/*
 * Binds what MainCategoryViewModel publishes to the screen: category items to the grid adapter,
 * storage states to the storage cards, the recycle bin size to its count, and edit state to the
 * adapter and toolbar. Clicks go back to the view model, or to the parent MainCombineFragment,
 * which opens storages and the recycle bin as child pages identified by numeric type codes. The
 * view model exists only after initData, and every use of it and of the views is null-safe, so
 * calls made before then do nothing. The observers and the collector are tied to the view's
 * lifecycle and stop when the view is destroyed.
 */
package com.oplus.filemanager.main.ui.category

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.callback.ItemClickListener
import app.toolbar.ToolbarLayoutListener
import category.MainCategoryItem
import com.oplus.encrypt.FileEncryptControllerFactory
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.R
import com.oplus.filemanager.main.adapter.MainCategoryAdapter
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.parentchild.ExternalStorageHelper
import com.oplus.filemanager.parentchild.ui.MainCombineFragment
import ke.MainLabelViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The main category page: the storages (phone, SD card, OTG, devices, private safe) and the grid
 * of file categories (images, videos, audio, documents, archives, apps ...) with their counts, as
 * MainCategoryViewModel loads them, and the recycle bin. A click opens the category's own screen; a
 * storage card opens its files in the browse page, the recycle bin its list.
 */
class MainCategoryFragment : BaseMainFragment() {

    companion object {
        private const val TAG = "MainCategoryFragment"
        /**
         * The grid has four columns.
         */
        private const val SPAN_COUNT = 4
    }

    /**
     * Null until initData runs.
     */
    var viewModel: MainCategoryViewModel? = null
        private set
    var countText: TextView? = null
        private set
    var toolbarImage: ImageView? = null
        private set

    /** Reloads the category counts and the storages; DelayedRefreshTask calls it after edits. */
    val dataProvider: DataProvider = DataProvider()

    /** Shows the storages the view model publishes (StartObserveCollector hands them in). */
    val categoryState: StorageLayoutCompatHelper by lazy { MainCategoryStateFactory() }

    /**
     * Created on first use and handed to the adapter in initView.
     */
    private val categoryHelper: MainCategoryHelper by lazy { MainCategoryHelperFactory() }
    private var recyclerView: RecyclerView? = null
    private var dragHelper: DragScrollHelper? = null
    private var adapter: MainCategoryAdapter? = null
    /**
     * The last storage list received. While it is empty, refreshData asks loadMainCategoryItem
     * with true.
     */
    private var storageItems: List<StorageUiState> = emptyList()
    /**
     * Only stored; setFoldState also redraws the grid.
     */
    private var foldState = false
    private var storageView: View? = null
    private var recycleBinCount: TextView? = null
    private val storageSpace = ExternalStorageHelper()
    /**
     * Provided by MenuGlobalSearchInjector and may be null, in which case the search item does
     * nothing.
     */
    private val globalSearch by MenuGlobalSearchInjector

    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * fragment is started.
     */
    lateinit var privacyLauncher: ActivityResultLauncher<Intent>
        private set

    inner class DataProvider {
        /**
         * Unlike refreshData, this always passes false and does not reload the recycle bin size.
         */
        fun reload() {
            viewModel?.loadMainCategoryItem(false)
            viewModel?.fetchStorageInfo(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only RESULT_OK goes on to open the recently deleted files; any other result does
        // nothing.
        privacyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                (activity as? BaseVMActivity)?.let { openPrivacyVerify(it) }
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.main_category_fragment

    override fun initView(view: View) {
        // The menu is inflated before updateToolbarMenu so that the items it toggles exist.
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)
        toolbar?.inflateMenu(R.menu.main_category_menu)
        updateToolbarMenu()
        countText = view.findViewById(R.id.main_category_count)
        toolbarImage = view.findViewById(R.id.main_category_toolbar_image)
        recyclerView = view.findViewById(R.id.main_category_list)
        val adapter = MainCategoryAdapter(requireContext(), lifecycle)
        adapter.setMainCategoryHelper(categoryHelper)
        adapter.setOnRecyclerItemClickListener(object : ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                activity?.let { viewModel?.onCategoryItemClick(it, position) }
            }

            override fun onItemLongClick(view: View, position: Int) {
                // A long press on any tile toggles edit mode; the observer at sourceEditState then
                // updates the adapter and the toolbar.
                viewModel?.toggleSourceEditState()
            }

            override fun onSuperAppItemClick(data: MainCategoryItem) {
                activity?.let { viewModel?.onSupperItemClick(it, data) }
            }
        })
        // Each tile fills its column.
        adapter.setItemWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        this.adapter = adapter
        // Uses SPAN_COUNT columns.
        recyclerView?.layoutManager = CategoryGridLayoutManager(SPAN_COUNT, context)
        recyclerView?.adapter = adapter
        // Bound to the grid so that handleDragEvent can scroll it during drags.
        dragHelper = DragScrollHelper(recyclerView)
        initStorageCards(view)
        recycleBinCount = view.findViewById(R.id.main_category_recycle_bin_count)
        // The privacy check runs on the IO dispatcher in the fragment's scope, not the view's, and
        // is skipped when the host is not a BaseVMActivity.
        view.findViewById<View>(R.id.main_category_recycle_bin).setOnClickListener {
            (activity as? BaseVMActivity)?.let { lifecycleScope.launch(Dispatchers.IO) { checkPrivacy(it) } }
        }
    }

    /** The storage row: each card opens its storage's files (phone, SD card, OTG) or its own screen. */
    private fun initStorageCards(view: View) {
        // Each layout is registered with categoryState for display. The clicks pass type codes
        // 1006 for phone, 1009 for SD card and 1007 for OTG to the browse page.
        val storage = view.findViewById<ConstraintLayout>(R.id.main_category_storage)
        storageView = storage
        categoryState.setContainerLayout(storage)
        val phone = storage.findViewById<ConstraintLayout>(R.id.phone_storage)
        categoryState.initPhoneStorageLayout(phone)
        categoryState.setOtgLayout(storage.findViewById(R.id.otg_storage))
        categoryState.setSdCardLayout(storage.findViewById(R.id.sd_card_storage))
        categoryState.setDfmLayout(storage.findViewById(R.id.dfm_storage))
        categoryState.setRemoteDeviceLayout(storage.findViewById(R.id.remote_device))
        categoryState.setCloudDiskLayout(storage.findViewById(R.id.cloud_belrafen_storage))
        categoryState.setPrivateSafeLayout(storage.findViewById(R.id.private_safe))
        phone.setOnClickListener {
            // CurrentDir is null when there is no view model yet.
            openStorage(1006, Bundle().apply { putString("CurrentDir", viewModel?.getCachedDataPath()) })
        }
        storage.findViewById<View>(R.id.sd_card_storage).setOnClickListener {
            openStorage(1009, Bundle().apply { putString("CurrentDir", viewModel?.getCachedSdcardPath()) })
        }
        storage.findViewById<View>(R.id.otg_storage).setOnClickListener {
            // Without OTG paths the click does nothing.
            val paths = viewModel?.getOtgPaths() ?: return@setOnClickListener
            openStorage(1007, Bundle().apply { putStringArrayList("P_PATH_LIST", ArrayList(paths)) })
        }
        storage.findViewById<View>(R.id.cloud_belrafen_storage).setOnClickListener {
            activity?.let { viewModel?.openCloudDisk(it) }
        }
        storage.findViewById<View>(R.id.private_safe).setOnClickListener {
            activity?.let { FileEncryptControllerFactory.startFileSafeActivity(it) }
        }
    }

    /** The browse page shows the storage's files over this page; back returns here. */
    private fun openStorage(type: Int, bundle: Bundle) {
        (parentFragment as? MainCombineFragment)?.enterNextFragment(type, bundle)
    }

    /** Each card that is there shows its space (used of total). */
    private fun bindStorageCards(states: List<StorageUiState>) {
        // Does nothing before initStorageCards has stored the storage view.
        val storage = storageView ?: return
        for (state in states) {
            // Phone and SD card supply (freeSpace, totalSpace). OTG supplies its space pair
            // reversed, second value first, and a null OTG space skips the card. Other states are
            // passed over with continue.
            val (id, space) = when (state) {
                is StorageUiState.PhoneSpaceState -> R.id.phone_storage to (state.freeSpace to state.totalSpace)
                is StorageUiState.SdCardState -> R.id.sd_card_storage to (state.freeSpace to state.totalSpace)
                is StorageUiState.OtgState -> R.id.otg_storage to state.space?.let { it.second to it.first }
                else -> continue
            }
            val desc = storage.findViewById<View>(id).findViewById<TextView>(R.id.main_storage_desc)
            // Shows the two values in the card's description text.
            space?.let { storageSpace.showSpaceSize(desc, null, it.first, it.second) }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The view model is scoped to this fragment.
        viewModel = ViewModelProvider(this)[MainCategoryViewModel::class.java]
    }

    override fun startObserve() {
        // Each new list replaces the adapter's data.
        viewModel?.categoryItemsLiveData?.observe(viewLifecycleOwner) { items ->
            adapter?.updateData(items)
        }
        viewModel?.recycleBinSizeLiveData?.observe(viewLifecycleOwner) { size ->
            recycleBinCount?.text = getString(R.string.main_recycle_bin_count, size?.second ?: 0L)
        }
        viewModel?.sourceEditState?.observe(viewLifecycleOwner) {
            // Keeps the adapter and the toolbar items in step with the edit state.
            adapter?.setEditMode(isInEditMode())
            updateToolbarMenu()
        }
        viewModel?.storageLiveData?.observe(viewLifecycleOwner) { states ->
            storageItems = states
            // Stores the states for refreshData and hands them back to the view model.
            viewModel?.updateCategoryStates(states)
        }
        // The collector runs in the view's scope and is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch { collectCategoryUiState() }
    }

    override fun onResumeLoadData() {
        refreshData()
    }

    override fun refreshContent() {
        refreshData()
    }

    /** The counts, the storages (the private safe's card with them) and the recycle bin are read again. */
    fun refreshData() {
        // Passes true only while no storage list has arrived yet.
        viewModel?.loadMainCategoryItem(storageItems.isEmpty())
        viewModel?.fetchStorageInfo(true)
        viewModel?.loadRecycleBinSize()
    }

    fun refreshContent2() {
        refreshData()
    }

    fun refreshDataWithMount() {
        // Updates the OTG state first, then reads the storages again.
        viewModel?.updateOTGState()
        viewModel?.fetchStorageInfo(true)
    }

    fun refreshCurrentFragment() {
        refreshData()
    }

    fun refreshView() {
        adapter?.notifyDataSetChanged()
    }

    fun notifyUpdate() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Matches by equals against the current items. For example, an item at index 3 redraws only
     * that tile, while an item not in the list, or a list with one item fewer, leads to a full
     * redraw or to no change.
     */
    fun refreshItem(item: Any) {
        val items = viewModel?.categoryItemsLiveData?.value ?: return
        val index = items.indexOf(item)
        // indexOf returns -1 when the item is absent, which falls back to redrawing everything.
        if (index >= 0) adapter?.notifyItemChanged(index) else adapter?.notifyDataSetChanged()
    }

    fun setFoldState(isFold: Boolean) {
        foldState = isFold
        refreshView()
    }

    fun getCategoryViewModel(): MainCategoryViewModel? = viewModel

    fun isInEditMode(): Boolean = viewModel?.isEditMode() == true

    fun exitEditMode() {
        // The state is a toggle, so it is flipped only while editing; calling this otherwise does
        // nothing.
        if (isInEditMode()) {
            viewModel?.toggleSourceEditState()
        }
    }

    fun resetDragState() {
        adapter?.setEditMode(isInEditMode())
    }

    fun scrollToTop() {
        recyclerView?.scrollToPosition(0)
    }

    /** A folder picked for a category operation: the counts and storages are loaded again. */
    fun fromSelectPathResult(code: Int, paths: List<String>?) {
        FileManagerLog.debugWithTag(TAG, "fromSelectPathResult $code $paths")
        refreshDataWithMount()
    }

    /** A shortcut folder was renamed: its entry shows the new name and path. */
    fun updateFileInfo(id: Long, name: String, path: String, index: Int) {
        FileManagerLog.debugWithTag(TAG, "updateFileInfo $id $name $index")
        viewModel?.loadShortcutFolders()
    }

    fun setupCopyOnWriteArrayList(list: CopyOnWriteArrayList<StorageUiState>) {
        // Stores the list, lets categoryState measure it, then fills each card's space text.
        storageItems = list
        categoryState.measureStorageItems(list)
        bindStorageCards(list)
    }

    /** Opens the recently deleted files (1001) once no privacy password stands in the way. */
    fun openPrivacyVerify(activity: BaseVMActivity) {
        openStorage(1001, Bundle())
    }

    override fun getViewModel(): ViewModel? = viewModel

    override fun getRecyclerView(): RecyclerView? = recyclerView

    override fun pressBack(): Boolean {
        // Back leaves edit mode first and is consumed; otherwise it is left to the caller.
        if (isInEditMode()) {
            exitEditMode()
            return true
        }
        return false
    }

    /** The toolbar's items: search, settings, the work space, and editing the grid. */
    override fun onMenuItemSelected(itemId: MenuItem): Boolean {
        // Without a host activity no item is handled.
        val activity = baseVMActivity ?: return false
        when (itemId.itemId) {
            R.id.action_search -> globalSearch?.startSearch(activity)
            R.id.action_setting -> Injector.injectFactory<ToolbarLayoutListener>()?.onActivityDetached(activity)
            R.id.actionbar_owork -> (activity as? MainActivity)?.openOWork()
            // Edit and done both flip the same state.
            R.id.action_edit, R.id.finish_edit -> viewModel?.toggleSourceEditState()
            else -> return false
        }
        // Reached only for the handled items; any other id returns false above.
        return true
    }

    /** Edit while browsing, done while editing; the work space only where it is installed. */
    private fun updateToolbarMenu() {
        // Does nothing before the toolbar and its menu exist.
        val menu: Menu = toolbar?.menu ?: return
        menu.findItem(R.id.action_edit)?.isVisible = !isInEditMode()
        menu.findItem(R.id.finish_edit)?.isVisible = isInEditMode()
        // This item is always hidden.
        menu.findItem(R.id.no_action)?.isVisible = false
        updateOworkMenuItem()
    }

    /**
     * Tool bar items are not handled on this page.
     */
    override fun onNavigationItemSelected(itemId: MenuItem): Boolean = false

    override fun onDestroyView() {
        // The adapter is released before the view is torn down.
        adapter?.onDestroy()
        super.onDestroyView()
    }

    /**
     * Activity-scoped, so it shares the label state with other fragments of the same activity.
     */
    private fun labelViewModel(): MainLabelViewModel? =
        activity?.let { ViewModelProvider(it)[MainLabelViewModel::class.java] }

    /** A label row's type counts up from 5000001 in the label list's order (as the side list builds it). */
    fun getLabelIdByCategoryType(type: Int): Long? {
        val state = labelViewModel()?.selectionStateLive?.value as? MainLabelViewModel.LabelViewState
        // Converts the type to a list index: 5000001 maps to index 0, and 5000003 to index 2. A
        // type below 5000001 or past the end yields null through getOrNull, as does a state that
        // is not LabelViewState.
        return state?.allEntityList?.getOrNull(type - 5000001)?.label?.id
    }

    fun getShortcutFilePathByCategoryType(type: Int): String? =
        viewModel?.shortcutFoldersLiveData?.value?.find { it.sideCategoryType == type }?.fileList?.getOrNull(0)

    fun getSuperAppFilePathsByCategoryType(type: Int): Array<String>? =
        viewModel?.superAppLiveData?.value?.find { it.sideCategoryType == type }?.fileList

    /** Back from the large screen: the labels are read again. */
    fun onSwitchToSmallScreen() {
        // Reload is requested on the activity-scoped label view model.
        labelViewModel()?.reloadLabels()
    }

    fun onEditLabelClick() {
        // Only enters edit mode and never leaves it.
        if (!isInEditMode()) viewModel?.toggleSourceEditState()
    }

    fun onAddLabelClick() {
        (parentFragment as? MainCombineFragment)?.showAddLabelDialog()
    }

    /** A drag over the page scrolls the list; null without an event. */
    fun handleDragEvent(event: DragEvent?): Boolean? {
        // Returns null when there is no event and false when there is no drag helper; otherwise it
        // reports whether the scroll offset changed.
        event ?: return null
        dragHelper?.handleDragScroll(event)
        return dragHelper?.hasOffsetChanged() ?: false
    }
}
