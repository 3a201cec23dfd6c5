package com.oplus.filemanager.main.ui.category

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.DragEvent
import android.view.MenuItem
import android.view.View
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
import category.MainCategoryItem
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.DragScrollHelper
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.R
import com.oplus.filemanager.main.adapter.MainCategoryAdapter
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.parentchild.ui.MainCombineFragment
import ke.MainLabelViewModel
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The main category page: the storages (phone, SD card, OTG, devices, private safe) and the grid
 * of file categories (images, videos, audio, documents, archives, apps ...) with their counts, as
 * MainCategoryViewModel loads them. A click opens the category's own screen.
 */
class MainCategoryFragment : BaseMainFragment() {

    companion object {
        private const val TAG = "MainCategoryFragment"
        private const val SPAN_COUNT = 4
    }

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

    private val categoryHelper: MainCategoryHelper by lazy { MainCategoryHelperFactory() }
    private var recyclerView: RecyclerView? = null
    private var dragHelper: DragScrollHelper? = null
    private var adapter: MainCategoryAdapter? = null
    private var storageItems: List<StorageUiState> = emptyList()
    private var foldState = false

    lateinit var privacyLauncher: ActivityResultLauncher<Intent>
        private set

    inner class DataProvider {
        fun reload() {
            viewModel?.loadMainCategoryItem(false)
            viewModel?.fetchStorageInfo(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        privacyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                (activity as? BaseVMActivity)?.let { openPrivacyVerify(it) }
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.main_category_fragment

    override fun initView(view: View) {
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
                viewModel?.toggleSourceEditState()
            }

            override fun onSuperAppItemClick(data: MainCategoryItem) {
                activity?.let { viewModel?.onSupperItemClick(it, data) }
            }
        })
        this.adapter = adapter
        recyclerView?.layoutManager = CategoryGridLayoutManager(SPAN_COUNT, context)
        recyclerView?.adapter = adapter
        dragHelper = DragScrollHelper(recyclerView)
        categoryState.setContainerLayout(view.findViewById<ConstraintLayout>(R.id.main_category_storage))
    }

    override fun initData(savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this)[MainCategoryViewModel::class.java]
    }

    override fun startObserve() {
        viewModel?.categoryItemsLiveData?.observe(viewLifecycleOwner) { items ->
            adapter?.updateData(items)
            countText?.text = items.size.toString()
        }
        viewModel?.storageLiveData?.observe(viewLifecycleOwner) { states ->
            storageItems = states
            viewModel?.updateCategoryStates(states)
        }
        viewLifecycleOwner.lifecycleScope.launch { collectCategoryUiState() }
    }

    override fun onResumeLoadData() {
        refreshData()
    }

    override fun refreshContent() {
        refreshData()
    }

    fun refreshData() {
        viewModel?.loadMainCategoryItem(storageItems.isEmpty())
        viewModel?.fetchStorageInfo(false)
    }

    fun refreshContent2() {
        refreshData()
    }

    fun refreshDataWithMount() {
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

    fun refreshItem(item: Any) {
        val items = viewModel?.categoryItemsLiveData?.value ?: return
        val index = items.indexOf(item)
        if (index >= 0) adapter?.notifyItemChanged(index) else adapter?.notifyDataSetChanged()
    }

    fun setFoldState(isFold: Boolean) {
        foldState = isFold
        refreshView()
    }

    fun getCategoryViewModel(): MainCategoryViewModel? = viewModel

    fun isInEditMode(): Boolean = viewModel?.isEditMode() == true

    fun exitEditMode() {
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
        storageItems = list
        categoryState.measureStorageItems(list)
    }

    /** Opens the recently deleted files (1001) once no privacy password stands in the way. */
    fun openPrivacyVerify(activity: BaseVMActivity) {
        (activity as? MainActivity)?.setCurrentChildFragment(1001, null)
    }

    override fun getViewModel(): ViewModel? = viewModel

    override fun getRecyclerView(): RecyclerView? = recyclerView

    override fun pressBack(): Boolean {
        if (isInEditMode()) {
            exitEditMode()
            return true
        }
        return false
    }

    override fun onMenuItemSelected(itemId: MenuItem): Boolean = false

    override fun onNavigationItemSelected(itemId: MenuItem): Boolean = false

    override fun onDestroyView() {
        adapter?.onDestroy()
        super.onDestroyView()
    }

    private fun labelViewModel(): MainLabelViewModel? =
        activity?.let { ViewModelProvider(it)[MainLabelViewModel::class.java] }

    /** A label row's type counts up from 5000001 in the label list's order (as the side list builds it). */
    fun getLabelIdByCategoryType(type: Int): Long? {
        val state = labelViewModel()?.selectionStateLive?.value as? MainLabelViewModel.LabelViewState
        return state?.allEntityList?.getOrNull(type - 5000001)?.label?.id
    }

    fun getShortcutFilePathByCategoryType(type: Int): String? =
        viewModel?.shortcutFoldersLiveData?.value?.find { it.sideCategoryType == type }?.fileList?.getOrNull(0)

    fun getSuperAppFilePathsByCategoryType(type: Int): Array<String>? =
        viewModel?.superAppLiveData?.value?.find { it.sideCategoryType == type }?.fileList

    /** Back from the large screen: the labels are read again. */
    fun onSwitchToSmallScreen() {
        labelViewModel()?.reloadLabels()
    }

    fun onEditLabelClick() {
        if (!isInEditMode()) viewModel?.toggleSourceEditState()
    }

    fun onAddLabelClick() {
        (parentFragment as? MainCombineFragment)?.showAddLabelDialog()
    }

    /** A drag over the page scrolls the list; null without an event. */
    fun handleDragEvent(event: DragEvent?): Boolean? {
        event ?: return null
        dragHelper?.handleDragScroll(event)
        return dragHelper?.hasOffsetChanged() ?: false
    }
}
