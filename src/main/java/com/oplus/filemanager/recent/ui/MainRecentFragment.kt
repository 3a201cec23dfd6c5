package com.oplus.filemanager.recent.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import model.DateText
import com.oplus.filemanager.R
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.recent.adapter.MainRecentAdapter
import java.lang.ref.WeakReference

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
                MSG_LOAD_DONE, MSG_REFRESH_DONE -> fragment.onLoadDone()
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

    override fun getLayoutResId(): Int = R.layout.main_recent_fragment

    override fun initView(view: View) {
        recyclerView = view.findViewById(R.id.recent_recycler_view)
        emptyView = view.findViewById(R.id.recent_empty_view)
        groupHeader = view.findViewById(R.id.recent_group_header)
        val activity = requireActivity()
        adapter = MainRecentAdapter(activity, recentHandler, this, lifecycle)
        recyclerView?.layoutManager = GridLayoutManager(activity, 1)
        recyclerView?.adapter = adapter
    }

    override fun initData(savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this)[MainRecentViewModel::class.java].also {
            it.setHandler(recentHandler)
        }
    }

    override fun startObserve() {
        viewModel?.getState()?.observe(viewLifecycleOwner) { state ->
            adapter?.updateData(state.allEntityList, state.sourceList, state.selectedList)
            emptyView?.visibility = if (state.allEntityList.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onResumeLoadData() {
        viewModel?.loadRecentData(0)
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

    /** The folder picked for a copy (code 1) or move (code 2) of the selected files. */
    fun onPathSelected(code: Int, path: String?) {
        if (path == null) return
        when (code) {
            1 -> viewModel?.copyFiles(this, path)
            2 -> viewModel?.cutFiles(this, path, false)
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
    }

    override fun onMenuItemSelected(itemId: MenuItem): Boolean = false

    override fun onNavigationItemSelected(itemId: MenuItem): Boolean = false

    override fun onDestroyView() {
        recentHandler.removeCallbacksAndMessages(null)
        adapter?.onDestroy()
        super.onDestroyView()
    }
}
