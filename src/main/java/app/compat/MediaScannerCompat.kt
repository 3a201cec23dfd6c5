/*
 * Requests media scans of file or directory paths and picks the route by SDK level. On API 30 and
 * above it calls MediaScannerConnection.scanFile with the application context. Below that it sends
 * an explicit broadcast to a fixed receiver in the media provider package. Each public entry point
 * checks the SDK once and hands off to the matching helper, and scanScene is used only on the
 * broadcast route.
 */
package app.compat

import android.content.ComponentName
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.FileManagerLog

/**
 * on Android R broadcast scan is removed,using MediaScannerConnection to scan
 */
object MediaScannerCompat {

    /**
     *
     * android R上广播这种后台扫描的方式被系统禁止，使用MediaScannerConnection的方式进行扫描
     *
     * @param path 需要扫描的文件路径，单个文件或者目录（扫描当前目录下的音频图片等文件）
     * @param scanScene 广播扫描action，用于处理媒体扫描后的数据
     */
    @JvmStatic
    fun sendMediaScanner(path: String?, scanScene: String?) {
        FileManagerLog.warnWithTag("MediaScannerCompat", "sendMediaScanner $path")
        if (AndroidVersion.isSdkAtLeast30()) {
            // Only the API 30+ route rejects a null or empty path; older versions still send the
            // broadcast, just without a singleDir extra.
            if (path.isNullOrEmpty()) {
                FileManagerLog.debugWithTag("MediaScannerCompat", "sendMediaScanner empty path to scan")
                return
            }
            internalMediaScanner(path)
        } else {
            sendSingleDirBroadcast(path, scanScene)
        }
    }

    /**
     * @param paths 需要扫描的文件路径，单个文件或者目录（扫描当前目录下的音频图片等文件）
     * @param scanScene 广播扫描action，用于处理媒体扫描后的数据
     * @param listener MediaScannerConnection scan 的监听
     */
    @JvmStatic
    fun sendMultiDirMediaScanner(paths: ArrayList<String>, scanScene: String, listener: MediaScannerConnection.OnScanCompletedListener? = null) {
        FileManagerLog.warnWithTag("MediaScannerCompat", "sendMultiDirMediaScanner $paths")
        if (AndroidVersion.isSdkAtLeast30()) {
            // An empty list is logged at error level here and skipped only on API 30+; older
            // versions broadcast it anyway.
            if (paths.isEmpty()) {
                FileManagerLog.errorWithTag("MediaScannerCompat", "sendMultiDirMediaScanner empty path to scan")
                return
            }
            internalMultiDirMediaScanner(ArrayList(paths), listener)
        } else {
            sendMultiDirBroadcast(paths, scanScene)
        }
    }

    fun internalMediaScanner(path: String) {
        try {
            // scanFile takes an array, so the one path is wrapped; with null MIME types and a null
            // listener, no completion is reported.
            val pathArray = Array(1) { path }
            MediaScannerConnection.scanFile(MyApplication.context, pathArray, null, null)
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("MediaScannerCompat", "internalMediaScanner :$path, error: $e")
        }
    }

    fun internalMultiDirMediaScanner(pathList: List<String>, listener: MediaScannerConnection.OnScanCompletedListener?) {
        // Any exception is logged and swallowed, so callers get no failure signal; the optional
        // listener is called by MediaScannerConnection for each scanned path.
        try {
            MediaScannerConnection.scanFile(MyApplication.context, pathList.toTypedArray(), null, listener)
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("MediaScannerCompat", "internalMultiDirMediaScanner :$pathList, error: $e")
        }
    }

    fun sendMultiDirBroadcast(pathList: ArrayList<String>, scanScene: String) {
        val intent = Intent(IntentActions.getMediaScanAction())
        intent.putStringArrayListExtra("multiDir", pathList)
        // scanScene reaches the receiver prefixed with this app's package name: package a.b and
        // scene X give a.bX, and in the single-dir variant a null scene gives a.bnull.
        intent.putExtra("scanScene", MyApplication.context.packageName + scanScene)
        intent.component = ComponentName("com.android.providers.media", "com.oppo.media.OppoMediaReceiver")
        MyApplication.context.sendBroadcast(intent)
    }

    fun sendSingleDirBroadcast(path: String?, scanScene: String?) {
        val intent = Intent(IntentActions.getMediaScanAction())
        val bundle = Bundle()
        bundle.putBoolean("needCheckDiskSpace", false)
        if (!path.isNullOrEmpty()) {
            bundle.putString("singleDir", path)
        }
        intent.component = ComponentName("com.android.providers.media", "com.oppo.media.OppoMediaReceiver")
        intent.putExtras(bundle)
        intent.putExtra("scanScene", MyApplication.context.packageName + scanScene)
        MyApplication.context.sendBroadcast(intent)
    }
}
