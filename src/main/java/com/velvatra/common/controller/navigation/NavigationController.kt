/*
 * Drives a bottom navigation bar looked up by id in an activity. It builds the menu for the
 * current NavigationType, enables or hides items from selection state and container width, and
 * shows or hides the bar through the view's animations. Until initNavigationView finds the view,
 * navigationView and menuItems stay null and most calls do nothing. Item-enable requests made in
 * that window are queued in pendingOperations and run once the menu is built. The item limit
 * shared through MoreItemController.menuLimit is recomputed from the parent width as 7, 6 or 5,
 * and it decides whether the copy and detail items show.
 */
package com.velvatra.common.controller.navigation

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import com.coui.appcompat.grid.COUIResponsiveUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.controller.MoreItemController
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.view.NavigationView
import com.coui.appcompat.bottomnavigation.COUINavigationView
import com.google.android.material.navigation.NavigationBarView
import app.helper.DisplayUtils
import color.ColorUtils
import navigation.MenuEnable
import navigation.MenuOperation
import navigation.NavigationCommands
import navigation.NavigationItemsState
import navigation.NavigationListener

class NavigationController(
    private val lifecycle: Lifecycle,
    val initialMenuType: NavigationType = NavigationType.DEFAULT,
    private val navViewId: Int
) :
    BaseLifeController, NavigationCommands {

    /**
     * Set by initNavigationView and cleared by onDestroy. Every other access is null-tolerant.
     */
    internal var navigationView: COUINavigationView? = null
    private var listener: NavigationListener? = null
    /**
     * Last display state requested. isNavigationShowing reports it unless the view is GONE.
     */
    private var visible = false
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var bottomMarginDecorator: BottomMarginDecorator? = null
    /**
     * Item id to MenuItem map from buildMenu. It is replaced whenever modifyMenuType switches to a
     * new type.
     */
    private var menuItems: HashMap<Int, MenuItem>? = null
    var menuType = initialMenuType
        private set
    /**
     * Only the latest NavigationItemsState is kept here. hideNavigation and detachActivity empty
     * the list.
     */
    private var pendingOperations: MutableList<MenuOperation> = mutableListOf()

    init {
        lifecycle.addObserver(this)
    }

    fun setListener(listener: NavigationListener?) {
        this.listener = listener
    }


    /**
     * The work is posted to the UI thread, so the view can be touched from any caller thread. The
     * view is forced VISIBLE even for a hide; only hideNavigation sets GONE.
     */
    fun updateAnimationVisibility(activity: Activity?, display: Boolean) {
        if (activity == null) {
            return
        }
        activity.runOnUiThread {
            FileManagerLog.debugWithTag(TAG, "setAnimationVisibility display:$display $navigationView")
            visible = display
            showNavigationViewIfInvisible()
            if (display) {
                navigationView?.startShowAnimation()
            } else {
                navigationView?.startHideAnimation()
            }
        }
    }


    private fun showNavigationViewIfInvisible() {
        navigationView?.setVisibility(View.VISIBLE)
    }

    /**
     * Unlike setItemsEnabled, nothing is queued when the menu is not built yet, so a request made
     * then is dropped.
     */
    fun setMenuEnable(menuEnable: MenuEnable) {
        val newLimit = getNavToolSize()
        with(MoreItemController) {
            if (newLimit != this.menuLimit) {
                this.menuLimit = newLimit
                refreshMenuItems()
            }
        }
        menuItems?.let {
            menuType.setNavigateItemAble(it, menuEnable)
        }
    }

    /**
     * Changes the params object in place and only for a CoordinatorLayout parent; other layout
     * params are left as they are.
     */
    fun clearHorizontalMargins(navigationView: COUINavigationView) {
        val layoutParams = navigationView.layoutParams
        val marginLayoutParams = layoutParams as? CoordinatorLayout.LayoutParams
        marginLayoutParams?.apply {
            leftMargin = 0
            rightMargin = 0
        }
    }

    fun setNavigationVisibility(visibility: Int) {
        navigationView?.setVisibility(visibility)
    }

    /**
     * Shows or hides the copy and detail items for the given item count (5, 6 or 7),
     * then picks the item layout type from the container width.
     */
    fun updateCopyAndDetailMenu(itemSize: Int) {
        // An itemSize other than 7, 6 or 5 leaves both items' visibility unchanged, but the layout
        // type is still updated.
        FileManagerLog.debugWithTag(TAG, "updateCopyAndDetail itemSize= $itemSize")
        menuItems?.let { menu ->
            when (itemSize) {
                LARGE -> {
                    menu[R.id.navigation_copy]?.isVisible = true
                    menu[R.id.navigation_detail]?.isVisible = true
                }

                MID -> {
                    menu[R.id.navigation_copy]?.isVisible = true
                    menu[R.id.navigation_detail]?.isVisible = false
                }

                MEDIUM -> {
                    menu[R.id.navigation_copy]?.isVisible = false
                    menu[R.id.navigation_detail]?.isVisible = false
                }
            }
            // A width of 0, for example before the parent is laid out, skips the layout-type
            // change. Example: 1080 px at density 3 is 360 dp, which gives type 1.
            val screenWidth = getContainerWidth()
            if (screenWidth > 0) {
                var screenWidthDp = DisplayUtils.pxToDp(
                    MyApplication.getAppContext(),
                    screenWidth
                )
                FileManagerLog.debugWithTag(TAG, "screenWidthDp = $screenWidthDp")
                // Wider than 600dp uses layout type 0, otherwise 1
                if (screenWidthDp > 600) {
                    navigationView?.setItemLayoutType(0)
                } else {
                    navigationView?.setItemLayoutType(1)
                }
            }
        }
    }

    //导航栏底部默认白边
    fun updateBottomPadding(diff: Int) {
        // Runs only on releases newer than UPSIDE_DOWN_CAKE.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return
        }
        //移除这块白边
        val viewBase = navigationView as? NavigationView
        // Padding is adjusted only when it differs from diff. If the view is not a NavigationView,
        // viewBase is null and nothing happens.
        if (viewBase == null || viewBase.getBottomPadding() != diff) {
            viewBase?.adjustBottomPadding(diff)
        }
    }

    fun refreshMenuItems() {
        updateCopyAndDetailMenu(getNavToolSize())
    }


    /**
     * Calls initNavigationView with animationHide true, so a freshly found view starts INVISIBLE
     * and moved out.
     */
    override fun showNavigation(activity: Activity, parentWidth: Int) {
        initNavigationView(activity, true)
        // initNavigationView just set INVISIBLE and posted moveOut(false); posting here queues the show
        // after that call on the same queue.
        if (navigationView?.getVisibility() == View.INVISIBLE) {
            navigationView?.post { updateAnimationVisibility(activity, true) }
        } else {
            updateAnimationVisibility(activity, true)
        }
        // Outside the main activity, the system navigation bar takes the status bar color.
        if (!StatusBarUtils.isMainActivity(activity)) {
            activity.window.navigationBarColor = StatusBarUtils.getStatusBarColor(activity)
        }
        // A parentWidth of 0 means no width was supplied, so the window width is used instead:
        // current window metrics on API 30 and later, the default display width before that.
        val parentWidth = if (parentWidth == 0) {
            if (AndroidVersion.isSdkAtLeast30()) {
                activity.windowManager.currentWindowMetrics.bounds.width()
            } else {
                activity.windowManager.defaultDisplay.width
            }
        } else {
            parentWidth
        }
        StatusBarUtils.resetNavigationBarAdaptation(activity)
        // Same 600 dp rule as updateCopyAndDetailMenu, but it uses the supplied or window width
        // rather than the container's.
        if (parentWidth > 0) {
            val screenWidthDp = DisplayUtils.pxToDp(activity, parentWidth)
            if (screenWidthDp > 600) {
                navigationView?.setItemLayoutType(0)
            } else {
                navigationView?.setItemLayoutType(1)
            }
        }
        FileManagerLog.debugWithTag(TAG, "showNavigation menuType:$menuType")
    }

    /** Shows the bar with [type]'s items, rebuilding its menu when the type changes. */
    fun showNavigation(type: NavigationType, activity: Activity) {
        modifyMenuType(type, activity)
        showNavigation(activity)
    }

    override fun setItemsEnabled(
        copy: Boolean,
        delete: Boolean,
        cut: Boolean,
        send: Boolean,
        compress: Boolean,
        detail: Boolean
    ) {
        // The limit is recomputed first so item visibility follows the current width before enable
        // states are applied.
        val newLimit = getNavToolSize()
        with(MoreItemController) {
            if (newLimit != this.menuLimit) {
                this.menuLimit = newLimit
                refreshMenuItems()
            }
        }
        if (menuItems != null) {
            // This path applies the states directly and queues nothing.
            menuType.setNavigateItemAble(menuItems!!, copy, delete, cut, send, compress, detail)
        } else {
            // Menu not built yet: keep only the latest state, applied in initNavigationView
            pendingOperations.removeIf { it is NavigationItemsState }
            pendingOperations.add(
                NavigationItemsState(
                    copy, delete, cut, send, compress, detail
                )
            )
        }
    }

    /**
     * The bar's items for the selection: nothing works without a selection; DRM files can't be
     * sent or compressed; files under Android/data can't be cut; an empty file can't be sent;
     * several labels have no single details page.
     */
    fun setNavigateItemAble(
        isEnable: Boolean,
        hasDrm: Boolean,
        hasSelectedMultiLabels: Boolean = false,
        hasSelectedLabelsAllPin: Boolean = false,
        hasSelectedFileEmpty: Boolean = false,
        hasAndroidData: Boolean = false
    ) {
        setItemsEnabled(
            copy = isEnable,
            delete = isEnable,
            cut = isEnable && !hasAndroidData,
            send = isEnable && !hasDrm && !hasSelectedFileEmpty,
            compress = isEnable && !hasDrm,
            detail = isEnable && !hasSelectedMultiLabels
        )
    }

    /**
     * The label pages' bar: every item needs a selection; encrypted files can't be cut, sent or
     * compressed; hidden recent files have no details. Where the files lie (phone storage,
     * external storage) changes no item here.
     */
    fun updateMenuState(
        hasSelected: Boolean,
        hasEncryptSelected: Boolean,
        hasRecentHidden: Boolean,
        hasInternal: Boolean,
        hasExternal: Boolean
    ) {
        setItemsEnabled(
            copy = hasSelected,
            delete = hasSelected,
            cut = hasSelected && !hasEncryptSelected,
            send = hasSelected && !hasEncryptSelected,
            compress = hasSelected && !hasEncryptSelected,
            detail = hasSelected && !hasRecentHidden
        )
    }

    companion object {
        private const val TAG = "NavigationController"
        /**
         * Item counts returned by getNavToolSize and matched in updateCopyAndDetailMenu: large
         * screen 7, medium 6, otherwise 5.
         */
        private const val LARGE = 7
        private const val MID = 6
        private const val MEDIUM = 5

        /**
         * A null item is ignored.
         */
        fun setItemEnabled(menuItem: MenuItem?, enable: Boolean) {
            menuItem?.let {
                it.isEnabled = enable
            }
        }
    }

    /** Whether [item] is one of this bar's items. */
    fun hasMenuItem(item: MenuItem): Boolean = menuItems?.containsKey(item.itemId) == true

    /** The upload-to-cloud item shows only on a large screen when the cloud disk is supported. */
    fun updateCloudDiskMenu(isLargeScreen: Boolean, supportCloudDisk: Boolean) {
        menuItems?.get(R.id.navigation_upload_cloud)?.isVisible = isLargeScreen && supportCloudDisk
    }

    /**
     * Unlike setItemsEnabled and setMenuEnable, this refreshes even when the limit has not
     * changed.
     */
    fun refreshNavToolSize() {
        MoreItemController.menuLimit = getNavToolSize()
        refreshMenuItems()
    }

    /**
     * Classifies the parent container's width, not the window's, so the result depends on the view
     * having been found and laid out.
     */
    fun getNavToolSize(): Int {
        return if (COUIResponsiveUtils.isLargeScreen(
                MyApplication.getAppContext(),
                getContainerWidth()
            )
        ) {
            LARGE
        } else if (COUIResponsiveUtils.isMediumScreen(
                MyApplication.getAppContext(),
                getContainerWidth()
            )
        ) {
            MID
        } else {
            MEDIUM
        }
    }


    fun getContainerWidth(): Int {
        // Returns 0 when the view is null, when its parent is not a ViewGroup, or before layout.
        val parentWidth = (navigationView?.parent as? ViewGroup)?.width ?: 0
        FileManagerLog.debugWithTag(TAG, "getContainerWidth parentWidth:$parentWidth")
        return parentWidth
    }

    /**
     * Only the view reference is dropped. menuItems, pendingOperations and the listener are kept.
     */
    override fun onDestroy() {
        navigationView = null
    }


    /**
     * Plays the hide animation instead of setting GONE, so the view stays VISIBLE afterwards,
     * unlike in hideNavigation. The bar color and OS 12 adaptation run whether or not the view
     * exists.
     */
    fun detachActivity(activity: Activity) {
        pendingOperations.clear()
        navigationView?.setOnItemSelectedListener(null)
        navigationView?.let {
            updateAnimationVisibility(activity, false)
            if (!StatusBarUtils.isMainActivity(activity)) {
                activity.window.navigationBarColor = ColorUtils.getAttrColor(
                    activity, R.attr.couiColorBackgroundWithCard
                )
            }
        }
        StatusBarUtils.adaptNavigationBarForOS12(activity)
    }

    /**
     * Hides at once with no animation and sets visible to false, so isNavigationShowing reports
     * false.
     */
    fun hideNavigation(activity: Activity) {
        visible = false
        pendingOperations.clear()
        navigationView?.let {
            it.setOnItemSelectedListener(null)
            it.setVisibility(View.GONE)
            if (!StatusBarUtils.isMainActivity(activity)) {
                activity.window.navigationBarColor = ColorUtils.getAttrColor(
                    activity, R.attr.couiColorBackgroundWithCard
                )
            }
        }
        StatusBarUtils.adaptNavigationBarForOS12(activity)
    }

    /**
     * The first call that finds the view builds the menu and wires listeners. If the id is not
     * found, navigationView stays null and the next call tries again. Later calls only rebind the
     * item listener. Both paths then recompute the limit and refresh the copy and detail items.
     */
    fun initNavigationView(activity: Activity, animationHide: Boolean = false) {
        if (navigationView == null) {
            navigationView = activity.findViewById<COUINavigationView?>(navViewId)?.apply {

                FileManagerLog.errorWithTag(TAG, "initNavigationView buildMenu start...")
                menuItems = menuType.buildMenu(this)
                if (menuItems != null) {
                    FileManagerLog.errorWithTag(
                        TAG,
                        "initNavigationView opList:" + pendingOperations.size + " " + Thread.currentThread()
                    )
                    // Queued operations run in insertion order against the freshly built menu.
                    // They stay in the list until hideNavigation or detachActivity clears it.
                    pendingOperations.forEach { it.execute(menuType, menuItems!!) }
                }


                // The activity is used as the item listener only if it implements
                // OnItemSelectedListener; otherwise the listener is set to null.
                setOnItemSelectedListener(activity as? NavigationBarView.OnItemSelectedListener)
                bottomMarginDecorator = BottomMarginDecorator().addView(this)
                clearHorizontalMargins(this)
                // Set up animation listeners
                setOnAnimatorShowHideListener(object : COUINavigationView.OnAnimatorShowHideListener {
                    override fun onAnimationShowStart() {
                        FileManagerLog.debugWithTag(TAG, "onAnimationShowStart")
                    }

                    override fun onAnimationHideEnd() {
                        // Hide-end and show-end are the only events passed to the
                        // NavigationListener.
                        listener?.onHideAnimationEnd()
                    }

                    override fun onAnimationShowUpdate(i: Int) {
                    }

                    override fun onAnimationHideUpdate(i: Int) {
                    }

                    override fun onAnimationShowEnd() {
                        FileManagerLog.debugWithTag(TAG, "onAnimationShowEnd")
                        listener?.onShowAnimationEnd()
                    }

                    override fun onAnimationHideStart() {
                    }
                })


                // Kept INVISIBLE so showNavigation sees that state and posts its show after
                // moveOut(false).
                if (animationHide) {
                    setVisibility(View.INVISIBLE)
                    post {
                        moveOut(false)
                    }
                }
            }
        } else {
            navigationView?.setOnItemSelectedListener(activity as? NavigationBarView.OnItemSelectedListener)
        }
        MoreItemController.menuLimit = getNavToolSize()
        FileManagerLog.debugWithTag(TAG, "initNavigationView currentNavToolSize = ${MoreItemController.menuLimit}")
        refreshMenuItems()
    }

    fun isSpecialMenuType(): Boolean {
        return menuType == NavigationType.DECOMPRESS_PREVIEW ||
            menuType == NavigationType.RECYCLE_NORMAL
    }

    /**
     * A GONE view always reports false. An INVISIBLE view reports the visible flag, which
     * updateAnimationVisibility may already have set to true.
     */
    fun isNavigationShowing(): Boolean {
        return navigationView?.let {
            if (it.getVisibility() == View.GONE) {
                false
            } else {
                visible
            }
        } ?: false
    }

    fun modifyMenuType(type: NavigationType, activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "modifyMenuType type = $type, mMenuType = $menuType")
        // menuType is updated even when no view exists yet, so the next build uses the new type.
        val modify = menuType != type
        menuType = type

        navigationView?.let { view ->
            if (modify) {
                // Rebuilding does not replay pendingOperations or refresh copy and detail
                // visibility; callers such as showNavigation refresh afterwards.
                menuItems = type.buildMenu(view)
            }
        } ?: initNavigationView(activity)
    }

    /**
     * Prepares the navigation view hidden, then posts [callback] to the view.
     *
     * @param activity The activity that owns the navigation
     * @param callback Invoked from the view's message queue once prepared
     */
    fun prepareNavigation(activity: Activity, callback: (() -> Unit)? = null) {
        // Unlike the showNavigation path, initNavigationView runs here without animationHide, so
        // this method hides and moves the view out itself. The callback is posted so it runs after
        // messages already queued on the view.
        FileManagerLog.debugWithTag(TAG, "prepare")

        initNavigationView(activity)

        navigationView?.setVisibility(View.INVISIBLE)
        navigationView?.moveOut(false)
        navigationView?.post {
            callback?.invoke()
        }
    }
}
