/*
 * Builds the privacy settings screen from a preference XML and wires each entry to an action. The
 * jump entries start activities by intent action. The clear-data entry opens a withdrawal dialog
 * that resets stored consent flags and disables itself. The ad switch and the entries' visibility
 * depend on FeatureCompat, PropertyCompat and the personalized-service controller. onCreateView
 * must inflate the preferences before initPreferences runs, because every init step looks its
 * preference up by key.
 */
package com.velvatra.setting.ui.privacy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import app.compat.FeatureCompat
import app.compat.PropertyCompat
import app.helper.DisplayUtils
import setting.R
import app.ui.theme.DarkModeUtils
import com.coui.appcompat.preference.COUIJumpPreference
import com.coui.appcompat.preference.COUIPreference
import com.coui.appcompat.preference.COUIPreferenceCategory
import com.coui.appcompat.preference.COUIPreferenceWithAppbarFragment
import com.coui.appcompat.preference.COUISwitchPreference
import com.coui.appcompat.statement.COUIUserStatementDialog
import com.velvatra.common.ColorRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.StringRes
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.controller.PersonalizedServiceController
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import cloud.CloudDriveNotifier
import com.coui.appcompat.clickablespan.COUIClickableSpan
import thirdappsearch.ThirdAppSearchApi
import com.velvatra.setting.helper.SettingUiHelper
import filemanager.card.AdApi
import java.util.Locale

class SettingPrivacyFragment : COUIPreferenceWithAppbarFragment() {
    /**
     * Created on first access, which here is updateAdPrefVisibility during onCreateView.
     */
    private val serviceLazy = lazy { PersonalizedServiceController() }

    private val personalizedServiceController: PersonalizedServiceController
        get() = serviceLazy.value

    private fun getPreferenceXmlRes(): Int = R.xml.setting_privacy

    override fun getTitle(): String = activity?.title?.toString() ?: ""

    /**
     * Order matters at the end: initAdSwitch runs before updateAdPrefVisibility, so the visibility
     * pass can still hide ad_switch after it has been configured.
     */
    private fun initPreferences() {
        initPrivacyStatePref()
        initUserAgreementPref()
        initPersonalInfoPref()
        initClearDataPref()
        initAdSwitch()
        updateAdPrefVisibility()
    }

    private fun initPrivacyStatePref() {
        findPreference<COUIJumpPreference>("setting_pref_privacy_state")?.let { pref ->
            pref.setOnPreferenceClickListener { preference ->
                openPrivacyPage()
                // Returning true marks the click as handled, so the preference's default handling
                // does not also run.
                true
            }
        }
    }

    private fun initUserAgreementPref() {
        findPreference<COUIJumpPreference>("setting_pref_user_agreement")?.let { pref ->
            pref.setOnPreferenceClickListener { preference ->
                openUserAgreement()
                true
            }
        }
    }

    private fun initPersonalInfoPref() {
        findPreference<COUIJumpPreference>("setting_pref_personal_info")?.let { pref ->
            pref.setOnPreferenceClickListener { preference ->
                openPersonalInfo()
                true
            }
        }
    }

    /**
     * The entry is enabled only while PrivacyPolicyController reports some optional function. A
     * withdrawal in the dialog disables it through the callback.
     */
    private fun initClearDataPref() {
        val pref = findPreference<COUIPreference>("setting_pref_clear_data")

        // On a large-screen OS the entry is hidden but still set up below, so its enabled state
        // and listener exist if it is shown again.
        if (FeatureCompat.isLargeScreenOs()) {
            pref?.isVisible = false
        }
        val isSelected = PrivacyPolicyController.hasAnyOptionalFunction()
        pref?.isEnabled = isSelected
        if (!isSelected) {
            // A disabled entry gets the plain coui_preference layout. The dialog callback and
            // onExitButtonClick make the same swap, so the look matches however it became
            // disabled.
            pref?.layoutResource = R.layout.coui_preference
        }
        pref?.setOnPreferenceClickListener { preference ->
            if (!CommonUtils.isFastClick()) {
                // If the fragment is detached, no dialog is shown and the click is consumed.
                val activity = activity ?: return@setOnPreferenceClickListener true
                showPolicyDialog(activity) {
                    pref.isEnabled = false
                    pref.layoutResource = R.layout.coui_preference
                }
            }
            true
        }
    }

