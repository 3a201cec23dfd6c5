package com.oplus.filemanager.recent.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.FileListCallback
import app.filelist.FileItem
import app.helper.DisplayUtils
import androidx.activity.ComponentActivity
import com.velvatra.common.controller.MoreItemClickListener
import com.velvatra.common.controller.MoreItemController
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.base.BaseVMActivity
import decoration.FileBrowserSettings
import filemanager.browser.holder.BaseFileBrowserHolder
import model.DateText
import com.oplus.filemanager.R
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.view.NavigationPanelAnimator
import com.oplus.filemanager.recent.adapter.MainRecentAdapter
import java.lang.ref.WeakReference
import navigation.NavigationInterface

/**
 * The recent files page: the files the media store reports as recently added or changed, grouped
 * by date, loaded and kept by MainRecentViewModel and shown through MainRecentAdapter.
 */
class MainRecentFragment : BaseMainFragment(), SelectionModeHost {

    companion object {
        private const val TAG = "MainRecentFragment"
        private const val MSG_LOAD_DONE = 1
        private const val MSG_REFRESH_DONE = 3
        private const val MSG_ADAPTER_REFRESH = 12
        /** The media store is read again when the last read is older than this (ms). */
        private const val MEDIA_REFRESH_INTERVAL = 120000L
    }

