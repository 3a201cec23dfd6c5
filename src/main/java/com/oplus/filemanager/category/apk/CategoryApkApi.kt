/*
 * Implements the apk category's entry points for the rest of the file manager as one kept
 * singleton. getFragment builds a PreviewCombineFragment wired with ApkPreviewCreator, so the host
 * produces an ApkParentFragment as its list page. Most fragment callbacks check that the given
 * fragment is a PreviewCombineFragment and forward to it; otherwise they do nothing or return
 * false. startCategoryApkActivity and startCategoryApkFragment open the category either as
 * ApkActivity or through an injected ActivityCallbacks, both carrying the same URI, SQL, title
 * resource, title and category value 16. getUnInstallApkCount turns a suspending provider query
 * into a blocking call.
 */
package com.oplus.filemanager.category.apk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.annotation.Keep
import androidx.fragment.app.Fragment

import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.StringRes
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.category.apk.provider.requestUnInstallApkCount
import com.oplus.filemanager.category.apk.ui.ApkActivity
import com.oplus.filemanager.category.apk.ui.ApkParentFragment
import com.oplus.filemanager.interfaze.categoryapk.ICategoryApkApi

import app.activity.ActivityCallbacks
import app.callback.ScanStateListener
import app.compat.MediaStoreCompat

import kotlinx.coroutines.runBlocking

@Keep
object CategoryApkApi : ICategoryApkApi {
    private const val TAG = "CategoryApkApi"

    /** Makes the apk category's list page for the PreviewCombineFragment that hosts it. */
    class ApkPreviewCreator : PreviewCreator {
        override fun create(): FilePreviewView = ApkParentFragment()
    }

    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "backToTop")
        // This type check is the pattern used throughout: a fragment that was not created by
        // getFragment is silently ignored.
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStop()
        }
    }

    /**
     * A null paths list is passed through unchanged, along with requestCode, for the combined
     * fragment to interpret.
     */
    override fun fromSelectPathResult(fragment: Fragment, requestCode: Int, paths: List<*>?) {
        FileManagerLog.debugWithTag(TAG, "fromSelectPathResult")
        if (fragment is PreviewCombineFragment) {
            fragment.onSelectPathResult(requestCode, paths)
        }
    }

    override fun getCurrentPath(fragment: Fragment): String {
        FileManagerLog.debugWithTag(TAG, "getCurrentPath")
        return ""
    }

    override fun getFragment(activity: Activity): Fragment {
        FileManagerLog.debugWithTag(TAG, "getFragment")
        // Each call builds a fresh fragment and a fresh creator, so no state is shared between
        // fragments obtained from separate calls.
        val previewCombineFragment = PreviewCombineFragment()
        previewCombineFragment.setPreviewCreator(ApkPreviewCreator())
        return previewCombineFragment
    }

    override fun getUnInstallApkCount(arg: String?, extras: Bundle?): Bundle? {
        FileManagerLog.debugWithTag(TAG, "getUnInstallApkCount -> arg = $arg ; extras = $extras")
        // Declared outside runBlocking so the coroutine's result can be handed back; it stays null
        // if requestUnInstallApkCount yields null.
        var bundle: Bundle? = null
        // The caller expects the count synchronously, so block until the query finishes
        runBlocking {
            bundle = requestUnInstallApkCount()
        }
        return bundle
    }

    /**
     * These three overrides delegate straight to the defaults in ICategoryApkApi.
     */
    override fun isParentChildActivity(activity: Activity): Boolean {
        return super.isParentChildActivity(activity)
    }

    override fun isRecentFragment(activity: Activity): Boolean {
        return super.isRecentFragment(activity)
    }

    override fun isStorageFragment(activity: Activity): Boolean {
        return super.isStorageFragment(activity)
    }

    override fun onCreateOptionsMenu(
        fragment: Fragment,
        menu: Menu,
        inflater: MenuInflater
    ) {
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * Returning false for any other fragment tells the caller the item was not handled;
     * onNavigationItemSelected, onSideNavigationClicked and pressBack follow the same rule.
     */
    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onMenuItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    override fun onNavigationItemSelected(
        fragment: Fragment,
        item: MenuItem
    ): Boolean {
        FileManagerLog.debugWithTag(TAG, "onNavigationItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "onResumeLoadData")
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    override fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean {
        if (fragment is PreviewCombineFragment) {
            return fragment.onSideNavToggle(isOpen)
        }
        return false
    }

    /**
     * A granted permission pauses the list fragment rather than reloading it.
     */
    override fun permissionSuccess(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "permissionSuccess fragment:$fragment")
        if (fragment is PreviewCombineFragment) {
            fragment.pauseListFragment()
        }
    }

    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag(TAG, "pressBack")
        if (fragment is PreviewCombineFragment) {
            return fragment.pressBack()
        }
        return false
    }

    override fun setCurrentFilePath(fragment: Fragment, path: String?) {
        FileManagerLog.debugWithTag(TAG, "setCurrentFilePath")
    }

    /**
     * The type argument is ignored; only isHalfScreen decides the list fragment's visibility.
     */
    override fun setIsHalfScreen(fragment: Fragment, type: Int, isHalfScreen: Boolean) {
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(isHalfScreen)
        }
    }

    override fun setToolbarAndTabListener(
        fragment: Fragment,
        toolbar: COUIToolbar?,
        title: String,
        tabListener: ScanStateListener
    ) {
        FileManagerLog.debugWithTag(TAG, "setToolbarAndTabListener")
    }

    override fun startCategoryApkActivity(activity: Activity, title: String?) {
        // The same value 16 selects the media URI, the count SQL and CATEGORY_TYPE, so all three
        // describe one category; TITLE may be null, and TITLE_RES_ID gives the title resource.
        val intent = Intent().apply {
            this.data = UriHelper.getMediaUri(16)
            putExtra("SQL", MediaStoreCompat.getMediaCountSql(16))
            putExtra("TITLE_RES_ID", StringRes.string_apk)
            // An explicit class target, so the intent always opens ApkActivity.
            this.setClass(activity, ApkActivity::class.java)
            putExtra("TITLE", title)
            putExtra("CATEGORY_TYPE", 16)
        }
        activity.startActivity(intent)
    }

    override fun startCategoryApkFragment(activity: Activity, title: String?) {
        val bundle = Bundle().apply {
            // The URI is stored as a string because it travels in a Bundle instead of an Intent;
            // the keys match those used by startCategoryApkActivity.
            putString("URI", UriHelper.getMediaUri(16).toString())
            putString("SQL", MediaStoreCompat.getMediaCountSql(16))
            putInt("TITLE_RES_ID", StringRes.string_apk)
            putString("TITLE", title)
            putInt("CATEGORY_TYPE", 16)
        }
        val optionsListener = Injector.injectFactory<ActivityCallbacks>()
        // If the injector supplies no ActivityCallbacks, the safe call skips navigation and
        // nothing opens.
        optionsListener?.onActivityOptionsSelected(activity, 16, bundle)
    }

    override fun updateLabels(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "updateLabels")
        // Updating labels releases the preview in the combined fragment.
        if (fragment is PreviewCombineFragment) {
            fragment.releasePreview()
        }
    }
}
