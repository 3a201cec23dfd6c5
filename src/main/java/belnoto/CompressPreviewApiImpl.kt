/*
 * Implements the PreviewApi contract for compressed-archive preview as a stateless singleton. Most
 * fragment callbacks check whether the given fragment is a CompressPreviewFragment and forward to
 * it; for any other fragment they do nothing or return false. startPreview launches an implicit
 * zip-typed intent and only logs if nothing handles it, while openCompressPreview starts
 * CompressPreviewActivity explicitly. Several hooks are empty, and getCurrentPath always returns
 * null.
 */
package belnoto

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.filelist.FileItem2
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.compresspreview.ui.CompressPreviewActivity
import com.velvatra.compresspreview.ui.CompressPreviewFragment
import preview.PreviewApi

object CompressPreviewApiImpl: PreviewApi {
    private const val TAG = "CompressPreviewApi"

    override fun getFragment(activity: Activity): Fragment {
        FileManagerLog.debugWithTag(TAG, "getFragment")
        return CompressPreviewFragment()
    }

    override fun startPreview(activity: Activity, fileItem: FileItem2, flags: Int) {
        // Implicit intent: only activities whose intent filter declares this action, the default
        // category and the zip MIME type below can receive it.
        val intent = Intent("oppo.intent.action.ACTION_COMPRESS_PREVIEW")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // The item and the intent are both handed to UriHelper, so the URI is built with the
        // item's own fileType.
        val uri = UriHelper.getFileUri(
            fileItem, intent, fileItem.fileType
        )
        // setDataAndType sets both fields in one call; calling setData and then setType separately
        // would clear whichever was set first.
        intent.setDataAndType(uri, "application/zip")
        // Caller-supplied flags are OR-ed onto the intent rather than replacing any already set.
        intent.addFlags(flags)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FileManagerLog.errorWithTagAndThrowable(
                TAG,
                "startCompressPreviewActivity error",
                e
            )
        }
    }

    /**
     * Always null, whatever fragment is passed.
     */
    override fun getCurrentPath(fragment: Fragment): String? = null

    override fun setCurrentFilePath(fragment: Fragment, filePath: String?) {
    }

    override fun setIsHalfScreen(fragment: Fragment, toolbarHeight: Int, isHalfScreen: Boolean) {
    }

    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag(TAG, "pressBack")
        // A false result for other fragment types leaves back handling to the caller.
        if (fragment is CompressPreviewFragment) {
            return fragment.pressBack()
        } else {
            return false
        }
    }

    override fun permissionSuccess(fragment: Fragment) {
    }

    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is CompressPreviewFragment) {
            fragment.exitSelectionIfNeeded()
        }
    }

    override fun fromSelectPathResult(fragment: Fragment, from: Int, list: List<*>?) {
        FileManagerLog.debugWithTag(TAG, "fromSelectPathResult")
        if (fragment is CompressPreviewFragment) {
            fragment.onFileOperateResult(from, list)
        }

    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onMenuItemSelected")
        if (fragment is CompressPreviewFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    /**
     * For this preview, scrolling back to the top is mapped onto a list refresh.
     */
    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "backToTop")
        if (fragment is CompressPreviewFragment) {
            fragment.refreshRecyclerView()
        }
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onNavigationItemSelected")
        if (fragment is CompressPreviewFragment) {
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "onResumeLoadData")
        if (fragment is CompressPreviewFragment) {
            fragment.onResumeLoadData()
        }
    }

    /**
     * Explicit intent with no try/catch, unlike startPreview; a null path is still stored under
     * the "CurrentDir" key.
     */
    override fun openCompressPreview(context: Activity, zipFilePath: String?) {
        val intent = Intent(context, CompressPreviewActivity::class.java)
        intent.putExtra("CurrentDir", zipFilePath)
        context.startActivity(intent)
    }

    override fun onSideNavigationClicked(fragment: Fragment, isOpen: Boolean): Boolean {
       // Unlike the other callbacks, this one checks for PreviewCombineFragment rather than
       // CompressPreviewFragment.
       if (fragment is PreviewCombineFragment) {
           return fragment.onSideNavToggle(isOpen)
       }
        return false
    }


}
