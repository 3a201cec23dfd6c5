/*
 * Provides a base Fragment for the file list screens, built around a lazily inflated "permission
 * empty" overlay. onViewCreated runs the subclass hooks in a fixed order (initView, initData,
 * startObserve) and then shows or hides the overlay according to the all-files permission. The
 * overlay is inflated from a ViewStub the first time it must be shown, sized against the app bar,
 * and then only toggled. The host activity is captured in onAttach and used for the toolbar setup,
 * the permission settings button and the drop tag.
 */
package app.filelist

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.coui.appcompat.grid.COUIResponsiveUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.ToolbarUtils
import com.velvatra.common.utils.ViewUtils
import com.google.android.material.appbar.AppBarLayout
import app.screen.fold.ConfigEvent

/**
 * Subclasses supply the layout id and the four lifecycle hooks, and may override the stub id, drop
 * tag id and permission callbacks; the UI config listener is a no-op here.
 */
abstract class BaseVMFragment<VM : BaseViewModel> : Fragment(), UIConfigMonitor.UIConfigListener {

    companion object {
        private const val TAG = "BaseVMFragment"
        private const val DEAULT_DELAY = 200L
    }

    /**
     * 布局资源id
     */
    abstract fun getLayoutResId(): Int

    /**
     * livedata
     */
    abstract fun startObserve()

    /**
     * UI 初始化
     */
    abstract fun initView(view: View)

    /**
     * 初始化数据
     */
    abstract fun initData(savedInstanceState: Bundle?)

    abstract fun onResumeLoadData()

    /**
     * Set in onAttach; stays null when the host activity is not a BaseVMActivity, and every use
     * below is skipped in that case.
     */
    var mActivity: BaseVMActivity? = null

    fun getBaseActivity() = mActivity

    fun getBaseVMActivity() = mActivity

    /** The same as [mActivity], read as a property. */
    val baseActivity: BaseVMActivity?
        @JvmName("baseActivity") get() = mActivity

    /** The same as [mActivity], read as a property. */
    val baseVMActivity: BaseVMActivity?
        @JvmName("baseVMActivity") get() = mActivity

    fun setBaseActivity(activity: BaseVMActivity?) {
        mActivity = activity
    }

    var rootView: ViewGroup? = null
    var appBarLayout: AppBarLayout? = null
    var toolbar: COUIToolbar? = null