    private fun openPersonalInfo() {
        // The implicit action intent may resolve to no activity. The exception is caught and
        // logged, so the settings screen stays open.
        try {
            val personalInfoIntent: Intent =
                Intent("com.coloros.filemanager.action.personal.info")
            startActivity(personalInfoIntent)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                TAG_SETTING,
                "Failed to open privacy page: ${e.message}",
            )
        }
    }

    private fun openPrivacyPage() {
        val activity = activity ?: return
        // A large-screen OS shows the statement through PermissionUtils. Otherwise the user-info
        // activity starts with pageType 1.
        if (FeatureCompat.isLargeScreenOs()) {
            PermissionUtils.showPrivacyStatement(activity)
        } else {
            startUserInfoActivity(activity, 1)
        }
    }

    private fun openUserAgreement() {
        try {
            val userAgreementIntent = Intent("com.coloros.filemanager.action.user.agreement")
            startActivity(userAgreementIntent)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(
                TAG_SETTING,
                "Failed to open privacy page: ${e.message}",
            )
        }
    }

    /**
     * Builds and shows the withdrawal dialog. Only the exit (withdraw) button changes state and
     * runs the callback; the bottom button just closes the dialog.
     */
    private fun showPolicyDialog(activity: Activity, callback: (() -> Unit)?) {
        FileManagerLog.debugWithTag(TAG_SETTING, "createPolicyDialog")
        val policyDialog = object : COUIUserStatementDialog(activity) {}

        // Taps outside the dialog do not dismiss it, so only a button press or back closes it.
        policyDialog.setCanceledOnTouchOutside(false)
        policyDialog.hideDragView()
        policyDialog.setLogoDrawable(ContextCompat.getDrawable(activity, DrawableResIds.ic_launcher_filemanager))
        policyDialog.setTitleText(resources.getString(StringRes.withdraw_personal_information_protection_policy))
        setPolicyText(policyDialog, activity)
        policyDialog.setBottomButtonText(resources.getString(StringRes.dont_withdraw))
        policyDialog.setExitButtonText(resources.getString(StringRes.withdraw))
        policyDialog.setOnButtonClickListener(object : COUIUserStatementDialog.OnButtonClickListener {
            // Withdrawal clears show_statement, disables the clear-data entry, turns off third-app
            // search and the doc functions, resets the agreed and feedback flags, and then runs
            // the caller's callback.
            override fun onExitButtonClick() {
                policyDialog.dismiss()
                PreferenceUtils.putValue(key = "show_statement", value = false)
                findPreference<COUIPreference>("setting_pref_clear_data")?.let { clearDataPref ->
                    clearDataPref.isEnabled = false
                    clearDataPref.layoutResource = R.layout.coui_preference
                }
                disagreeThirdAppSearch()
                disagreeKdocAndTencentDoc()
                PrivacyPolicyController.setAgreedState(false)
                PrivacyPolicyController.setFeedbackFunctionShown(false)
                policyDialog.dismiss()
                callback?.invoke()
            }

            override fun onBottomButtonClick() {
                policyDialog.dismiss()
            }
        })
        // Back is handled only on ACTION_UP and sent to onBackPressed. The ACTION_DOWN event and
        // every other key return false and go on to default handling.
        policyDialog.setOnKeyListener { _, keyCode, event ->
            FileManagerLog.debugWithTag(TAG_SETTING, "onKey keyCode:$keyCode event:$event")
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                policyDialog.onBackPressed()
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }
        // Predictive back is registered and the system bars adjusted before show(), so both apply
        // when the dialog first appears.
        PredictiveBackUtils.registerDialogBack(policyDialog)
        adjustDialogSystemUi(activity, policyDialog, false)
        policyDialog.show()
    }

    /**
     * Sets the dialog's system-bar icon style to match the theme. This screen passes fullScreen =
     * false, so the layout-fullscreen step is skipped.
     */
    private fun adjustDialogSystemUi(context: Context, dialog: Dialog, fullScreen: Boolean) {

        dialog.window ?: return
        val window = dialog.window
        val decorView = window?.decorView
        if (fullScreen && decorView != null) {
            // This assignment replaces every existing visibility flag rather than adding one.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        var systemUiVisibility = decorView?.systemUiVisibility
        val romVersionCode = DisplayUtils.getRomVersionCode()
        // The bar adjustment runs only for a code of 6 or higher, or exactly 0. A code of 5, for
        // example, leaves the window untouched.
        if (romVersionCode >= 6 || romVersionCode == 0) {
            // 兼容白色虚拟导航栏
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // 兼容白色状态栏
            // 6.0以后需要根据主题设置 Icon 颜色
            systemUiVisibility = if (DarkModeUtils.isDarkMode(dialog.context)) {
                // In dark mode both light-bar bits are cleared, so the status and navigation icons
                // are drawn light. Otherwise only the light-status bit is set and the navigation
                // bits keep their value.
                systemUiVisibility?.and(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
                    ?.and(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
            } else {
                systemUiVisibility?.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
            systemUiVisibility?.let {
                decorView?.systemUiVisibility = it
            }
        }
    }

    /**
     * setPackage limits resolution to this app's own package. Start failures are caught and logged
     * only at debug level.
     */
    private fun startUserInfoActivity(activity: FragmentActivity, pageType: Int) {
        try {
            val intent = Intent("oplus.filemanager.action.personal.user.information")
            intent.setPackage(activity.packageName)
            intent.putExtra("pageType", pageType)
            SettingUiHelper.startActivitySafely(activity, intent)
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG_SETTING, "start: ${e.message}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The default app bar is removed from the inflated view before the preferences are added.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        (view as ViewGroup).removeView(view.findViewById(ViewIdResIds.appbar_layout))
        // Must run before initPreferences, or every findPreference lookup would return null and no
        // listener would be set.
        addPreferencesFromResource(getPreferenceXmlRes())
        initPreferences()
        return view
    }

    private fun setPolicyText(statementDialog: COUIUserStatementDialog, activity: Activity) {
        val resources = activity.resources
        val title = resources.getString(com.velvatra.common.StringRes.personal_information_protection_policy)
        // The policy title is inserted into the localized template with the default locale, so the
        // title can then be found in the message.
        val msg = String.format(
            Locale.getDefault(),
            resources.getString(com.velvatra.common.StringRes.withdraw_protection_policy_content_no_exit_1),
            title,
        )
        val builder = SpannableStringBuilder(msg)
        // Spans are added only when the title starts after position 0. If the title begins the
        // message or is absent (-1), the statement is set without styling. For example, with the
        // title at index 23, characters 23 up to 23 plus the title length become clickable and
        // characters 0 to 22 turn grey.
        val index = msg.indexOf(title)
        if (index > 0) {
            builder.setSpan(
                object : COUIClickableSpan(activity) {
                    // Opens the same privacy page as the privacy-state entry, then clears focus,
                    // pressed and selected so the link does not stay highlighted.
                    override fun onClick(widget: View) {
                        openPrivacyPage()
                        widget.clearFocus()
                        widget.setPressed(false)
                        widget.setSelected(false)
                    }
                },
                index,
                index + title.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
            )

            builder.setSpan(
                ForegroundColorSpan(activity.getColor(ColorRes.text_color_black_alpha_60)),
                0,
                index,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
            )
        }
        statementDialog.setStatement(builder)
    }

    /**
     * Turns off both stored third-app search flags, then passes the injected ThirdAppSearchApi to
     * CloudDriveNotifier.
     */
    private fun disagreeThirdAppSearch() {
        PreferenceUtils.putValue(
            key = "third_app_search_introduce_dialog_show",
            value = false,
        )
        PreferenceUtils.putValue(key = "third_app_search_function_show", value = false)
        val thirdAppSearchService = Injector.injectFactory<ThirdAppSearchApi>()
        CloudDriveNotifier.onInjected(thirdAppSearchService)
    }

    /**
     * Only stored flags change here; no service is notified.
     */
    private fun disagreeKdocAndTencentDoc() {
        FileManagerLog.info(TAG_SETTING, "dissagreeKdocAndTencentDoc ")
        PreferenceUtils.putValue(
            key = "tencent_docs_function_show",
            value = false,
        )
        PreferenceUtils.putValue(
            key = "k_docs_function_show",
            value = false,
        )
    }

    /**
     * 初始化广告偏好设置
     *
     *
     * 根据区域判断是否显示广告开关选项
     */
    private fun initAdSwitch() {
        // When isPropertyL() is true nothing below runs. No AdApi is injected, and the
        // ad category is left as declared.
        if (PropertyCompat.isPropertyL()) {
            FileManagerLog.warnWithTag(
                TAG_SETTING,
                "initAdSwitch in eu region",
            )
            return
        }
        // The AdApi is injected and passed to CloudDriveNotifier whether or not an activity is
        // attached.
        val adCategory = findPreference<COUIPreferenceCategory>("category_ad")
        val adSwitchListener = Injector.injectFactory<AdApi>()
        CloudDriveNotifier.onInjected(adSwitchListener)
        // With an attached activity, the whole ad category is removed from the screen. The switch
        // setup below runs only when getActivity() returns null at this check.
        if (getActivity() != null) {
            adCategory?.let { preferenceScreen.removePreference(it) }
        } else {
            val adSwitch = findPreference<COUISwitchPreference>("ad_switch")
            if (adSwitch != null) {
                getActivity()?.let {
                    adSwitch.setBarCheckedColor(
                        ContextCompat.getColor(it, com.velvatra.common.ColorRes.switch_color_green_99),
                    )
                    adSwitch.isVisible = false
                    adSwitch.isPersistent = false
                }
                // The click listener is set even when the colour and visibility block above did
                // not run.
                adSwitch.setOnPreferenceClickListener { onAdSwitchPreferenceClick(adSwitch, adSwitchListener, it) }
            }
        }
    }

    private fun updateAdPrefVisibility() {
        FileManagerLog.debugWithTag(
            TAG_SETTING,
            "expRom：${FeatureCompat.isLargeScreenOs()}, eu：${PropertyCompat.isPropertyL()}",
        )
        // The user agreement, personal info and ad switch are hidden unless the OS is
        // large-screen, the region check reports ads allowed, and canShowAds passes. A false
        // result on any one of the three checks hides all of them.
        if (!FeatureCompat.isLargeScreenOs() ||
            personalizedServiceController.isRegionNoAdCloud() ||
            !personalizedServiceController.canShowAds(context as Activity)
        ) {
            findPreference<COUIJumpPreference>("setting_pref_user_agreement")?.isVisible = false
            findPreference<COUIJumpPreference>("setting_pref_personal_info")?.isVisible = false
            findPreference<COUISwitchPreference>("ad_switch")?.isVisible = false
        }
        // 用户信息不展示欧盟场景
        if (PropertyCompat.isPropertyL()) {
            findPreference<COUIJumpPreference>("setting_pref_personal_info")?.isVisible = false
        }
    }

    companion object {
        private const val TAG_SETTING = "SettingPrivacyFragment"

        /**
         * Forwards the switch's current checked state to the AdApi listener, or does nothing when
         * it is null. It always returns true, so the click counts as handled.
         */
        @JvmStatic
        fun onAdSwitchPreferenceClick(
            adSwitchPreference: COUISwitchPreference,
            listener: AdApi?,
            preference: Preference,
        ): Boolean {
            FileManagerLog.debugWithTag(TAG_SETTING, "ad switch is ${adSwitchPreference.isChecked}")
            listener?.onAdSwitchChanged(adSwitchPreference.isChecked)
            return true
        }
    }
}
