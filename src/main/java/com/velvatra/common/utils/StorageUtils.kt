/*
 * Classifies paths by the storage they live on and answers volume questions, plus a few formatting
 * and lookup helpers. getStorageTypeByPath looks up the volume roots and single-volume state
 * itself. getStorageTypeOf takes them from the caller, so a loop such as hasDynamicBeans can fetch
 * them once. Both run the same ordered cascade, and isOtgPath picks between them. Root-prefix
 * tests ignore case. DFM paths are recognised by a fixed mount prefix and split into a device id
 * and a root.
 */
package com.velvatra.common.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.ColorRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.LogUtils as FmLog
import storage2.StorageLocations
import java.io.File

object StorageUtils {

    private const val TAG = "KtUtils"

    // <editor-fold desc="Storage REGION Context已初始化">
    /**
     * 判断是否存在OTG设备
     *
     * @return 是否存在OTG设备
     */
    @JvmStatic
    fun hasOtg(context: Context): Boolean {
        val otgStatus: Boolean = VolumeEnvironment.isAnyVolumeMounted(context, false)
        FmLog.i(TAG, "checkHasOTG otgStatus: $otgStatus")
        return otgStatus
    }

    /**
     * 判断是否存在外置Sd卡
     *
     * @return 非单卡且外置Sd卡已挂载
     */
    @JvmStatic
    fun hasSdcard(context: Context): Boolean {
        // A single-volume device never reports an SD card here, even when the external check says
        // mounted.
        val singleSdcard: Boolean = VolumeEnvironment.isSingleVolume(context)
        val externalSdcardMounted: Boolean = VolumeEnvironment.isExternalSdMounted(context)
        val result = !singleSdcard && externalSdcardMounted
        FmLog.i(TAG, "checkHasSdcard singleSdcard: $singleSdcard, " +
                "externalSdcardMounted $externalSdcardMounted, result $result")
        return result
    }

    @JvmStatic
    fun isOtgPath(
        context: Context?, path: String, internalSdPath: String? = "",
        externalSdPath: String? = "", isSingleSdcard: Boolean? = false,
    ): Boolean {
        if (TextUtils.isEmpty(path) || context == null) {
            return false
        }
        // Both classifiers would give special paths 11, so this early exit only skips the volume
        // lookup.
        if (isSpecialStoragePath(path)) {
            return false
        }
        // TextUtils.isEmpty treats null and "" alike. With neither root given, the roots and
        // volume state come from the context; if either root is given, the caller's values are
        // used as they stand.
        val storageType = if (TextUtils.isEmpty(internalSdPath) && TextUtils.isEmpty(externalSdPath)) {
            getStorageTypeByPath(context, path)
        } else {
            getStorageTypeOf(
                path,
                internalSdPath,
                externalSdPath,
                isSingleSdcard ?: false
            )
        }
        // 3: OTG存储
        return storageType == 3
    }

    /** A path on the phone's own storage (under the internal volume's root). */
    @JvmStatic
    fun isInternalPath(context: Context?, path: String): Boolean {
        val internalPath = VolumeEnvironment.getInternalSdPath(context) ?: return false
        return path.startsWith(internalPath, true)
    }

    @JvmStatic
    fun isSdCardPath(context: Context?, path: String, sdCardPath: String? = ""): Boolean {
        if (TextUtils.isEmpty(path) || context == null) {
            return false
        }
        // An empty or null sdCardPath falls back to the mounted external root. If that root is
        // also null, the answer is false.
        val curSdCardPath = if (TextUtils.isEmpty(sdCardPath)) {
            VolumeEnvironment.getExternalSdPath(context)
        } else {
            sdCardPath
        }
        curSdCardPath ?: return false
        return path.startsWith(curSdCardPath, true)
    }