    /**
     * Bound to the main looper, so blocks posted through delay run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Posting to the AppBarLayout defers the work until after layout, so getAppBarTotalHeight sees
     * a measured bar; the isAdded check skips the update if the fragment was removed before the
     * post ran.
     */
    open fun setupToolbarPadding() {
        toolbar?.parent?.let {
            if (it is AppBarLayout) {
                it.post {
                    if (isAdded) {
                        permissionEmptyView?.run {
                            setPadding(
                                paddingLeft,
                                ViewUtils.getAppBarTotalHeight(it, 0),
                                paddingRight,
                                paddingBottom
                            )
                            this.visibility = View.VISIBLE
                            this.bringToFront()
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the last visibility request, and updatePermissionEmptyMarginTop does nothing while
     * it is false.
     */
    var isShowPermissionEmptyView = false

    var permissionEmptyView: ConstraintLayout? = null

    fun isPermissionGranted(): Boolean {
        return PermissionUtils.hasAllFilesPermission()
    }

    /**
     * Returns true when the overlay is shown because permission is missing; passing false skips
     * the onPermissionRefresh hook, as onViewCreated does.
     */
    open fun checkShowPermissionEmpty(isPermissionChange: Boolean = true): Boolean {
        if (isPermissionChange) {
            onPermissionRefresh()
        }
        val isPermissionGranted = isPermissionGranted()
        return if (!isPermissionGranted) {
            setPermissionEmptyVisible(View.VISIBLE)
            true
        } else {
            setPermissionEmptyVisible(View.GONE)
            false
        }
    }

    private fun getEmptyMarginTop(): Int {
        return appBarLayout?.let {
            // The inner return exits the function directly; for example y 0, measured height 300
            // and status bar 80 give a margin of 220, and a missing app bar gives 0.
            return (it.y + it.measuredHeight).toInt() - StatusBarUtils.getStatusBarHeight()
        } ?: 0
    }

    open fun setPermissionEmptyVisible(visible: Int) {
        FileManagerLog.debugWithTag(TAG, "setPermissionEmptyVisible $visible")
        if (visible == View.VISIBLE) {
            isShowPermissionEmptyView = true
            // The overlay is created only on a VISIBLE request, so hiding before it was ever shown
            // leaves nothing to hide.
            createPermissionEmptyView(rootView)
        } else {
            isShowPermissionEmptyView = false
        }
        bringToFront(visible)
    }

    open fun getPermissionEmptyViewStubId(): Int {
        // 0 means the screen has no overlay stub, and createPermissionEmptyView then does nothing.
        return 0
    }

    open fun getDropTagId(): Int {
        // NO_ID means applyDropTag leaves the root view untagged.
        return View.NO_ID
    }

    open fun bringToFront(visible: Int) {
        permissionEmptyView?.apply {
            this.visibility = visible
            if (visible == View.VISIBLE) {
                this.bringToFront()
            }
        }
    }

    open fun onPermissionRefresh() {

    }

    open fun updatePermissionEmptyMarginTop() {
        if (!isShowPermissionEmptyView) {
            return
        }
        // Posted so the margin uses the app bar's position and height after its next layout;
        // reassigning layoutParams makes the view lay out again.
        appBarLayout?.post {
            permissionEmptyView?.let {
                val marginTop = getEmptyMarginTop()
                val lp = it.layoutParams
                if (lp is ViewGroup.MarginLayoutParams) {
                    lp.topMargin = marginTop
                    it.layoutParams = lp
                }
            }
        }
    }

    open fun createPermissionEmptyView(rootView: ViewGroup?) {
        // Inflates at most once, and relies on rootView having been set by the subclass; a
        // ViewStub can be inflated only once, which this guard respects.
        if (permissionEmptyView != null || rootView == null) {
            return
        }
        val id: Int = getPermissionEmptyViewStubId()
        if (id == 0) {
            return
        }
        val inflate: View? = rootView.findViewById<ViewStub>(id)?.inflate()
        permissionEmptyView = inflate?.findViewById(ViewIdResIds.permission_root_layout)

        // The overlay's button opens the permission settings page for the attached activity.
        inflate?.findViewById<TextView>(ViewIdResIds.button)?.setOnClickListener {
            mActivity?.let {
                PermissionUtils.openPermissionSetting(it)
            }
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
    }

    fun setToolbarHeight(toolbar: COUIToolbar?) {
        if (toolbar != null) {
            val layoutParams = toolbar.layoutParams
            layoutParams.height =
                MyApplication.appContext.resources.getDimensionPixelOffset(com.velvatra.common.R.dimen.toolbar_min_height)
            toolbar.layoutParams = layoutParams
        }
    }

    open fun updateToolbarMargin(scrollOffset: Int, scrollRange: Int) {
        val context = requireActivity()
        val screenWidthDp = context.resources.configuration.screenWidthDp
        var screenType = 0
        when {
            COUIResponsiveUtils.isSmallScreen(context, screenWidthDp) -> {
                screenType = 1
            }
            COUIResponsiveUtils.isMediumScreen(requireActivity(), screenWidthDp) -> {
                screenType = 2
            }
            COUIResponsiveUtils.isLargeScreen(requireActivity(), screenWidthDp) -> {
                screenType = 3
            }
        }
        val sidebarTitleMargin = when (screenType) {
            1 -> {
                context.resources.getDimensionPixelOffset(DimenRes.sidebar_toolbar_collapsed_margin_start_compat)
            }
            2 -> {
                context.resources.getDimensionPixelOffset(DimenRes.sidebar_toolbar_collapsed_margin_start_medium)
            }
            3 -> {
                context.resources.getDimensionPixelOffset(DimenRes.sidebar_toolbar_collapsed_margin_start_expanded)
            }
            else -> {
                0
            }
        }
        toolbar?.let {
            val lp = it.layoutParams as ViewGroup.MarginLayoutParams
            lp.marginStart =
                ((1 - scrollOffset.toFloat() / scrollRange) * sidebarTitleMargin).toInt()
            it.layoutParams = lp
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity as? BaseVMActivity
        FileManagerLog.debugWithTag(TAG, "onAttach baseVMActivity $mActivity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return try {
            inflater.inflate(getLayoutResId(), container, false)
        } catch (throwable: Throwable) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "onCreateView ${throwable.message}", throwable)
            // A null view means the Fragment framework does not call onViewCreated, so none of the
            // hooks run.
            null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initView runs first so that fields it sets, such as toolbar and rootView, exist for the
        // permission check and for setupToolbar at the end.
        initView(view)
        initData(savedInstanceState)
        startObserve()
        FileManagerLog.debugWithTag(TAG, "onViewCreated ${this::class.java}")
        checkShowPermissionEmpty(false)
        super.onViewCreated(view, savedInstanceState)
        PCConnectAction.bindLifecycle(this)
        applyDropTag(view)
        mActivity?.let {
            ToolbarUtils.setupToolbar(toolbar, it)
        }
    }

    open fun applyDropTag(view: View) {
        val resId = getDropTagId()
        if (resId != View.NO_ID && mActivity != null) {
            // Id 1020 gets the MAC_FRAGMENT_VIEW tag type, and every other id gets FRAGMENT_VIEW.
            view.tag = if (resId == 1020) {
                DropTag(resId, DropTag.Type.MAC_FRAGMENT_VIEW)
            } else {
                DropTag(resId, DropTag.Type.FRAGMENT_VIEW)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        PCConnectAction.setupWithOwner(this, hidden)
    }

    /**
     * Runs block on the main thread after delay milliseconds, 200 by default, through the shared
     * handler.
     */
    fun delay(delay: Long = DEAULT_DELAY, block: () -> Unit) {
        handler.postDelayed({
            block()
        }, delay)
    }
}
