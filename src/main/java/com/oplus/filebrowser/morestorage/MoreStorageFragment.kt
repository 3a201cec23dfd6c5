/*
 * Shows a list of storage paths passed in through the fragment arguments, and sends a tapped path
 * to a destination chosen by the hosting activity. onAttach reads the path list, title and child
 * flag from the arguments and builds the adapter. initView finds the views and sets up the
 * toolbar, then initData creates the view model, sets up a one-column list and, once the toolbar
 * is laid out, pads the list and asks for storages. startObserve passes the view model's live data
 * to the adapter. The argument bundle is shared state: setChildDisplay writes the child flag back
 * into it, and onResumeLoadData consumes a one-shot "reset_toolbar" flag from it.
 */
package com.oplus.filebrowser.morestorage

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.coui.appcompat.panel.COUIPanelMultiWindowUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.oplus.filebrowser.BrowserLayoutRes
import com.oplus.filebrowser.BrowserMenuRes
import com.oplus.filebrowser.BrowserViewIds
import com.oplus.filebrowser.otg.OtgFileBrowserActivity
import com.oplus.filebrowser.FileBrowserViewModel
import app.filelist.BaseVMFragment
import app.callback.ItemClickListener
import app.callback.RecyclerViewHost
import app.activity.ActivityCallbacks
import app.filebrowser.FileBrowserLauncher
import navigation.PickerNavigator

/**
 * 更多存储列表
 */
class MoreStorageFragment : BaseVMFragment<FileBrowserViewModel>(), ItemClickListener, RecyclerViewHost {

    companion object {
        private const val TAG = "MoreStorageFragment"
    }

    /**
     * Resolved on first use and may be null, in which case the single-picker branches are skipped
     * and the generic path is taken.
     */
    private val fileChooseAction by lazy { InjectorUtils.injectFactory<PickerNavigator>() }

    private var recyclerView: FileManagerRecyclerView? = null
    private var coordinatorLayout: ViewGroup? = null

    private var viewModel: MoreStorageViewModel? = null
    private var adapter: MoreStorageAdapter? = null

    override fun getRecyclerView(): FileManagerRecyclerView? {
        return this.recyclerView
    }

    private var layoutManager: GridLayoutManager? = null

    /**
     * onItemClick turns a tapped position into a path by indexing this list, not the adapter's
     * items.
     */
    private var pathList: ArrayList<String>? = null

    private var title = ""

    /**
     * When true, the home-as-up arrow is hidden.
     */
    private var childDisplay = false

