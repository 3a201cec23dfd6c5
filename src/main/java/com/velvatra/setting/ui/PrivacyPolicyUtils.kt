package com.velvatra.setting.ui

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import com.velvatra.common.ColorRes
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PermissionUtils
import app.compat.FeatureCompat
import app.helper.DisplayUtils
import com.coui.appcompat.clickablespan.COUIClickableSpan
import app.ui.theme.DarkModeUtils
import com.velvatra.setting.helper.SettingUiHelper
import java.util.Locale

internal object PrivacyPolicyUtils {
    @JvmStatic
    fun start(activity: Activity, pageType: Int) {
        startUserInformation(activity = activity, pageType = pageType)
    }

    @JvmStatic
    fun createPolicySpan(activity: Activity, resId: Int): SpannableStringBuilder {
        // The whole sentence is grey except the policy name, which is clickable.
        val target = activity.resources.getString(StringRes.personal_information_protection_policy)
        val text = String.format(
            Locale.getDefault(),
            activity.resources.getString(resId),
            target
        )

        return SpannableStringBuilder(text).apply {
            // Spans are applied only when the policy name is found after index 0: a name at the
            // very start or absent leaves the text with no link and no colour.
            val start = text.indexOf(target)
            if (start > 0) {
                val end = start + target.length

                // Create a clickable span for the policy text
                val clickableSpan = object : COUIClickableSpan(activity) {
                    override fun onClick(widget: View) {
                        activity?.let { currentActivity ->

                            if (FeatureCompat.isLargeScreenOs()) {
                                PermissionUtils.showPrivacyStatement(currentActivity)
                            } else {
                                // Page type 1 opens the user information page for the policy.
                                PrivacyPolicyUtils.start(currentActivity, 1)
                            }
                        }
                        // Remove focus from current view and clear button states
                        widget.apply {
                            clearFocus()
                            isPressed = false
                            isSelected = false
                        }
                    }
                }

                // Set the clickable span on the policy text portion
                setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                // Set the color for the non-clickable portion of the text
                setSpan(
                    ForegroundColorSpan(activity.getColor(ColorRes.text_color_black_alpha_60)),
                    0,
                    start,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
    }


    @JvmStatic
    fun applyDialogSystemUi(context: Context, dialog: Dialog, isLargeScreen: Boolean) {

        // Get current window and decor view
        val window = dialog.window

        window?.let { safeWindow ->
            val decorView = safeWindow.decorView

            // On large screens this replaces every existing flag, so the value read next includes
            // the fullscreen layout flag.
            if (isLargeScreen) {
                decorView?.let {
                    // Let the content lay out behind the status bar
                    it.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            }


            // Read after the large screen assignment so the light bar flags are added to or
            // removed from the current value.
            val oldSystemUiVisibility = decorView?.systemUiVisibility


            // Get the ROM version code
            val romVersion = DisplayUtils.getRomVersionCode()

            // Only for ROM version 6 or later, or version 0
            if (romVersion >= 6 || romVersion == 0) {
                // Let the window draw the system bar backgrounds
                safeWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                val isDarkMode = DarkModeUtils.isDarkMode(dialog.context)
                // Dark mode clears the light status and navigation bar flags, light mode sets the light status bar flag
                val newFlags: Int? = if (isDarkMode) {
                    // Example: 0x2410 becomes 0x0400 once the light status (0x2000) and light
                    // navigation (0x10) bits are cleared.
                    oldSystemUiVisibility?.and(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
                        ?.and(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
                } else {
                    // Light mode sets only the light status bar flag; the light navigation bar
                    // flag is left as it was.
                    oldSystemUiVisibility?.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                }
                // Apply the modified system UI flags
                newFlags?.let {
                    decorView?.systemUiVisibility = it
                }
            }
        }
    }

    @JvmStatic
    fun startUserInformation(activity: Activity, pageType: Int) {
        // Only a missing activity is caught and logged; any other exception reaches the caller.
        try {
            Intent("oplus.filemanager.action.personal.user.information").apply {
                // The package is set so the action resolves only to this app's own activity.
                setPackage(activity.packageName)
                putExtra("pageType", pageType)
            }.also {
                SettingUiHelper.startActivitySafely(activity, it)
            }
        } catch (e: ActivityNotFoundException) {
            FileManagerLog.debugWithTag("PrivacyPolicyUtils", "start: ${e.message}")
        }
    }
}
