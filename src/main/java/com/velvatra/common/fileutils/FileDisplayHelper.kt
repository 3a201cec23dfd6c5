/*
 * Decides how dot-prefixed entries are shown: whether they are listed and at what alpha. Two
 * display preferences are read once from PreferenceUtils and cached in nullable fields. Passing
 * null to a setter clears that cache, so the next getter reads the preference again. A separate
 * one-shot flag is set through setPendingFlag and consumed by isFilterHiddenPending.
 */
package com.velvatra.common.fileutils

import android.view.View
import com.velvatra.common.utils.PreferenceUtils

object FileDisplayHelper {

    fun getAlphaForName(fileName: String?, isDisabled: Boolean): Float {
        return resolveAlpha(isHiddenName(fileName), isDisabled)
    }

    fun getViewAlpha(view: View?, isDisabled: Boolean): Float {
        // Any view that is not at full opacity is treated as hidden.
        return resolveAlpha(view?.alpha != 1.0f, isDisabled)
    }

    fun shouldShow(pathOrName: String): Boolean {
        return isHiddenFilesShown() || !isHiddenPath(pathOrName)
    }

    @JvmStatic
    val isFilterHiddenPending: Boolean
        get() {
            // Reading the flag clears it, so only the first read after it is set returns true.
            if (pendingFlag) {
                pendingFlag = false
                return true
            }
            return false
        }

    @JvmStatic
    fun setPendingFlag(pending: Boolean) {
        pendingFlag = pending
    }

    fun isHiddenFilesShown(): Boolean {
        return getShowHiddenFiles()!!
    }

    private var sShowHiddenFiles: Boolean? = null

    @JvmStatic
    fun getShowHiddenFiles(): Boolean? {
        if (sShowHiddenFiles == null) {
            sShowHiddenFiles =
                PreferenceUtils.getBoolean(key = "need_show_hidden_files")
        }
        return sShowHiddenFiles
    }

    @JvmStatic
    fun setShowHiddenFiles(show: Boolean?) {
        sShowHiddenFiles = show
    }

    private var sShowRecentCameraScreenshot: Boolean? = null

    @JvmStatic
    fun getShowRecentCameraScreenshot(): Boolean? {
        if (sShowRecentCameraScreenshot == null) {
            sShowRecentCameraScreenshot = PreferenceUtils.getBoolean(
                key = "need_show_recent_camera_screenshot"
            )
        }
        return sShowRecentCameraScreenshot
    }

    @JvmStatic
    fun setShowRecentCameraScreenshot(show: Boolean?) {
        sShowRecentCameraScreenshot = show
    }

    val CAMERA_SCREENSHOT_DIRS: Array<String> = arrayOf(
        "DCIM/Camera/", "Pictures/Screenshots/", "DCIM/Screenshots/"
    )

    private var pendingFlag = false

    fun isHiddenName(name: String?): Boolean {
        return name != null && name.startsWith(".")
    }

    fun isHiddenPath(absolutePath: String?): Boolean {
        // Example: "/sdcard/.thumbs/a.jpg" contains "/." and so counts as hidden, even though its
        // own name does not start with a dot.
        return isHiddenName(absolutePath) || (absolutePath != null && absolutePath.contains(
            "/."
        ) == true)
    }

    // Hidden entries are drawn semi-transparent
    fun resolveAlpha(isHidden: Boolean, alpha: Boolean): Float {
        // The second argument is the disabled state. Hidden and disabled gives 0.5, hidden and
        // enabled gives 0.3, and anything not hidden gives 1.0.
        return if (isHidden) (if (alpha) 0.5f else 0.3f) else 1.0f
    }
}
