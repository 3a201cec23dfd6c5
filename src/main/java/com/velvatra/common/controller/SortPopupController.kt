/*
 * Owns at most one SortPopup per lifecycle and shows it anchored to a view. Both show methods
 * write the screen width under "default_set". They then either re-initialise the existing popup
 * with the new arguments or create one, and post the show to the anchor's message queue. The init
 * block registers the controller as an observer of the lifecycle, and onDestroy drops the popup
 * reference.
 */
package com.velvatra.common.controller

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import sort.SortChangeListener
import sort.SortPopup

/**
 * Sort popup controller
 */
class SortPopupController(lifecycle: Lifecycle) : BaseLifeController {

    private var sortPopup: SortPopup? = null

    init {
        lifecycle.addObserver(this)
    }

    /**
     * 消失
     */
    fun dismissPopup() {
        // Does nothing before the first show or after onDestroy.
        sortPopup?.dismiss()
    }

    /**
     * 展示SortPopup弹窗
     */
    fun showSortPopup(
        mActivity: Activity,
        tempSortTypeDefault: Int,
        anchorView: View?,
        categoryType: String,
        selectItemListener: SortChangeListener
    ) {

        val point = ViewUtils.getScreenSize(mActivity)
        val args = Bundle()
        args.putString("record_mode", categoryType)
        // Zero is treated as unset and adds no key.
        if (tempSortTypeDefault != 0) {
            args.putInt("TEMP_SORT_TYPE", tempSortTypeDefault)
        }
        args.putInt("default_set", point.x)
        // A reused popup only gets new arguments. The dismiss listener from the first call stays
        // attached, so a different selectItemListener on a later call is ignored.
        sortPopup?.let {
            it.initData(args)
        } ?: run {
            sortPopup = SortPopup(mActivity, args).apply {
                setDismissListener(selectItemListener)
            }
        }
        anchorView?.let {
            // Showing is deferred to the anchor's queue. The safe call skips it if onDestroy
            // cleared the popup in the meantime.
            it.post { sortPopup?.show(it) }
        } ?: run {
            FileManagerLog.warnWithTag(TAG, "anchor is null")
        }
    }

    /**
     * 展示SortPopup弹窗 支持自定义bundle
     */
    fun showSortPopupWithBundle(
        mActivity: Activity,
        anchorView: View?,
        args: Bundle,
        selectItemListener: SortChangeListener
    ) {
        val point = ViewUtils.getScreenSize(mActivity)
        // The caller's bundle is changed in place.
        args.putInt("default_set", point.x)
        sortPopup?.let {
            it.initData(args)
        } ?: run {
            sortPopup = SortPopup(mActivity, args).apply {
                setDismissListener(selectItemListener)
            }
        }
        anchorView?.let {
            it.post { sortPopup?.show(it) }
        } ?: run {
            FileManagerLog.warnWithTag(TAG, "anchor is null")
        }
    }

    override fun onDestroy() {
        // Only the reference is dropped; the popup is not dismissed here.
        sortPopup = null
    }

    private companion object {
        private const val TAG = "SortPopupController"
    }
}
