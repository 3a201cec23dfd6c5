/*
 * Hosts a single SuperListFragment in R.id.fragment_container and forwards the screen's calls to
 * it. The list parameters arrive either as fragment arguments read in onViewCreated, or later
 * through setListParams, loadFromPackageName or loadFromSourcePath, and each of these rebuilds the
 * child once the view exists. If a host hands in its own toolbar through setupToolbar before the
 * view is made, this fragment hides its own app bar and sends titles to the host's toolbar.
 * Otherwise it installs its own toolbar as the activity's action bar. The child is looked up by
 * tag on every call, so each forwarding call does nothing until the child has been added.
 */
package com.velvatra.superapp.ui.superapp

import android.content.Intent
import android.os.Bundle
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import category.MainCategoryItem
import app.screen.fold.ConfigEvent
import app.callback.ScanStateListener
import app.filelist2.FileActionCallback
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout
import com.velvatra.common.MyApplication
import com.velvatra.common.filepreview.FilePreviewCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.sort.SortEntryView
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.superappsource.helper.SuperAppHelper
import superapp.R

/**
 * The tab parent of the super app screen (SuperAppActivity, and the preview side of the category
 * page through SuperAppApi): it holds the [SuperListFragment] for the app's source folders, hands it
 * the list arguments and passes the screen's calls on to it.
 */
class SuperAppParentFragment : Fragment(), FilePreviewView, ScanStateListener {

    /**
     * Shown on the toolbar and returned by getTitle, which turns null into an empty string.
     */
    private var title: String? = null
    /**
     * Handed to the child as "super_list_path"; readable from outside but set only inside this
     * class.
     */
    var superPaths: Array<String>? = null
        private set
    private var dirDepth = 0
    private var packageName: String? = null
    private var filePath: String? = null
    /**
     * Only stored here and read back through isNeedShowGuide.
     */
    private var needShowGuide = true
    /**
     * Stays NO_ID until onCreateView runs, and showList returns early while it does, so calls made
     * before the view exists only store the parameters.
     */
    private var containerId = View.NO_ID
    private var previewCallbacks: FilePreviewCallbacks? = null
    private var appBarLayout: AppBarLayout? = null
    private var sortEntryView: SortEntryView? = null
    private var toolbar: COUIToolbar? = null
    /** A host with its own title bar (the preview page) hands it in through setupToolbar. */
    private var hostToolbar: COUIToolbar? = null

