/*
 * Implements CategoryDfmService as a singleton that forwards DFM state calls to DfmManager and
 * page callbacks to PreviewCombineFragment. The fragment-facing methods act only when the given
 * fragment is a PreviewCombineFragment; otherwise they do nothing or return false. getFragment
 * builds that host with CategoryDfmPreviewCreator, so the list it shows is a
 * CategoryDfmParentFragment. startDfm opens the page in one of two ways: as CategoryDfmActivity on
 * phones, or through ActivityCallbacks on larger screens, where search is also checked. The
 * "jump_all_tab" key written when the page is opened is read back once in onResumeLoadData.
 */
package com.oplus.filemanager.categorydfm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import dfm.CategoryDfmService
import app.activity.ActivityCallbacks
import app.compat.FeatureCompat
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.categorydfm.dfm.DFMConflictHandler
import com.oplus.filemanager.categorydfm.ui.CategoryDfmActivity
import com.oplus.filemanager.categorydfm.ui.CategoryDfmParentFragment
import com.oplus.filemanager.dfm.DfmManager
import java.util.function.Consumer
import search.GlobalSearchController

/**
 * Tag shared by every log call in this file.
 */
private const val TAG = "CategoryDFMApi"

object CategoryDFMApi : CategoryDfmService {

    /** Creates the DFM page's list fragment for the PreviewCombineFragment that hosts it. */
    class CategoryDfmPreviewCreator : PreviewCreator {
        override fun create(): FilePreviewView = CategoryDfmParentFragment()
    }

    override fun getCurrentDfmPath(): String? {
        return DfmManager.currentPath
    }

