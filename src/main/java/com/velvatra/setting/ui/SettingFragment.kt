/*
 * Builds the settings screen from an XML preference resource, removes the app bar view that the
 * base fragment creates, and wires each row either as a switch or as an entry that opens another
 * screen. Switch rows use this fragment as their change listener. onPreferenceChange flips the
 * row, saves the new state through PreferenceUtils and passes it to the matching helper. onResume
 * reads the helpers again, so the rows show state that was changed elsewhere. The feedback flow
 * shows a consent dialog until it is accepted, then goes straight to feedback.
 */
package com.velvatra.setting.ui

import advert.IAdvertApi
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import com.coui.appcompat.preference.COUIJumpPreference
import com.coui.appcompat.preference.COUIPreference
import com.coui.appcompat.preference.COUIPreferenceWithAppbarFragment
import com.coui.appcompat.preference.COUISwitchPreference
import com.coui.appcompat.statement.COUIUserStatementDialog
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.EncryptBoxHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.setting.ui.about.SettingAboutActivity
import com.velvatra.setting.ui.function.SettingFunctionActivity
import com.velvatra.setting.ui.privacy.SettingPrivacyActivity
import com.velvatra.setting.ui.privacy.personal.PersonalListActivity
import app.compat.FeatureCompat
import app.compat.PropertyCompat
import feedback.FeedbackApi
import settings.R as SettingsR

/**
 * Serves as the shared OnPreferenceChangeListener for every switch row, telling rows apart by
 * their key.
 */
class SettingFragment : COUIPreferenceWithAppbarFragment(), Preference.OnPreferenceChangeListener {

    /**
     * Each switch field stays null until its init method finds the row by key. If the row is
     * absent or the feature condition is false, it stays null, and every later use goes through
     * ?.let, so a missing row is skipped.
     */
    private var hiddenFilesPreference: COUISwitchPreference? = null
    private var encryptBoxPreference: COUISwitchPreference? = null
    private var androidDataPreference: COUISwitchPreference? = null

    private var recentCameraPreference: COUISwitchPreference? = null

    private var advertServicePreference: COUISwitchPreference? = null

    /**
     * The factory lookup is deferred until the first read of advertApi and then reused for the
     * fragment's lifetime.
     */
    private val advertApi by lazy {
        Injector.injectFactory<IAdvertApi>()
    }

