/*
 * Shows the fragment's count text and hides its toolbar image. A null view is left untouched.
 */
package com.oplus.filemanager.main.ui.category

import android.view.View

/**
 * 显示countText，隐藏toolbarImage
 */
class ContentVisibilityHide(private val fragment: MainCategoryFragment) {
    operator fun invoke() {
        fragment.countText?.visibility = View.VISIBLE
        fragment.toolbarImage?.visibility = View.GONE
    }
}
