/*
 * Tests the settings screens: the main SettingActivity and its hidden-files switch, the settings
 * API that starts it, recreation of the personal-information list, and whether each sub-screen's
 * preference fragment holds a known key. Every test runs after MyApplication.init with an empty
 * second argument. Activities are built through Robolectric controllers, and the main looper is
 * idled so fragment transactions commit before preferences are looked up. preferenceOf tears its
 * activity down before returning.
 */
package com.velvatra.setting.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.setting.api.SettingApiImpl
import com.velvatra.setting.ui.about.SettingAboutActivity
import com.velvatra.setting.ui.function.SettingFunctionActivity
import com.velvatra.setting.ui.privacy.SettingPrivacyActivity
import com.velvatra.setting.ui.privacy.personal.PersonalInfoDetailActivity
import com.velvatra.setting.ui.privacy.personal.PersonalListActivity
import androidx.test.core.app.ApplicationProvider
import com.coui.appcompat.preference.COUISwitchPreference
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingActivityTest {

    @Before
    fun setUp() {
        MyApplication.init(ApplicationProvider.getApplicationContext(), "")
    }

    /** The settings screen opens with its preferences, and the hidden-files switch is stored and applied. */
    @Test
    fun settingScreenTogglesHiddenFiles() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Fragment commits are posted to the main looper, so idling lets the transaction run
        // before findFragmentByTag looks for the SettingFragment.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("SettingActivity") as SettingFragment
        val hidden = fragment.findPreference<COUISwitchPreference>("setting_pref_hidden_files")
        assertNotNull(hidden)
        // The test flips whatever the starting state is, so it holds whether the default is on or
        // off.
        val before = hidden!!.isChecked

        // Calls the listener directly instead of clicking, then expects it alone to have updated
        // the switch, the stored need_show_hidden_files value and FileDisplayHelper.
        hidden.onPreferenceChangeListener!!.onPreferenceChange(hidden, !before)

        assertEquals(!before, hidden.isChecked)
        assertEquals(!before, PreferenceUtils.getBoolean(key = "need_show_hidden_files"))
        assertEquals(!before, FileDisplayHelper.isHiddenFilesShown())
        // The list must have rows, which shows the preference screen was inflated.
        assertTrue(fragment.listView.adapter!!.itemCount > 0)
    }

    /** The settings API (ToolbarLayoutListener.onActivityDetached) opens the settings screen. */
    @Test
    fun settingApiOpensSettingScreen() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The call must start SettingActivity from the given activity; nextStartedActivity returns
        // the intent Robolectric recorded.
        SettingApiImpl.onActivityDetached(caller)

        assertEquals(SettingActivity::class.java.name, shadowOf(caller).nextStartedActivity.component!!.className)
    }

    private fun <A : FragmentActivity> preferenceOf(type: Class<A>, key: String, intent: Intent? = null): Preference? {
        // Screens such as PersonalInfoDetailActivity need a launch intent; the others use
        // Robolectric's default one.
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        val activity = controller.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test unless exactly one preference fragment is attached.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        val preference = fragment.findPreference<Preference>(key)
        // Closed, so that it stops listening to later tests' screen changes.
        controller.pause().stop().destroy()
        return preference
    }

    /** The personal-information list keeps its one page when the window changes and the screen is rebuilt. */
    @Test
    fun personalListKeepsItsPageWhenRecreated() {
        val controller = Robolectric.buildActivity(PersonalListActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()

        // recreate runs the full destroy and rebuild, so restored fragments and any the new
        // activity adds would both appear; exactly one page may remain.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        val pages = controller.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>()
        assertEquals(1, pages.size)
        controller.pause().stop().destroy()
    }

    /** Each sub-screen opens with its own preference screen. */
    @Test
    fun subScreensOpenWithTheirPreferences() {
        assertNotNull(preferenceOf(SettingFunctionActivity::class.java, "setting_pref_third_app_search"))
        assertNotNull(preferenceOf(SettingPrivacyActivity::class.java, "setting_pref_clear_data"))
        assertNotNull(preferenceOf(SettingAboutActivity::class.java, "setting_pref_open_source"))
        assertNotNull(preferenceOf(SettingAboutActivity::class.java, "setting_pref_app_icon"))
        assertNotNull(preferenceOf(PersonalListActivity::class.java, "category_phone_number"))
        // The detail screen is opened with the pref extra set to the phone-number category.
        val detail = Intent(ApplicationProvider.getApplicationContext(), PersonalInfoDetailActivity::class.java)
            .putExtra("pref", "category_phone_number")
        assertNotNull(preferenceOf(PersonalInfoDetailActivity::class.java, "personal_detail_pref_collect_condition", detail))
    }
}
