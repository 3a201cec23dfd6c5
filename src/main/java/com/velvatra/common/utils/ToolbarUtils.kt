/*
 * setupToolbar and its nine alias names route menu clicks to the activity and tint icons once.
 * updateSelectedTitle and its six aliases set the title and the select-all label from the count
 * and flag the caller passes. Nothing is stored here, so a re-inflated menu or a new selection
 * needs another call.
 */
package com.velvatra.common.utils

import android.app.Activity
import android.content.res.ColorStateList
import androidx.appcompat.widget.Toolbar
import androidx.core.view.forEach
import com.velvatra.common.PluralsRes
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import color.ColorUtils

/**
 * The screens' toolbars: their menus go to the activity's option handling with icons in the
 * toolbar's colour, and in selection mode the title counts the selected items while the select-all
 * item reads "select all" or "unselect all".
 */
object ToolbarUtils {
    /** Wires a (newly inflated) menu to [activity] and tints its icons. */
    @JvmStatic
    fun setupToolbar(toolbar: Toolbar?, activity: Activity) {
        toolbar ?: return
        // The listener returns what onOptionsItemSelected returns, which tells the toolbar whether
        // the click was handled.
        toolbar.setOnMenuItemClickListener { activity.onOptionsItemSelected(it) }
        // The colour is read from the activity's theme at call time, so a theme change needs
        // another call.
        val tint = ColorStateList.valueOf(ColorUtils.getAttrColor(activity, android.R.attr.colorControlNormal))
        // Only items already in the menu are tinted, and items without an icon are skipped.
        toolbar.menu.forEach { item -> item.icon?.setTintList(tint) }
    }

    @JvmStatic fun applyToolbarStyle(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun applyStyle(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun adaptToolbar(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun refreshToolbar(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun refreshMenu(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun updateToolbarMenu(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun updateToolbarMenuTint(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun updateToolbarColor(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)
    @JvmStatic fun bindMenuItemListener(toolbar: Toolbar?, activity: Activity) = setupToolbar(toolbar, activity)

    /** "N selected" (or "no items" for none) as the title; the select-all item offers the other state. */
    @JvmStatic
    fun updateSelectedTitle(toolbar: Toolbar?, selectedCount: Int, isAllSelected: Boolean) {
        toolbar ?: return
        val resources = toolbar.resources
        // getQuantityString picks the plural form from the first count and fills it with the
        // second, so 3 gives the plural form holding 3. A count of 0 or below falls to the
        // no-items string.
        toolbar.title = if (selectedCount > 0) {
            resources.getQuantityString(PluralsRes.mark_selected_items_new, selectedCount, selectedCount)
        } else {
            resources.getString(StringRes.mark_selected_no_items)
        }
        // The safe call leaves a menu without the select-all item untouched.
        toolbar.menu.findItem(ViewIdResIds.action_select_all)?.title =
            resources.getString(if (isAllSelected) StringRes.unselect_all else StringRes.file_list_editor_select_all)
    }

    @JvmStatic fun updateSelectionTitle(toolbar: Toolbar?, count: Int, isAll: Boolean) = updateSelectedTitle(toolbar, count, isAll)
    @JvmStatic fun updateSelectTitle(toolbar: Toolbar?, count: Int, isAll: Boolean) = updateSelectedTitle(toolbar, count, isAll)
    @JvmStatic fun updateSelectedMode(toolbar: Toolbar?, count: Int, isAll: Boolean) = updateSelectedTitle(toolbar, count, isAll)
    @JvmStatic fun updateSelectedCount(toolbar: Toolbar?, count: Int, isAll: Boolean) = updateSelectedTitle(toolbar, count, isAll)
    @JvmStatic fun updateSelectionMenu(toolbar: Toolbar?, count: Int, isAll: Boolean) = updateSelectedTitle(toolbar, count, isAll)
    @JvmStatic fun updateEditModeTitle(toolbar: Toolbar?, count: Int, isAll: Boolean) = updateSelectedTitle(toolbar, count, isAll)

    @JvmStatic
    fun setSelectAllEnabled(toolbar: Toolbar?, enabled: Boolean) {
        // A null toolbar, menu or item along the chain makes this do nothing.
        toolbar?.menu?.findItem(ViewIdResIds.action_select_all)?.isEnabled = enabled
    }
}
