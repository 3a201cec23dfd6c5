/*
 * Builds a settings screen of feature switches and keeps each switch in step with a stored
 * preference, runtime feature checks and usage statistics. onCreateView removes the app bar,
 * inflates the preference XML, reads the animate flag and calls bindPreferences, which finds each
 * switch, sets its visibility, registers the fragment as its change listener and seeds its checked
 * state from PreferenceUtils. Every user toggle goes through onPreferenceChange by key: some
 * switches flip at once, some turn off only after a confirm dialog, and some turn on only after a
 * statement dialog is accepted. The `dialog` field blocks repeat prompts, and `consumer` stays
 * registered with AppSwitchApi from view creation until onDestroyView. onResume re-checks the
 * visibility that can change while the screen is hidden.
 */
package com.velvatra.setting.ui.function

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import appswitch.AppSwitchApi
import cloudconfig.CloudConfigApi
import clouddocs.CloudDocsApi
import com.coui.appcompat.preference.COUIPreferenceWithAppbarFragment
import com.coui.appcompat.preference.COUISwitchPreference
import com.coui.appcompat.statement.COUIUserStatementDialog
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.fileutils.FileAccessHelper
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.EncryptBoxHelper
import com.velvatra.common.utils.FileManagerAppUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.setting.ui.PrivacyPolicyUtils
import app.compat.FeatureCompat
import bus.AppEventBus
import dialog.AlertDialogBuilder
import res.StyleRes
import search.GlobalSearchController
import java.util.function.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cloud.CloudDriveNotifier
import storage2.StoragePaths
import thirdappsearch.ThirdAppSearchApi

/**
 * Each switch field is null until bindPreferences runs, and stays null if the XML has no
 * preference with that key, so every use goes through a null-safe call.
 */
class SettingFunctionFragment : COUIPreferenceWithAppbarFragment(), Preference.OnPreferenceChangeListener {
    /**
     * Holds only the close-confirmation dialog from showCloseNotice; while it is showing, the
     * cloud and cleanup switches refuse changes. Statement dialogs are kept in locals, not here.
     */
    private var dialog: AlertDialog? = null
    /**
     * Copied from the KEY_IS_ANIM argument and passed to setShouldAnimate each time the
     * third-app-search switch is refreshed.
     */
    private var isAnim = false
    /**
     * Non-null means a callback has been handed to AppSwitchApi; registerConsumer checks it so
     * only one callback is created per view.
     */
    private var consumer: Consumer<Boolean>? = null
    private var cloudPref: COUISwitchPreference? = null
    private var cleanupPref: COUISwitchPreference? = null
    private var oworkPref: COUISwitchPreference? = null
    private var tencentDocsPref: COUISwitchPreference? = null
    private var privateSafePref: COUISwitchPreference? = null
    private var kdocsPref: COUISwitchPreference? = null
    private var thirdAppSearchPref: ThirdAppSearchSwitchPreference? = null
    private var androidDataPref: COUISwitchPreference? = null

    companion object {
        private const val TAG = "SettingFunctionFragment"
        /**
         * These names are both the PreferenceUtils storage keys for the switch states and the keys
         * passed to switchCloudDocsSwitch.
         */
        private const val EVENT_CLOUD_FUNCTION_SHOW = "cloud_function_show"
        private const val EVENT_CLEANUP_FUNCTION_SHOW = "cleanup_function_show"
        private const val EVENT_TENCENT_DOCS_FUNCTION_SHOW = "tencent_docs_function_show"
        private const val EVENT_K_DOCS_FUNCTION_SHOW = "k_docs_function_show"
        private const val KEY_IS_ANIM = "is_anim"
    }

