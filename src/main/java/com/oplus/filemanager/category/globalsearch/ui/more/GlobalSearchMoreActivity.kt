/*
 * Hosts a search screen for one category: it reads a category number and a search word from the
 * launching intent, then builds the fragment, view model, navigation bar and search toolbar, and
 * relays callbacks among them. Typed text goes through a main-thread handler, which clears the
 * shown results at once and queries the view model only after a 400 ms pause. Results return
 * through the view model's LiveData, which feeds the fragment and hides the loading dialog.
 * initViewModel and initData use categoryType and searchWord, which initViews fills from the
 * intent, so they depend on initViews running first.
 */
package com.oplus.filemanager.category.globalsearch.ui.more

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MenuItem
import android.view.ViewGroup
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import app.callback.ActivityResultCallback
import app.callback.BackPressHandler
import app.callback.FileListCallback
import app.callback.ScanStateListener
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MenuResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.controller.LoadingController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.dragselection.DragDropSelectionViewModel
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.fileoperate.FileOperatorListener
import com.velvatra.fileoperate.NormalFileOperateController
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.encrypt.EncryptActivity
import com.oplus.filemanager.category.globalsearch.controller.SearchCallbacks
import com.oplus.filemanager.category.globalsearch.controller.SearchInputCallback
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel
import com.oplus.filemanager.category.globalsearch.controller.SearchController
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.oplus.labelmanager.AddFileLabelController
import com.oplus.selectdir.SelectPathController
import app.filelist.FileItem2
import app.screen.fold.ConfigEvent
import globalsearch.IdRes
import globalsearch.LayoutRes
import globalsearch.MenuRes
import navigation.MenuEnable
import navigation.NavigationInterface
import navigationview.NavigationViewListener

/**
 * Implements several callback interfaces so the fragment, search bar, dialogs and navigation bar
 * all report to this one activity. Most callbacks forward to the fragment, the view model or a
 * lazily built controller.
 */
