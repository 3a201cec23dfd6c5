/*
 * Routes file-browser requests from other modules to the right page, fragment or intent.
 * Navigation methods either fill a Bundle and pass it with a numeric type to the injected
 * ActivityCallbacks, or start FileBrowserActivity or OtgFileBrowserActivity with an explicit VIEW
 * intent; both routes use the "CurrentDir" and "fromDetail" keys. Lifecycle, menu, back-press and
 * path calls take a plain Fragment and forward by type check to PreviewCombineFragment,
 * OtgFileFragment or MoreStorageFragment, doing nothing, returning false or returning "" for any
 * other type. toFileBrowserActivity combines these helpers, picking OTG, DFM or ordinary storage
 * from the path and then sometimes finishing the calling activity. The object keeps no state of
 * its own.
 */
package com.oplus.filebrowser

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
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ToastUtils
import com.oplus.filebrowser.morestorage.MoreStorageFragment
import com.oplus.filebrowser.otg.OtgFileBrowserActivity
import com.oplus.filebrowser.otg.OtgFileFragment
import com.oplus.filemanager.dfm.DfmManager
import app.filebrowser.FileBrowserLauncher
import dfm.CategoryDfmService
import app.helper.VolumeEnvironment

object FileBrowserApi : FileBrowserLauncher {

    /** Makes the file browser's list page for the PreviewCombineFragment that hosts it. */
    class FileBrowserPreviewCreator : PreviewCreator {
        /**
         * Each call returns a new FileBrowserFragment, so the host gets a fresh list page every
         * time it asks.
         */
        override fun create(): FilePreviewView = FileBrowserFragment()
    }

    /** Makes the OTG storage list page for the PreviewCombineFragment that hosts it. */
    class OtgPreviewCreator : PreviewCreator {
        override fun create(): FilePreviewView = OtgFileFragment()
    }

    /**
     * The two flags are written only when true, so a receiver reading them with a default of false
     * cannot tell "false" from "absent". If no ActivityCallbacks is injected, the safe call makes
     * the whole method do nothing.
     */
    override fun startFileBrowserFragment(activity: Activity, currentDir: String?, isFromFolderInfo: Boolean, fromShortcutFolder: Boolean) {
        val bundle = Bundle()
        bundle.putString("CurrentDir", currentDir)
        if (isFromFolderInfo) {
            bundle.putBoolean("fromDetail", true)
        }
        if (fromShortcutFolder) {
            bundle.putBoolean("fromShortcutFolder", true)
        }
        // The bundle goes out with type 1006; the callbacks decide which page that opens.
        Injector.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(activity, 1006, bundle)
    }

