/*
 * A base panel fragment that inflates a subclass layout into the panel's content view, runs the
 * subclass setup hooks, and then builds a selection tracker on the subclass's recycler view.
 * initView drives this order: inflate getLayoutResId, add it to getContentView, then call
 * initContentView, initData, startObserve and initSelectionTracker. Subclasses must therefore set
 * fragmentRecyclerView and fragmentViewModel before the tracker step. A permission empty view is
 * inflated from a ViewStub the first time it is shown, placed below the app bar and brought to the
 * front. PCConnectAction is bound to the fragment's lifecycle and is told when the fragment is
 * hidden or shown.
 */
package com.velvatra.common.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.velvatra.common.ColorRes
import color.ColorUtils
import com.coui.appcompat.panel.COUIPanelFragment
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.dragselection.SelectionDelegateAdapter
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.view.FileManagerRecyclerView
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.dropdrag.OnItemClickListener
import com.oplus.dropdrag.RecycleSelectionBuilder
import com.oplus.dropdrag.base.DefaultDetailsLookup
import com.oplus.dropdrag.base.DefaultKeyProvider
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import app.filelist.BaseViewModel
import app.filelist.SelectionViewModel

abstract class BaseVMPanelFragment<T : BaseViewModel?> :
    COUIPanelFragment(), OnItemClickListener<Int> {

    companion object {
        private const val TAG = "BaseVMFragment"
    }

    /**
     * Set in onAttach. It is null when the host is not a BaseVMActivity; then initView does
     * nothing and the permission button opens nothing.
     */
    var mActivity: BaseVMActivity? = null
    var fragmentViewModel: SelectionViewModel? = null
    var fragmentRecyclerView: FileManagerRecyclerView? = null
    /**
     * The permission empty view is only created when this is non-null. initView stores its
     * inflated layout in mBaseRootView, not here.
     */
    var rootView: ViewGroup? = null
    var appBarLayout: COUIDividerAppBarLayout? = null
    var permissionEmptyView: ConstraintLayout? = null
    var mBaseRootView: View? = null
    /**
     * updatePermissionEmptyMarginTop returns early unless this is true.
     */
    var isShowPermissionEmptyView = false

    open fun setPermissionEmptyVisible(visibility: Int) {
        LogUtils.d(TAG, "setPermissionEmptyVisible $visibility")
        // The flag is set before creation so that the margin update called at the end of
        // createPermissionEmptyView does not return early.
        if(visibility == View.VISIBLE){
            isShowPermissionEmptyView = true
            createPermissionEmptyView(rootView)
        } else {
            isShowPermissionEmptyView = false
        }
        handleToolbarEnable(visibility)
        // Visibility is applied only to an existing view, so hiding before the first show changes
        // nothing.
        bringToFront(visibility)
    }

    open fun handleToolbarEnable(visibility: Int) {
    }

    open fun getEmptyMarginTop() : Int {
        appBarLayout?.let {appBar ->
            return (appBar.y + appBar.measuredHeight).toInt() - StatusBarUtils.getStatusBarHeight()
        }
        return 0
    }

    open fun bringToFront(visibility: Int) {
        permissionEmptyView?.let {emptyView ->
            emptyView.visibility = visibility
            if(visibility == View.VISIBLE){
                emptyView.bringToFront()
            }
        }
    }

    open fun createPermissionEmptyView(rootView: ViewGroup?) {
        // A ViewStub can be inflated only once, so an existing view stops a second inflation.
        if(permissionEmptyView != null || rootView == null){
            return
        }
        val inflateId = getPermissionEmptyViewStubId()
        val stubRes = rootView.findViewById<ViewStub>(inflateId)
        // If no stub has this id, permissionEmptyView stays null and a later call tries again.
        val inflatedView = stubRes?.inflate()
        permissionEmptyView = inflatedView?.findViewById(ViewIdResIds.permission_root_layout)
        val button = inflatedView?.findViewById<TextView>(ViewIdResIds.button)
        button?.setOnClickListener {
            mActivity?.let { activity -> PermissionUtils.openPermissionSetting(activity) }
        }
        // requireContext throws if the fragment is not attached.
        permissionEmptyView?.setBackgroundColor(ColorUtils.getColor(requireContext(), ColorRes.couiColorBackgroundElevatedWithCard))
        updatePermissionEmptyMarginTop()
    }

    open fun updatePermissionEmptyMarginTop() {
        if(!isShowPermissionEmptyView){
            return
        }
        // Posted so that it runs after the app bar is laid out and its measured height is known.
        appBarLayout?.post {
            permissionEmptyView?.let {emptyView ->
                val marginTop = getEmptyMarginTop()
                val params: ViewGroup.LayoutParams? = emptyView.getLayoutParams()
                // Only a CoordinatorLayout parent gets the margin; other parents leave the view
                // unchanged.
                if (params is CoordinatorLayout.LayoutParams) {
                    params.topMargin = marginTop
                    emptyView.setLayoutParams(params)
                }
            }
        }
    }

    /**
     * Subclasses return the id of their permission ViewStub.
     */
    open fun getPermissionEmptyViewStubId() : Int {
        return 0
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity as? BaseVMActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PCConnectAction.bindLifecycle(this)
    }

    override fun initView(view: View?) {
        mActivity?.let {
            // Inflated without a parent, so the root's layout_ attributes are not applied.
            val rootView = LayoutInflater.from(it).inflate(getLayoutResId(), null, false)
            rootView ?: return
            mBaseRootView = rootView
            (getContentView() as? ViewGroup)?.addView(rootView)
            initContentView(rootView)
            initData()
            startObserve()
            // Runs last so that the recycler view and view model set by the earlier hooks are
            // available.
            initSelectionTracker()
        }
    }

    abstract fun startObserve()

    abstract fun getLayoutResId(): Int

    abstract fun initContentView(rootView: View?)

    abstract fun initData()

    /**
     * Returns false so that the click is not consumed.
     */
    override fun onItemClick(item: ItemDetailsLookup.ItemDetails<Int>, e: MotionEvent): Boolean {
        return false
    }

    abstract fun onResumeLoadData()

    private fun initSelectionTracker() {
        val recyclerView = fragmentRecyclerView
        if (recyclerView == null) {
            LogUtils.w(TAG, "initSelectionTracker error: mRecyclerView is null")
            return
        }
        // Drag-slide is disabled here, matching withSlideSelection(false) below.
        recyclerView.setMIsSupportDragSlide(false)

        // If the builder throws, the failure is logged and the fragment continues without a
        // tracker. The built result is not kept here.
        val init = kotlin.runCatching {
            val keyProvider = DefaultKeyProvider(recyclerView)
            val detailsLookup = DefaultDetailsLookup(recyclerView)
            RecycleSelectionBuilder<Int>(
                this.javaClass.name,
                recyclerView,
                SelectionDelegateAdapter(fragmentViewModel),
                keyProvider,
                detailsLookup
            )
                .withSlideSelection(false)
                .withOnItemClickListener(this)
                .apply {
                    // The touch listener is added only when PCConnectAction supplies one.
                    PCConnectAction.getTouchListener()?.let {
                        withOnItemTouchListener(it)
                    }
                }.build()
        }
        init.onFailure {
            LogUtils.w(TAG, "initSelectionTracker error: $it")
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        PCConnectAction.setupWithOwner(this, hidden)
    }

}