    /**
     * The first matching check wins, in this order: empty path gives 1, special storage 11, DFM 4,
     * single-volume device 1, under the internal root 1, under the external root 2, anything else
     * 3. For example, on a two-volume device /storage/usb/x lies under neither root, so it gives
     * 3, which isOtgPath reads as OTG.
     */
    fun getStorageTypeByPath(context: Context?, path: String?): Int {
        FmLog.d(TAG, "getStorageByPath $path")
        if (path.isNullOrEmpty()) {
            return 1
        }
        if (isSpecialStoragePath(path)) {
            return 11
        }
        // 判断是否是DFM虚拟路径
        if (isDfmPath(path)) {
            return 4
        }
        if (VolumeEnvironment.isSingleVolume(context)) {
            return 1
        }
        val internalPath: String? = VolumeEnvironment.getInternalSdPath(context)
        if (internalPath != null && path.startsWith(internalPath, true)) {
            return 1
        }
        val externalPath: String? = VolumeEnvironment.getExternalSdPath(context)
        if (externalPath != null && path.startsWith(externalPath, true)) {
            return 2
        }
        return 3
    }

    /**
     * Runs the same cascade as getStorageTypeByPath but with the roots and single-volume flag
     * supplied, so no volume lookup happens. The two methods must change together to classify
     * paths alike.
     */
    @JvmStatic
    fun getStorageTypeOf(path: String?, internalPath: String?, externalPath: String?, isSingleSdcard: Boolean): Int {
        FmLog.d(TAG, "getStorageByPath $path")
        if (path.isNullOrEmpty()) {
            return 1
        }
        if (isSpecialStoragePath(path)) {
            return 11
        }
        // 判断是否是DFM虚拟路径
        if (isDfmPath(path)) {
            return 4
        }
        if (isSingleSdcard) {
            return 1
        }
        if (internalPath != null && path.startsWith(internalPath, true)) {
            return 1
        }
        if (externalPath != null && path.startsWith(externalPath, true)) {
            return 2
        }
        return 3
    }

    // </editor-fold>

    // <editor-fold desc="Storage REGION">

    /** A DFM path whose device root is present. */
    @JvmStatic
    fun isOperableDfmPath(path: String?): Boolean = isDfmPath(path) && !isMissingDfmPath(path)

    @JvmStatic
    fun isMissingDfmPath(path: String?): Boolean {
        // Non-DFM paths are never reported missing. For a DFM path only the device root is
        // checked: /mnt/dfs/dev1/a/b tests /mnt/dfs/dev1/.
        if (isDfmPath(path)) {
            // 不用判断id的大小情况，直接判断所在的partner路径存在与否即可
            val parentPath = getDfmRootPath(path!!)
            return !File(parentPath).exists()
        }
        return false
    }

    /**
     * 是否包含动态类型bean
     */
    @JvmStatic
    fun hasDynamicBeans(list: List<FileItem2>?): Boolean {
        FmLog.d(TAG, "checkHasDynamicBeans start")
        if (list.isNullOrEmpty()) {
            FmLog.w(TAG, "checkHasDynamicBeans input null or empty, return false")
            return false
        }
        // The roots and volume state are read once for the whole list, not once per item.
        val internalPath: String? = VolumeEnvironment.getInternalSdPath(MyApplication.appContext)
        val externalPath: String? = VolumeEnvironment.getExternalSdPath(MyApplication.appContext)
        val isSingleVolume = VolumeEnvironment.isSingleVolume(MyApplication.appContext)
        var containsDFMBean = false
        var containsOTGBean = false
        var containsSdCardBean = false
        // The loop does not stop at the first hit, so all three flags are complete for the log
        // line. Any one flag makes the result true.
        for (bean in list) {
            val path = bean.path
            if (path.isNullOrEmpty()) {
                continue
            }
            // 判断是否是DFM虚拟路径
            if (isDfmPath(path)) {
                containsDFMBean = true
            }
            // The non-null guard keeps isSdCardPath from looking up the external root again for
            // each item.
            if (externalPath != null && isSdCardPath(MyApplication.appContext, path, externalPath)) {
                containsSdCardBean = true
            }
            // The OTG test needs the internal volume path; without an SD card the external one is
            // null. Without the internal path an item is checked only for DFM and SD card.
            if (internalPath == null) {
                continue
            }
            if (isOtgPath(MyApplication.appContext, path, internalPath, externalPath, isSingleVolume)) {
                containsOTGBean = true
            }
        }
        val result = containsDFMBean || containsOTGBean || containsSdCardBean
        FmLog.d(
            TAG,
            "checkHasDynamicBeans selectList size ${list.size}, " +
                    "containsDFMBean $containsDFMBean, containsOTGBean $containsOTGBean, " +
                    "containsSdCardBean $containsSdCardBean, result $result"
        )
        return result
    }