    /**
     * The two type checks are separate if statements, so any fragment that is neither type is
     * ignored without logging beyond the debug line.
     */
    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag("FileBrowserApi", "backToTop")
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
        if (fragment is OtgFileFragment) {
            fragment.initData()
        }
    }

    /**
     * Only a PreviewCombineFragment reacts, by pausing its list fragment; every other fragment
     * type is ignored.
     */
    override fun permissionSuccess(fragment: Fragment) {
        FileManagerLog.debugWithTag("FileBrowserApi", "permissionSuccess fragment:$fragment")
        if (fragment is PreviewCombineFragment) {
            fragment.pauseListFragment()
        }
    }

    /**
     * Returns true only when the browser was opened from a shortcut folder: a FileBrowserActivity
     * reports its own flag, otherwise the fragment created by ActivityCallbacks is checked. No
     * callbacks, a null fragment or a fragment that is not a FileBrowserFragment all give false.
     */
    override fun isBrowserVisible(activity: Activity): Boolean {
        return if (activity is FileBrowserActivity) {
            activity.isFromShortcutFolder()
        } else {
            Injector.injectFactory<ActivityCallbacks>()?.createFragment(activity)?.let {
                (it as? FileBrowserFragment)?.isFromShortcutFolder() ?: false
            } ?: false
        }
    }

    /**
     * Mirrors isBrowserVisible: the activity case clears the shortcut flag, while the fragment
     * case leaves shortcut mode and then navigates, so both methods must keep using the same
     * source for the fragment.
     */
    override fun closeBrowser(activity: Activity) {
        if (activity is FileBrowserActivity) {
            activity.clearShortcutFolderFlag()
        } else {
            val fragment = Injector.injectFactory<ActivityCallbacks>()?.createFragment(activity)
            if (fragment is FileBrowserFragment) {
                FileManagerLog.debugWithTag("FileBrowserApi", "exitShortcutFolderFromFragment")
                fragment.exitShortcutMode()
                // Navigates to the value returned by getTitle on the fragment, right after
                // shortcut mode ends.
                fragment.navigateTo(fragment.getTitle())
            } else {
                FileManagerLog.debugWithTag("FileBrowserApi", "not exitShortcutFolderFromFragment")
            }
        }
    }

    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag("FileBrowserApi", "onResumeLoadData")
        when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onResumeLoadData()
            }

            is OtgFileFragment -> {
                fragment.onResumeLoadData()
            }
        }
    }

    override fun getCurrentPath(fragment: Fragment): String {
        FileManagerLog.debugWithTag("FileBrowserApi", "getCurrentPath")
        // Unsupported fragment types return "", which callers cannot tell apart from an empty
        // current path.
        return when (fragment) {
            is PreviewCombineFragment -> {
                fragment.currentPath
            }

            is OtgFileFragment -> {
                fragment.getCurrentPath()
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Only a PreviewCombineFragment is affected, by stopping its list fragment; an OtgFileFragment
     * keeps its selection state.
     */
    override fun exitSelectionMode(fragment: Fragment) {
        when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onListFragmentStop()
            }
        }
    }

    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag("FileBrowserApi", "pressBack")
        return when (fragment) {
            is PreviewCombineFragment -> {
                fragment.pressBack()
            }

            is OtgFileFragment -> {
                fragment.pressBack()
            }

            else -> {
                // This return leaves the function directly with false, which matches the value the
                // other branches yield.
                return false
            }
        }
    }

    /**
     * Only a PreviewCombineFragment can handle the toggle; all other types report the click as not
     * handled.
     */
    override fun onSideNavigationClicked(fragment: Fragment, isShowList: Boolean): Boolean {
        return when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onSideNavToggle(isShowList)
            }

            else -> {
                false
            }
        }
    }

    /**
     * The time argument is never read; only isHalfScreen is forwarded, and each fragment type maps
     * it to a different setter.
     */
    override fun setIsHalfScreen(fragment: Fragment, time: Int, isHalfScreen: Boolean) {
        when (fragment) {
            is PreviewCombineFragment -> {
                fragment.updateListFragmentVisibility(isHalfScreen)
            }

            is MoreStorageFragment -> {
                fragment.setChildDisplay(isHalfScreen)
            }
            is OtgFileFragment -> {
                fragment.setMenuVisible(isHalfScreen)
            }
        }
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("FileBrowserApi", "onNavigationItemSelected")
        return when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onNavigationItemSelected(item)
            }

            is OtgFileFragment -> {
                fragment.onNavigationItemSelected(item)
            }

            else -> {
                false
            }
        }
    }

    /**
     * Unlike startFileBrowserFragment, both booleans are always put, so the activity sees an
     * explicit false as well as true.
     */
    override fun startFileBrowserActivity(activity: Activity, currentDir: String?, addFlags: Boolean, fromFolderInfo: Boolean, fromShortcutFolder: Boolean) {
        val intent = Intent(activity, FileBrowserActivity::class.java)
        intent.putExtra("CurrentDir", currentDir)
        intent.action = "android.intent.action.VIEW"
        if (addFlags) {
            // Assigning flags replaces any flags already on the intent instead of adding to them.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        intent.putExtra("fromDetail", fromFolderInfo)
        intent.putExtra("fromShortcutFolder", fromShortcutFolder)
        activity.startActivity(intent)
    }

    override fun startOtgBrowserActivity(activity: Activity, pathList: List<*>?, addFlags: Boolean, fromFolderInfo: Boolean) {
        // A null or empty list starts nothing and only logs a warning.
        if (!pathList.isNullOrEmpty()) {
            val intent = Intent(activity, OtgFileBrowserActivity::class.java)
            val otgPathList = ArrayList<String>()
            // Elements that are not Strings are dropped, so listOf("/a", 5) becomes ["/a"]; a list
            // of only non-Strings still starts the activity with an empty path list.
            otgPathList.addAll(pathList.filterIsInstance<String>())
            intent.putStringArrayListExtra("OTG_LIST_PATH", otgPathList)
            // Both the string resource id and its resolved text are sent, so the receiver can use
            // either.
            intent.putExtra("TITLE_RES_ID", StringRes.storage_otg)
            intent.putExtra("TITLE", activity.getString(StringRes.storage_otg))
            intent.action = "android.intent.action.VIEW"
            intent.putExtra("fromDetail", fromFolderInfo)
            if (addFlags) {
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            activity.startActivity(intent)
            return
        }
        FileManagerLog.warnWithTag("FileBrowserApi", "startOtgActivity failed: path list is empty")
    }

    /**
     * The activity is not used; the returned host is given FileBrowserPreviewCreator, so it builds
     * a FileBrowserFragment as its list page.
     */
    override fun getFragment(activity: Activity): Fragment {
        FileManagerLog.debugWithTag("FileBrowserApi", "getFileBrowserFragment")
        return PreviewCombineFragment().apply {
            this.setPreviewCreator(FileBrowserPreviewCreator())
        }
    }

    /**
     * Only the two browser activities have a path; any other activity yields "".
     */
    override fun getDefaultPath(activity: Activity): String {
        FileManagerLog.debugWithTag("FileBrowserApi", "getPhoneActivityCurrentPath activity = $activity")
        return when (activity) {
            is FileBrowserActivity -> {
                activity.getCurrentDir()
            }

            is OtgFileBrowserActivity -> {
                activity.getCurrentPath()
            }

            else -> {
                ""
            }
        }
    }

    /**
     * JvmStatic lets Java code call FileBrowserApi.isFileBrowserActivity without going through
     * INSTANCE.
     */
    @JvmStatic
    fun isFileBrowserActivity(activity: Activity): Boolean {
        return activity is FileBrowserActivity
    }

    override fun setCurrentFilePath(fragment: Fragment, str: String?) {
        // A null path returns before any fragment is touched.
        str ?: return
        when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onCurrentPathChanged(str)
            }

            is OtgFileFragment -> {
                fragment.navigateTo(str)
            }
        }
    }

    /**
     * Takes a nullable activity; a null argument fails the is check and gives false.
     */
    fun isOtgFileBrowserActivity(activity: Activity?): Boolean {
        return activity is OtgFileBrowserActivity
    }

    /**
     * Always marks the launch as fromDetail and never sets fromShortcutFolder or intent flags.
     */
    override fun openFileBrowser(activity: Activity, currentDir: String?) {
        val intent = Intent(activity, FileBrowserActivity::class.java)
        intent.putExtra("CurrentDir", currentDir)
        intent.action = "android.intent.action.VIEW"
        intent.putExtra("fromDetail", true)
        activity.startActivity(intent)
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        FileManagerLog.debugWithTag("FileBrowserApi", "onCreateOptionsMenu")
        when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onCreateOptionsMenu(menu, inflater)
            }

            is OtgFileFragment -> {
                fragment.onCreateOptionsMenu(menu, inflater)
            }
        }
    }

    override fun startSdCardBrowserFragment(activity: Activity, currentDir: String?, isFromMainList: Boolean) {
        val bundle = Bundle()
        bundle.putString("CurrentDir", currentDir)
        bundle.putInt("TITLE_RES_ID", StringRes.storage_external)
        bundle.putString("TITLE", activity.getString(StringRes.storage_external))
        // selected_item is fixed at -1 for this route, and the bundle goes out with type 1009.
        bundle.putInt("selected_item", -1)
        if (isFromMainList) {
            bundle.putBoolean("fromDetail", true)
        }
        Injector.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(activity, 1009, bundle)
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("FileBrowserApi", "onMenuItemSelected")
        return when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onMenuItemSelected(item)
            }

            is OtgFileFragment -> {
                fragment.onMenuItemSelected(item)
            }

            is MoreStorageFragment -> fragment.onMenuItemSelected(item)

            else -> {
                false
            }
        }
    }

    /**
     * The same type and list go to onSelectPathResult on the combined page but to onFilesChanged
     * on the OTG page.
     */
    override fun fromSelectPathResult(fragment: Fragment, type: Int, selectedPathList: List<*>?) {
        FileManagerLog.debugWithTag("FileBrowserApi", "fromSelectPathResult")
        when (fragment) {
            is PreviewCombineFragment -> {
                fragment.onSelectPathResult(type, selectedPathList)
            }

            is OtgFileFragment -> {
                fragment.onFilesChanged(type, selectedPathList)
            }
        }
    }

    override fun startOtgBrowserFragment(activity: Activity, rootPathList: List<*>?, isFromMainPage: Boolean, isFromRecycle: Boolean) {
        // A null list becomes an empty list, which has size 0 and so takes the 1007 route; two
        // String roots give size 2 and the 10071 route.
        val rootList = if (rootPathList != null) ArrayList(rootPathList.filterIsInstance<String>()) else ArrayList<String>()
        val bundle = Bundle()
        bundle.putStringArrayList("P_PATH_LIST", rootList)
        bundle.putInt("TITLE_RES_ID", StringRes.storage_otg)
        bundle.putString("TITLE", activity.getString(StringRes.storage_otg))
        if (isFromMainPage) {
            bundle.putBoolean("fromDetail", true)
        }
        if (isFromRecycle) {
            bundle.putBoolean("fromOTGList", true)
        }
        // More than one OTG root opens the storage list page (10071) instead of a single browser (1007)
        val type = if (rootList.size > 1) 10071 else 1007
        Injector.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(activity, type, bundle)
    }

    /**
     * The activity is not used, and every type except 10071 gets the OTG combined page, including
     * 1007 and unrelated values.
     */
    override fun createFragment(activity: Activity, type: Int): Fragment? {
        FileManagerLog.debugWithTag("FileBrowserApi", "getOTGFragment type = $type")
        if (type == 10071) {
            return MoreStorageFragment()
        } else {
            return PreviewCombineFragment().apply {
                this.setPreviewCreator(OtgPreviewCreator())
            }
        }
    }

    override fun toFileBrowserActivity(activity: Activity, path: String, needClearTop: Boolean, isFromFolderInfo: Boolean) {
        FileManagerLog.debugWithTag("FileBrowserApi", "toFileBrowserActivity $activity, path $path, needClearTop $needClearTop, fromDetail $isFromFolderInfo")
        // An unmounted volume shows a toast and returns before any state changes, so no shortcut
        // mode is left and nothing is finished.
        if (!VolumeEnvironment.isVolumeMounted(activity, path)) {
            ToastUtils.showToast(StringRes.toast_file_path_not_exist)
            return
        }

        // Shortcut-folder mode is left first, so the new location does not open inside that mode.
        if (isBrowserVisible(activity)) {
            closeBrowser(activity)
        }

        val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
        // In multi-window mode the callbacks get onActivityDestroyed for this activity before
        // navigation starts.
        if (activityCallbacks != null && activityCallbacks.isInMultiWindow(activity)) {
            activityCallbacks.onActivityDestroyed(activity)
        }

        var needFinish = false
        if (StorageUtils.isOtgPath(activity, path)) {
            // needFinish is set only on the OTG branch and is read at the end to decide which
            // caller to finish.
            needFinish = true
            val pathList = ArrayList<String>()
            pathList.add(path)
            // A parent-child activity showing one column opens the OTG page as a fragment; any
            // other layout, or missing callbacks, starts OtgFileBrowserActivity. isFromFolderInfo
            // is passed as isFromMainPage and isFromRecycle is always false.
            if (activityCallbacks != null && activityCallbacks.isParentChildActivity(activity) && activityCallbacks.getColumnCount(activity) == 1) {
                startOtgBrowserFragment(activity, pathList, isFromFolderInfo, false)
            } else {
                startOtgBrowserActivity(activity, pathList, needClearTop, isFromFolderInfo)
            }
        } else if (StorageUtils.isDfmPath(path)) {
            // A null device name becomes "", so startDfm always gets a non-null name.
            val deviceName = DfmManager.getDeviceName().orEmpty()
            FileManagerLog.debugWithTag("FileBrowserApi", "toFileBrowserActivity deviceName $deviceName path $path, ")
            // The DFM branch leaves needFinish false and does not choose between fragment and
            // activity; without an injected CategoryDfmService nothing opens.
            Injector.injectFactory<CategoryDfmService>()?.startDfm(activity, deviceName, path, isFromFolderInfo)
        } else {
            // Same one-column check as the OTG branch, choosing between the fragment and
            // FileBrowserActivity for ordinary storage.
            if (activityCallbacks != null && activityCallbacks.isParentChildActivity(activity) && activityCallbacks.getColumnCount(activity) == 1) {
                startFileBrowserFragment(activity, path, isFromFolderInfo, false)
            } else {
                startFileBrowserActivity(activity, path, needClearTop, isFromFolderInfo, false)
            }
        }
        // A FileBrowserActivity finishes only when the target was OTG, and an
        // OtgFileBrowserActivity finishes only when it was not, such as a DFM or internal path.
        // Any other activity stays open.
        if (isFileBrowserActivity(activity) && needFinish) {
            activity.finish()
        } else if (isOtgFileBrowserActivity(activity) && !needFinish) {
            activity.finish()
        }
    }

}
