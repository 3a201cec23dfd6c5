/*
 * Turns an absolute file path into a display label: either a storage-root label (all files,
 * external SD card, OTG) or a folder name taken from the path's segments. The storage roots are
 * cached in the singleton's fields by initPaths, which runs when the object is first used.
 * resolveLabel compares a root rebuilt from the first few segments against those cached roots.
 * getPackageName splits the path and picks a result by segment count; for deep paths it also calls
 * the cloud drive notifier before returning the fifth segment.
 */
package com.oplus.filemanager.recent.utils

import android.content.Context
import android.text.TextUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import cloud.CloudDriveNotifier
import cloudconfig.CloudConfigApi
import app.helper.VolumeEnvironment
import storage2.StorageLocations
import java.io.File

object PackageNameUtil {

    private const val TAG = "PackageNameUtil"

    /**
     * Resolved lazily, but init calls initPaths, which calls getContext, so the value is fetched
     * on the object's first use.
     */
    private val contextLazy: Lazy<Context> = lazy { MyApplication.getAppContext() }

    private var allFilesPath: String? = null //全部文件
    private var externalStoragePath: String? = null //SD卡
    private var multiAppPath: String? = null //多开应用路径
    private var otgPaths: List<String>? = null //OTG路径
    private var androidPath: String? = null //Android目录

    /**
     * Each field is filled only while it is still null, so a value that is already set is never
     * refreshed by later calls.
     */
    init {
        initPaths()
    }

    @JvmStatic
    fun initPaths() {
        if (allFilesPath == null) {
            allFilesPath = VolumeEnvironment.getInternalSdPath(getContext())
        }
        if (externalStoragePath == null) {
            externalStoragePath = VolumeEnvironment.getExternalSdPath(getContext())
        }
        if (otgPaths == null) {
            otgPaths = VolumeEnvironment.getStoragePaths(getContext())
        }
        if (multiAppPath == null) {
            multiAppPath = StorageLocations.sdDirectory
        }
        if (androidPath == null) {
            // Stays null when the internal SD path could not be resolved.
            androidPath = allFilesPath?.let { it + File.separator + "Android" }
        }
    }

    @JvmStatic
    fun resolveLabel(pathArray: Array<String>): String {
        // For an absolute path, segment 0 is empty, so the text starts with no extra separator.
        val sb = StringBuilder(
            if (pathArray[0].isEmpty()) {
                pathArray[0]
            } else {
                File.separator + pathArray[0]
            }
        )
        sb.append(File.separator)
        sb.append(pathArray[1])
        sb.append(File.separator)
        sb.append(pathArray[2])
        // With more than four segments, a fourth segment is appended: "/storage/emulated/0/DCIM"
        // splits into five segments, giving "/storage/emulated/0"; "/storage/X/y" gives
        // "/storage/X".
        if (pathArray.size > 4) {
            sb.append(File.separator)
            sb.append(pathArray[3])
        }
        val curPath = sb.toString()

        FileManagerLog.debugWithTag(TAG, "curPath = $curPath ")

        if (curPath == allFilesPath) {
            return getContext().getString(R.string.string_all_files)
        }

        if (curPath == externalStoragePath) {
            return getContext().getString(R.string.storage_external)
        }

        // The multi-app check runs before the OTG check, so a path matching both gets the segment
        // name.
        if (!multiAppPath.isNullOrEmpty() && curPath.contains(multiAppPath?:"")) {
            FileManagerLog.warnWithTag(TAG, "Multi App Path don't be supported")
            return pathArray[3]

        }else if (pathArray.size == 4 && !otgPaths.isNullOrEmpty()){
            //判断当前路径是否在OTG设备上
            for (otgPath in otgPaths?: emptyList()) {
                if (curPath.contains(otgPath)) {
                    return getContext().getString(R.string.storage_otg)
                }
            }
        }

        return pathArray[3]
    }

    @JvmStatic
    fun getPackageName(absolutePath: String): String {
        if (TextUtils.isEmpty(absolutePath)) {
            return ""
        }
        // A leading separator yields an empty first element, and "/a/b/c" gives four elements.
        val pathArray = absolutePath.split(File.separator.toRegex()).toTypedArray()
        val result: String
        // Fewer than four elements returns an empty label.
        if (pathArray.size < 6) {
            if (pathArray.size >= 4) {
                result = resolveLabel(pathArray)
            } else {
                return ""
            }
        } else {
            val firstPath =
                "${File.separator}${pathArray[1]}${File.separator}${pathArray[2]}${File.separator}${pathArray[3]}${File.separator}${pathArray[4]}"
            val secondPath = "${firstPath}${File.separator}${pathArray[5]}"
            FileManagerLog.debugWithTag(
                TAG,
                "firstPath  =$firstPath; secondPath =$secondPath"
            )
            val cloudConfigApi = InjectorUtils.injectFactory<CloudConfigApi>()
            CloudDriveNotifier.notifyCloudDrive(cloudConfigApi)
            val firstPathFileName = pathArray[4]
            // An empty fifth element, as in "/a/b/c//d", falls back to resolveLabel.
            if (firstPathFileName.isEmpty()) {
                result = resolveLabel(pathArray)
            } else {
                result = firstPathFileName
            }
        }
        return result
    }

    fun getContext(): Context {
        return contextLazy.value
    }

    fun getAllFilesPath(): String? {
        return allFilesPath
    }

    fun getMultiAppPath(): String? {
        return multiAppPath
    }

    /** The app data folder (Android) of the internal storage. */
    fun getAndroidPath(): String? {
        return androidPath
    }
}
