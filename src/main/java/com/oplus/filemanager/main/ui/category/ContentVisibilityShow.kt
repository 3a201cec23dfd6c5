/*
 * Does the opposite of ContentVisibilityHide: hides the count text and shows the toolbar image,
 * skipping null views.
 */
package com.oplus.filemanager.main.ui.category

import android.view.View

/**
 * 隐藏countText，显示toolbarImage
 */
class ContentVisibilityShow(private val fragment: MainCategoryFragment) {
    operator fun invoke() {
        fragment.countText?.visibility = View.GONE
        fragment.toolbarImage?.visibility = View.VISIBLE
    }
}
