/*
 * Keeps one sort popup for an album screen: show builds it on first use and reuses it after that,
 * and the getters and setter pass through to it. The controller observes the given lifecycle, and
 * onDestroy drops the popup.
 */
package com.velvatra.common.controller

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import com.velvatra.common.utils.ViewUtils
import sort.SortChangeListener
import sort.SortPopup

class AlbumSortPopupController(lifecycle: Lifecycle) : BaseLifeController {

    /**
     * Null before the first show call and again after onDestroy; in that state setSortType does
     * nothing and the getters return 0 and true.
     */
    private var popupView: SortPopup? = null

    init {
        lifecycle.addObserver(this)
    }

    fun setSortType(sortType: Int) {
        popupView?.onItemSelected(sortType)
    }

    fun getSortType(): Int {
        return popupView?.selectedItem ?: 0
    }

    fun isAscending(): Boolean {
        return popupView?.isDescending ?: true
    }

    fun show(
        mActivity: Activity,
        categoryType: String,
        selectItemListener: SortChangeListener
    ) {
        val point = ViewUtils.getScreenSize(mActivity)
        val bundle = Bundle().apply {
            putString("record_mode", categoryType)
            putInt("default_set", point.x)
        }
        if (popupView == null) {
            popupView = SortPopup(mActivity)
        }
        popupView?.initData(bundle)
        popupView?.dismissListener = selectItemListener
    }

    override fun onDestroy() {
        popupView = null
    }

}
