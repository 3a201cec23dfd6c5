/*
 * Hosts a file list page beside a preview pane inside a PreviewParentChildLayout, and fills the
 * pane with an empty placeholder, a single-file operation fragment or a multi-file selection
 * fragment. initData runs in a fixed order: toolbar, then the list fragment (reused from the child
 * fragment manager or built by previewCreator), then a FilePreviewViewModel keyed by that
 * fragment's class name. startObserve watches the view model's mode LiveData and the activity's
 * side-navigation state; mode 2 collapses the pane and any other mode shows it again. Flags such
 * as previewAnimPending, heapUpPending and drawerPending carry intent from one callback into the
 * next, for example a menu tap asking the following mode change to animate.
 */
package com.velvatra.common.filepreview

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.callback.FileOperationCallback
import app.callback.RecyclerViewHost
import app.callback.SelectionCountProvider
import com.velvatra.common.DrawableResIds
import com.velvatra.common.LayoutResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.AnimationHelper
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import app.filelist.BaseVMFragment
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import app.fileop.FileBrowserCallback
import app.fileop.FileListView
import app.fileop.FileOperator
import app.screen.fold.ConfigEvent
import app.screen.fold.ScreenSizeEvent
import app.helper.CategoryHelper

class PreviewCombineFragment : BaseVMFragment<FilePreviewViewModel>(), FilePreviewCallbacks,
    FileOperationCallback {
    private var coordinatorLayout: ViewGroup? = null
    private var dividerLine: View? = null
    private var parentChildLayout: PreviewParentChildLayout? = null

    private var previewCreator: PreviewCreator? = null
    private var listFragment: FilePreviewView? = null
    private var layoutState: PreviewEmptyFragment? = null

    private var viewModel: FilePreviewViewModel? = null
    private var listFragmentName: String = ""

    /**
     * LiveData hands the current value to a new observer, so the first side-navigation event
     * reports the initial state rather than a toggle and is only used to set the divider.
     */
    private var firstSideNavEvent = true
    private var refreshPending = false
    /**
     * Set whenever the pane receives a selection or operation fragment and cleared by hidePreview;
     * unselectedWhenHeapUp does nothing while it is false.
     */
    private var heapUpPending = false
    /**
     * Set by onSideNavToggle and consumed by the next side-navigation event after the first one,
     * which may then reopen the preview.
     */
    private var drawerPending = false
    /**
     * Set by the preview and scan-mode menu actions so the next refreshPreviewContent animates the
     * pane against the list's RecyclerView, then reset there.
     */
    private var previewAnimPending = false

    /**
     * Read from the arguments in onAttach; -1 means no category, and getDropTagId then falls back
     * to the list fragment.
     */
    private var categoryType: Int = -1

    override fun getLayoutResId(): Int = LayoutResIds.preview_combine_fragment

    /**
     * Returns false while the preview is inactive, so the caller handles selection itself. The
     * stored preview item is cleared first, so a later click on the same file is not ignored by
     * handleItemClick. A null list leaves through unselectedWhenHeapUp(false), which also reloads
     * the list, while an empty list passes true.
     */
    override fun onFilesSelected(result: List<FileItem2>?): Boolean {
        LogUtils.debugWithTag(TAG, "previewEditedFiles: ${result?.size}")
        if (viewModel?.isActive() != true) return false
        viewModel?.previewLiveData?.value = null

        if (result.isNullOrEmpty()) { // exit heap up preview when no files to show
            unselectedWhenHeapUp(result != null)
        } else { // update heap up preview files when select files
            multiFilesHeapUp(result)
        }
        return true
    }

    /**
     * Update heapUp preview
     */
    private fun multiFilesHeapUp(newFiles: List<FileItem2>) {
        // Returns before heapUpPending is set when the layout is absent, for example before
        // initView.
        val layout = parentChildLayout ?: return

        // set flag, preview fragment has heap up mode
        heapUpPending = true

        // If the pane already shows a FileListView, it receives the new files directly and is not
        // replaced, so repeated selection changes reuse one fragment.
        val previewFragment = getCurrentPreviewFragment()
        if (previewFragment is FileListView) {
            LogUtils.debugWithTag(TAG, "multiFilesHeapUp: update, size=${newFiles.size}")
            previewFragment.showFiles(newFiles)
            return
        }

        LogUtils.debugWithTag(TAG, "multiFilesHeapUp: obtain, size=${newFiles.size}")
        // Without an injected FileOperator the method returns quietly; exceptions from creating
        // the selection or running the fragment transaction are only logged.
        val fileOperator = Injector.injectFactory<FileOperator>() ?: return
        runCatching {
            val selectionFragment = fileOperator.createSelection(newFiles)
            layout.replaceContentFragment(
                childFragmentManager,
                selectionFragment.fragment
            )
        }.onFailure {
            LogUtils.errorWithTag(TAG, "multiFilesHeapUp: onFailure: ${it.message}")
        }
    }

    /**
     * Forwarded to the fragment tagged PREVIEW_LIST_FRAGMENT, and dropped when none exists or it
     * does not implement FileOperationCallback.
     */
    override fun onItemRemoved(path: String) {
        findListCallback()?.onItemRemoved(path)
    }

    /**
     * Leaves the heap up preview
     */
    private fun unselectedWhenHeapUp(selectMode: Boolean) {
        if (!heapUpPending) return
        val previewFragment = getCurrentPreviewFragment()
        // In select mode a shown FileListView gets unselectedPreview(true) registered as its
        // action and is then handed an empty list, instead of the pane being closed here.
        if (previewFragment is FileListView && selectMode) {
            LogUtils.debugWithTag(TAG, "unselectedWhenHeapUpPreview")
            val result = emptyList<FileItem2>()
            previewFragment.onAction {
                unselectedPreview(true)
            }
            previewFragment.showFiles(result)
        } else {
            // A null selection (selectMode false) reloads the list before the pane is closed with
            // the text placeholder visible.
            if (!selectMode) {
                listFragment?.onResumeLoadData()
            }
            unselectedPreview(fromSelectMode = selectMode)
        }
    }

    fun onCurrentPathChanged(currentPath: String) {
        listFragment?.navigateTo(currentPath)
    }

    val currentPath: String
        get() = listFragment?.title ?: ""

    /**
     * The category from the arguments wins; otherwise the list fragment's tag is used, and -1 when
     * neither is available.
     */
    override fun getDropTagId(): Int = if (categoryType != -1) {
            categoryType
        } else {
            (listFragment as? BaseVMFragment<*>)?.getDropTagId() ?: -1
        }

    override fun isSelectMode(): Boolean {
        return true
    }

    override fun isEditing(): Boolean {
        return viewModel?.isActive() ?: false
    }

    /**
     * Delegates to the list fragment's isEmpty2 and reports false when there is no list fragment.
     */
    fun isListPreviewEnabled(): Boolean = listFragment?.isEmpty2() ?: false

    private fun isSideNavOpened(): Boolean {
        // State value 2 counts as open here, while the observer in startObserve closes the preview
        // on value 1.
        return baseActivity?.state?.value == 2
    }

    /**
     * The menu argument is not used; the toolbar's own menu is read for the preview item.
     */
    override fun updateMenu(menu: Menu) {
        updatePreviewMenuVisibility()
        updatePreviewMenuItem(false)
    }

    /**
     * Only option codes accepted by isActionCodeOf reach the list fragment; all others are
     * ignored.
     */
    override fun onStatusChanged(path: String, optionType: Int) {
        if (isActionCodeOf(optionType)) {
            findListCallback()?.onStatusChanged(path, optionType)
        }
    }

    /**
     * setupListFragment must precede initViewModel, because the view model key is the
     * listFragmentName it sets. The restore step is posted to the coordinator layout, so it runs
     * after the current pass, and it is skipped when that layout is missing.
     */
    override fun initData(data: Bundle?) {
        initToolbar()
        setupListFragment()
        initViewModel()
        coordinatorLayout?.post {
            restoreLayoutState()
        }
        FileImageVHUtils.setSideMarginEnabled(viewModel?.isActive() == true)
    }

    private fun restoreLayoutState() {
        // When the list is not in list mode (selectedCount other than 1) yet the mode value is 1,
        // the preview is turned off.
        if (!isListMode() && viewModel?.modeLiveData?.value == 1) {
            viewModel?.deactivate()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without arguments categoryType stays at -1.
        val extras = arguments ?: return
        categoryType = extras.getInt("DIDE_CATEGORY_TYPE", -1)
    }

    override fun initView(view: View) {
        coordinatorLayout = view.findViewById(ViewIdResIds.coordinator_layout)
        dividerLine = view.findViewById(ViewIdResIds.divider_line)
        toolbar = view.findViewById(ViewIdResIds.toolbar)
        parentChildLayout =
            view.findViewById<PreviewParentChildLayout?>(ViewIdResIds.parentChildLayout)?.apply {
                setHeaderView(view.findViewById(ViewIdResIds.appbar_layout))
            }
    }

    /**
     * Sets the toolbar on the activity and adjusts the top padding of the coordinator layout
     */
    private fun initToolbar() {
        baseActivity?.setSupportActionBar(toolbar)
        coordinatorLayout?.run {
            // Only the top padding changes, to the status bar height; the other three paddings are
            // kept.
            val paddingTop = com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(baseActivity)
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
    }

    private fun setupListFragment() {
        parentChildLayout?.apply {
            // Looking up the tag first reuses a list fragment that the child fragment manager
            // restored after recreation, rather than adding a second one. previewCreator is set
            // only by setPreviewCreator or by initViewModel, which runs later.
            listFragment = findListFragment() ?: previewCreator?.create()
            listFragment?.run {
                // The return leaves setupListFragment entirely when there are no arguments: the
                // fragment is not added, the name stays empty and layoutState stays null.
                restoreState(this@PreviewCombineFragment.arguments ?: return)
                setupToolbar(this@PreviewCombineFragment.toolbar)
                setPreviewCallbacks(this@PreviewCombineFragment)
                addListFragment(
                    this@PreviewCombineFragment.childFragmentManager,
                    this.fragment,
                    PREVIEW_LIST_FRAGMENT,
                )
                // The class simple name becomes the view model key used in initViewModel.
                listFragmentName = this::class.simpleName ?: ""
            }
        }
        layoutState = PreviewEmptyFragment()
    }

    private fun initViewModel() {
        // Repeated initData calls keep the first view model.
        if (viewModel != null) return

        viewModel =
            ViewModelProvider(this).get(listFragmentName, FilePreviewViewModel::class.java)
        // A creator set before initialization is stored in the view model; otherwise the one the
        // view model kept is taken back, since a ViewModel outlives configuration changes.
        val creator = previewCreator
        if (creator == null) {
            previewCreator = viewModel?.previewController
        } else {
            viewModel?.previewController = creator
        }
    }

    override fun startObserve() {
        LogUtils.debugWithTag(TAG, "startObserve")
        viewModel?.modeLiveData?.observe(this) {
            // Update the preview menu icon after a delay
            delay { updatePreviewMenuItem(false) }
            refreshPreviewContent()
            refreshPending = true

            updateDividerVisibility()
        }
        baseActivity?.state?.observe(this) { status ->
            LogUtils.debugWithTag(TAG, "observe sideNavigationStatus, value = $status, isFirst = $firstSideNavEvent")

            updateDividerVisibility()

            if (firstSideNavEvent) {
                firstSideNavEvent = false
                return@observe
            }

            // Status 1 closes an active preview; the menu visibility is then recomputed for every
            // status.
            if (status == 1 && viewModel?.isActive() == true) {
                viewModel?.deactivate()
            }
            updatePreviewMenuVisibility()
            // The preview reopens only after a toggle from onSideNavToggle, only when the status
            // is 2 and isPreviewAllowed passes, and the flag is cleared either way.
            if (drawerPending) {
                if (status == 2 && isPreviewAllowed()) viewModel?.activate()
                drawerPending = false
            }
        }
    }

    /**
     * Does nothing while the preview is inactive; otherwise it clears the preview item and shows
     * the placeholder fully hidden.
     */
    override fun refresh() {
        val vm = viewModel
        if (vm == null || !vm.isActive()) {
            LogUtils.debugWithTag(TAG, "listEmptyFile preview has closed")
            return
        }
        vm.previewLiveData?.value = null
        layoutState?.run {
            setHiddenView(true)
            parentChildLayout?.replaceContentFragment(
                this@PreviewCombineFragment.childFragmentManager,
                this
            )
        }
    }

    override fun onResumeLoadData() {
        LogUtils.debugWithTag(TAG, "onResumeLoadData")
        listFragment?.run {
            this@PreviewCombineFragment.arguments?.let {
                // restoreState is skipped for a Fragment whose state is already saved;
                // implementations that are not Fragments always get it.
                if (this !is Fragment || !isStateSaved) {
                    restoreState(it)
                }
            }
            onResumeLoadData()
        }

        // update drop tag
        arguments?.let {
            val type = it.getInt("DIDE_CATEGORY_TYPE", -1)
            // The category is replaced only when one was already set and the arguments now carry a
            // different one. For example, 3 with arguments holding 5 becomes 5 and the drop tag is
            // reapplied to the coordinator layout, while -1 is never replaced here.
            if (categoryType != -1 && type != categoryType) {
                categoryType = type
                coordinatorLayout?.let { super.applyDropTag(it) }
            }
        }
    }

    fun onListFragmentRefresh() {
        findListFragment()?.onReturn()
    }

    override fun onSizeChanged(newName: String, item: Long) {
        findListCallback()?.onSizeChanged(newName, item)
    }

    override fun getItemKey(newName: String, file: FileItem2): String {
        // When no list callback exists, calling toString on the null result yields the text
        // "null".
        return findListCallback()?.getItemKey(newName, file).toString()
    }

    private fun isActionCodeOf(optionType: Int): Boolean {
        // Accepts three literal codes plus the two code ranges that CategoryHelper checks.
        return optionType == 1006 ||
                optionType == 1007 || optionType == 1009 ||
                CategoryHelper.isTypeInRangeFourMillion(optionType) || CategoryHelper.isTypeAboveFiveMillion(
            optionType
        )
    }

    /**
     * Both lookups use the same tag and differ only in the interface they cast to; each returns
     * null when the fragment is missing or lacks that interface.
     */
    private fun findListFragment(): FilePreviewView? {
        val frags = childFragmentManager.findFragmentByTag(PREVIEW_LIST_FRAGMENT)
        return frags as? FilePreviewView
    }

    private fun findListCallback(): FileOperationCallback? {
        val frags = childFragmentManager.findFragmentByTag(PREVIEW_LIST_FRAGMENT)
        return frags as? FileOperationCallback
    }

    /**
     * Runs on the main looper and only handles SEND_DISPLAY. refreshPreviewContent posts that
     * message 500 ms after showing the pane and removes it when hiding, so one statistics event is
     * sent per pane that stays shown that long. The "from" value is the list fragment's drop tag
     * id, or listFragmentName when that fragment is not a BaseVMFragment.
     */
    private val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what != SEND_DISPLAY) {
                return
            }
            val dropTagFragment = listFragment?.fragment as? BaseVMFragment<*>
            val fromUI = (dropTagFragment?.getDropTagId() ?: listFragmentName).toString()
            StatisticsUtils.statisticsMapEvent(
                baseActivity,
                "show_preview_model_event",
                mapOf("from" to fromUI)
            )
        }
    }

    private fun onScreenModeChanged() {
        val screenState = UIConfigMonitor.getScreenStateValue()
        if (screenState == 4) { // large screen to small screen
            LogUtils.debugWithTag(TAG, "switch -> large screen to small screen")
            if (viewModel?.isActive() == true) {
                // close preview mode when switch large screen to small screen
                LogUtils.debugWithTag(TAG, "switch -> closePreview")
                // The pane collapses without animation before the mode changes, and the tab layout
                // is then asked to lay out again for the new width.
                parentChildLayout?.hidePreview(false)
                viewModel?.deactivate()
                requestTabLayout()
            } else {
                updatePreviewMenuItem(false)
            }
        } else if (screenState == 3) { // Small screen to large screen
            LogUtils.debugWithTag(TAG, "switch -> small screen to large screen")
            // Opening needs an open side navigation, list mode and a false isListPreviewEnabled;
            // otherwise only the menu icon is refreshed.
            if (isSideNavOpened() && isListMode() && !isListPreviewEnabled()) {
                LogUtils.debugWithTag(TAG, "switch -> openPreview")
                if (viewModel?.isActive() == false) {
                    viewModel?.activate()
                }
            } else {
                updatePreviewMenuItem(false)
            }
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        // Events arriving while the fragment is detached are ignored.
        if (!this.isAdded) {
            LogUtils.debugWithTag(TAG, "onUIConfigChanged, fragment has not been added")
            return
        }
        for (config in configList) {
            // onScreenModeChanged runs once for each ScreenSizeEvent in the collection, and the
            // whole collection is then passed on to every child fragment that listens.
            if (config is ScreenSizeEvent) {
                onScreenModeChanged()
            }
        }

        childFragmentManager.fragments.forEach {
            if (it is UIConfigMonitor.UIConfigListener) {
                it.onUIConfigChanged(configList)
            }
        }
    }

    fun hidePreview(isHidden: Boolean) {
        // Clears the preview item and puts the placeholder in the pane. In list selection mode the
        // placeholder is hidden entirely; otherwise its text shows unless isHidden is true.
        // heapUpPending is reset even when layoutState is null.
        viewModel?.previewLiveData?.value = null
        layoutState?.let {
            if (listFragment?.isSelectionMode() == true) {
                it.setHiddenView(true)
            } else {
                it.setTextVisible(!isHidden)
            }
            parentChildLayout?.replaceContentFragment(
                childFragmentManager,
                it
            )
        }
        heapUpPending = false
    }

    fun pauseListFragment() {
        listFragment?.refreshView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops a pending statistics message so it cannot fire after the view is gone.
        uiHandler.removeMessages(SEND_DISPLAY)
    }

    fun pressBack(): Boolean {
        val previewFragment = getCurrentPreviewFragment()
        // The pane fragment gets the back press first; if it does not consume it, an active
        // preview is closed and the result comes from the list fragment, or false without one.
        return if (previewFragment is FileBrowserCallback && previewFragment.pressBack()) {
            true
        } else {
            unselectedPreview()
            listFragment?.pressBack() == true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // The list fragment fills the menu first, so the preview item exists before its icon and
        // visibility are set.
        listFragment?.onCreateOptionsMenu(menu, menuInflater)
        updatePreviewMenuItem(false)
    }

    fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIdResIds.actionbar_preview) {
            // Taps on the preview or scan-mode items are swallowed while the layout animates, so a
            // second mode change cannot start mid-animation.
            if (parentChildLayout?.isAnimating == true) {
                LogUtils.debugWithTag(TAG, "preview menu, doing anim")
                return true
            }
            // The preview toggle is handled here alone and never reaches the list fragment; the
            // flag makes the resulting mode change animate.
            previewAnimPending = true
            viewModel?.toggle()
            listFragment?.showLoading()
            return true
        }
        if (item.itemId == ViewIdResIds.actionbar_scan_mode) {
            if (parentChildLayout?.isAnimating == true) {
                LogUtils.debugWithTag(TAG, "scan mode menu, doing anim")
                return true
            }
            // Switching scan mode in list mode closes an active preview with animation; the item
            // still reaches the list fragment below.
            if (isListMode() && viewModel?.isActive() == true) {
                previewAnimPending = true
                viewModel?.deactivate()
                listFragment?.showLoading()
            }
        } else if (item.itemId == ViewIdResIds.action_select_cancel || item.itemId == android.R.id.home) {
            unselectedPreview()
        }
        val result = listFragment?.onMenuItemSelected(item) ?: false
        // Preview item visibility is recomputed after the list fragment has handled the scan-mode
        // change.
        if (item.itemId == ViewIdResIds.actionbar_scan_mode) {
            updatePreviewMenuVisibility(true)
        }
        return result
    }

    fun onNavigationItemSelected(item: MenuItem): Boolean {
        return listFragment?.onNavigationItemSelected(item) ?: false
    }

    /**
     * Called when the side navigation is toggled
     *
     * @param isClose Whether the side navigation is being closed
     */
    fun onSideNavToggle(isClose: Boolean): Boolean {
        // The flag lets the next side-navigation state event reopen the preview when it is
        // allowed.
        drawerPending = true
        baseActivity?.run {
            val drawerWidth = this.sideNavigationBar?.drawerViewWidth ?: 0
            FileImageVHUtils.updateListMargin(
                this,
                drawerWidth,
                if (isClose) 1 else 2
            )
        }
        // In list mode side margins follow the drawer and false is returned. In other modes
        // margins are off and the result is the list fragment's setEditable(isClose).
        if (isListMode()) {
            FileImageVHUtils.setSideMarginEnabled(!isClose)
            listFragment?.showLoading()
            return false
        }

        FileImageVHUtils.setSideMarginEnabled(false)
        listFragment?.showLoading()
        return listFragment?.setEditable(isClose) ?: false
    }

    override fun handleItemClick(itemData: FileItem2?, mode: MutableLiveData<FileItem2>?): Boolean {
        // Returns false while the preview is inactive, so the list handles the click itself; a
        // null item closes the preview.
        if (viewModel?.isActive() != true) return false
        if (itemData == null) {
            unselectedPreview()
            return true
        }
        // Only local files are checked for existence; a missing one clears the caller's LiveData
        // and closes the preview.
        if (itemData !is RemoteFileBean && !JavaFileHelper.fileExists(itemData)) {
            LogUtils.debugWithTag(TAG, "previewEditedFiles file not exist")
            mode?.value = null
            unselectedPreview()
            return true
        }
        if (viewModel?.previewLiveData?.value?.path != itemData.path || viewModel?.previewLiveData?.value == null) {
            // 当前选择的文件跟上一个选择的不一致，或者是从没选择过文件，则执行预览，否则不响应
            singleFilePreview(itemData)
            // The caller's LiveData replaces the view model's reference, so later writes such as
            // previewLiveData value = null land in the caller's LiveData as well.
            viewModel?.previewLiveData = mode
            viewModel?.previewLiveData?.value = itemData
        }
        return true
    }

    fun releasePreview() {
        // Dismisses the list fragment's dialogs and asks a FileBrowserCallback pane, if present,
        // to refresh.
        listFragment?.dismissDialogs()
        (getCurrentPreviewFragment() as? FileBrowserCallback)?.onRefresh()
    }

    /** result holds what the path picker returned (its callers hand in path lists), untyped as the list page's onFilesChanged. */
    fun onSelectPathResult(requestCode: Int, result: List<*>?) {
        // A FileBrowserCallback pane takes the result, and request code 13 also closes the
        // preview; otherwise the list fragment receives it. In both cases the pane content is
        // refreshed afterwards.
        val previewFragment = getCurrentPreviewFragment() as? FileBrowserCallback
        if (previewFragment != null) {
            LogUtils.debugWithTag(TAG, "fromSelectPathResult: handle by preview fragment, code=$requestCode")
            previewFragment.onItemsChanged(requestCode, result)
            if (requestCode == 13) {
                unselectedPreview()
            }
        } else {
            LogUtils.debugWithTag(TAG, "fromSelectPathResult: handle by list fragment, code=$requestCode")
            listFragment?.onFilesChanged(requestCode, result)
        }
        refreshPreviewContent()
    }

    private fun getCurrentPreviewFragment(): Fragment? {
        // Returns null before the fragment is added or before initView has found the layout.
        if (!isAdded) return null
        val layout = parentChildLayout ?: return null
        return layout.findContentFragment(childFragmentManager)
    }

    fun obtainListFragment(): FilePreviewView? = listFragment

    fun hasPreviewFragment(): Boolean = getCurrentPreviewFragment() != null

    fun isPreviewEnabled(): Boolean = viewModel?.isActive() == true

    /**
     * True for screen states 2 and 3, as decided by isLargeScreen.
     */
    fun isWidthEnough(): Boolean = isLargeScreen()

    fun isInSelectionMode(): Boolean = listFragment?.isSelectionMode() == true

    fun isAnimating(): Boolean = parentChildLayout?.isAnimating == true

    override fun handleDrag(event: DragEvent): Boolean? {
        return listFragment?.handleDrag(event)
    }

    fun setMenuVisible(isVisible: Boolean) {
        listFragment?.setMenuVisible(isVisible)
    }

    /** The half-screen (child display) change, as the browse APIs name it. */
    fun updateListFragmentVisibility(isHalfScreen: Boolean) = setMenuVisible(isHalfScreen)

    /** Back to top, as the browse APIs name it: the list page's initData, the one page member nothing else calls. */
    fun onListFragmentStart() {
        listFragment?.initData()
    }

    fun onListFragmentStop() {
        listFragment?.initViews()
    }

    fun refreshListFragment() {
        listFragment?.onResumeLoadData()
    }

    override fun notifyListFragment() {
        listFragment?.refreshView()
    }

    override fun clearSelection() {
        // Collapses the pane without animation, then turns the preview off.
        parentChildLayout?.hidePreview(false)
        viewModel?.deactivate()
    }

    private fun unselectedPreview(fromSelectMode: Boolean = false) {
        // Closing is a no-op while the preview is inactive, so it is safe to call from every exit
        // path.
        if (viewModel?.isActive() != true) {
            LogUtils.debugWithTag(TAG, "unselectedPreview preview has closed")
            return
        }
        hidePreview(fromSelectMode)
    }

    private fun refreshPreviewContent() {
        val previewState = viewModel?.modeLiveData?.value
        LogUtils.debugWithTag(TAG, "refreshPreviewContent previewState=$previewState")

        // Mode 2 collapses the pane, animated against the RecyclerView when a menu action asked
        // for it, and otherwise at once with the placeholder restored. The preview item and any
        // pending statistics message are then dropped.
        if (previewState == 2) {
            if (previewAnimPending) {
                val recyclerView = (listFragment as? RecyclerViewHost)?.recyclerView
                parentChildLayout?.hidePreview(
                    true,
                    recyclerView,
                    listFragment?.isSelectionMode() == true,
                )
                previewAnimPending = false
            } else {
                parentChildLayout?.hidePreview(false)
                hidePreview(false)
            }
            viewModel?.previewLiveData?.value = null
            uiHandler.removeMessages(SEND_DISPLAY)
        } else {
            // The stored item goes back through handleItemClick. Its path matches the stored one,
            // so no new fragment is built there, but a local file that has vanished closes the
            // preview; the item is then stored again.
            if (viewModel?.previewLiveData?.value != null) {
                viewModel?.previewLiveData?.value?.let {
                    handleItemClick(it, viewModel?.previewLiveData)
                    viewModel?.previewLiveData?.value = it
                }
            } else if (listFragment?.isSelectionMode() == true) {
                refresh()
            } else {
                unselectedPreview()
            }

            if (previewAnimPending) {
                val recyclerView = (listFragment as? RecyclerViewHost)?.recyclerView
                parentChildLayout?.setPreviewVisible(
                    true,
                    recyclerView,
                    listFragment?.isSelectionMode() == true,
                )
                previewAnimPending = false
            } else {
                parentChildLayout?.setPreviewVisible(false)
            }
            // Restarting the timer means a quick series of shows produces a single statistics
            // event, 500 ms after the last one.
            uiHandler.removeMessages(SEND_DISPLAY)
            uiHandler.sendEmptyMessageDelayed(SEND_DISPLAY, 500)
        }
    }

    private fun singleFilePreview(clickFile: FileItem2) {
        // The flag is set before the layout and operator checks, so it stays set even if no
        // fragment gets built.
        heapUpPending = true
        val layout = parentChildLayout ?: return
        val fileOperator = Injector.injectFactory<FileOperator>() ?: return
        runCatching {
            val selectionFragment = fileOperator.createOperation(
                layout.context, clickFile
            )
            // The new fragment receives the list fragment's action-mode callback and adapter
            // listener, so operations in the pane can act on the list.
            listFragment?.let { listFragment ->
                listFragment.createActionModeCallback(selectionFragment)?.let {
                    selectionFragment.setViewCallback(it)
                }
                listFragment.fileAdapter?.let {
                    selectionFragment.setListener(it)
                }
            }
            layout.replaceContentFragment(
                childFragmentManager,
                selectionFragment.fragment
            )
        }.onFailure {
            LogUtils.errorWithTag(TAG, "singleFilePreview onFailure: ${it.message}")
        }
    }

    private fun isPreviewAllowed(): Boolean {
        // Checked when the side navigation opens: large screen, list mode, a false
        // isListPreviewEnabled and a selection count of 2 are all required.
        return isLargeScreen() && isListMode() && !isListPreviewEnabled()
                && !isSpecialPreviewMode()
    }

    private fun isLargeScreen(): Boolean {
        val screenState = UIConfigMonitor.getScreenStateValue()
        return screenState == 2
                || screenState == 3
    }

    private fun isListMode(): Boolean {
        // True only when the list fragment's selectedCount is exactly 1, and false without a list
        // fragment.
        return listFragment?.selectedCount == 1
    }

    private fun isSpecialPreviewMode(): Boolean {
        // True only for a SelectionCountProvider whose count is not 2; other list fragments count
        // as false.
        return (listFragment as? SelectionCountProvider)?.run {
            return@run this.getSelectionCount() != 2
        } ?: false
    }

    fun listFragmentItems(): ArrayList<*>? {
        // Looks the fragment up by tag instead of using the listFragment field.
        return findListFragment()?.fileList
    }

    /**
     * It has to be called before initData for setupListFragment to use it when no list fragment is
     * found.
     */
    fun setPreviewCreator(creator: PreviewCreator) {
        previewCreator = creator
    }

    private fun updatePreviewMenuVisibility(scanModeChanging: Boolean = false) {
        // The value is computed immediately; when scanModeChanging is true, only applying it to
        // the menu is deferred through delay.
        val visible = isLargeScreen() && isSideNavOpened() && isListMode() && !isSpecialPreviewMode()
        if (scanModeChanging) {
            delay {
                toolbar?.menu?.findItem(ViewIdResIds.actionbar_preview)
                    ?.setVisible(visible)
            }
        } else {
            toolbar?.menu?.findItem(ViewIdResIds.actionbar_preview)?.setVisible(visible)
        }
    }

    /**
     * Returns when the toolbar has no preview item; otherwise it also refreshes visibility. Mode 2
     * shows the close icon and any other mode the open icon, and each call in this class passes
     * animation as false.
     */
    private fun updatePreviewMenuItem(animation: Boolean) {
        val menuItem =
            toolbar?.menu?.findItem(ViewIdResIds.actionbar_preview)
                ?: return
        updatePreviewMenuVisibility()
        val menuRes =
            if (viewModel?.modeLiveData?.value == 2) DrawableResIds.color_tool_menu_ic_preview_close
            else DrawableResIds.color_tool_menu_ic_preview_open
        if (animation) {
            AnimationHelper.animateIconChange(menuItem, menuRes, baseActivity)
        } else {
            menuItem.setIcon(menuRes)
        }
    }

    private fun updateDividerVisibility() {
        dividerLine?.run {
            // Both observers call this, because the divider depends on the side-navigation state
            // and on the preview mode.
            this.visibility = if (isSideNavOpened() && viewModel?.isActive() == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    }

    private fun requestTabLayout() {
        val tabLayout = listFragment?.fragment?.view?.findViewById<View>(ViewIdResIds.tab_layout)
        // Posting defers the relayout until after the preview changes made in the current call.
        tabLayout?.post { tabLayout.requestLayout() }
    }

    companion object {
        private const val TAG = "PreviewCombineFragment"
        /**
         * Message code handled by uiHandler for the delayed statistics event.
         */
        private const val SEND_DISPLAY = 1
        /**
         * Tag shared by addListFragment and every lookup of the list fragment in the child
         * fragment manager.
         */
        private const val PREVIEW_LIST_FRAGMENT = "PREVIEW_LIST_FRAGMENT"
    }
}
