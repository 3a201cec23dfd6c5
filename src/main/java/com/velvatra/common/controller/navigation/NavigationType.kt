package com.velvatra.common.controller.navigation

import android.view.MenuItem
import com.coui.appcompat.bottomnavigation.COUINavigationView
import com.velvatra.common.MenuResIds
import com.velvatra.common.R
import navigation.MenuEnable

/**
 * Which set of bottom navigation (tool bar) menu items a screen shows.
 */
enum class NavigationType(private val menuResId: Int) {
    DEFAULT(MenuResIds.navigation_tool_replace),
    FILE_PICK(R.menu.navigation_file_picker),
    FILE_LABEL(MenuResIds.navigation_tool_file_label_list),
    FILE_DRIVE(MenuResIds.navigation_tool_file_drive),
    DFM(MenuResIds.navigation_tool_dfm),
    REMOTE_MAC(MenuResIds.navigation_tool_remote_mac),
    RECYCLE_NORMAL(MenuResIds.navigation_tool_recycle_bin_normal),
    RECYCLE_EDIT(MenuResIds.navigation_tool_recycle_bin),
    DECOMPRESS_PREVIEW(MenuResIds.navigation_tool_decompress);

    /** Puts this type's items in the bar's menu in place of what it held; returns them by id. */
    fun buildMenu(view: COUINavigationView): HashMap<Int, MenuItem> {
        view.menu.clear()
        view.inflateMenu(menuResId)
        val items = HashMap<Int, MenuItem>()
        for (i in 0 until view.menu.size()) {
            val item = view.menu.getItem(i)
            items[item.itemId] = item
        }
        return items
    }

    fun setNavigateItemAble(menuItems: Map<Int, MenuItem>, menuEnable: MenuEnable) {
        menuItems.forEach { (id, item) -> item.isEnabled = menuEnable.isMenuEnable(this, id) }
    }

    /** [compress] stands for the "more" item, whose popup holds compress. */
    fun setNavigateItemAble(
        menuItems: Map<Int, MenuItem>,
        copy: Boolean,
        delete: Boolean,
        cut: Boolean,
        send: Boolean,
        compress: Boolean,
        detail: Boolean
    ) {
        menuItems[R.id.navigation_copy]?.isEnabled = copy
        menuItems[R.id.navigation_delete]?.isEnabled = delete
        menuItems[R.id.navigation_cut]?.isEnabled = cut
        menuItems[R.id.navigation_send]?.isEnabled = send
        menuItems[R.id.navigation_more]?.isEnabled = compress
        menuItems[R.id.navigation_detail]?.isEnabled = detail
    }
}
