package navigation

import android.view.MenuItem
import com.velvatra.common.controller.navigation.NavigationType

/** A change to the tool bar's items, kept until the bar's menu is built and then applied. */
interface MenuOperation {
    fun execute(type: NavigationType, menuItems: HashMap<Int, MenuItem>)
}

/** Which of the tool bar's items can be used. */
data class NavigationItemsState(
    val copy: Boolean,
    val delete: Boolean,
    val cut: Boolean,
    val send: Boolean,
    val compress: Boolean,
    val detail: Boolean
) : MenuOperation {
    override fun execute(type: NavigationType, menuItems: HashMap<Int, MenuItem>) {
        type.setNavigateItemAble(menuItems, copy, delete, cut, send, compress, detail)
    }
}