    /**
     * 判断是否是DFM虚拟路径
     */
    @JvmStatic
    fun isDfmPath(path: String?): Boolean {
        if (path == null) {
            return false
        }
        return path.startsWith("/mnt/dfs/", true)
    }

    /**
     * 从dfm路径中获取设备id
     * /mnt/dfs/[deviceId]/...
     */
    @JvmStatic
    fun getDfmDeviceId(dfmPath: String): String {
        val sb = StringBuilder()
        // Splitting on the separator leaves an empty first part for the leading slash, so the
        // device id is part 3: /mnt/dfs/dev1/a.txt gives dev1. With fewer than four parts the id
        // is empty.
        val items = dfmPath.split(File.separator)
        if (items.size >= 4) {
            sb.append(items[3])
        }
        val deviceId = sb.toString()
        FmLog.d(TAG, "getDfmDeviceIdFromPath path $dfmPath, deviceId $deviceId")
        return deviceId
    }

    @JvmStatic
    fun getDfmRootPath(dfmPath: String): String {
        val sb = StringBuilder()
        val separator = File.separator
        val items = dfmPath.split(separator)
        if (items.size >= 4) {
            sb.append(separator)
            for (i in 1..3) {
                sb.append(items[i]).append(File.separator)
            }
        }
        val dfmRootPath = sb.toString()
        FmLog.d(TAG, "getDfmRootPath $dfmRootPath")
        return dfmRootPath
    }

