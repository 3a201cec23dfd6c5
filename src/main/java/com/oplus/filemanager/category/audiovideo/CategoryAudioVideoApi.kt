/*
 * Connects the audio and video category screens to a host that only knows them through
 * CategoryApi. getFragment builds a PreviewCombineFragment whose list page comes from
 * CategoryAudioVideoPreviewCreator. Most later callbacks act only when the fragment handed back is
 * that type. They forward back, menu, selection, side-navigation and reload events to it, and
 * otherwise do nothing or return false. The start methods open one screen in two ways: in place
 * through an injected ActivityCallbacks, or as CategoryAudioActivity. Both pass a title string and
 * a category type, 2 for audio or 4 for video.
 */
package com.oplus.filemanager.category.audiovideo

import app.activity.ActivityCallbacks
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import categoryapi.CategoryApi
import com.velvatra.common.StringRes
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.category.audiovideo.ui.CategoryAudioActivity
import com.oplus.filemanager.category.audiovideo.ui.CategoryAudioFragment

object CategoryAudioVideoApi : CategoryApi {

    private const val TAG: String = "CategoryAudioVideoApi"
    /**
     * Extra keys shared by the bundle and the intent paths, so whichever screen opens reads the
     * title and type under the same names.
     */
    private const val TITLE_RES_ID = "TITLE_RES_ID"
    private const val CATEGORY_TYPE = "CATEGORY_TYPE"
    /**
     * These values also serve as the selection id given to ActivityCallbacks, and the adapter's
     * CATEGORY_TYPE_VIDEO is 4 as well, so changing one means changing the other.
     */
    private const val CATEGORY_TYPE_AUDIO = 2
    private const val CATEGORY_TYPE_VIDEO = 4

    /** Makes the audio/video list page for the PreviewCombineFragment that hosts it. */
    class CategoryAudioVideoPreviewCreator : PreviewCreator {
        override fun create(): FilePreviewView = CategoryAudioFragment()
    }

    override fun getFragment(activity: Activity) : Fragment {
        FileManagerLog.debugWithTag(TAG, "getFragment")
        // Each call creates a new fragment, and the creator is attached before it is returned, so
        // the host never receives one without a source for its list page.
        return PreviewCombineFragment().also { fragment->
            fragment.setPreviewCreator(CategoryAudioVideoPreviewCreator())
        }
    }

    override fun setIsHalfScreen(fragment: Fragment, tabId: Int, isHalfScreen: Boolean) {
        // A fragment of any other type is ignored here and in the methods below; those that return
        // a Boolean then report false.
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(isHalfScreen)
        }
    }

    override fun permissionSuccess(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "permissionSuccess")
    }

    /**
     * The Boolean tells the host whether back was consumed; false lets the host handle it itself.
     */
    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag(TAG, "pressBack")
        if (fragment is PreviewCombineFragment){
            return fragment.pressBack()
        }
        return false
    }

    override fun fromSelectPathResult(fragment: Fragment, resultCode: Int, paths: List<*>?) {
        FileManagerLog.debugWithTag(TAG, "fromSelectPathResult")
        if (fragment is PreviewCombineFragment){
            fragment.onSelectPathResult(resultCode, paths)
        }
    }

    /**
     * Leaving selection mode is mapped onto the fragment's list-stop hook, while backToTop below
     * is mapped onto its list-start hook.
     */
    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is PreviewCombineFragment){
            fragment.onListFragmentStop()
        }
    }

    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "backToTop")
        if (fragment is PreviewCombineFragment){
            fragment.onListFragmentStart()
        }
    }

    override fun onCreateOptionsMenu(
        fragment: Fragment,
        menu: Menu,
        inflater: MenuInflater
    ) {
        FileManagerLog.debugWithTag(TAG, "onCreateOptionsMenu")
        if (fragment is PreviewCombineFragment){
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onNavigationItemSelected")
        if (fragment is PreviewCombineFragment){
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override fun onMenuItemSelected(
        fragment: Fragment,
        item: MenuItem
    ): Boolean {
        FileManagerLog.debugWithTag(TAG, "onMenuItemSelected")
        if (fragment is PreviewCombineFragment){
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    override fun startCategoryAudioFragment(activity: Activity) {
        val bundle = Bundle()
        bundle.putInt(TITLE_RES_ID, StringRes.string_audio)
        bundle.putInt(CATEGORY_TYPE, CATEGORY_TYPE_AUDIO)
        // If no ActivityCallbacks factory is injected, the safe call makes this a no-op and
        // nothing opens; the category type doubles as the selection id.
        Injector.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(
            activity,
            CATEGORY_TYPE_AUDIO,
            bundle
        )
    }

    /**
     * Audio and video open the same activity class; only the title and type extras differ.
     */
    override fun startCategoryAudioActivity(activity: Activity) {
        activity.startActivity(
            Intent(activity, CategoryAudioActivity::class.java).also { intent ->
                intent.putExtra(TITLE_RES_ID, StringRes.string_audio)
                intent.putExtra(CATEGORY_TYPE, CATEGORY_TYPE_AUDIO)
            }
        )
    }

    override fun startCategoryVideoFragment(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "startCategoryVideoFragment")
        val bundle = Bundle()
        bundle.putInt(TITLE_RES_ID, StringRes.string_videos)
        bundle.putInt(CATEGORY_TYPE, CATEGORY_TYPE_VIDEO)
        Injector.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(
            activity,
            CATEGORY_TYPE_VIDEO,
            bundle
        )
    }

    override fun startCategoryVideoActivity(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "startCategoryVideoActivity")
        activity.startActivity(
            Intent(activity, CategoryAudioActivity::class.java).also { intent ->
                intent.putExtra(TITLE_RES_ID, StringRes.string_videos)
                intent.putExtra(CATEGORY_TYPE, CATEGORY_TYPE_VIDEO)
            }
        )
    }

    /**
     * The path is ignored; only the call is logged.
     */
    override fun setCurrentFilePath(fragment: Fragment, path: String?) {
        FileManagerLog.debugWithTag(TAG, "setCurrentFilePath")
    }

    /** This screen has no current path, as CategoryAudioActivity.getCurrentPath says. */
    override fun getCurrentPath(fragment: Fragment): String? = null

    override fun onSideNavigationClicked(fragment: Fragment, shouldOpenSideNav: Boolean): Boolean {
        if (fragment is PreviewCombineFragment){
            return fragment.onSideNavToggle(shouldOpenSideNav)
        }
        return false
    }

    /**
     * Forwards the reload on resume; the return only ends the method early, since the forwarded
     * call's value is not used by any caller here.
     */
    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "onResumeLoadData")
        if (fragment is PreviewCombineFragment){
            return fragment.onResumeLoadData()
        }
    }

}
