package com.velvatra.common.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StyleIds
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.google.android.material.appbar.AppBarLayout

object ViewUtils {
    @JvmStatic
    fun getDividerBackgroundHeight(): Float {
        return MyApplication.getContext().resources.getDimension(DimenRes.divider_background_height)
    }

    /**
     * Returns 0 when itemCount is not positive or no width is known. Integer division drops the
     * remainder: width 1080, margin 40, itemSpace 20, 4 items gives (1080 - 40 - 60) / 4 = 245.
     */
    fun getGridItemWidth(activity: Activity?, itemSpace: Int, itemCount: Int, margin: Int, totalWidth: Int = 0): Int {
        val width = when {
            itemCount <= 0 -> {
                FileManagerLog.debugWithTag("KtViewUtils", "getGridItemWidth error: item count=$itemCount")
                return 0
            }
            // A non-positive totalWidth means the window width is measured here instead.
            totalWidth <= 0 -> getScreenSize(activity).x
            else -> totalWidth
        }
        FileManagerLog.debugWithTag("KtViewUtils", "getGridItemWidth width=$width, $itemCount  itemSpace=$itemSpace  margin=$margin")
        return if (width > 0) (width - margin - itemSpace * (itemCount - 1)) / itemCount else 0
    }

    @JvmStatic
    fun getSingleEditDialogStyle(): Int {
        return StyleIds.fop_COUIAlertDialog_SingleEdit
    }

    @JvmStatic
    fun getScaledSortListPadding(scale: Int = 1): Int {
        return MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.sort_list_padding_top) * scale
    }

    /**
     * A null or unmeasured app bar counts as 0, so the result is at least the scaled sort-list
     * padding.
     */
    fun getAppBarTotalHeight(appbar: AppBarLayout?, scale: Int = 1): Int {
        val appBarHeight = appbar?.measuredHeight ?: 0
        return appBarHeight + getScaledSortListPadding(scale)
    }

    @JvmStatic
    fun getListBottomPadding(recyclerView: RecyclerView, bottomLayout: View?): Int {
        // With children, the padding is the margin plus the bottom layout height. If that layout
        // is missing or unmeasured, three margins are used instead: a margin of 16 gives 48.
        return if (recyclerView.childCount > 0) {
            MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.ftp_text_margin_bottom).let {
                val measuredHeight = bottomLayout?.measuredHeight ?: 0
                it + if (measuredHeight <= 0) it * 2 else measuredHeight
            }
        } else MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bottom_padding)
    }

    @JvmStatic
    fun getNavigationBarHeight(activity: Activity): Int {
        val resourceId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource is not found, so a missing dimension yields 0
        // rather than throwing.
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }

    @JvmStatic
    fun isViewVisible(view: View): Boolean {
        // Hidden, zero-sized or parentless views count as not visible. Otherwise the view must
        // overlap the parent's visible area inside its top and bottom padding.
        return if (view.visibility == View.GONE || view.visibility == View.INVISIBLE) false else {
            if (view.width <= 0 || view.height <= 0) false else {
                val viewParent = view.parent as? View ?: return false
                val rect = Rect()
                viewParent.getLocalVisibleRect(rect)
                if (view.bottom < viewParent.paddingTop) false else view.top <= rect.bottom - viewParent.paddingBottom
            }
        }
    }

    @JvmStatic
    fun removeSoftNavigationBarSize(activity: Activity, point: Point) {
        // If no insets are available the point is left unchanged. Only x is reduced; y keeps its
        // full value.
        val rootWindowInsets = ViewCompat.getRootWindowInsets(activity.window.decorView.rootView)
        val insets = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())
        if (insets != null) {
            FileManagerLog.debugWithTag("KtViewUtils", "removeSoftNavigationBarSizeIfNeed  $insets")
            point.x = (point.x - insets.right - insets.left)
        }
    }

    @JvmStatic
    fun resetTabletUIOrientation(activity: Activity) {
        if (ModelUtils.isTablet()) {
            FileManagerLog.debugWithTag("KtViewUtils", "resetTabletUIOrientation")
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    @JvmStatic
    fun updateUIOrientation(activity: Activity, targetOrientation: Int?) {
        val isTablet = ModelUtils.isTablet()
        // A non-null targetOrientation wins. When it is computed, 1 is chosen only for a folded,
        // small-screen, non-tablet device, and 2 in every other case.
        val orientation = targetOrientation ?: when {
            !(UIConfigMonitor.getInstance().isFolded() && WindowUtils.isSmallScreen(
                activity
            )) -> {
                FileManagerLog.debugWithTag("KtViewUtils", "updateUIOrientation SCREEN_ORIENTATION_USER")
                2
            }
            isTablet -> {
                FileManagerLog.debugWithTag("KtViewUtils", "updateUIOrientation SCREEN_ORIENTATION_USER")
                2
            }
            else -> {
                FileManagerLog.debugWithTag("KtViewUtils", "updateUIOrientation SCREEN_ORIENTATION_PORTRAIT")
                1
            }
        }
        // Outside multi-window and zoom mode, the orientation is written only when it differs.
        if (!UIConfigMonitor.isZoomWindowActive() && !activity.isInMultiWindowMode() && activity.requestedOrientation != orientation) {
            activity.requestedOrientation = orientation
        }
        // In multi-window mode, it is written only on foldables or on folded non-tablets.
        if (UIConfigMonitor.getInstance().isFoldable(activity) && activity.isInMultiWindowMode() && activity.requestedOrientation != orientation) {
            activity.requestedOrientation = orientation
        }
        if (!isTablet && UIConfigMonitor.getInstance().isFolded() && activity.isInMultiWindowMode() && activity.requestedOrientation != orientation) {
            activity.requestedOrientation = orientation
        }
        // While a zoom window is active, the orientation is always written, even if it is
        // unchanged.
        if (UIConfigMonitor.isZoomWindowActive()) {
            activity.requestedOrientation = orientation
        }
    }

    /**
     * A null activity yields (0, 0). Otherwise the insets are subtracted from the width only.
     */
    fun getScreenSize(activity: Activity?): Point {
        val display = Point()
        if (activity != null) {
            if (VersionUtils.isSdkAtLeast30()) {
                val bounds = activity.windowManager.currentWindowMetrics.bounds
                display.x = bounds.width()
                display.y = bounds.height()
            } else {
                val defaultDisplay = activity.windowManager.defaultDisplay
                display.x = defaultDisplay.width
                display.y = defaultDisplay.height
            }
            removeSoftNavigationBarSize(activity, display)
        }
        return display
    }
}
