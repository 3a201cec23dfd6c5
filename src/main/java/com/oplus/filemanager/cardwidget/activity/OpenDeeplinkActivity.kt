/*
 * Handles ACTION_VIEW deep links by comparing the data URI string exactly against two known links.
 * A match routes to a download task page or to the folder of a remote-PC file. The activity then
 * finishes in every case, matched or not. A wrong action or missing extras finish it at once. Each
 * route gets its launcher, category provider or download manager from Injector, and that step is
 * skipped when injection returns null.
 */
package com.oplus.filemanager.cardwidget.activity

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import app.compat.FeatureCompat
import app.filebrowser.FileBrowserLauncher
import app.helper.VolumeEnvironment
import category.CategoryProvider
import category.MainCategoryItem
import com.velvatra.common.utils.FileListUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PathUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.dfm.DfmManager
import download.DownloadManager
import java.io.File

class OpenDeeplinkActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "OpenDeeplinkActivity"
    }

    /**
     * Lazy, so the internal storage root is queried at most once and only on the remote-PC route.
     */
    private val rootPathLazy = lazy {
        VolumeEnvironment.getInternalSdPath(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatchJumpActivity()
    }

    private fun dispatchJumpActivity() {
        intent?.let {
            if (Intent.ACTION_VIEW != it.action) {
                FileManagerLog.warnWithTag(TAG, "dispatchJumpActivity action must be ACTION_VIEW")
                finish()
                return
            }
            // A null Uri turns into the text "null" here, which matches neither link and just
            // leads to finish.
            val data = it.data.toString()
            // Extras are required even though the match is made on the data URI alone.
            val extras = it.extras ?: run {
                finish()
                return
            }
            FileManagerLog.logBundle(TAG, extras)
            if ("filemanager://deeplink.remotedevice.download" == data) {
                jumpDownloadActivity(it)
            } else if ("filemanager://deeplink.super.remotepc" == data) {
                jumpRemotePCControlActivity(it)
            }
            finish()
        }
    }

    private fun jumpRemotePCControlActivity(intent: Intent) {
        val filePath = IntentUtils.getStringExtra(intent, "file_path") ?: ""
        val isDfm = intent.getBooleanExtra("is_dfm", false)
        val from = IntentUtils.getStringExtra(intent, "from") ?: ""
        FileManagerLog.debugWithTag(TAG, "jumpRemotePCControlActivity from:$from filePath:$filePath")
        // The parent folder decides the route. For a root R and file_path "R/a.txt", the parent is
        // R and the file browser opens at R. An empty file_path has a null parent and ends at the
        // elvis return below.
        val parent = File(filePath).parent
        if (parent == getRootPath()) {
            jumpFileBrowserActivity(parent!!)
            return
        }

        if (isDfm) {
            // On this route the given path is ignored, and the Downloads folder under the DFM root
            // is opened instead.
            val filePath = DfmManager.getDfmRootPath() + File.separator + Environment.DIRECTORY_DOWNLOADS
            Injector.injectFactory<FileBrowserLauncher>()?.startFileBrowserActivity(this, filePath, false, false, false)
            return
        }

        // Builds the folder path relative to the storage root with a trailing separator, which is
        // the form passed to updateDirs.
        val path = PathUtils.removeRootPrefix(this, parent ?: return) + File.separator
        val categoryProvider = Injector.injectFactory<CategoryProvider>() ?: return
        // Returns silently if there is no category provider or no main item of type 257.
        val item = categoryProvider.getCategoryItems(this).filterIsInstance<MainCategoryItem>().find {
            it.itemType == 257
        } ?: return
        val originExtraPaths = item.extraPaths
        // The item is changed before the device check, so both following branches see the new
        // extra and extraPaths.
        item.extra = filePath
        item.extraPaths = FileListUtils.updateDirs(originExtraPaths!!, path)
        // When isNotTabletOrFold returns false, the main activity is opened with the full path
        // instead of calling handleItem. That branch reports "main" rather than
        // "super_remote_file".
        if (!FeatureCompat.isNotTabletOrFold()) {
            jumpMainActivity(filePath)
            return
        }
        categoryProvider.handleItem(this, item)

        reportDeeplinkEvent("super_remote_file")
    }

    private fun jumpDownloadActivity(intent: Intent) {
        val taskId = IntentUtils.getStringExtra(intent, "P_task_id") ?: ""
        val from = IntentUtils.getStringExtra(intent, "from") ?: ""
        // A missing or non-numeric task id, including the default "", becomes -1 and is still
        // passed on; "42" becomes 42.
        val taskIdValue = try {
            Integer.parseInt(taskId)
        } catch (e: NumberFormatException) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "jumpDownloadActivity format error", e)
            -1
        }
        FileManagerLog.debugWithTag(TAG, "jumpDownloadActivity from:$from taskId:$taskIdValue")
        // If no DownloadManager is injected, nothing opens, but the event below is still reported.
        Injector.injectFactory<DownloadManager>()?.run {
            jumpDownloadActivity(this@OpenDeeplinkActivity, taskIdValue)
        }

        reportDeeplinkEvent("remote_file_download")
    }

    private fun jumpFileBrowserActivity(filePath: String) {
        FileManagerLog.debugWithTag(TAG, "jumpFileBrowserActivity filePath:$filePath")
        Injector.injectFactory<FileBrowserLauncher>()?.toFileBrowserActivity(this, filePath)
        reportDeeplinkEvent("fileBrowser")
    }

    private fun jumpMainActivity(filePath: String) {
        // Targets this app's own package with action superApp and the category type 257; CLEAR_TOP
        // reuses an existing instance already on the stack.
        Intent().apply {
            action = "oplus.intent.action.filemanager.superApp"
            putExtra("CATEGORY_TYPE", 257)
            putExtra("file_path", filePath)
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(this)
        }

        reportDeeplinkEvent("main")
    }

    private fun getRootPath(): String {
        return rootPathLazy.value
    }

    /**
     * Reports with an empty page id and this app's own package as the source.
     */
    private fun reportDeeplinkEvent(intentid: String) {
        StatisticsUtils.statisticsEntryLaunch(this, packageName, "", intentid)
    }

}
