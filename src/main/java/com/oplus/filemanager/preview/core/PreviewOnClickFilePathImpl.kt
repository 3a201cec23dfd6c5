/*
 * Opens the folder that holds a file when its path is clicked in a preview. onClickItem picks the
 * route from the hosting activity. In a parent-child page that is not on the recent or storage
 * view, it uses an injected launcher. Outside the two file browser activities, it calls
 * openFileBrowser, which starts an activity. Otherwise the click is ignored.
 */
package com.oplus.filemanager.preview.core

import android.app.Activity
import android.content.Intent
import android.view.View
import app.activity.ActivityCallbacks
import app.fileop.FileBrowserCallback
import app.filebrowser.FileBrowserLauncher
import app.helper.VolumeEnvironment
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import java.io.File

class PreviewOnClickFilePathImpl(val activity: Activity): FileBrowserCallback.ItemClickListener {

    /**
     * The factory may yield null, so each use is null-safe; with null, the first branch test fails
     * and the class-name check decides.
     */
    private val mainAction : ActivityCallbacks? by lazy { Injector.injectFactory<ActivityCallbacks>() }

    companion object {
        private const val TAG = "PreviewOnClickFilePathImpl"
    }

    override fun onClickItem(view: View, path: String?) {
        // A null path does nothing.
        path ?: return
        FileManagerLog.debugWithTag(TAG, "onClickFilePath: act=${activity.componentName}")

        // Inside the parent-child page the browser is opened in place, otherwise a new activity is started
        if (mainAction?.isParentChildActivity(activity) == true
            && mainAction?.isRecentFragment(activity) == false
        ) {
            // On the storage view the click is only logged.
            if (mainAction?.isStorageFragment(activity) == false) {
                FileManagerLog.debugWithTag(TAG, "onClickFilePath: toFileBrowserActivity")
                // The parent folder is the text before the last separator:
                // "/sdcard/Download/a.txt" gives "/sdcard/Download". The path must contain a
                // separator.
                Injector.injectFactory<FileBrowserLauncher>()?.toFileBrowserActivity(
                    activity,
                    path.substring(0, path.lastIndexOf(File.separator)),
                    true
                )
            } else {
                FileManagerLog.debugWithTag(TAG, "onClickFilePath: ignore since can not jump")
            }
        } else if (activity.componentName.className != "com.oplus.filebrowser.FileBrowserActivity" &&
            activity.componentName.className != "com.oplus.filebrowser.otg.OtgFileBrowserActivity"
        ) {
            FileManagerLog.debugWithTag(TAG, "onClickFilePath: enterFileBrowserActivity")
            openFileBrowser(path)
        } else {
            FileManagerLog.debugWithTag(TAG, "onClickFilePath: ignore since already in file browser page")
        }
    }

    private fun openFileBrowser(path: String) {
        val intent = Intent()
        val fileLocationInOtgPath = VolumeEnvironment.isInVolumePaths(activity, path)
        val fileLocationInOtherSdPath = VolumeEnvironment.isExternalSdPath(activity, path)

        // Volume and external SD paths go to the OTG browser, which takes a list of folders; here
        // that list has one entry.
        if (fileLocationInOtgPath || fileLocationInOtherSdPath) {
            val pathList = ArrayList<String>()

            intent.setClassName(activity.packageName, "com.oplus.filebrowser.otg.OtgFileBrowserActivity")

            pathList.add(path.substring(0, path.lastIndexOf(File.separator)))
            intent.putStringArrayListExtra("OTG_LIST_PATH", pathList)
            // Both the title resource id and its resolved text are sent.
            intent.putExtra("TITLE_RES_ID", StringRes.storage_otg)
            intent.putExtra("TITLE", activity.getString(StringRes.storage_otg))
        } else {
            intent.action = "oplus.intent.action.filemanager.BROWSER_FILE"
            intent.putExtra("CurrentDir", path.substring(0, path.lastIndexOf(File.separator)))
        }
        intent.putExtra("fromDetail", true)
        // Plain assignment replaces any earlier flags. CLEAR_TOP removes activities above an
        // existing instance of the target.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        activity.startActivity(intent)
    }
}