    /**
     * Top padding is set to the status bar height, while the existing left, right and bottom
     * paddings are kept. The toolbar is then installed as the activity's action bar, with the up
     * arrow depending on childDisplay.
     */
    private fun initToolbar() {
        this.coordinatorLayout?.let {
            val paddingLeft = it.paddingLeft
            val paddingTop = COUIPanelMultiWindowUtils.getStatusBarHeight(this.baseActivity)
            val paddingRight = it.paddingRight
            val paddingBottom = it.paddingBottom
            it.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
        this.toolbar?.let {
            it.title = this.title
            it.titleMarginStart = 0
            it.setIsTitleCenterStyle(false)
            it.setNavigationIcon(couiappcompat.R.drawable.coui_back_arrow)
            it.inflateMenu(BrowserMenuRes.more_storage_menu)
        }
        this.baseActivity?.let {
            it.setSupportActionBar(this.toolbar)
            it.supportActionBar?.let { supportActionBar ->
                supportActionBar.setDisplayHomeAsUpEnabled(!this.childDisplay)
                supportActionBar.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
            }
        }
    }

    /**
     * Stores the flag under the same key onAttach reads, so a later attach picks it up. If
     * arguments is null, only the field and the action bar change.
     */
    fun setChildDisplay(childDisplay: Boolean) {
        this.childDisplay = childDisplay
        arguments?.putBoolean("childdisplay", this.childDisplay)
        this.baseActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(!this.childDisplay)
    }

    /**
     * Returns true only for the home item on a click that CommonUtils.isRepeatClick(101) does not
     * flag as a repeat. Repeats and all other items return false. Home goes back through the OTG
     * activity, or through the picker's goBack in single-picker mode, or otherwise through the
     * activity's own back handling.
     */
    fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
        if (menuItem != null) {
            if (!CommonUtils.isRepeatClick(101)) {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        // 恢复返回键点击时的行为
                        if (baseActivity is OtgFileBrowserActivity) {
                            (baseActivity as OtgFileBrowserActivity).onBackPressed()
                        } else {
                            // A local copy is needed because a lazy delegated property cannot be
                            // smart-cast; this allows the non-null call below.
                            val fileChooseAction = fileChooseAction
                            if (fileChooseAction?.isSinglePicker(baseActivity) == true) {
                                fileChooseAction.goBack(baseActivity)
                            } else {
                                baseActivity?.onBackPressed()
                            }
                        }
                        return true
                    }
                    else -> return false
                }
            }
        }
        return false
    }

    override fun initData(bundle: Bundle?) {
        // The view model is created only once, even if initData runs again.
        if (this.viewModel == null) {
            this.viewModel =
                ViewModelProvider(this).get(MoreStorageViewModel::class.java)
        }
        recyclerView?.let {
            // A span count of 1 gives a single-column list.
            layoutManager = GridLayoutManager(context, 1)

            it.isNestedScrollingEnabled = true
            it.setClipToPadding(false)
            it.setLayoutManager(this.layoutManager)
            // All four animation durations are set to zero, so submitted list changes show at once
            // without animating.
            it.getItemAnimator()?.let { animator -> animator.setChangeDuration(0) }
            it.getItemAnimator()?.let { animator -> animator.setAddDuration(0) }
            it.getItemAnimator()?.let { animator -> animator.setMoveDuration(0) }
            it.getItemAnimator()?.let { animator -> animator.setRemoveDuration(0) }
            // The adapter is null when onAttach returned early, and then the list gets no adapter
            // and no click listener.
            adapter?.let { adapter ->
                it.setAdapter(adapter)
                adapter.setItemClickListener(this)
            }
            // Posted so that the app bar has been measured. The top padding becomes the app bar's
            // total height, and the bottom padding falls back to the dimension resource only when
            // it is 0. Storages are loaded after the padding is set; onResumeLoadData loads them
            // too.
            toolbar?.post {
                val paddingBottom =
                    if (it.paddingBottom == 0) MyApplication.getAppContext().resources.getDimensionPixelSize(
                        DimenRes.ftp_text_margin_bottom
                    ) else it.paddingBottom
                it.setPadding(
                    it.paddingLeft,
                    ViewUtils.getAppBarTotalHeight(this.appBarLayout),
                    it.paddingRight,
                    paddingBottom
                )
                viewModel?.loadStorages(pathList)
            }
        }
    }

    override fun getLayoutResId(): Int {
        return BrowserLayoutRes.more_storage_fragment
    }

    override fun initView(view: View) {
        coordinatorLayout = view.findViewById(BrowserViewIds.coordinator_layout)
        appBarLayout = view.findViewById(ViewIdResIds.appbar_layout)
        recyclerView = view.findViewById(BrowserViewIds.recycler_view)
        toolbar = view.findViewById(ViewIdResIds.toolbar)
        initToolbar()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Returns early without an activity or without arguments; either way the adapter is not
        // created.
        val activity = activity ?: return
        setBaseActivity(getActivity() as BaseVMActivity)
        val arg = this.arguments ?: return
        pathList = arg.getStringArrayList("P_PATH_LIST")
        title = arg.getString("P_TITLE") ?: ""
        childDisplay = arg.getBoolean("childdisplay", false)
        adapter =
            MoreStorageAdapter(
                activity,
                lifecycle
            )
        // Stable ids let the list match items across submitted lists.
        adapter?.setHasStableIds(true)
    }

    override fun onItemClick(view: View, position: Int) {
        // The elvis only covers a null list; the index itself is used unchecked.
        val path = pathList?.get(position) ?: return
        // An OTG host navigates in place, and a single picker shows the path. Otherwise, only a
        // multi-window host opens an OTG browser fragment for this one path, and every other case
        // just logs.
        if (baseActivity is OtgFileBrowserActivity) {
            (baseActivity as OtgFileBrowserActivity).navigateToPath(path)
        } else {
            val fileChooseAction = fileChooseAction
            if (fileChooseAction?.isSinglePicker(baseActivity) == true) {
                fileChooseAction.showPath(baseActivity, path)
            } else {
                val activity = baseActivity
                if (activity != null) {
                    val activityCallbacks =
                        InjectorUtils.injectFactory<ActivityCallbacks>()
                    if (activityCallbacks?.isInMultiWindow(activity) == true) {
                        InjectorUtils.injectFactory<FileBrowserLauncher>()
                            ?.startOtgBrowserFragment(activity, listOf(path), false, true)
                        return
                    }
                }
                LogUtils.e(TAG, "onItemClick do nothing")
            }
        }
    }

    /**
     * Long presses have no effect here.
     */
    override fun onItemLongClick(view: View, position: Int) {
    }

    override fun getViewModel(): MoreStorageViewModel? {
        return viewModel
    }

    override fun startObserve() {
        // The observer is registered inside a post on the list, so it starts after the view's
        // queued work. The fragment is the lifecycle owner, and each emitted list replaces the
        // adapter's content.
        recyclerView?.post {
            viewModel?.storageLiveData
                ?.observe(
                    this,
                    androidx.lifecycle.Observer { storages ->
                        adapter?.submitList(storages)
                    })
        }
    }

    /**
     * Reloads storages on every resume. If "reset_toolbar" is set, the toolbar is installed as the
     * action bar again and the flag is cleared, so later resumes skip this step.
     */
    override fun onResumeLoadData() {
        LogUtils.d(TAG, "onResumeLoadData size ${pathList?.size}")
        this.viewModel?.loadStorages(pathList)
        val arg = this.arguments ?: return
        if (arg.getBoolean("reset_toolbar", false)) {
            val activity = baseActivity
            if (activity != null) {
                activity.setSupportActionBar(this.toolbar)
                activity.supportActionBar?.let {
                    it.setDisplayHomeAsUpEnabled(!childDisplay)
                    it.setHomeAsUpIndicator(couiappcompat.R.drawable.coui_back_arrow)
                }
            }
            arg.putBoolean("reset_toolbar", false)
        }
    }

}
