/*
 * Implements CategoryCompressApi by forwarding fragment-level calls to a PreviewCombineFragment.
 * Each forwarding method checks the fragment's type first; for any other fragment it does nothing,
 * and the Boolean methods return false. getFragment creates that fragment with a
 * CategoryCompressPreviewCreator. The two start methods open the category either through an
 * ActivityCallbacks resolved from Koin or by launching CategoryCompressActivity directly, and both
 * pass the title and the same category type under TITLE and CATEGORY_TYPE.
 */
package com.velvatra.categorycompress

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import compress.CategoryCompressApi
import app.activity.ActivityCallbacks
import com.velvatra.categorycompress.ui.CategoryCompressActivity
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.KoinLazyAccessor
import org.koin.mp.KoinPlatformTools

object CategoryBelnoTo: CategoryCompressApi {
    override fun startCategoryCompressFragment(activity: Activity, title: String?) {
            FileManagerLog.debugWithTag("CategoryDocumentApi", "startCategoryCompressFragment")
            val bundle = Bundle()
            bundle.putString("TITLE", title)
            bundle.putInt("CATEGORY_TYPE", 32)
            // ActivityCallbacks is resolved through a lazy over the factory. runCatching turns any
            // resolution failure into a log entry, after which the callbacks are null and the call
            // returns without opening anything.
            val result = runCatching {
                KoinLazyAccessor.getLazyValue(
                    lazy(
                        KoinPlatformTools.defaultLazyMode(),
                        CategoryBelnoToStartCategoryCompressFragmentInjectFactory1(KoinLazyAccessor.INSTANCE, null, null)
                    )
                )
            }
            result.exceptionOrNull()?.let {
                FileManagerLog.errorWithTag("Injector", "inject has error:" + it.message)
            }
            val activityCallbacks = result.getOrNull() as ActivityCallbacks?
            activityCallbacks?.onActivityOptionsSelected(activity, 32, bundle)

    }

    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "backToTop")
        // Delegates to the fragment's onListFragmentStart; exitSelectionMode uses the matching
        // onListFragmentStop.
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    override fun startCategoryCompressActivity(activity: Activity, title: String?) {
        val intent = Intent(activity, CategoryCompressActivity::class.java)
        intent.putExtra("TITLE", title)
        // These are the same keys and category value as the Bundle in
        // startCategoryCompressFragment, so both entry points pass identical arguments.
        intent.putExtra("CATEGORY_TYPE", 32)
        activity.startActivity(intent)
    }

    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStop()
        }
    }

    override fun fromSelectPathResult(fragment: Fragment, resultCode: Int, fileList: List<*>?) {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "fromSelectPathResult")
        if (fragment is PreviewCombineFragment) {
            fragment.onSelectPathResult(resultCode, fileList)
        }
    }

    /**
     * A new fragment is created on every call, and its preview creator is set before it is
     * returned.
     */
    override fun getFragment(activity: Activity): Fragment {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "getFragment")
        val fragment = PreviewCombineFragment()
        fragment.setPreviewCreator(CategoryCompressPreviewCreator())
        return fragment
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * Returns the fragment's own result, so an unhandled item can fall through to the caller.
     */
    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "onMenuItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "onNavigationItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "onResumeLoadData")
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    override fun onSideNavigationClicked(fragment: Fragment, isClicked: Boolean): Boolean {
        if (fragment is PreviewCombineFragment) {
            return fragment.onSideNavToggle(isClicked)
        }
        return false
    }

    /**
     * A permission grant needs no action here beyond the log entry.
     */
    override fun permissionSuccess(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "permissionSuccess")
    }

    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "pressBack")
        if(fragment is PreviewCombineFragment){
            return fragment.pressBack()
        }
        return false
    }

    /** This category has no current path. */
    override fun getCurrentPath(fragment: Fragment): String? = null

    /**
     * The path is ignored, which fits getCurrentPath always returning null.
     */
    override fun setCurrentFilePath(fragment: Fragment, currentFilePath: String?) {
        FileManagerLog.debugWithTag("CategoryDocumentApi", "setCurrentFilePath")
    }

    override fun setIsHalfScreen(fragment: Fragment, rightMode: Int, isHalfScreen: Boolean) {
        if (fragment is PreviewCombineFragment) {
            // rightMode is not used; only the half-screen flag reaches the fragment.
            fragment.updateListFragmentVisibility(isHalfScreen)
        }
    }

}
