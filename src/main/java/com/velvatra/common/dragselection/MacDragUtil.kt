/*
 * Downloads files dragged in from a remote PC into local storage and chooses what the finished
 * download opens. launchDownload parses a JSON file list from the drop's clip description on the
 * IO dispatcher, then hands it to downloadMacFile on the main thread. There it becomes path and
 * size pairs, goes to the injected DownloadManager, and its totals are reported. DragState is a
 * process-wide holder whose code and source must be set before downloadMacFile runs, since the
 * code selects the download type and PendingIntent and the source is passed to the manager.
 */
package com.velvatra.common.dragselection

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PackageUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import download.DownloadManager
import app.filelist.RemoteFileBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import storage2.StoragePaths

abstract class MacDragUtil {

    /**
     * Singleton shared by every drag; the flag's getter and setter log each access.
     */
    object DragState {
        private var isDraggingFromMac = false
        /**
         * Stays -1 until set; only 1013, 2054 and 2058 change the download behaviour.
         */
        var code = -1
        var source = ""
        fun setDraggingFromMac(isDraggingFromMac: Boolean) {
            LogUtils.info(TAG, "set isDraggingFromMac: $isDraggingFromMac")
            this.isDraggingFromMac = isDraggingFromMac
        }

        fun isDraggingFromMac(): Boolean {
            LogUtils.info(TAG, "get isDraggingFromMac : $isDraggingFromMac")
            return isDraggingFromMac
        }
    }

    companion object {

        private const val TAG = "MacDragUtil"

        /**
         * Runs on GlobalScope, so the work is not tied to the activity's lifecycle; the
         * destination defaults to the remote PC directory.
         */
        fun launchDownload(
            activity: Activity,
            path: String = StoragePaths.remotePcDir,
            callback: ((Boolean, ArrayList<RemoteFileBean>) -> Unit)?,
            description: ClipDescription?
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                // Parse the file list carried in the clip description off the main thread
                val fileList: ArrayList<RemoteFileBean>? = withContext(Dispatchers.IO) {
                    val fileListJson = description?.extras?.getString("files_key")
                    val listType = object : TypeToken<List<RemoteFileBean>>() {}.type
                    val gson = Gson()
                    // Gson returns null for a null JSON string, and downloadMacFile then returns
                    // without doing anything.
                    gson.fromJson(fileListJson, listType)
                }
                LogUtils.warnWithTag(TAG, "start download")
                downloadMacFile(activity, path, callback, fileList)
            }
        }

        fun downloadMacFile(
            activity: Activity,
            desPath: String,
            callback: ((Boolean, ArrayList<RemoteFileBean>) -> Unit)?,
            fileList: ArrayList<RemoteFileBean>?
        ) {
            if (fileList == null) return
            // Adapts the manager's one-argument callback by adding the original list for the
            // caller.
            val downloadCallback: (Boolean) -> Unit = { result ->
                callback?.invoke(result, fileList)
            }

            val paths = ArrayList<Pair<String, Long>>()
            fileList.forEach { file ->
                paths.add((file.originalPath ?: "") to file.size)
            }
            // Code 1013 gets download type 15 and a file-safe intent; 2054 and 2058 get a view
            // intent whose is_dfm extra is true only for 2054; other codes get type -1 and no
            // intent.
            val type = if (DragState.code == 1013) {
                15
            } else {
                -1
            }
            val pendingIntent = when (DragState.code) {
                1013 ->
                    PendingIntent.getActivity(
                        activity, 0, createFileSafeIntent(paths),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )

                2054,
                2058
                ->
                    PendingIntent.getActivity(
                        activity, 0, createViewIntent(
                            desPath,
                            DragState.code == 2054
                        ),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )

                else -> null
            }
            LogUtils.warnWithTag(TAG, "code  $type , pendingIntent  $pendingIntent")
            // If no DownloadManager is injected, nothing downloads and the callback never fires,
            // but statistics are still reported.
            Injector.injectFactory<DownloadManager>()?.apply {
                downloadFiles(
                    activity as ComponentActivity,
                    DragState.source,
                    paths, type, pendingIntent, desPath
                ) { result -> downloadCallback.invoke(result) }
            }
            reportStatistics(paths)
        }

        /**
         * Deep link back into this app's remote PC screen, pointing at the download folder.
         */
        fun createViewIntent(path: String, isDfm: Boolean): Intent {
            val urlIntent: Intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("filemanager://deeplink.super.remotepc")
                putExtra("file_path", path)
                putExtra("from", "self")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("is_dfm", isDfm)
            }
            return urlIntent
        }

        fun createFileSafeIntent(localRealPaths: List<Pair<String, Long>>): Intent {
            val fileClassification = getCategoryCount(localRealPaths)
            // A mixed or empty list maps to 3, which leaves out to_category_key: mixed gives 1
            // from getCategoryCount and empty gives -1, and both land on 3.
            val toCategory = when (fileClassification) {
                1 -> 3
                4 -> 0
                8 -> 1
                16 -> 0
                32768 -> 2
                else -> 3
            }
            val moveIntent = Intent()
            moveIntent.action = "com.oplus.filemanager.FILE_SAFE"
            if (toCategory != 3) {
                moveIntent.putExtra("to_category_key", toCategory)
            }
            moveIntent.putExtra("package_name_key", PackageUtils.getAppPackageName())
            moveIntent.putExtra("from_external_app", true)
            moveIntent.setPackage("com.oplus.encryption")
            return moveIntent
        }

        /**
         * Returns a category rather than a count: the shared category when every path agrees, 1
         * when they differ and -1 for an empty list.
         */
        fun getCategoryCount(pairList: List<Pair<String, Long>>): Int {
            val set: MutableSet<Int> = mutableSetOf()
            pairList.forEach {
                val category = FileTypeHelper.getCategory(it.first)
                set.add(category)
            }

            return when {
                set.isEmpty() -> -1
                set.size > 1 -> 1
                else -> set.first()
            }
        }

        /**
         * Sums sizes as Long; two files of 3 and 5 bytes report count 2 and size 8.
         */
        fun reportStatistics(files: ArrayList<Pair<String, Long>>) {
            var fSize = 0L
            files.forEach {
                fSize += it.second
            }
            OptimizeStatisticsUtil.reportRemoteFileOperate(
                3,
                files.size,
                fSize
            )
        }
    }

}
