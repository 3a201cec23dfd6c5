package com.velvatra.common.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Shared helpers: click debouncing, size and date texts, right-to-left marks, storage space and
 * device checks.
 */
object CommonUtils {
    private const val TAG = "CommonUtils"
    private const val CLICK_INTERVAL = 500L
    private const val LRM = "\u200e"
    private const val UNITS = "KMGTPE"

    private val lastClickTimes = HashMap<Int, Long>()
    private const val DEFAULT_CLICK_KEY = 0

    @Volatile
    private var flag = false

    /** True when the same key was clicked less than 500 ms ago; otherwise records this click. */
    @JvmStatic
    @Synchronized
    fun isRepeatClick(key: Int): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTimes[key]
        if (last != null && now - last in 0 until CLICK_INTERVAL) {
            return true
        }
        lastClickTimes[key] = now
        return false
    }

    @JvmStatic
    fun isQuickClick(key: Int): Boolean = isRepeatClick(key)

    @JvmStatic
    fun isQuickClick(): Boolean = isRepeatClick(DEFAULT_CLICK_KEY)

    @JvmStatic
    fun isFastClick(): Boolean = isRepeatClick(DEFAULT_CLICK_KEY)

    @JvmStatic
    fun isFastDoubleClick(): Boolean = isRepeatClick(DEFAULT_CLICK_KEY)

    @JvmStatic
    fun isModelChangeTooFast(): Boolean = isRepeatClick(-1)

    /** A flag a long job polls to learn that it should stop. */
    @JvmStatic
    fun getFlag(): Boolean = flag

    @JvmStatic
    fun setFlag(value: Boolean) {
        flag = value
    }

    /** Whether an upgrade package that the encrypted-package scan doesn't take is scanned again in full. */
    @JvmStatic
    fun isFallbackScanSupported(): Boolean = app.compat.PropertyCompat.isUpgradeCheckSupported()

    @JvmStatic
    fun isRtl(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun isTargetLanguage(language: String): Boolean = Locale.getDefault().language == language

    @JvmStatic
    fun isCurrentLanguage(language: String): Boolean = isTargetLanguage(language)

    /** Wraps text in left-to-right marks in a right-to-left locale so paths and sizes keep their order. */
    @JvmStatic
    fun applyBidiMark(text: String?, gravity: Int): String {
        val value = text.orEmpty()
        return if (isRtl()) LRM + value + LRM else value
    }

    @JvmStatic
    fun formatMessage(text: String?, gravity: Int): String = applyBidiMark(text, gravity)

    @JvmStatic
    fun formatRtlPath(path: String?): String = applyBidiMark(path, 0)

    /** "512 B", "1.5 KB", "2.0 MB", ... with 1024 steps. */
    @JvmStatic
    fun byteCountToDisplaySize(size: Long): String {
        if (size < 1024) {
            return "$size B"
        }
        var value = size.toDouble()
        var unit = -1
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %sB", value, UNITS[unit])
    }

    @JvmStatic
    fun formatFileSize(size: Long): String = byteCountToDisplaySize(size)

    @JvmStatic
    fun formatSize(size: Long): String = byteCountToDisplaySize(size)

    /** The size of a file as a row shows it; empty for a folder or a file that isn't there. */
    @JvmStatic
    fun getFileSizeText(file: java.io.File): String =
        if (file.isFile) formatFileSize(file.length()) else ""

    /**
     * The second line of an apk row: the package's name and version beside the file's size, e.g.
     * "Notes 2.1 | 3.5 MB".
     */
    @JvmStatic
    fun buildFileInfoText(context: Context?, apkName: String?, apkVersion: String?, file: java.io.File): String =
        formatSizeAndLabel(
            context,
            listOfNotNull(apkName?.takeIf { it.isNotEmpty() }, apkVersion?.takeIf { it.isNotEmpty() }).joinToString(" "),
            getFileSizeText(file)
        )

    /** Two texts of a list item's second line, such as size and date, joined. */
    @JvmStatic
    fun formatSizeAndLabel(context: Context?, first: String?, second: String?): String = when {
        first.isNullOrEmpty() -> second.orEmpty()
        second.isNullOrEmpty() -> first
        else -> applyBidiMark("$first | $second", 0)
    }

    @JvmStatic
    fun formatDateTimeShort(context: Context, time: Long): String =
        DateFormat.getDateFormat(context).format(Date(time))

    @JvmStatic
    fun formatDateTimeFull(context: Context, time: Long): String {
        val date = Date(time)
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date)
    }

    @JvmStatic
    fun formatDateAndTime(context: Context, time: Long): String = formatDateTimeFull(context, time)

    @JvmStatic
    fun formatDateTimeDefault(context: Context, time: Long): String = formatDateTimeFull(context, time)

    @JvmStatic
    fun getDateAndTimeFormat(context: Context, time: Long): String = formatDateTimeFull(context, time)

    @JvmStatic
    fun isDarkMode(context: Context?): Boolean = context != null &&
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Free bytes on the volume holding the path; 0 when it cannot be read. */
    @JvmStatic
    fun getAvailableSize(path: String?): Long = statFs(path)?.availableBytes ?: 0L

    @JvmStatic
    fun getStorageAvailableSize(path: String?): Long = getAvailableSize(path)

    /** Whether the volume holding the path has more free space than the 100 MB kept in reserve. */
    @JvmStatic
    fun storageAvailableSizeCanOperate(path: String?): Boolean = getAvailableSize(path) > 104857600L

    @JvmStatic
    fun getTotalSize(path: String?): Long = statFs(path)?.totalBytes ?: 0L

    private fun statFs(path: String?): StatFs? {
        if (path.isNullOrEmpty() || !File(path).exists()) return null
        return try {
            StatFs(path)
        } catch (e: IllegalArgumentException) {
            LogUtils.w(TAG, "statFs $path: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun isAppEnabled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun getUserId(): Int = Process.myUid() / 100000

    @JvmStatic
    fun isRealme(): Boolean = Build.BRAND.equals("realme", ignoreCase = true)

    @JvmStatic
    fun isOnePlus(): Boolean = Build.BRAND.equals("oneplus", ignoreCase = true)

    @JvmStatic
    fun isApiAtLeast24(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @JvmStatic
    fun isApiAtLeast27(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1

    @JvmStatic
    fun isApiAbove27(): Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1

    @JvmStatic
    fun getNavigationBarHeight(activity: Activity): Int {
        val res = activity.resources
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    /** True for a secondary user (not the device's owner), where device-wide features stay off. */
    @JvmStatic
    fun isRestricted(): Boolean = getUserId() != 0
}
