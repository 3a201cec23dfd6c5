/*
 * Connects the photo album-set page to the host's ActivityStateListener callbacks. getFragment
 * builds a PreviewCombineFragment whose preview creator makes an AlbumSetFragment. Callbacks that
 * forward work reach that fragment only when the fragment passed in is a PreviewCombineFragment,
 * and return false otherwise. Resume and pause pass the photos title under the "TITLE_RES_ID" key,
 * either to the injected ActivityCallbacks or in an AlbumSetActivity intent. Visibility changes go
 * to an AlbumSetFragmentViewModel, and several callbacks only log.
 */
package com.oplus.filemanager.category.albumset

import app.activity.ActivityCallbacks
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.velvatra.common.StringRes
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.category.albumset.ui.AlbumSetActivity
import com.oplus.filemanager.category.albumset.ui.AlbumSetFragment
import com.oplus.filemanager.category.albumset.ui.AlbumSetFragmentViewModel
import app.lifecycle.ActivityStateListener

/**
 * 图片
 */
object CategoryAlbumSetApi: ActivityStateListener {
    private const val TAG = "CategoryAlbumSetApi"
    /**
     * When no ActivityCallbacks factory is injected, the safe call skips the request and resume
     * does nothing beyond building the bundle.
     */
    override fun onActivityResumed(activity: Activity) {
        val args = Bundle()
        args.putInt("TITLE_RES_ID", StringRes.string_photos)
        InjectorUtils.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(
            activity,
            1,
            args
        )
    }

    override fun onActivityPaused(activity: Activity) {
        // A new AlbumSetActivity is started each time a pause is reported, carrying the same title
        // key used on resume.
        Intent(activity, AlbumSetActivity::class.java).let {
            it.putExtra("TITLE_RES_ID", StringRes.string_photos)
            activity.startActivity(it)
        }
    }

    override fun backToTop(fragment: Fragment) {
        LogUtils.d(TAG, "backToTop")
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    /**
     * True only for AlbumSetFragmentViewModel, the same type that onVisibilityChanged acts on.
     */
    override fun canHandle(viewModel: Any?): Boolean {
        return viewModel is AlbumSetFragmentViewModel
    }

    override fun exitSelectionMode(fragment: Fragment) {
    }

    override fun fromSelectPathResult(fragment: Fragment, operation: Int, paths: List<*>?) {
        LogUtils.d(TAG, "fromSelectPathResult")
        if (fragment is PreviewCombineFragment) {
            fragment.onSelectPathResult(operation, paths)
        }
    }

    /** Makes the album list page for the PreviewCombineFragment that hosts it. */
    class AlbumSetPreviewCreator : PreviewCreator {
        override fun create(): FilePreviewView = AlbumSetFragment()
    }

    /**
     * The activity argument is not read. Each call builds a fresh fragment and creator, so no
     * state is shared between calls.
     */
    override fun getFragment(activity: Activity): Fragment {
        LogUtils.d(TAG, "getFragment")
        val fragment = PreviewCombineFragment()
        fragment.setPreviewCreator(AlbumSetPreviewCreator())
        return fragment
    }

    override fun onCreateOptionsMenu(
        fragment: Fragment,
        menu: Menu,
        inflater: MenuInflater
    ) {
        LogUtils.d(TAG, "onCreateOptionsMenu")
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * Returns the fragment's own answer, or false when it is not a PreviewCombineFragment.
     */
    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        LogUtils.d(TAG, "onMenuItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    /**
     * Always returns false, so navigation items are never consumed here.
     */
    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        LogUtils.d(TAG, "onNavigationItemSelected")
        return false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        LogUtils.d(TAG, "onResumeLoadData")
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    /**
     * Returns what onSideNavToggle reports, or false for any other fragment type.
     */
    override fun onSideNavigationClicked(fragment: Fragment, isInSelectByPath: Boolean): Boolean {
        if (fragment is PreviewCombineFragment) {
            return fragment.onSideNavToggle(isInSelectByPath)
        }
        return false
    }

    /**
     * A null or non-matching view model is ignored. Otherwise visible calls onVisible and hidden
     * calls onInvisible.
     */
    override fun onVisibilityChanged(viewModel: Any?, visible: Boolean) {
        ((viewModel) as? AlbumSetFragmentViewModel)?.let {
            if (visible) it.onVisible() else it.onInvisible()
        }
    }

    override fun permissionSuccess(fragment: Fragment) {
        LogUtils.d(TAG, "permissionSuccess")
    }

    /**
     * The back press counts as handled only when the PreviewCombineFragment says so.
     */
    override fun pressBack(fragment: Fragment): Boolean {
        LogUtils.d(TAG, "pressBack")
        if (fragment is PreviewCombineFragment) {
            return fragment.pressBack()
        }
        return false
    }

    override fun setCurrentFilePath(fragment: Fragment, filePath: String?) {
        LogUtils.d(TAG, "setCurrentFilePath")
    }

    /** The album list has no current path. */
    override fun getCurrentPath(fragment: Fragment): String? = null

    /**
     * The style argument is not read; only isInSelectByPath decides the list fragment's
     * visibility.
     */
    override fun setIsHalfScreen(fragment: Fragment, style: Int, isInSelectByPath: Boolean) {
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(isInSelectByPath)
        }
    }

}
