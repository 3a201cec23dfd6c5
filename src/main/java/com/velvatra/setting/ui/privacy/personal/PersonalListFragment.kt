/*
 * Shows a preference screen of personal-data categories loaded from an XML resource, and opens a
 * detail screen for whichever category is tapped. onCreateView inflates the preferences first,
 * then fills the key-to-string-resource map, then attaches a click listener to each mapped key.
 * That order matters because the listeners are found by looking keys up among the inflated
 * preferences. When hosted by PersonalListActivity, it also listens for window insets and passes
 * the system-bar bottom inset to the empty placeholder as padding.
 */
package com.velvatra.setting.ui.privacy.personal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.preference.Preference
import com.coui.appcompat.preference.COUIPreference
import com.coui.appcompat.preference.COUIPreferenceWithAppbarFragment
import com.velvatra.common.StringRes
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowInsetsHelper
import setting.R

class PersonalListFragment : COUIPreferenceWithAppbarFragment() {
    /**
     * Keys are preference keys from the XML and values are string resource ids passed on to the
     * detail screen; LinkedHashMap keeps listener setup in the order entries are put in
     * initCategoryMap.
     */
    private val categoryDataTypes: MutableMap<String, Int> = LinkedHashMap()
    private val helper: WindowInsetsHelper by lazy {
        WindowInsetsHelper()
    }
    /**
     * Stays null if the XML has no "category_preference_empty" entry, in which case inset padding
     * is silently skipped.
     */
    private var emptyPreference: PlaceHolderPreference? = null
    /**
     * Only written and logged in the inset callback; nothing in this class reads it for layout.
     */
    private var taskBarShown = false

    private fun getLayoutId(): Int {
        return R.xml.oplus_doc_personal_list
    }

    override fun getTitle(): String {
        // Mirrors the hosting activity's title; gives an empty string while the fragment is
        // detached.
        return activity?.let { it.title.toString() } ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The cast throws if the root view returned by super is not a ViewGroup; the app bar child
        // is then dropped from that root.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        (view as ViewGroup).removeView(view.findViewById(R.id.appbar_layout))

        // Must run before initViews, otherwise findPreference returns null for every key and no
        // listener is attached.
        addPreferencesFromResource(getLayoutId())

        initCategoryMap()
        initViews()

        return view
    }

    /**
     * Puts 30 fixed entries; calling it again only overwrites the same keys and keeps their
     * original order.
     */
    fun initCategoryMap() {
        categoryDataTypes["category_phone_number"] = StringRes.phone_number
        categoryDataTypes["category_email_address"] = StringRes.email_address
        categoryDataTypes["category_image_data"] = StringRes.image_data
        categoryDataTypes["category_audio_data"] = StringRes.audio_data
        categoryDataTypes["category_video_data"] = StringRes.video_data
        categoryDataTypes["category_document_data"] = StringRes.document_data
        categoryDataTypes["category_compress_data"] = StringRes.compress_data
        categoryDataTypes["category_apk_data"] = StringRes.apk_data

        categoryDataTypes["category_duid"] = StringRes.duid
        categoryDataTypes["category_device_model"] = StringRes.device_model
        categoryDataTypes["category_device_brand"] = StringRes.device_brand
        categoryDataTypes["category_os_version"] = StringRes.os_version
        categoryDataTypes["category_config_info"] = StringRes.config_info
        categoryDataTypes["category_sim_card_info"] = StringRes.sim_card_info
        categoryDataTypes["category_imsi_info"] = StringRes.imsi_info
        categoryDataTypes["category_imei"] = StringRes.imei
        categoryDataTypes["category_sn_code"] = StringRes.sn_code
        categoryDataTypes["category_open_id"] = StringRes.open_id
        categoryDataTypes["category_android_id"] = StringRes.android_id
        categoryDataTypes["category_idfa"] = StringRes.idfa

        categoryDataTypes["category_app_usage_records"] = StringRes.app_usage_records
        categoryDataTypes["category_ip_address"] = StringRes.ip_address
        categoryDataTypes["category_installed_app_list"] = StringRes.installed_app_list
        categoryDataTypes["category_app_sign"] = StringRes.app_sign
        categoryDataTypes["category_soft_pkg"] = StringRes.soft_pkg

        categoryDataTypes["category_error_log_report"] = StringRes.error_log_report
        categoryDataTypes["category_buried_point_info"] = StringRes.buried_point_info
        categoryDataTypes["category_feedback_content_attachment"] =
            StringRes.feedback_content_attachment

        categoryDataTypes["category_telecom_operator"] = StringRes.telecom_operator
        categoryDataTypes["category_network_environment"] = StringRes.network_environment
    }

    private fun initViews() {
        emptyPreference = findPreference("category_preference_empty")
        // Keys whose preference is missing from the XML, or is not a COUIPreference, are skipped
        // through the null-safe call.
        categoryDataTypes.forEach { (key, value) ->
            findPreference<COUIPreference>(key)?.setOnPreferenceClickListener { onCategoryClick(key, value, it) }
        }
        (activity as? PersonalListActivity)?.let {
            // Only runs when the host is a PersonalListActivity; any other host gets no bottom
            // padding.
            helper.applyWindowInsets(
                it.findViewById(android.R.id.content), it.window
            ) { _, windowInsetsCompat, bottomVisible ->
                // Bottom inset of the system bars, only when the check allows it
                val bottomPadding = if (StatusBarUtils.shouldApplyBottomInset()) {
                    // For example, a 48 px navigation bar yields bottomPadding 48, while a failed
                    // check forces 0.
                    windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                } else 0
                taskBarShown = bottomVisible
                LogUtils.debugWithTag(
                    TAG,
                    "updateWindowInsets systemBarInsetsBottom $bottomPadding showTaskBar:$taskBarShown"
                )
                emptyPreference?.setBottomPadding(bottomPadding)
            }
        }
    }

    /**
     * Always reports the click as consumed; with no activity attached nothing opens, but it still
     * returns true.
     */
    private fun onCategoryClick(
        key: String, categoryKeyName: Int, p: Preference
    ): Boolean {
        activity?.let {
            PersonalInfoDetailActivity.start(it, key, categoryKeyName)
        }
        return true
    }

    companion object {
        private const val TAG = "PersonalListFragment"
    }
}