    private fun getLayoutId(): Int = com.velvatra.setting.R.xml.setting_function

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast assumes the parent builds a ViewGroup root, since the app bar is removed from
        // that root.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        (rootView as ViewGroup).let { viewGroup ->
            val appBarLayout: View? = viewGroup.findViewById(R.id.appbar_layout)
            viewGroup.removeView(appBarLayout)
        }
        // The preferences must be inflated before bindPreferences, because findPreference only
        // sees preferences already added.
        addPreferencesFromResource(getLayoutId())
        // Missing arguments or a missing key both give false.
        isAnim = arguments?.getBoolean(KEY_IS_ANIM, false) ?: false
        bindPreferences()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses any open close notice and unregisters the AppSwitchApi callback, so nothing
        // calls back into preferences of a destroyed view.
        dismissDialogSafely(dialog)
        releaseConsumer()
    }

    /**
     * Mirrors the host activity's title, or an empty string when the fragment is detached.
     */
    override fun getTitle(): String {
        return activity?.let {
            return@let it.title.toString()
        } ?: ""
    }

    override fun onResume() {
        super.onResume()
        // The cloud-support query runs on the IO dispatcher and its result is applied on Main;
        // lifecycleScope cancels it if the fragment is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            val isCloudSupported = InjectorUtils.injectFactory<CloudConfigApi>()?.isCloudSupported() ?: false
            withContext(Dispatchers.Main) {
                cloudPref?.isVisible = isCloudSupported
            }
        }
        cleanupPref?.isVisible = KtAppUtils.isOnePlus()
        val isVisibleOWork = isOWorkVisible()
        FileManagerLog.debugWithTag(TAG, "onResume -> isVisibleOWork = $isVisibleOWork")
        oworkPref?.isVisible = isVisibleOWork
        // Re-reads the encrypt box state on every resume, so the switch follows EncryptBoxHelper
        // rather than the last shown value.
        privateSafePref?.setChecked(EncryptBoxHelper.shouldShowEncryptBox())
    }

    /**
     * Returning false rejects the framework's change and leaves the switch as it was; returning
     * true accepts it. Keys not listed fall through to true.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when(preference?.key) {
            "setting_pref_cloud" -> {
                // A second tap while the close notice is open is rejected, so only one notice can
                // be shown.
                if (dialog != null && dialog?.isShowing == true) {
                    return false
                } else if (cloudPref != null) {
                    // Turning off needs confirmation: false is returned so the switch stays on
                    // until the dialog's close button unchecks it. Turning on is immediate: true
                    // is stored and reported as "on".
                    if (cloudPref?.isChecked == true) {
                        val message = getString(R.string.settings_close_cloud_notice)
                        // Index 0 makes showCloseNotice act on the cloud switch.
                        showCloseNotice(message, 0)
                        return false
                    } else {
                        PreferenceUtils.putValue(
                            key = EVENT_CLOUD_FUNCTION_SHOW,
                            value = true
                        )
                        cloudPref?.setChecked(true)
                        reportSwitch("cloud_show", "on")
                    }
                }
            }

            "setting_pref_tencent_docs" -> {
                // The index 3 tells showCloudDocsDialog which switch to turn on after agreement; a
                // missing preference accepts the change.
                return tencentDocsPref?.switchCloudDocsSwitch(
                    EVENT_TENCENT_DOCS_FUNCTION_SHOW,
                    "tencent_docs_show",
                    3
                ) ?: true
            }

            "setting_pref_kdocs" -> {
                return kdocsPref?.switchCloudDocsSwitch(
                    EVENT_K_DOCS_FUNCTION_SHOW,
                    "king_docs_show",
                    4
                ) ?: true
            }

            "setting_pref_cleanup" -> {
                if (dialog != null && dialog?.isShowing == true) {
                    return false
                } else if (cleanupPref != null) {
                    if (cleanupPref?.isChecked == true) {
                        val message = getString(R.string.settings_close_cleanup_notice)
                        // Any non-zero index makes showCloseNotice act on the cleanup switch.
                        showCloseNotice(message, 1)
                        return false
                    } else {
                        PreferenceUtils.putValue(
                            key = EVENT_CLEANUP_FUNCTION_SHOW,
                            value = true
                        )
                        cleanupPref?.setChecked(true)
                        reportSwitch("cleanup_show", "on")
                    }
                }
            }

            "setting_pref_owork" -> {
                // Flips with no confirmation: a checked switch stores false and becomes unchecked,
                // and the reverse.
                if (oworkPref != null) {
                    val isChecked = oworkPref!!.isChecked
                    PreferenceUtils.putValue(key = "owork_function_show", value = !isChecked)
                    oworkPref!!.setChecked(!isChecked)
                }
            }
            "setting_pref_third_app_search" -> {
                thirdAppSearchPref?.let {
                    // This flag stays false until the user accepts the introduction dialog, which
                    // then sets it.
                    val introduceDialogShow = PreferenceUtils.getBoolean(
                        key = "third_app_search_introduce_dialog_show",
                        defaultValue = false
                    )
                    if (!introduceDialogShow) {
                        // The fast-click guard keeps double taps from opening two dialogs; in both
                        // cases false keeps the switch off until the dialog's confirm button turns
                        // it on.
                        if (!CommonUtils.isFastClick()) {
                            createThirdAppSearchDialog(it)
                        }
                        return false
                    }
                    // After the introduction, the toggle stores the new state, notifies listeners,
                    // updates global search and then flips the switch.
                    val isChecked = it.isChecked
                    PreferenceUtils.putValue(
                        key = "third_app_search_function_show", value = !isChecked
                    )
                    CloudDriveNotifier.notifyChange(InjectorUtils.injectFactory<ThirdAppSearchApi>())
                    InjectorUtils.injectFactory<GlobalSearchController>()?.setSearchEnabled(!isChecked)
                    it.setChecked(!isChecked)
                    // Read after the flip, so a switch that was off gives 1 here.
                    val isTurnOn = if (it.isChecked) 1 else 0
                    StatisticsUtils.statisticsCategorySearchSuccess(it.context, isTurnOn)
                }
            }

            "setting_pref_android_data" -> {
                androidDataPref?.let {
                    // Flips first and then stores and forwards the new value, so the preference
                    // store and AndroidDataHelper both get the post-toggle state.
                    it.isChecked = !it.isChecked
                    PreferenceUtils.putValue(key = "pref_android_data_access", value = it.isChecked)
                    AndroidDataHelper.setAndroidDataAccessPref(it.isChecked)
                }
            }

            "setting_pref_private_safe" -> {
                toggleEncryptBox()
            }
        }
        return true
    }

    fun isOWorkVisible(): Boolean {
        // All three checks must pass; if the package is not installed, the storage and enabled
        // checks are skipped by short-circuiting.
        val isAppInstalled = FileManagerAppUtils.isPackageInstalled(MyApplication.getAppContext(), "com.oplus.owork")
        return isAppInstalled && FileAccessHelper.canAccess(StoragePaths.downloadRoot) && CommonUtils.isAppEnabled(MyApplication.getAppContext(), "com.oplus.owork")
    }

    fun isVisibleThirdAppSearch(): Boolean {
        // Large-screen builds always hide the entry; a missing AppSwitchApi or a null result also
        // gives false.
        if (FeatureCompat.isLargeScreenOs()) return false
        val value = InjectorUtils.injectFactory<AppSwitchApi>()?.isFeatureOn()
        FileManagerLog.info(TAG, "isVisibleThirdAppSearch config featureOn $value")
        return value ?: false
    }

    private fun bindPreferences() {
        cloudPref = findPreference("setting_pref_cloud") as COUISwitchPreference?
        refreshCloudPreference()
        cleanupPref = findPreference("setting_pref_cleanup") as COUISwitchPreference?
        refreshCleanupPreference()
        oworkPref = findPreference("setting_pref_owork") as COUISwitchPreference?
        oworkPref?.summary = StorageUtils.getOworkSpaceTitle(3)
        privateSafePref = findPreference("setting_pref_private_safe") as COUISwitchPreference?
        bindPrivateSafe()
        tencentDocsPref = findPreference("setting_pref_tencent_docs") as COUISwitchPreference?
        refreshTencentDocsPreference()
        kdocsPref = findPreference("setting_pref_kdocs") as COUISwitchPreference?
        refreshKDocsPreference()
        refreshOWorkPreference()
        thirdAppSearchPref = findPreference("setting_pref_third_app_search") as ThirdAppSearchSwitchPreference?
        refreshThirdAppSearchPreference()
        androidDataPref = findPreference("setting_pref_android_data") as COUISwitchPreference?
        refreshAndroidDataPreference()
    }

    private fun bindPrivateSafe() {
        privateSafePref?.apply {
            // Visibility comes from EncryptBoxHelper, given whether KtAppUtils.isOnePlus() is
            // true; the checked state comes from shouldShowEncryptBox, as in onResume.
            isVisible = EncryptBoxHelper.isEncryptBoxAvailable(KtAppUtils.isOnePlus())
            onPreferenceChangeListener = this@SettingFunctionFragment
            setChecked(EncryptBoxHelper.shouldShowEncryptBox())
        }
    }

    fun toggleEncryptBox() {
        privateSafePref?.apply {
            // The stored value and the switch are flipped together; the cache and the report then
            // read the flipped isChecked. Example: checked true stores false, unchecks, caches
            // false and reports "off".
            val checked = isChecked
            PreferenceUtils.putValue(key = "need_show_encrypt_box", value = !checked)
            setChecked(!checked)
            EncryptBoxHelper.setCachedNeedShowEncryptBox(isChecked)
            reportSwitchState("need_show_encrypt_box", isChecked)
        }
    }

    fun refreshCloudPreference() {
        cloudPref?.let { pref ->
            lifecycleScope.launch(Dispatchers.IO) {
                val isCloudSupported = InjectorUtils.injectFactory<CloudConfigApi>()?.isCloudSupported() ?: false
                withContext(Dispatchers.Main) {
                    pref.isVisible = isCloudSupported
                }
            }
            pref.onPreferenceChangeListener = this
            // Defaults to true when nothing has been stored yet.
            pref.setChecked(PreferenceUtils.getBoolean(key = EVENT_CLOUD_FUNCTION_SHOW, defaultValue = true))
            // Outside large-screen builds, the read value is written back so the key exists even
            // on first run; for example, an empty store reads true and then stores true.
            if (!FeatureCompat.isLargeScreenOs()) {
                PreferenceUtils.putValue(
                    key = EVENT_CLOUD_FUNCTION_SHOW,
                    value = pref.isChecked
                )
            }
        }
    }

    fun refreshCleanupPreference() {
        cleanupPref?.let { pref ->
            pref.isVisible = KtAppUtils.isOnePlus()
            pref.onPreferenceChangeListener = this
            pref.setChecked(PreferenceUtils.getBoolean(key = EVENT_CLEANUP_FUNCTION_SHOW, defaultValue = true))
            if (!FeatureCompat.isLargeScreenOs()) {
                PreferenceUtils.putValue(
                    key = EVENT_CLEANUP_FUNCTION_SHOW,
                    value = pref.isChecked
                )
            }
        }
    }

    fun refreshOWorkPreference() {
        oworkPref?.let { pref ->
            val isVisibleOWork = isOWorkVisible()
            FileManagerLog.debugWithTag(TAG, "refreshOWorkPreference -> visible = $isVisibleOWork")
            pref.isVisible = isVisibleOWork
            pref.onPreferenceChangeListener = this
            // Defaults to true and is written back on every refresh, with no large-screen check,
            // unlike the cloud and cleanup switches.
            pref.setChecked(PreferenceUtils.getBoolean(key = "owork_function_show", defaultValue = true))
            PreferenceUtils.putValue(key = "owork_function_show", value = pref.isChecked)
        }
    }

    fun refreshTencentDocsPreference() {
        tencentDocsPref?.let { pref ->
            pref.isVisible =
                InjectorUtils.injectFactory<CloudDocsApi>() != null && PreferenceUtils.getBoolean("file_cloud_docs", "support_tencent_docs", true)
            pref.onPreferenceChangeListener = this
            // Shown as checked only when the additional functions are agreed and the stored switch
            // is on, so without agreement it shows off while its stored value is left unchanged.
            pref.setChecked(PrivacyPolicyController.hasAgreedAdditionalFunctions() && PreferenceUtils.getBoolean(
                key = EVENT_TENCENT_DOCS_FUNCTION_SHOW, defaultValue = true))
        }
    }

    fun refreshKDocsPreference() {
        kdocsPref?.let { pref ->
            pref.isVisible =
                InjectorUtils.injectFactory<CloudDocsApi>() != null && PreferenceUtils.getBoolean("file_cloud_docs", "support_k_docs", false)
            pref.onPreferenceChangeListener = this
            // Unlike the entry above, the stored switch defaults to false, so it starts off until
            // the user turns it on.
            pref.setChecked(PrivacyPolicyController.hasAgreedAdditionalFunctions() && PreferenceUtils.getBoolean(
                key = EVENT_K_DOCS_FUNCTION_SHOW, defaultValue = false))
        }
    }

    fun refreshThirdAppSearchPreference() {
        // The observer is bound to viewLifecycleOwner, so it is removed with the view; if
        // getLiveData returns null, nothing is observed. Each emitted value is cast to Boolean and
        // sets visibility.
        AppEventBus.getInstance().getLiveData(
            "third_app_search_is_feature_on",
            "observer_third_app_feature_app_switch"
        )?.observe(viewLifecycleOwner) {
            FileManagerLog.debugWithTag(TAG, "eventChange EVENT_THIRD_APP_SEARCH_IS_OPEN")
            thirdAppSearchPref?.isVisible = it as Boolean
        }

        // The callback is registered before the initial state is applied; on large-screen builds
        // this does nothing.
        registerConsumer()
        thirdAppSearchPref?.let {
            val isVisible = isVisibleThirdAppSearch()
            FileManagerLog.debugWithTag(TAG, "refreshThirdAppSearchPreference -> visible = $isVisible isAnim:${isAnim}")
            // The animate flag is set before visibility changes so that the change uses it.
            it.setShouldAnimate(isAnim)
            it.isVisible = isVisible
            it.onPreferenceChangeListener = this
            // Defaults to false, so the switch starts off until the introduction dialog or a later
            // toggle stores true.
            it.setChecked(
                PreferenceUtils.getBoolean(
                    key = "third_app_search_function_show",
                    defaultValue = false
                )
            )
        }
    }

    fun refreshAndroidDataPreference() {
        androidDataPref?.let { pref ->
            pref.isVisible =
                AndroidDataHelper.supportAccessFlag && AndroidDataHelper.checkAndroidDataSupport() && AndroidDataHelper.initializedFlag
            pref.onPreferenceChangeListener = this
            // A null answer from AndroidDataHelper is shown as checked.
            pref.isChecked = AndroidDataHelper.isAndroidDataAccessEnabled() ?: true
        }
    }

    fun registerConsumer() {
        // On large-screen builds nothing is registered, which matches isVisibleThirdAppSearch
        // always hiding the entry there.
        if (FeatureCompat.isLargeScreenOs()) return
        if (consumer == null) {
            // The callback ignores its Boolean argument and recomputes visibility itself, applying
            // the same state as refreshThirdAppSearchPreference.
            consumer = Consumer {
                thirdAppSearchPref?.let {
                    val isVisible = isVisibleThirdAppSearch()
                    FileManagerLog.debugWithTag(
                        TAG,
                        " registerConsumer accept -> visible = $isVisible isAnim:${isAnim}"
                    )
                    it.setShouldAnimate(isAnim)
                    it.isVisible = isVisible
                    it.onPreferenceChangeListener = this
                    it.setChecked(
                        PreferenceUtils.getBoolean(
                            key = "third_app_search_function_show",
                            defaultValue = false
                        )
                    )
                }
            }
            // Reached only when no callback existed, so repeated refreshes keep the first
            // registration instead of replacing it.
            InjectorUtils.injectFactory<AppSwitchApi>()?.setConsumer(consumer)
            FileManagerLog.debugWithTag(TAG, "registerConsumer")
        }
    }

    fun releaseConsumer() {
        if (FeatureCompat.isLargeScreenOs()) return
        if (consumer != null) {
            // Clears the field and passes null to AppSwitchApi, so a later registerConsumer
            // creates a fresh callback.
            consumer = null
            InjectorUtils.injectFactory<AppSwitchApi>()?.setConsumer(null)
            FileManagerLog.debugWithTag(TAG, "releaseConsumer")
        }
    }

    fun showCloseNotice(message: String, index: Int) {
        activity?.let { activity ->
            val builder = AlertDialogBuilder(activity, StyleRes.COUIAlertDialog_Bottom).apply {
                setMessage(message)
                setNeutralButton(
                    R.string.settings_close_button
                ) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                    // The storage key and statistics key are chosen by index; nothing is stored or
                    // reported unless the close button is pressed, and cancel leaves the switch
                    // on.
                    var recordSwitchKey = ""
                    var prefKey = ""
                    // index 0 closes the cloud entry, any other index the cleanup entry
                    if (index == 0) {
                        cloudPref?.setChecked(false)
                        recordSwitchKey = "cloud_show"
                        prefKey = EVENT_CLOUD_FUNCTION_SHOW
                    } else {
                        cleanupPref?.setChecked(false)
                        recordSwitchKey = "cleanup_show"
                        prefKey = EVENT_CLEANUP_FUNCTION_SHOW
                    }
                    PreferenceUtils.putValue(
                        key = prefKey,
                        value = false
                    )
                    reportSwitch(recordSwitchKey, "off")
                }
                setNegativeButton(
                    R.string.dialog_cancel
                ) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                }
                setWindowAnimStyle(R.style.Animation_COUI_Dialog)
            }
            // The shown dialog is kept in the field that onPreferenceChange checks before reacting
            // to the cloud or cleanup switch.
            dialog = builder.show()
            // Only cancelling clears the field; after a button dismisses the dialog, the field
            // keeps it, but isShowing is false, so the guard lets taps through again.
            dialog?.setOnCancelListener {
                dialog = null
            }
            dialog?.show()
        }
    }

    /**
     * Cancel only dismisses, leaving the switch off. Confirm turns the feature on, notifies,
     * enables global search, records that the introduction was seen so later toggles skip this
     * dialog, and reports 1.
     */
    fun createThirdAppSearchDialog(pref: COUISwitchPreference) {
        activity?.let { activity ->
            val dialog = object : COUIUserStatementDialog(activity) {}.apply {
                setIsShowInMaxHeight(false)
                setCanceledOnTouchOutside(false)
                hideDragView()
                setTitleText(resources.getString(R.string.third_app_search_dialog_title))
                setStatement(PrivacyPolicyUtils.createPolicySpan(activity, R.string.agree_third_app_search_dialog_content))
                setBottomButtonText(resources.getString(R.string.basic_function_ok))
                setExitButtonText(resources.getString(R.string.dialog_cancel))
                setOnButtonClickListener(object : COUIUserStatementDialog.OnButtonClickListener {
                    override fun onExitButtonClick() {
                        dismiss()
                    }

                    override fun onBottomButtonClick() {
                        dismiss()
                        pref.setChecked(true)
                        PreferenceUtils.putValue(
                            key = "third_app_search_function_show",
                            value = true
                        )
                        CloudDriveNotifier.notifyChange(InjectorUtils.injectFactory<ThirdAppSearchApi>())
                        InjectorUtils.injectFactory<GlobalSearchController>()?.setSearchEnabled(true)
                        PreferenceUtils.putValue(
                            key = "third_app_search_introduce_dialog_show",
                            value = true
                        )
                        StatisticsUtils.statisticsCategorySearchSuccess(activity, 1)
                    }
                })
                // Back key events are sent to onThirdAppSearchKey, which passes the key-up to the
                // dialog's back handling.
                setOnKeyListener { _, keyCode, event -> onThirdAppSearchKey(this, keyCode, event) }
            }
            // Predictive back and the system UI styling are applied before the dialog is shown.
            PredictiveBackUtils.registerDialogBack(dialog)
            PrivacyPolicyUtils.applyDialogSystemUi(activity, dialog, isLargeScreen = false)
            dialog.show()
        }
    }

    /**
     * Confirm records both agreement states and then turns on the switch that matches the index,
     * stores true for it and reports "on"; cancel changes nothing, so the switch stays off.
     */
    fun showCloudDocsDialog(index: Int) {
        activity?.let { activity ->
            val dialog = object : COUIUserStatementDialog(activity) {}.apply {
                setIsShowInMaxHeight(false)
                setCanceledOnTouchOutside(false)
                hideDragView()
                setTitleText(resources.getString(R.string.cloud_docs_user_statement_title))
                setStatement(PrivacyPolicyUtils.createPolicySpan(activity, R.string.agree_cloud_docs_user_statement_content))
                setBottomButtonText(resources.getString(R.string.basic_function_ok))
                setExitButtonText(resources.getString(R.string.dialog_cancel))
                setOnButtonClickListener(object : COUIUserStatementDialog.OnButtonClickListener {
                    override fun onExitButtonClick() {
                        dismiss()
                    }

                    override fun onBottomButtonClick() {
                        dismiss()
                        PrivacyPolicyController.setAgreedState(true)
                        PrivacyPolicyController.setAdditionalAgreed(true)

                        var recordSwitchKey = ""
                        var recordSwitchValue = ""

                        // 3: Tencent Docs, 4: KDocs
                        when(index) {
                            3 -> {
                                tencentDocsPref?.setChecked(true)
                                recordSwitchValue = "tencent_docs_show"
                                recordSwitchKey = EVENT_TENCENT_DOCS_FUNCTION_SHOW
                            }

                            4 -> {
                                kdocsPref?.setChecked(true)
                                recordSwitchValue = "king_docs_show"
                                recordSwitchKey = EVENT_K_DOCS_FUNCTION_SHOW
                            }
                        }

                        PreferenceUtils.putValue(key = recordSwitchKey, value = true)
                        reportSwitchState(recordSwitchValue, true)
                    }
                })
                setOnKeyListener { _, keyCode, event -> onCloudDocsKey(this, keyCode, event) }
            }
            PredictiveBackUtils.registerDialogBack(dialog)
            PrivacyPolicyUtils.applyDialogSystemUi(activity, dialog, isLargeScreen = false)
            dialog.show()
        }
    }

    private fun onThirdAppSearchKey(dialog: COUIUserStatementDialog, keyCode: Int, event: KeyEvent): Boolean {
        FileManagerLog.debugWithTag(TAG, "onKey keyCode:$keyCode event:$event")
        // Only the back key's ACTION_UP is consumed and turned into onBackPressed; its ACTION_DOWN
        // and all other keys return false for default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            dialog.onBackPressed()
            return true
        }
        return false
    }

    private fun onCloudDocsKey(dialog: COUIUserStatementDialog, keyCode: Int, event: KeyEvent): Boolean {
        FileManagerLog.debugWithTag(TAG, "onKey keyCode:$keyCode event:$event")
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            dialog.onBackPressed()
            return true
        }
        return false
    }

    /**
     * Turning off is always immediate. Turning on goes ahead only after additional functions are
     * agreed; otherwise it shows the statement dialog and returns false. Example: unchecked, not
     * agreed, index 4 opens the dialog, and the switch stays off until confirm.
     */
    fun COUISwitchPreference.switchCloudDocsSwitch(key: String, eventId: String, index: Int): Boolean {
        FileManagerLog.debugWithTag(TAG, "switchCloudDocsSwitch -> key = $key ; eventId = $eventId ; index = $index")
        val checkState = isChecked
        FileManagerLog.debugWithTag(TAG, "switchCloudDocsSwitch -> checkState = $checkState")
        if (checkState) {
            // Stored, switched and reported before returning true, so the framework's own change
            // matches the state already set.
            PreferenceUtils.putValue(key = key, value = false)
            setChecked(false)
            reportSwitchState(eventId, false)
            return true
        } else {
            if (!PrivacyPolicyController.hasAgreedAdditionalFunctions()) {
                FileManagerLog.debugWithTag(TAG, "switchCloudDocsSwitch -> not agree additional functions")
                showCloudDocsDialog(index)
                return false
            } else {
                PreferenceUtils.putValue(key = key, value = true)
                setChecked(true)
                reportSwitchState(eventId, true)
                return true
            }
        }
    }

    /**
     * The event id and the single map key are both `extra`; for example,
     * reportSwitch("cloud_show", "on") sends event cloud_show with {cloud_show=on}.
     */
    fun reportSwitch(extra: String, state: String) {
        StatisticsUtils.statisticsMapEvent(
            MyApplication.getAppContext(),
            extra,
            mapOf(extra to state))
    }

    /**
     * Maps the boolean to the "on" or "off" state string used by reportSwitch.
     */
    fun reportSwitchState(extra: String, isChecked: Boolean) {
        if (isChecked) {
            reportSwitch(extra, "on")
        } else {
            reportSwitch(extra, "off")
        }
    }

    fun dismissDialogSafely(dialog: Dialog?) {
        // A null dialog or one not showing is left alone, so calling this twice does no harm.
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