    /**
     * Null while this fragment is not added or before any child has been committed under LIST_TAG.
     */
    private val listFragment: SuperListFragment?
        get() = if (isAdded) childFragmentManager.findFragmentByTag(LIST_TAG) as? SuperListFragment else null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        containerId = R.id.fragment_container
        return inflater.inflate(R.layout.super_app_parent_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments may have been replaced by restoreState before this point. The keys read
        // here differ from the ones written for the child: "P_SUPER_PATH_LIST" comes in,
        // "super_list_path" goes out.
        arguments?.let {
            title = it.getString("TITLE")
            superPaths = it.getStringArray("P_SUPER_PATH_LIST")
            dirDepth = it.getInt("SUPER_DIR_DEPTH")
            packageName = it.getString("P_PACKAGE")
            filePath = it.getString("file_path")
        }
        appBarLayout = view.findViewById(R.id.appbar_layout)
        sortEntryView = view.findViewById(R.id.sort_entry_view)
        toolbar = view.findViewById(R.id.toolbar)
        // hostToolbar is set only by setupToolbar, so this choice depends on whether that call
        // came before the view was made.
        if (hostToolbar != null) {
            appBarLayout?.visibility = View.GONE
        } else {
            toolbar?.title = title
            (activity as? AppCompatActivity)?.apply {
                setSupportActionBar(toolbar)
                supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(true)
                    setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                }
            }
        }
        // On recreation the child fragment manager restores the tagged child, so a new list is
        // built only when none is there; a restored list is kept.
        if (listFragment == null) showList()
    }

    /** Takes the list to show: the title, the app's source folders, their depth and package. */
    fun setListParams(title: String?, pathList: Array<String>?, deep: Int, pkg: String?, filePath: String?) {
        this.title = title
        superPaths = pathList
        dirDepth = deep
        packageName = pkg
        this.filePath = filePath
        // The title goes to this fragment's own toolbar only when no host toolbar is in use.
        if (hostToolbar == null) toolbar?.title = title
        // Before the view exists nothing is rebuilt here; onViewCreated reads the arguments and
        // builds the list at that point.
        if (view != null) showList()
    }

    /** The super app item whose package the intent names ("pkgName"); null when none matches. */
    fun loadFromPackageName(intent: Intent): MainCategoryItem? {
        // The extra is compared with each category item's packageName. The first match is loaded
        // with no file path.
        val pkg = intent.getStringExtra("pkgName") ?: return null
        return SuperAppHelper.getCategoryItems(MyApplication.getAppContext())
            .find { it.packageName == pkg }?.also { load(it, null) }
    }

    /** The super app item holding the source path the intent carries ("file_path" or its data); null when none. */
    fun loadFromSourcePath(intent: Intent): MainCategoryItem? {
        // The "file_path" extra takes precedence over the intent's data path.
        val path = intent.getStringExtra("file_path") ?: intent.data?.path
        val pkg = intent.getStringExtra("P_PACKAGE")
        // find returns the first item, in list order, that matches either the package or a path
        // prefix. For example, "/a/b/c.txt" matches an item whose extra paths include "/a/b".
        return SuperAppHelper.getCategoryItems(MyApplication.getAppContext()).find { item ->
            (pkg != null && item.packageName == pkg) ||
                (path != null && item.extraPaths?.any { path.startsWith(it) } == true)
        }?.also { load(it, path) }
    }

    private fun load(item: MainCategoryItem, path: String?) {
        // The item's name becomes the title and its extraPaths the source folders.
        // SuperAppApi.getItemSortKey(item) is passed as the depth.
        setListParams(item.name, item.extraPaths, SuperAppApi.getItemSortKey(item), item.packageName, path)
    }

    private fun showList() {
        // Does nothing before onCreateView or while the fragment is detached.
        if (!isAdded || containerId == View.NO_ID) return
        val fragment = SuperListFragment().apply {
            arguments = Bundle().apply {
                putInt("TAB_POSITION", 0)
                putString("P_PACKAGE", packageName)
                putStringArray("super_list_path", superPaths)
                putInt("SUPER_DIR_DEPTH", dirDepth)
                // These two values are copied from this fragment's own arguments, and are -1 when
                // they are absent or there are no arguments.
                putInt("TITLE_RES_ID", this@SuperAppParentFragment.arguments?.getInt("TITLE_RES_ID", -1) ?: -1)
                putInt("DIDE_CATEGORY_TYPE", this@SuperAppParentFragment.arguments?.getInt("DIDE_CATEGORY_TYPE", -1) ?: -1)
                putString("file_path", filePath)
                putBoolean("loaddata", true)
            }
            val parent = this@SuperAppParentFragment
            // Titles the host toolbar if there is one, otherwise the own toolbar, with "" for a
            // null title.
            setToolbarTitle(parent.hostToolbar ?: parent.toolbar, parent.title ?: "")
            setTabListener(parent)
        }
        // replace under the same tag drops any earlier list, so each call starts a fresh one.
        // commitNow lets listFragment find the new child at once.
        childFragmentManager.beginTransaction().replace(containerId, fragment, LIST_TAG).commitNow()
    }


    /** The list has one tab, position 0. */
    fun getTabPosition(): Int = 0

    /**
     * Both getters return null while a host toolbar is in use, because the own app bar is hidden
     * then.
     */
    fun getSortEntryView(): SortEntryView? = sortEntryView.takeIf { hostToolbar == null }

    fun getAppBarLayout(): AppBarLayout? = appBarLayout.takeIf { hostToolbar == null }

    fun isNeedShowGuide(): Boolean = needShowGuide

    fun setNeedShowGuide(need: Boolean) {
        needShowGuide = need
    }

    /**
     * These three callbacks only ask the activity to rebuild its options menu; onCreateOptionsMenu
     * then passes the building on to the list.
     */
    fun onShowEmptyView() {
        activity?.invalidateOptionsMenu()
    }

    fun onEnterEditMode() {
        activity?.invalidateOptionsMenu()
    }

    fun onSelectionChanged(selected: List<*>?) {
        activity?.invalidateOptionsMenu()
    }

    /** Clicks go on to the list's file controller (false: not consumed here). */
    fun handleFileClick(file: Any?, current: MutableLiveData<*>?): Boolean = false

    /**
     * Takes the path of each selected file, skipping files whose path is null.
     */
    val selectedPaths: ArrayList<String>?
        get() = listFragment?.getSelectedFiles()?.mapNotNullTo(ArrayList()) { it.path }

    fun refreshCurrentFragment() {
        listFragment?.onResumeLoadData()
    }

    /**
     * Rebuilds the list fragment itself, while refreshCurrentFragment only reloads data in the
     * existing one.
     */
    fun refreshAll() {
        showList()
    }

    fun refreshRecyclerView() {
        listFragment?.refreshAdapterAndSort()
    }

    /**
     * Any insert reloads the whole list instead of inserting at the given position.
     */
    fun onItemsInserted(position: Int, itemList: List<*>?) {
        refreshCurrentFragment()
    }

    fun setPermissionEmptyVisible(visible: Int) {
        listFragment?.setPermissionEmptyVisible(visible)
    }

    fun exitSelectionMode() {
        listFragment?.fragmentViewModel?.setSelectionMode(1)
    }

    fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        listFragment?.onUIConfigChanged(configList)
    }

    override fun initData() {}

    override fun initViews() {}

    /** The host (the preview page) hands in the list's arguments, read when the view is made. */
    override fun restoreState(whichPanel: Bundle?) {
        // The bundle replaces the arguments wholesale, so it must carry the keys onViewCreated
        // reads ("TITLE", "P_SUPER_PATH_LIST", "SUPER_DIR_DEPTH", ...). It only takes effect there
        // if this runs before the view is made.
        arguments = whichPanel
        title = whichPanel?.getString("TITLE")
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean = listFragment?.onMenuItemSelected(item) ?: false

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        listFragment?.onCreateOptionsMenu(menu, inflater)
    }

    override fun getTitle(): String = title ?: ""

    override fun pressBack(): Boolean = listFragment?.pressBack() ?: false

    /**
     * Returns a new ArrayList, so changes made by the caller do not reach the child's list.
     */
    override fun getFileList(): ArrayList<*>? = listFragment?.getFileList()?.let { ArrayList(it) }

    override fun setMenuVisible(visible: Boolean) {
        setMenuVisibility(visible)
    }

    override fun dismissDialogs() {}

    /**
     * Counts the selected files, and is 0 while there is no list.
     */
    override fun getSelectedCount(): Int = listFragment?.getSelectedFiles()?.size ?: 0

    override fun isSelectionMode(): Boolean = listFragment?.fragmentViewModel?.isSelectionMode() ?: false

    override fun onResumeLoadData() {
        listFragment?.onResumeLoadData()
    }

    override fun onFilesChanged(changeType: Int, files: List<*>?) {
        refreshCurrentFragment()
    }

    override fun handleDrag(event: DragEvent): Boolean = false

    override fun refreshView() {
        refreshRecyclerView()
    }

    override fun onReturn() {}

    override fun setEditable(editable: Boolean): Boolean = false

    /**
     * Must run before the view is made for the own app bar to be hidden. The title is applied
     * straight away from getTitle.
     */
    override fun setupToolbar(toolbar: COUIToolbar?) {
        hostToolbar = toolbar
        toolbar?.title = getTitle()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean =
        listFragment?.onNavigationItemSelected(item) ?: false

    override fun getFileAdapter(): FileActionCallback? = null

    override fun showLoading() {}

    override fun hideLoading() {}

    override fun getFragment(): Fragment = this

    override fun createActionModeCallback(
        selectionProvider: FileActionCallback.SelectionProvider
    ): FileActionCallback.FileOperationListener? = null

    override fun isEmpty2(): Boolean = listFragment?.isEmptyShown() ?: false

    override fun navigateTo(path: String?) {}

    override fun setPreviewCallbacks(callbacks: FilePreviewCallbacks?) {
        previewCallbacks = callbacks
    }

    /** In selection mode the title bar counts the selected files; out of it, the title comes back. */
    override fun onScanFinished(hasResult: Boolean, totalCount: Int, progress: Int, items: ArrayList<*>?) {
        // Prefers the host toolbar. When hasResult is true, progress is passed as the count and
        // totalCount == progress as the all-selected flag, so 3 of 3 marks everything selected.
        val bar = hostToolbar ?: toolbar
        if (hasResult) ToolbarUtils.updateSelectedTitle(bar, progress, totalCount == progress) else bar?.title = getTitle()
    }

    override fun refreshScanModeItemIcon(isScanning: Boolean) {}

    override fun onRefreshingChanged(isRefreshing: Boolean) {}

    override fun onDisplayStateChanged(showLoading: Boolean, showEmpty: Boolean) {}

    companion object {
        /**
         * The tag showList commits the child under and listFragment looks it up by.
         */
        private const val LIST_TAG = "superListFragment"
    }
}
