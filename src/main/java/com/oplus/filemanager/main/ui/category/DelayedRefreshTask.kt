/*
 * Schedules, through the fragment's delay helper with 350, a reload of shortcut folders and then
 * of the data provider. Null members are skipped.
 */
package com.oplus.filemanager.main.ui.category

/**
 * 延迟刷新
 */
class DelayedRefreshTask(private val fragment: MainCategoryFragment) {
    operator fun invoke() {
        fragment.delay(350L) {
            fragment.viewModel?.loadShortcutFolders()
            fragment.dataProvider?.reload()
        }
    }
}