class GlobalSearchMoreActivity :
    EncryptActivity(),
    NavigationInterface,
    SearchCallbacks,
    SearchInputCallback,
    ScanStateListener,
    FileListCallback,
    NavigationViewListener.ItemSelectedListener {
    private var toolbar: COUIToolbar? = null
    private var appBarLayout: COUIDividerAppBarLayout? = null
    private var coordinatorLayout: ViewGroup? = null
    private var viewModel: GlobalSearchViewModel? = null
    private var fragment: GlobalSearchMoreFragment? = null
    private var navigationController: NavigationController? = null
    private var loadingController: LoadingController? = null

    private var categoryType: Int = 0
    private var searchWord: String = ""

    /**
     * Starts as true so that the first notifySelectModel(false, true) call, posted from
     * initToolbar, sees a change and builds the search menu and search view. With false here, that
     * first call would do nothing.
     */
    private var lastSelectState = true
    /**
     * Each lazy controller is created on first use and bound to this activity's lifecycle.
     */
    val searchController: SearchController by lazy { SearchController(lifecycle) }
    val selectPathController: SelectPathController by lazy { SelectPathController(lifecycle) }
    private val addFileLabelController: AddFileLabelController by lazy { AddFileLabelController(this.lifecycle) }
    /**
     * Only onItemsInserted uses this, and only when there is no fragment. The same fresh
     * DragDropSelectionViewModel goes to both the controller and its listener.
     */
    private val normalFileOperateController: NormalFileOperateController by lazy {
        val selectionViewModel = DragDropSelectionViewModel()
        NormalFileOperateController(
            lifecycle,
            1002,
            selectionViewModel,
            9,
        ).apply {
            setOperationListener(FileOperatorListener(selectionViewModel))
            setNeedsProgressDialog(true)
        }
    }

    /**
     * Message 100 resets the results for the given text right away, and message 101 reloads after
     * a delay. onSearchInput posts both, and onDestroy clears them.
     */
    private var handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A null msg.obj reaches readySearch as null through the safe call.
                100 -> readySearch(msg.obj?.toString())
                101 -> reloadData()
            }
        }
    }

    override fun getLayoutId(): Int = LayoutRes.activity_global_search_more

    override fun initViews() {
        registerVmChangedReceiver(null)
        // Missing extras give category 0 and an empty word. initNavigationController and the
        // fragment both read these values.
        categoryType = IntentUtils.getIntExtra(intent, CATEGORY_TYPE, 0)
        searchWord = IntentUtils.getStringExtra(intent, SEARCH_WORD) ?: ""
        FileManagerLog.debugWithTag(TAG, "initView category:$categoryType searchWord:$searchWord")
        appBarLayout = findViewById(IdRes.appbar_layout)
        toolbar = findViewById(IdRes.toolbar)
        coordinatorLayout = findViewById(IdRes.coordinator_layout)
        initNavigationController()
        initToolbar()
    }

    override fun initViewModel() {
        // Uses a saved-state factory so the view model has the savedState that restoreSearchState
        // reads later.
        viewModel = ViewModelProvider(this, SavedStateViewModelFactory(this.application, this)).get(
            GlobalSearchViewModel::class.java,
        ).apply {
            setCategory(categoryType, intent)
            // Every new result is pushed to the fragment first, then the loading dialog is hidden.
            // dismissLoading does nothing if no LoadingController was ever created.
            searchResultLiveData.observe(this@GlobalSearchMoreActivity) {
                val size = it?.uriLoadResult?.resultList?.size
                FileManagerLog.debugWithTag(TAG, "startObserve -> mSearchDataModel: size=$size")
                fragment?.apply {
                    applySearchFilter(it)
                    checkNeedShowEmptyView()
                }
                dismissLoading()
            }
            filterLiveData.observe(this@GlobalSearchMoreActivity) {
                FileManagerLog.debugWithTag(TAG, "startObserve -> mFilterSelectedDataModel, selected size =${it.size}")
                fragment?.onFilterSelected(it)
            }
        }
    }

    override fun initData() {
        // Reuses a fragment that the manager restored under this tag, so a recreated activity does
        // not build a second one.
        val target = supportFragmentManager.findFragmentByTag("SearchMoreFragment") as? GlobalSearchMoreFragment
        fragment = target ?: GlobalSearchMoreFragment.newInstance(categoryType, searchWord)
        supportFragmentManager.beginTransaction()
            .replace(IdRes.fragment_container, fragment!!, "SearchMoreFragment")
            .commit()
    }

    override fun hideNavigation() {
        navigationController?.detachActivity(this)
    }

    override fun onBackPressed() {
        val currentFragment = fragment
        // Falls back to the default back behavior when the fragment is not a BackPressHandler or
        // does not consume the press.
        if (currentFragment !is BackPressHandler || !currentFragment.pressBack()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Drops pending 100/101 messages so a delayed reload cannot run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        fragment?.let {
            // Only a resumed fragment's list is asked to lay out again after a UI config change.
            if (it.isResumed) {
                it.getRecyclerView()?.requestLayout()
            }
        }
    }

    override fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {}

    fun onEmptyEvent() {}

    override fun onSearchTextChanged(text: String) {
        // Text changes are ignored while the view model reports that it is loading.
        if (viewModel?.isLoading() != true) {
            onSearchInput(text)
        }
    }

    override fun onHeaderChanged(count: Int, path: String?) {
        if (viewModel != null) {
            selectPathController.showDialog(supportFragmentManager, count, path)
        }
    }

    override fun onItemCountChanged(len: Int) {
        if (viewModel != null) {
            selectPathController.showDialog(supportFragmentManager, len)
        }
    }

    override fun onFilesLoaded(fileList: ArrayList<*>?) {
        // Keeps only FileItem2 entries. A null list opens the panel with an empty list.
        addFileLabelController.showPanel(supportFragmentManager, fileList.orEmpty().filterIsInstanceTo(ArrayList<FileItem2>()))
    }

    override fun onItemsInserted(unSelectCount: Int, insertedItems: List<*>?) {
        // Each element is cast to String?, so a non-string element throws ClassCastException.
        // Without a fragment, nulls are filtered out. With a fragment, the list is passed on as
        // is, nulls included.
        val items = insertedItems?.map { it as String? }
        stopSearch()
        if (fragment == null) {
            normalFileOperateController.onSelectionChanged(this, unSelectCount, items?.filterNotNull())
        } else {
            fragment?.onPathSelected(unSelectCount, items)
        }
    }

    override fun refreshCurrentPage(action: String?, data: String?) {
        fragment?.onResumeLoadData()
    }

    override fun onRefreshed() {
        FileManagerLog.info(TAG, "onUpdatedLabel $fragment")
        fragment?.onResumeLoadData()
    }

    override fun onRefreshingChanged(isRefreshing: Boolean) {}

    fun onFileRenamed(path: String?, type: String?) {}

    override fun refreshScanModeItemIcon(isEditing: Boolean) {}

    override fun onScanFinished(isScanMode: Boolean, size: Int, abs: Int, fileItems: ArrayList<*>?) {
        toolbar?.let {
            if (isScanMode) {
                it.menu.clear()
                it.setIsTitleCenterStyle(true)
                it.inflateMenu(MenuResIds.menu_edit_mode)
            }
            val realFileSize = size
            val selectedFileSize = abs
            // Select-all holds when every file is selected. For example, size 5 with abs 5 gives
            // true, and 5 with 3 gives false. 0 with 0 also gives true.
            val isSelectAll = realFileSize == selectedFileSize
            FileManagerLog.info(TAG, "initToolbarSelectedMode realFileSize $realFileSize, selectedFileSize $selectedFileSize, isSelectAll $isSelectAll")
            ToolbarUtils.updateSelectedMode(it, selectedFileSize, isSelectAll)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onSearchInput(text: String) {
        // For each input, message 100 is sent at once, any pending 101 is removed and re-posted
        // 400 ms later. Typing "a", "ab", "abc" within 400 ms therefore resets three times but
        // reloads only once, 400 ms after "abc". That reload reads the text from the search
        // controller, not from the message.
        handler?.apply {
            val message = obtainMessage(100, text)
            sendMessage(message)
            removeMessages(101)
            sendEmptyMessageDelayed(101, 400)
        }
    }

    override fun refreshNavigation() {
        navigationController?.updateBottomPadding(this.getBottomPadding())
    }

    override fun setNavigateItemAble(
        isEnable: Boolean,
        hasDrm: Boolean,
        hasExternal: Boolean,
    ) {
        // For example, isEnable true, hasDrm true and hasExternal false enable the first, second
        // and compress flags, and disable send. When isEnable is false, all four are off.
        navigationController?.setItemsEnabled(
            isEnable && !hasExternal,
            isEnable,
            send = isEnable && !hasDrm,
            compress = isEnable && !hasExternal,
        )
    }

    override fun onSearchCancel() {
        // Clears focus and hides the keyboard before the activity finishes.
        stopSearch()
        finish()
    }

    override fun onDisplayStateChanged(isEditMode: Boolean, isScanMode: Boolean) {
        toolbar?.let {
            it.menu.clear()
            it.setIsTitleCenterStyle(false)
            it.inflateMenu(MenuRes.global_search_menu)
            title = ""
        }
    }

    override fun onPathNavigated(path: String?) {
        selectPathController.showDialogWithTitle(supportFragmentManager, path)
    }

    override fun showNavigation() {
        navigationController?.showNavigation(this)
        refreshNavigation()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return fragment?.onNavigationItemSelected(item) ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When there is no fragment, the item goes to the default handling.
        return fragment?.onMenuItemSelected(item) ?: super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Focus and the keyboard are dropped when the privacy policy is agreed or all-files
        // permission is missing.
        if (PrivacyPolicyController.isPolicyAgreed() || !PermissionUtils.hasAllFilesPermission()) {
            stopSearch()
        }
        super.onResume()
    }

    /**
     * Unlike the view model's isLoading, this is true while the path dialog or the label panel is
     * showing.
     */
    override fun isLoading(): Boolean = selectPathController.isDialogShowing() || addFileLabelController.isPanelShowing(supportFragmentManager)

    override fun onRefreshDataAfterFileOperation(operateType: Int, operationFiles: List<Any>) {
        super.onRefreshDataAfterFileOperation(operateType, operationFiles)
        FileManagerLog.info(TAG, "onRefreshDataAfterFileOperation ")
        viewModel?.apply {
            // For operation type 1, each operated file is removed from the current mergedList by
            // equality. The list is changed in place without setting a new LiveData value.
            // removeResult is null when there is no result yet.
            if (operateType == 1) {
                val vmResult = searchResultLiveData.value
                var removeResult: Boolean?
                operationFiles.forEach { deleteItem ->
                    removeResult = vmResult?.mergedList?.removeIf { it == deleteItem }
                    FileManagerLog.info(TAG, "onRefreshDataAfterFileOperation removeResult $removeResult, deleteItem $deleteItem")
                }
            }
            // Reloads after every operation type, not only type 1.
            reloadData()
        }
    }

    private fun initToolbar() {
        toolbar?.apply {
            menu.clear()
            title = ""
            setIsTitleCenterStyle(false)
        }
        setSupportActionBar(toolbar)
        // Sets the top padding to the status bar height and keeps the other three paddings.
        coordinatorLayout?.setPadding(
            coordinatorLayout?.paddingLeft ?: 0,
            COUIPanelMultiWindowUtils.getStatusBarHeight(this),
            coordinatorLayout?.paddingRight ?: 0,
            coordinatorLayout?.paddingBottom ?: 0,
        )
        // Runs after the app bar is laid out. It builds the search view, seeds it with searchWord
        // and resets results. restoreSearchState then may replace the query with a saved one.
        appBarLayout?.post {
            notifySelectModel(false, true)
            restoreSearchState()
        }
    }

    fun reloadData() {
        FileManagerLog.warnWithTag(TAG, "reloadData $searchWord")
        val start = searchController.getSearchText()
        FileManagerLog.debugWithTag(TAG, "reloadData: start=$start")
        // A null search text returns without querying. An empty text still queries with "" but
        // shows no loading dialog. A non-empty text may show loading first.
        if (!start.isNullOrEmpty()) {
            showLoadingIfNeeded()
        } else if (start == null) {
            return
        }
        viewModel?.onQueryTextChange(start.toString())
        notifySelectModel(false)
    }

    private fun dismissLoading() {
        loadingController?.dismiss(immediate = false)
    }

    fun notifySelectModel(
        isSelectMode: Boolean,
        isInitModel: Boolean = false,
    ) {
        FileManagerLog.debugWithTag(TAG, "notifySelectModel select:$isSelectMode last:$lastSelectState init:$isInitModel")
        // Entering select mode only hides the search header. Leaving it rebuilds the menu only
        // when the previous state was select mode, or the initial true, so repeated false calls do
        // nothing. isInitModel only takes effect on such a change.
        if (isSelectMode) {
            searchController.setSearchHeaderVisible(false)
        } else if (lastSelectState != isSelectMode) {
            toolbar?.let {
                it.menu.clear()
                it.inflateMenu(MenuRes.global_search_menu)
                val controller = searchController
                if (isInitModel) {
                    controller.showAnimateSearchView(this, it, IdRes.actionbar_search_view, this, true, false)
                    controller.setQueryText(searchWord, true)
                    readySearch(searchWord)
                }
                controller.setSearchHeaderVisible(true)
            }
        }
        lastSelectState = isSelectMode
    }

    private fun readySearch(text: String?) {
        FileManagerLog.debugWithTag(TAG, "readySearch: text=$text")
        viewModel?.apply {
            searchController.getSearchText()
            resetSearchState()
            // Clears the existing result in place. The fragment then gets a null result along with
            // the new text.
            searchResultLiveData.value?.resetResult()
        }
        fragment?.run {
            applySearchFilter(null, text)
            resetSearchState()
        }
    }

    fun initNavigationController() {
        // Picks the navigation type from the category: 2055 gives DEFAULT, 1010000 gives
        // REMOTE_MAC, and any other value, including the default 0, gives FILE_DRIVE.
        navigationController = if (categoryType == 2055) {
            NavigationController(lifecycle, NavigationType.DEFAULT, IdRes.navigation_tool)
        } else if (categoryType == 1010000) {
            NavigationController(lifecycle, NavigationType.REMOTE_MAC, IdRes.navigation_tool)
        } else {
            NavigationController(lifecycle, NavigationType.FILE_DRIVE, IdRes.navigation_tool)
        }
    }

    fun resetSearch() {
        // Ignores taps that come too quickly after the previous one.
        if (CommonUtils.isFastClick()) return
        viewModel?.resetSearchState()
        fragment?.run {
            applySearchFilter(null, null)
            resetSearchState()
        }
        // The true argument always shows the loading dialog, even when a result for the same text
        // already exists.
        showLoadingIfNeeded(true)
        viewModel?.deepSearch { count ->
            if (count == 0) {
                ToastUtils.show(MyApplication.getAppContext().resources.getString(StringRes.deep_search_done_no_file_toast))
            } else {
                ToastUtils.show(
                    MyApplication.getAppContext().resources.getQuantityString(
                        StringResIds.deep_search_done_toast,
                        count,
                        count,
                    ),
                )
            }
        }
    }

    fun getViewModel() = viewModel

    fun isSearchLoading() = viewModel?.isLoading()

    /**
     * Returns null rather than false when there is no view model yet.
     */
    fun isSearchFinished() = viewModel?.isLoading()?.not()

    private fun restoreSearchState() {
        viewModel?.run {
            // A get that throws UnsupportedOperationException is logged and treated as having no
            // saved text.
            val text = try {
                savedState.get<String>("LAST_SEARCH_KEY")
            } catch (e: UnsupportedOperationException) {
                FileManagerLog.debugWithTag(TAG, "restoreState failed: ${e.message}")
                null
            }
            if (!text.isNullOrEmpty()) {
                resetSearchState()
                // submit = false fills the search box with the restored text without running a
                // query.
                searchController.setQueryText(text, submit = false)
            }
        }
    }

    private fun showLoadingIfNeeded(isDeepSearch: Boolean = false) {
        viewModel?.apply {
            val existResult = searchResultLiveData.value
            // Loading shows when there is no result yet, on a deep search, or when the result's
            // displayName differs from the current text. A result for "cat" while the box holds
            // "cats" shows it, and a matching name skips it. One LoadingController is created and
            // then reused.
            val shouldShowLoading = existResult == null ||
                isDeepSearch ||
                existResult.displayName != searchController.getSearchText().toString()
            if (shouldShowLoading) {
                if (loadingController == null) {
                    loadingController = LoadingController(this@GlobalSearchMoreActivity, this@GlobalSearchMoreActivity)
                }
                loadingController?.showDefault()
            }
        }
    }

    fun stopSearch() {
        searchController.clearSearchBarFocus()
        searchController.closeSoftInput()
        searchController.markDelayedFocus()
    }

    fun setNavigationMenuEnable(iMenuEnable: MenuEnable) {
        navigationController?.setMenuEnable(iMenuEnable)
    }

    fun updateSelectedItems(itemList: List<FilterItem>) {
        viewModel?.removeFilterItems(itemList)
    }

    fun setFilter(filterItem: FilterItem) {
        viewModel?.clickFilterItem(filterItem)
    }

    companion object {
        private const val TAG = "GlobalSearchMoreActivity"
        private const val CATEGORY_TYPE = "CATEGORY_TYPE"
        private const val SEARCH_WORD = "search_word"
        /**
         * Builds an explicit intent carrying both extras under the same keys that initViews reads.
         */
        fun start(context: Context, category: Int, searchWord: String) {
            FileManagerLog.debugWithTag(TAG, "start category:$category searchWord:$searchWord")
            Intent(context, GlobalSearchMoreActivity::class.java).apply {
                putExtra(CATEGORY_TYPE, category)
                putExtra(SEARCH_WORD, searchWord)
                context.startActivity(this)
            }
        }
    }
}