    /**
     * Any exception from DfmManager.exit is caught and logged, never rethrown. initDfm also uses
     * this method to clean up after a failed init.
     */
    override fun exitDfm() {
        FileManagerLog.debugWithTag(TAG, "exit")
        runCatching {
            DfmManager.exit()
        }.onFailure {
            FileManagerLog.errorWithTag(TAG, "exit onFailure: ${it.message}")
        }
    }

    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "backToTop")
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    /**
     * Returns early without touching DfmManager when multi-window isn't supported. If init throws,
     * exitDfm runs, so a failed init is always followed by an exit attempt.
     */
    override fun initDfm(context: Context, needInit: Boolean) {
        FileManagerLog.debugWithTag(TAG, "init needInit:$needInit")
        if (!FeatureCompat.isMultiWindow()) {
            FileManagerLog.warnWithTag(TAG, "init -> not support pc connect")
            return
        }

        runCatching {
            DfmManager.init(context, needInit)
        }.onFailure {
            exitDfm()
            FileManagerLog.debugWithTag(TAG, "init error: ${it.message}")
        }
    }

    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStop()
        }
    }

    override fun fromSelectPathResult(fragment: Fragment, requestCode: Int, path: List<*>?) {
        FileManagerLog.debugWithTag(TAG, "fromSelectPathResult")
        if (fragment is PreviewCombineFragment) {
            fragment.onSelectPathResult(requestCode, path)
        }
    }

    /**
     * The activity argument is not used; each call returns a new host fragment.
     */
    override fun getFragment(activity: Activity): Fragment {
        val fragment = PreviewCombineFragment()
        fragment.setPreviewCreator(CategoryDfmPreviewCreator())
        return fragment
    }

    /**
     * The handler is constructed and not kept here, so any effect it has must come from its
     * constructor.
     */
    override fun initConflictHandler(activity: AppCompatActivity) {
        DFMConflictHandler(activity)
    }

    /**
     * True if the search controller reports search as active or as possible. When no controller is
     * injected, both checks default to false.
     */
    private fun checkActivityFromSearch(activity: Activity): Boolean {
        val globalSearchController = Injector.injectFactory<GlobalSearchController>()
        val isSearchActive = globalSearchController?.isSearchActive(activity) ?: false
        val canSearch = globalSearchController?.canSearch(activity) ?: false
        val result = isSearchActive || canSearch
        FileManagerLog.info(TAG, "checkActivityFromSearch $activity, result $result")
        return result
    }

    /**
     * A null path becomes "" before the device id is derived. The intent has no component set;
     * ActivityCallbacks decides where it goes. FLAG_ACTIVITY_CLEAR_TOP is added to it.
     */
    private fun processJumpDFMFragmentFromSearch(activity: Activity, path: String?) {
        val devicesId = StorageUtils.getDfmDeviceId(path ?: "")
        val intent = Intent().apply {
            putExtra("is_from_device", true)
            putExtra("remote_device_id", devicesId)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        FileManagerLog.debugWithTag(TAG, "processJumpDFMFragmentFromSearch devicesId $devicesId")
        val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
        activityCallbacks?.startActivityWith(activity, intent)
    }

    /**
     * Uses the same extra keys that startDFMFragment puts into its bundle, so both routes carry
     * title, path and jump_all_tab the same way.
     */
    private fun startDfmActivity(activity: Activity, title: String?, currentPath: String?, jumpAllTab: Boolean) {
        val intent = Intent().apply {
            putExtra("P_TITLE", title)
            putExtra("CurrentPath", currentPath)
            putExtra("jump_all_tab", jumpAllTab)
        }
        intent.setClass(activity, CategoryDfmActivity::class.java)
        FileManagerLog.info(TAG, "startDFMActivity $activity, deviceName $title, path $currentPath, fromDetail $jumpAllTab")
        activity.startActivity(intent)
    }

    override fun startDfm(
        activity: Activity,
        deviceName: String,
        path: String,
        jumpAllTab: Boolean
    ) {
        // The value logged here is recomputed in the check below; both calls ask the same
        // question.
        val isSmallScreenPhone = FeatureCompat.isNotTabletOrFold()
        FileManagerLog.info(TAG, "startDFM activity $activity, isSmallScreenPhone $isSmallScreenPhone")
        if (FeatureCompat.isNotTabletOrFold()) {
            startDfmActivity(activity, deviceName, path, jumpAllTab)
        } else {
            startDFMFragment(activity, deviceName, path, jumpAllTab)
        }
    }

    /**
     * The bundle also copies jumpAllTab into "fromDetail". It is built even when the search route
     * is taken, but only the other route passes it on. On that route it goes with request code
     * 2054 to ActivityCallbacks.
     */
    private fun startDFMFragment(
        activity: Activity,
        title: String?,
        currentPath: String?,
        jumpAllTab: Boolean
    ) {
        FileManagerLog.info(TAG, "startDFMFragment $activity, deviceName $title, path $currentPath, fromDetail $jumpAllTab")
        val bundle = Bundle().apply {
            putString("P_TITLE", title)
            putString("CurrentPath", currentPath)
            putBoolean("jump_all_tab", jumpAllTab)
            putBoolean("fromDetail", jumpAllTab)
        }
        if (checkActivityFromSearch(activity)) {
            processJumpDFMFragmentFromSearch(activity, currentPath)
        } else {
            val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
            activityCallbacks?.onActivityOptionsSelected(
                activity,
                2054,
                bundle
            )
        }
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onMenuItemSelected")
        return if (fragment is PreviewCombineFragment) {
            fragment.onMenuItemSelected(item)
        } else false
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag(TAG, "onNavigationItemSelected $item")
        return if (fragment is PreviewCombineFragment) {
            fragment.onNavigationItemSelected(item)
        } else false
    }

    /**
     * jump_all_tab is used once. For example, on the first resume it is true: the key is removed
     * and the list resets to its first tab. On later resumes getBoolean finds no key, gives false,
     * and only onResumeLoadData runs.
     */
    override fun onResumeLoadData(fragment: Fragment) {
        val jumpAllTab = fragment.arguments?.getBoolean("jump_all_tab") ?: false
        FileManagerLog.debugWithTag(TAG, "onResumeLoadData jumpAllTab $jumpAllTab")
        if (fragment is PreviewCombineFragment) {
            if (jumpAllTab) {
                fragment.arguments?.remove("jump_all_tab")
                (fragment.obtainListFragment() as? CategoryDfmParentFragment)?.resetToFirstTab()
            }
            fragment.onResumeLoadData()
        }
    }

    /**
     * Returns the host's toggle result; false for any other fragment.
     */
    override fun onSideNavigationClicked(fragment: Fragment, forceUpdate: Boolean): Boolean {
        if (fragment is PreviewCombineFragment) {
            return fragment.onSideNavToggle(forceUpdate)
        }
        return false
    }

    /**
     * Only logs; no state changes here.
     */
    override fun permissionSuccess(fragment: Fragment) {
        FileManagerLog.debugWithTag(TAG, "permissionSuccess")
    }

    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag(TAG, "pressBack")
        return if (fragment is PreviewCombineFragment) {
            fragment.pressBack()
        } else false
    }

    /**
     * Hands the consumer straight to DfmManager and returns its Bundle, which may be null.
     */
    override fun getDfsDevice(consumer: Consumer<Boolean>): Bundle? {
        FileManagerLog.debugWithTag(TAG, "getDFSDevice")
        return DfmManager.getDfsDevice(consumer)
    }

    /**
     * Only logs; the path is not stored.
     */
    override fun setCurrentFilePath(fragment: Fragment, path: String?) {
        FileManagerLog.debugWithTag(TAG, "setCurrentFilePath")
    }

    /**
     * requestCode is ignored; only halfScreen reaches the host.
     */
    override fun setIsHalfScreen(fragment: Fragment, requestCode: Int, halfScreen: Boolean) {
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(halfScreen)
        }
    }

    /**
     * Always null, whatever the fragment.
     */
    override fun getCurrentPath(fragment: Fragment): String? = null
}