    /**
     * Takes the view model's and the adapter's messages on the main thread: 1 a load finished,
     * 3 a pull refresh finished, 12 the list must be redrawn.
     */
    class RecentHandler(fragment: MainRecentFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef = WeakReference(fragment)

        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get() ?: return
            when (msg.what) {
                MSG_LOAD_DONE -> {
                    fragment.onLoadDone()
                    fragment.refreshFromMediaIfStale()
                }
                MSG_REFRESH_DONE -> fragment.onLoadDone()
                MSG_ADAPTER_REFRESH -> fragment.adapter?.notifyDataSetChanged()
            }
        }
    }

    private var viewModel: MainRecentViewModel? = null
    private var adapter: MainRecentAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    private var groupHeader: TextView? = null
    private val recentHandler by lazy { RecentHandler(this) }
    private var halfScreen = false

    /** The page's selection bar (its send, copy, move, delete, label and details items). */
    val navigationController by lazy { NavigationController(lifecycle, navViewId = R.id.navigation_tool_for_recent) }
    private val moreItemController by lazy { MoreItemController(lifecycle) }

    /** The bar's "more" popup: its entries (copy and details too, on a narrow bar) start the view model's operations. */
    private val moreItemListener = object : MoreItemClickListener {
        override fun onActivityConfigured(activity: ComponentActivity) { (activity as? FileListCallback)?.showSelectPathDialog(12) }
        override fun onActivityStopped(activity: ComponentActivity) {}
        override fun onActivitySaved(activity: ComponentActivity) { viewModel?.showDecompressDialog(activity) }
        override fun onActivityCreated(activity: ComponentActivity) { viewModel?.renameFile(activity) }
        override fun createPresenter(activity: ComponentActivity) { viewModel?.onClickEncryption(activity) }
        override fun onDetailAction(activity: ComponentActivity) { viewModel?.showDetail(activity) }
        override fun onActivityResumed(activity: ComponentActivity) { viewModel?.openSelectedFile(activity) }
        override fun onActivityStarted(activity: ComponentActivity) { viewModel?.cloudUpload(activity) }
        override fun onActivityDestroyed(activity: ComponentActivity) { viewModel?.createShortcut(activity) }
    }

    override fun getLayoutResId(): Int = R.layout.main_recent_fragment

    override fun initView(view: View) {
        recyclerView = view.findViewById(R.id.recent_recycler_view)
        emptyView = view.findViewById(R.id.recent_empty_view)
        groupHeader = view.findViewById(R.id.recent_group_header)
        toolbar = view.findViewById(R.id.recent_toolbar)
        val activity = requireActivity()
        val adapter = MainRecentAdapter(activity, recentHandler, this, lifecycle)
        adapter.setItemClickListener(itemActionListener)
        this.adapter = adapter
        // Grid rows share a line; the date headers and the end row take the whole line.
        recyclerView?.layoutManager = GridLayoutManager(activity, 1).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (adapter.getItemViewType(position) == 2) 1 else spanCount
            }
        }
        recyclerView?.adapter = adapter
    }

    /** A tap opens the file (or, while selecting, selects it); a long press starts selecting with it. */
    private val itemActionListener = object : BaseFileBrowserHolder.ItemActionListener {
        override fun onItemClick(view: View, fileItem: FileItem?, event: MotionEvent?) {
            val item = fileItem ?: return
            val model = viewModel ?: return
            if (model.isSelectionMode()) {
                model.setItemSelected(item)
            } else {
                model.onItemClick(item, event ?: MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0), activity as? BaseVMActivity)
            }
        }

        override fun onItemLongClick(view: View?, fileItem: FileItem?) {
            val item = fileItem ?: return
            val model = viewModel ?: return
            if (!model.isSelectionMode()) {
                model.setSelectionMode(2)
            }
            model.selectItem(item)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this)[MainRecentViewModel::class.java].also {
            it.setHandler(recentHandler)
        }
    }

    override fun startObserve() {
        // The adapter takes the day groups and the rows (date headers and files) to show.
        viewModel?.getState()?.observe(viewLifecycleOwner) { state ->
            adapter?.updateData(state.sourceList, state.fileList, state.selectedList)
            emptyView?.visibility = if (state.allEntityList.isEmpty()) View.VISIBLE else View.GONE
            refreshToolbar()
        }
        // Selecting brings up the page's selection bar (MainActivity.showNavigation), as on the browse page.
        viewModel?.getListState()?.getListModel()?.observe(viewLifecycleOwner) { mode ->
            adapter?.setChoiceModeWithNotify(mode == 2)
            (activity as? NavigationInterface)?.let { if (mode == 2) it.showNavigation() else it.hideNavigation() }
            refreshToolbar()
        }
        viewModel?.getViewModeLiveData()?.observe(viewLifecycleOwner) { mode ->
            adapter?.selectMode = mode
            (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount =
                if (mode == 2) FileBrowserSettings.factory.getSpanCount(requireActivity()) else 1
            adapter?.notifyDataSetChanged()
        }
    }

    /** While selecting: "N selected", the edit menu and the bar's items for the selection; else the page's title. */
    private fun refreshToolbar() {
        val bar = toolbar ?: return
        val act = activity ?: return
        val model = viewModel ?: return
        bar.menu.clear()
        if (!model.isSelectionMode()) {
            bar.setTitle(R.string.recently_file)
            return
        }
        onCreateOptionsMenu(bar.menu, act.menuInflater)
        ToolbarUtils.setupToolbar(bar, act)
        ToolbarUtils.updateSelectedTitle(bar, model.getSelectedKeys().size, model.getSelectedKeys().size == model.getRealFileSize())
        (act as? NavigationInterface)?.let { model.updateNavigation(it) }
    }

    /** Shows or hides the selection bar through the main screen's panel. */
    fun showNavigation(panel: NavigationPanelAnimator, show: Boolean) {
        val act = activity ?: return
        panel.bindController(navigationController)
        if (show) panel.showOnSingle(act, 0) else panel.hideOnSingle(act)
    }

    /**
     * The cached list shows first; once it is in, the media store is read when that is due. After the
     * page changed its list (files deleted, moved ...), the media store is read at once instead, as
     * the cache still holds the old records.
     */
    override fun onResumeLoadData() {
        val model = viewModel ?: return
        model.loadRecentData(if (model.consumeDataChanged()) 1 else 0)
    }

    private fun refreshFromMediaIfStale() {
        val model = viewModel ?: return
        val now = SystemClock.elapsedRealtime()
        if (now - model.getLoadTime() >= MEDIA_REFRESH_INTERVAL) {
            model.setLoadTime(now)
            model.pullRefreshLoadData()
        }
    }

    override fun refreshContent() {
        onResumeLoadData()
    }

    private fun onLoadDone() {
        val empty = (viewModel?.getItemCount() ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    override fun getViewModel(): ViewModel? = viewModel

    override fun getRecyclerView(): RecyclerView? = recyclerView

    override fun isSelectionMode(): Boolean = viewModel?.isSelectionMode() == true

    override fun pressBack(): Boolean {
        if (isSelectionMode()) {
            viewModel?.toggleSelectMode()
            return true
        }
        return false
    }

    fun resetViewModel() {
        viewModel?.resetState()
    }

    fun scrollToTop() {
        recyclerView?.scrollToPosition(0)
    }

    fun setHalfScreen(isHalfScreen: Boolean) {
        halfScreen = isHalfScreen
    }

    /** A file of the given category was added at path: the list is loaded again to show it. */
    fun updateCategory(type: Int, path: String?) {
        path?.let { viewModel?.notifyPath(it) }
        viewModel?.loadRecentData(0)
    }

    /** The folder picked for a copy (code 12) or move (code 13) of the selected files. */
    fun onPathSelected(code: Int, path: String?) {
        if (path == null) return
        when (code) {
            12 -> viewModel?.copyFiles(this, path)
            13 -> viewModel?.cutFiles(this, path, false)
        }
    }

    fun isShowingGroups(): Boolean = (adapter?.itemCount ?: 0) > 0

    fun updateGroupHeader(group: DateText?) {
        groupHeader?.text = group?.toString()
        groupHeader?.visibility = if (group == null) View.GONE else View.VISIBLE
    }

    fun hideGroupHeader() {
        groupHeader?.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (isSelectionMode()) inflater.inflate(R.menu.menu_edit_mode, menu)
    }

    override fun onMenuItemSelected(itemId: MenuItem): Boolean = when (itemId.itemId) {
        R.id.action_select_all -> { viewModel?.toggleSelectAll(); true }
        R.id.action_select_cancel -> viewModel?.toggleSelectMode() == true
        else -> false
    }

    /** The selection bar's items: each starts the view model's operation on the selected files (copy and move after a folder is picked). */
    override fun onNavigationItemSelected(itemId: MenuItem): Boolean {
        val act = activity as? BaseVMActivity ?: return false
        val model = viewModel ?: return false
        when (itemId.itemId) {
            R.id.navigation_send -> model.shareFiles(this, act.findViewById<View>(R.id.navigation_send)?.let { DisplayUtils.getViewRectInWindow(it) })
            R.id.navigation_copy -> (act as? FileListCallback)?.showSelectPathDialog(12)
            R.id.navigation_cut -> (act as? FileListCallback)?.showSelectPathDialog(13)
            R.id.navigation_delete -> model.deleteFile(act)
            R.id.navigation_label -> (act as? FileListCallback)?.showAddLabelDialog(model.getSelectedFiles())
            R.id.navigation_detail -> model.showDetail(act)
            // Compress is not offered: the page has no compress dialog to name the archive.
            R.id.navigation_more -> moreItemController.showWithClickListener(act, model.getSelectedFiles(),
                MoreItemController.SupportConfig(false, false, true, true), moreItemListener)
            else -> return false
        }
        return true
    }

    override fun onDestroyView() {
        recentHandler.removeCallbacksAndMessages(null)
        adapter?.onDestroy()
        super.onDestroyView()
    }
}
