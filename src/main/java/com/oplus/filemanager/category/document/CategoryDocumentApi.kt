/*
 * Implements the document category's handler, which opens the document list in one of two ways:
 * through the injected ActivityCallbacks with a Bundle of extras, or by starting DocumentActivity
 * with an Intent. getFragment builds a PreviewCombineFragment whose preview creator yields a
 * DocParentFragment. Most of the other callbacks pass lifecycle, menu, navigation, back and
 * selection events on to that fragment, and only when the fragment given is a
 * PreviewCombineFragment. For any other fragment they do nothing, and those that return a Boolean
 * report false. The path callbacks only log.
 */
package com.oplus.filemanager.category.document

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import document.DocumentCategoryHandler
import app.activity.ActivityCallbacks
import com.velvatra.common.StringRes
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.WhiteListUtils
import com.oplus.filemanager.category.document.ui.DocParentFragment
import com.oplus.filemanager.category.document.ui.DocumentActivity
import com.oplus.filemanager.category.document.ui.DocumentLoader
import app.compat.MediaStoreCompat

object CategoryDocumentApi : DocumentCategoryHandler {
    /** Makes the documents page (its tabs of document lists) for the PreviewCombineFragment that hosts it. */
    class DocumentPreviewCreator : PreviewCreator {
        override fun create(): FilePreviewView = DocParentFragment()
    }

    override fun startCategoryDocumentFragment(activity: Activity, title: String?) {
        LogUtils.d(TAG, "startCategoryDocumentFragment")

        val extras = Bundle()
        // The receiver reads these extras by key: the count query for category type 3, a title
        // resource id with an optional title string, the category type, and the whitelisted format
        // list.
        extras.putString("SQL", MediaStoreCompat.getMediaCountSql(3))
        extras.putInt("TITLE_RES_ID", StringRes.string_documents)
        extras.putString("TITLE", title)
        extras.putInt("CATEGORY_TYPE", 3)
        extras.putStringArrayList(
            "document_format_array",
            WhiteListUtils.getDocumentFormats() as ArrayList<String>
        )

        // If no ActivityCallbacks factory is injected, the safe call makes this a no-op and
        // nothing is opened.
        Injector.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(
            activity,
            3, extras
        )
    }

    override fun permissionSuccess(fragment: Fragment) {
        LogUtils.d(TAG, "permissionSuccess")
    }

    /** This category has no current path. */
    override fun getCurrentPath(fragment: Fragment): String? = ""

    override fun setCurrentFilePath(fragment: Fragment, path: String?) {
        LogUtils.d(TAG, "setCurrentFilePath")
    }

    /**
     * Scrolling back to the top is handled by restarting the list fragment inside the combined
     * fragment.
     */
    override fun backToTop(fragment: Fragment) {
        LogUtils.d(TAG, "backToTop")
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    /**
     * Leaving selection mode is handled by stopping the list fragment inside the combined
     * fragment.
     */
    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStop()
        }
    }

    override fun getFragment(activity: Activity): Fragment {
        LogUtils.d(TAG, "getFragment")
        // Each call makes a new fragment, and the creator is attached before it is returned so
        // that its preview page is a DocParentFragment.
        val fragment = PreviewCombineFragment()
        fragment.setPreviewCreator(DocumentPreviewCreator())
        return fragment
    }

    override fun fromSelectPathResult(fragment: Fragment, requestCode: Int, data: List<*>?) {
        LogUtils.d(TAG, "fromSelectPathResult")
        if (fragment is PreviewCombineFragment) {
            fragment.onSelectPathResult(requestCode, data)
        }
    }

    /**
     * Unlike startCategoryDocumentFragment, the format list and count SQL here come from
     * DocumentExtensionTypeApi. That means they follow its large-screen or DocFormatUtils branch
     * instead of WhiteListUtils and the fixed MediaStore query.
     */
    override fun openDocumentActivity(activity: Activity, title: String?) {
        val intent = Intent()
        intent.data = UriHelper.getMediaUri(3)
        intent.putExtra("TITLE_RES_ID", StringRes.string_documents)
        intent.putExtra("TITLE", title)
        intent.putExtra("CATEGORY_TYPE", 3)
        intent.setClass(activity, DocumentActivity::class.java)
        intent.putStringArrayListExtra("document_format_array", DocumentExtensionTypeApi.getDocumentFormat(activity))
        intent.putExtra("SQL", DocumentExtensionTypeApi.getDocumentCountSqlQuery(activity))
        activity.startActivity(intent)
    }

    override fun onResumeLoadData(fragment: Fragment) {
        LogUtils.d(TAG, "onResumeLoadData")
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    override fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean {
        if (fragment is PreviewCombineFragment) {
            // The combined fragment's answer is passed back as is, and false means the caller
            // should treat the click as not handled.
            return fragment.onSideNavToggle(isOpen)
        }
        return false
    }

    /**
     * Only the half-screen flag is passed on, where it switches the list fragment's visibility;
     * hideHeight is not used.
     */
    override fun setIsHalfScreen(fragment: Fragment, hideHeight: Int, isHalfScreen: Boolean) {
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(isHalfScreen)
        }
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        LogUtils.d(TAG, "onNavigationItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        LogUtils.d(TAG, "onMenuItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    override fun pressBack(fragment: Fragment): Boolean {
        LogUtils.d(TAG, "pressBack")
        if (fragment is PreviewCombineFragment) {
            return fragment.pressBack()
        }
        return false
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    private val TAG = "CategoryDocumentApi"

    /**
     * DocumentExtensionTypeApi.getAllSelectionArgs calls this on large-screen OS, and
     * DocumentLoader.appendVariants decides what is added to the list.
     */
    fun filterSelectionArgs(list: ArrayList<String>?): ArrayList<String> {
        return DocumentLoader.appendVariants(list)
    }

}