    fun isSpecialStoragePath(path: String?): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }
        // Applies only while FeatureCompat.isMediaScan() is true. In that case any path under
        // StorageLocations.sdDirectory, ignoring case, is special.
        return FeatureCompat.isMediaScan() && path!!.startsWith(StorageLocations.sdDirectory, true)
    }

    // </editor-fold>

    // <editor-fold desc="BASIC REGION Basic(无context自身依赖)">
    /**
     * 获取文件名而不包括扩展名。
     * @param fileName 原始文件名
     * @return 文件名不带扩展名，如果原始文件名中不包含扩展名，则返回空字符串
     */
    fun getFileNameWithoutExtension(fileName: String): String {
        // The cut is at the first dot, so a.tar.gz gives a and .hidden gives an empty string.
        val index = fileName.indexOf(".")
        return if (index != -1) {
            fileName.substring(0, index)
        } else {
            ""
        }
    }


    /**
     * 获取分隔符前面的path,默认路径中"/"为分隔符
     * currentPath 需要分析的路径
     */
    fun getParentPath(currentPath: String): String {
        val separator = File.separator
        // The cut is at the last separator: "/a/b/c.zip" gives "/a/b", "a/b/c" gives "a/b".
        val index = currentPath.lastIndexOf(separator)
        // A separator at index 0 also yields an empty string, so /a gives the same result as a
        // bare name.
        if (index > -1) {
            return currentPath.substring(0, index)
        }
        return ""
    }

    /**
     * 获取文件大小文本，目录返回空字符串
     */
    fun getSizeText(fileItem: FileItem2?): String {
        // A null item also gives an empty string, the same as a directory.
        var result: String? = ""
        if (fileItem != null) {
            if (!fileItem.isDirectory) {
                result = CommonUtils.formatFileSize(fileItem.size)
            }
        }
        return result!!
    }

    /**
     * 格式化时长
     */
    fun formatDuration(durationInSeconds: Long): String {
        // Example: 3725 seconds splits into 1 hour, 2 minutes and 5 seconds and prints as 1:02:05.
        // 125 seconds is under an hour and prints as 02:05, with no hour field.
        val seconds: Long = durationInSeconds % 60
        val minutes: Long = durationInSeconds / 60 % 60
        val hours: Long = durationInSeconds / 3600
        return if (durationInSeconds >= 3600) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Each call builds a new GradientDrawable filled with the ripple background colour, so callers
     * can change one without affecting the others.
     */
    fun createRoundedBackground(cornerRadius: Float): Drawable {
        val shape = GradientDrawable()
        shape.cornerRadius = cornerRadius
        shape.setColor(MyApplication.appContext.getColor(ColorRes.color_text_ripple_bg_color))
        return shape
    }

    @JvmStatic
    fun isRelativePath(path: String): Boolean {
        // Matching is by substring anywhere in the path, so ../x, a/./b and a./b all count.
        return path.contains("../") || path.contains("./")
    }

    /**
     * 是否位于应用私有的files或cache目录下
     */
    @JvmStatic
    fun isAppPrivatePath(context: Context, path: String): Boolean {
        val filesPath = context.filesDir.absolutePath
        // Unlike the storage checks, these prefix tests are case-sensitive. The files directory is
        // tested before the cache directory.
        if (path.startsWith(filesPath)) {
            return true
        }
        val cachePath = context.cacheDir.absolutePath
        return path.startsWith(cachePath)
    }

    // </editor-fold>

    // <editor-fold desc="UTIL REGION Util">
    @JvmStatic
    fun getOworkSpaceResId(oworkSpaceType: Int): Int {
        // From OS 16 the type picks the string, and 3 shares owork_space_new with every unlisted
        // type. Older systems get owork_space whatever the type.
        return if (VersionUtils.isAtLeastOs16()) {
            when (oworkSpaceType) {
                1 -> { StringRes.owork_space_web_page }
                2 -> { StringRes.owork_space_web_page_files }
                3 -> { StringRes.owork_space_new }
                else -> { StringRes.owork_space_new }
            }
        } else {
            StringRes.owork_space
        }
    }

    // 返回 owork 文案
    @JvmStatic
    fun getOworkSpaceTitle(type: Int): String {
        val resId = getOworkSpaceResId(type)
        return MyApplication.appContext.getString(resId)
    }

    @JvmStatic
    fun isDeviceSupported(): Boolean {
        return FeatureCompat.isLargeScreenOs() && !CommonUtils.isRestricted()
    }

    /**
     * 耗时统计
     * @return 耗时，单位毫秒
     */
    @JvmStatic
    fun measureTime(block: () -> Unit): Long {
        // The result is wall-clock milliseconds. If block throws, the exception propagates and no
        // time is returned.
        val startTime = System.currentTimeMillis()
        block()
        val endTime = System.currentTimeMillis()
        return endTime - startTime
    }

    fun isSupportedFileType(type: Int, subType: Int): Boolean {
        // Types 1 to 3 accept every subtype but one. Type 4 rejects exactly the nine values
        // listed. Type 5 accepts exactly those nine plus 4, 8 and 16. Any other type gives false,
        // so subtype 512 is false for type 4 and true for type 5.
        when (type) {
            1 -> {
                return subType != 4
            }

            2 -> {
                return subType != 16
            }

            3 -> {
                return subType != 8
            }

            4 -> {
                when (subType) {
                    512,
                    32768,
                    1048576,
                    2097152,
                    4194304,
                    8388608,
                    16777216,
                    33554432,
                    33554433 -> {
                        return false
                    }

                    else -> {
                        return true
                    }
                }
            }

            5 -> {
                when (subType) {
                    4,
                    8,
                    16,
                    512,
                    32768,
                    1048576,
                    2097152,
                    4194304,
                    8388608,
                    16777216,
                    33554432,
                    33554433 -> {
                        return true
                    }

                    else -> {
                        return false
                    }
                }
            }

            else -> {
                return false
            }
        }
    }

    // </editor-fold>
}