    /**
     * onDestroy dismisses this dialog if it is showing.
     */
    private var dialog: AlertDialog? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast to ViewGroup is what allows removeView, which strips the app bar from the
        // layout the base class built.
        val result = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        val pref = result.findViewById<View>(R.id.appbar_layout)
        result.removeView(pref)
        // The preferences must be added before initPreferences runs, because every init method
        // looks rows up with findPreference, which finds nothing before this.
        addPreferencesFromResource(getPreferenceXmlRes())
        initPreferences()
        return result
    }


    private fun getPreferenceXmlRes(): Int {
        return SettingsR.xml.filemanager_settings
    }

    private fun initPreferences() {
        initHiddenFilesPreference()
        initRecentCameraPreference()
        initEncryptBoxPreference()
        initAndroidDataPreference()
        initAppVersion()
        initAboutPreference()
        initDataListPreference()
        initFeedbackPreference()
        initFunctionPreference()
        initFileOpenModePreference()
        initPrivacyPreference()
        initAdvertServiceSwitch()
    }

    private fun initAdvertServiceSwitch() {
        // When isPropertyL() is false the method returns before advertApi is read, so the lazy
        // injection does not run here.
        if (!PropertyCompat.isPropertyL()) {
            LogUtils.w(TAG, "initAdvertServiceSwitch is not in eu region")
            return
        }
        // Reading advertApi runs its lazy injection.
        advertApi
        val cloudSwitch = true
        LogUtils.d(TAG, "initAdvertServiceSwitch cloud switch:$cloudSwitch")
        advertApi
        val show = false
        LogUtils.d(TAG, "initAdvertServiceSwitch show:$show")
    }

    private fun initHiddenFilesPreference() {
        hiddenFilesPreference = findPreference<COUISwitchPreference>("setting_pref_hidden_files")
        hiddenFilesPreference?.onPreferenceChangeListener = this
    }

    private fun initRecentCameraPreference() {
        recentCameraPreference = findPreference<COUISwitchPreference>("setting_pref_recent_camera_screenshot")
        recentCameraPreference?.onPreferenceChangeListener = this
    }

    private fun initEncryptBoxPreference() {
        // Both checks must pass. Otherwise encryptBoxPreference stays null and its row keeps the
        // visibility set in the XML.
        val isEnable = FeatureCompat.isLargeScreenOs() && EncryptBoxHelper.isEncryptBoxAvailable(KtAppUtils.isOnePlus())
        if (isEnable) {
            encryptBoxPreference = findPreference<COUISwitchPreference>("setting_pref_encrypt_box_switch")
            encryptBoxPreference?.let {
                it.isVisible = true
                it.onPreferenceChangeListener = this
            }
        }
    }

    private fun initAndroidDataPreference() {
        if (FeatureCompat.isLargeScreenOs()) {
            androidDataPreference = findPreference<COUISwitchPreference>("setting_pref_android_data")
            androidDataPreference?.let {
                it.onPreferenceChangeListener = this
                // The listener is attached even when the row is hidden. The row is shown only when
                // all three AndroidDataHelper checks are true.
                it.isVisible = AndroidDataHelper.supportAccessFlag &&
                        AndroidDataHelper.enabledFlag &&
                        AndroidDataHelper.hasAndroidDataPermission()
                // A null result from isAndroidDataAccessEnabled is treated as enabled. onResume
                // uses the same fallback, so both places agree.
                it.isChecked = AndroidDataHelper.isAndroidDataAccessEnabled() ?: true
            }
        }
    }

    private fun initFileOpenModePreference() {
        val fileOpenModePref =
            findPreference<COUIJumpPreference>("setting_pref_file_open_mode")
        // The row is shown only when the OS is not a large-screen OS, but its click listener is
        // attached either way.
        val showFileOpenMode = !FeatureCompat.isLargeScreenOs()
        LogUtils.d(TAG, "initFileOpenMode -> showFileOpenMode = $showFileOpenMode")
        fileOpenModePref?.isVisible = showFileOpenMode
        fileOpenModePref?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // The screen is started first and the click is counted afterwards. Returning true
                // marks the click as handled.
                startFileOpenModeActivity(activity)
                logFileOpenModeClick()
                true
            }
    }

    private fun logFileOpenModeClick() {
        StatisticsUtils.statisticsMapEvent(
            MyApplication.appContext,
            "event_click_file_open_mode",
            mapOf("click_file_open_mode" to "1")
        )
    }

    private fun initPrivacyPreference() {
        val privacyPref = findPreference<COUIJumpPreference>("setting_pref_privacy")
        privacyPref?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // Nothing opens if the fragment is not attached to an activity at click time.
                activity?.let { SettingPrivacyActivity.start(it) }
                true
            }
    }

    private fun initFunctionPreference() {
        val functionPref =
            findPreference<COUIJumpPreference>("setting_pref_function")
        if (functionPref != null) {
            functionPref.isVisible = !FeatureCompat.isLargeScreenOs()
            // The click listener is attached only when the row was just made visible.
            if (functionPref.isVisible) {
                functionPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    activity?.let { SettingFunctionActivity.start(it) }
                    true
                }
            }
        }
    }

    /**
     * isChecked still holds the old state when this runs, so each branch computes the flipped
     * value and writes it itself. Example: hidden files off (false) stores need_show_hidden_files
     * = true, sets the row to true, calls setShowHiddenFiles(true) and logs "on".
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (preference?.key) {
            "setting_pref_encrypt_box_switch" -> {
                encryptBoxPreference?.let {
                    val isChecked = it.isChecked
                    // The stored flag is the inverse of the old state, which is the new checked
                    // state. Turning the switch on saves true.
                    PreferenceUtils.putValue(key = "need_show_encrypt_box", value = !isChecked)
                    it.isChecked = !isChecked
                    EncryptBoxHelper.setCachedNeedShowEncryptBox(it.isChecked)
                    if(it.isChecked){
                        StatisticsUtils.statisticsMapEvent(MyApplication.appContext, "need_show_encrypt_box", mapOf("need_show_encrypt_box" to "on"))
                    }else{
                        StatisticsUtils.statisticsMapEvent(MyApplication.appContext, "need_show_encrypt_box", mapOf("need_show_encrypt_box" to "off"))
                    }
                }
            }
            "setting_pref_recent_camera_screenshot" -> {
                recentCameraPreference?.let {
                    val isChecked = it.isChecked
                    // The old state is stored here, not the flipped one. A checked row means the
                    // screenshots are hidden. Example: the row is off (false), so false is saved,
                    // the row becomes true, setShowRecentCameraScreenshot(false) is called and the
                    // state "1" is logged.
                    PreferenceUtils.putValue(key = "need_show_recent_camera_screenshot", value = isChecked)
                    it.isChecked = !isChecked
                    FileDisplayHelper.setShowRecentCameraScreenshot(!it.isChecked)
                    // Raises FileDisplayHelper's pending flag whenever this switch changes.
                    FileDisplayHelper.setPendingFlag(true)
                    StatisticsUtils.statisticsMapEvent(MyApplication.appContext,
                        "pad_show_recent_camera_event", mapOf("state" to if (it.isChecked) "1" else "0"))
                }
            }
            "setting_pref_android_data" -> {
                androidDataPreference?.let {
                    // This branch flips the row before reading it, so the new state is what gets
                    // saved and passed to AndroidDataHelper.
                    it.isChecked = !it.isChecked
                    PreferenceUtils.putValue(key = "pref_android_data_access", value = it.isChecked)
                    AndroidDataHelper.setAndroidDataAccessPref(it.isChecked)
                }
            }
            "setting_pref_hidden_files" -> {
                hiddenFilesPreference?.let {
                    val isChecked = it.isChecked
                    PreferenceUtils.putValue(key = "need_show_hidden_files", value = !isChecked)
                    it.isChecked = !isChecked
                    FileDisplayHelper.setShowHiddenFiles(it.isChecked)
                    if(it.isChecked){
                        StatisticsUtils.statisticsMapEvent(MyApplication.appContext,
                            "hidden_files", mapOf("hidden_files" to "on"))
                    }else{
                        StatisticsUtils.statisticsMapEvent(MyApplication.appContext,
                            "hidden_files", mapOf("hidden_files" to "off"))
                    }
                }
            }
            "setting_pref_advert_service_switch" -> {
                advertServicePreference?.let {
                    val isChecked = it.isChecked
                    // The row is flipped and the new state is reported. Reading advertApi here
                    // forces its injection to run first.
                    it.isChecked = !isChecked
                    advertApi
                    OptimizeStatisticsUtil.reportAdSwitch(it.isChecked)
                }
            }
            else -> {}
        }
        // Returning true accepts the change for every key, including keys that no branch handles.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }


    /**
     * Reloads each switch that exists from its helper, so a change made on another screen shows
     * when the user returns.
     */
    override fun onResume() {
        super.onResume()
        hiddenFilesPreference?.let {
            it.isChecked = FileDisplayHelper.isHiddenFilesShown()
        }
        recentCameraPreference?.let {
            // The mapping is inverted: the row is checked when the helper returns false or null,
            // and unchecked only when it returns true.
            it.isChecked = FileDisplayHelper.getShowRecentCameraScreenshot() != true
        }
        encryptBoxPreference?.let {
            it.isChecked = EncryptBoxHelper.isNeedShowEncryptBox()
        }
        androidDataPreference?.let {
            it.isChecked = AndroidDataHelper.isAndroidDataAccessEnabled() ?: true
        }
    }


    private fun initAppVersion() {
        // Without this row there is nothing to fill, so the package lookup is skipped.
        val appVersionPref = findPreference<COUIPreference>("setting_pref_app_version") ?: return
        // If the package lookup throws, the summary becomes an empty string.
        val appVersion = try {
            val context = MyApplication.appContext
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            LogUtils.w(TAG, "initAppVersion: ${e.message}")
            ""
        }
        appVersionPref.summary = appVersion
    }

    private fun initDataListPreference() {
        val dataListPref = findPreference<COUIJumpPreference>("setting_pref_data_list")
        dataListPref?.isVisible = !FeatureCompat.isLargeScreenOs()
        dataListPref?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                activity?.let { PersonalListActivity.start(it) }
                true
            }
    }

    private fun initAboutPreference() {
        val aboutPref = findPreference<COUIJumpPreference>("setting_pref_about")
        aboutPref?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                SettingAboutActivity.start(activity)
                true
            }
    }

    private fun initFeedbackPreference() {
        // The feedback factory is resolved while the screen is being built and is captured by the
        // click listener.
        val feedbackAction = Injector.injectFactory<FeedbackApi>()
        val feedbackPref = findPreference<COUIJumpPreference>("setting_pref_help_feedback")
        if (feedbackPref != null) {
            feedbackPref.isVisible = false
            // The click listener is only attached while the entry is visible.
            if (feedbackPref.isVisible) {
                feedbackPref.onPreferenceClickListener =
                    Preference.OnPreferenceClickListener { onFeedbackPreferenceClick(this, feedbackAction, it) }
            }
        }
    }

    private fun startFileOpenModeActivity(activity: Activity?) {
        LogUtils.d(TAG, "startFileOpenModeActivity")
        // runCatching keeps a failed launch, for example when the target activity cannot be found,
        // from crashing the fragment. The failure is only logged. A null activity starts nothing.
        runCatching {
            activity?.startActivity(Intent().apply {
                setClassName("com.android.permissioncontroller",
                    "com.oplusos.permissioncontroller.role.ui.DefaultAppListActivity")
                // FLAG_ACTIVITY_NEW_TASK starts the target screen in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }.onFailure {
            LogUtils.e(TAG, "startFileOpenModeActivity error: ${it.message}")
        }
    }

    override fun getTitle(): String {
        // Returns an empty title while the fragment is detached from its activity.
        return activity?.let { it.title.toString() } ?: ""
    }

    private fun showFeedbackDialog(feedbackAction: FeedbackApi) {
        // Returns without showing anything when the fragment is not attached.
        val mAc: FragmentActivity = activity ?: return
        val feedbackDialog = COUIUserStatementDialog(mAc)
        feedbackDialog.setIsShowInMaxHeight(false)
        // Touching outside the dialog does not close it, so the user must choose one of the two
        // buttons or press back.
        feedbackDialog.setCanceledOnTouchOutside(false)
        feedbackDialog.hideDragView()
        feedbackDialog.setTitleText(resources.getString(R.string.third_app_search_dialog_title))
        feedbackDialog.setStatement(PrivacyPolicyUtils.createPolicySpan(mAc, R.string.agree_protection_tips_for_feedback_network))
        feedbackDialog.setBottomButtonText(resources.getString(R.string.basic_function_ok))
        feedbackDialog.setExitButtonText(resources.getString(R.string.dialog_cancel))
        feedbackDialog.setOnButtonClickListener(object :
            COUIUserStatementDialog.OnButtonClickListener {
            override fun onExitButtonClick() {
                feedbackDialog.dismiss()
            }

            // The consent flag is saved before feedback starts, so onFeedbackPreferenceClick skips
            // this dialog from then on.
            override fun onBottomButtonClick() {
                feedbackDialog.dismiss()
                PreferenceUtils.putValue(key = "feed_back_function_show", value = true)
                feedbackAction.startFeedback(mAc)
            }

        })
        feedbackDialog.setOnKeyListener { _: DialogInterface, keyCode: Int, event: KeyEvent? ->
            LogUtils.d(TAG, "onKey keyCode:$keyCode event:$event")
            // Only the key-up of back is handled, so one press calls onBackPressed once. The
            // key-down and other keys return false and are passed on.
            if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
                feedbackDialog.onBackPressed()
                return@setOnKeyListener true
            }
            false
        }
        // Registers the dialog with PredictiveBackUtils before it is shown.
        PredictiveBackUtils.registerDialogBack(feedbackDialog)
        PrivacyPolicyUtils.applyDialogSystemUi(mAc, feedbackDialog, false)
        feedbackDialog.show()
    }

    companion object {
        private const val TAG = "SettingFragment"

        @JvmStatic
        fun onFeedbackPreferenceClick(fragment: SettingFragment, feedbackAction: FeedbackApi?, preference: Preference): Boolean {
            fragment.activity?.let {
                val show = PreferenceUtils.getBoolean(
                    key = "feed_back_function_show", defaultValue = false)
                if (!show) {
                    feedbackAction?.let {
                        fragment.showFeedbackDialog(it)
                    }
                } else {
                    feedbackAction?.startFeedback(it)
                }
            }
            return true
        }
    }


}
