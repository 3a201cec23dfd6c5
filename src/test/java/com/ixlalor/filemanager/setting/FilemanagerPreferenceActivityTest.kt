/*
 * Tests the settings screen: reaching it from the home page's options menu, toggling the
 * hidden-files switch, and opening the about screen with its version text and legal link.
 * Robolectric only records started activities, so each test reads the next started intent and
 * builds the target activity from it.
 */
package com.ixlalor.filemanager.setting

import android.os.Looper
import android.preference.Preference
import android.widget.TextView
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class FilemanagerPreferenceActivityTest {

    /**
     * Finds the list position whose adapter item is the Preference with the given key, clicks that
     * row, then runs the main looper so click handlers finish; first throws if no row has the key.
     */
    private fun click(activity: FilemanagerPreferenceActivity, key: String) {
        val list = activity.listView
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }
        list.performItemClick(null, at, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theHomePagesMenuOpensTheSettingsWhoseShowHiddenFilesSwitchIsStoredAndTheListsAreToldToRefresh() {
        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        // RoboMenu stands in for the options menu, so the home page can inflate its items and the
        // settings item can be selected directly.
        val menu = RoboMenu(home).also { home.onCreateOptionsMenu(it) }
        home.onOptionsItemSelected(menu.findItem(R.id.actionbar_setting))
        val open = shadowOf(home).nextStartedActivity
        assertEquals(FilemanagerPreferenceActivity::class.java.name, open.component!!.className)

        val settings = Robolectric.buildActivity(FilemanagerPreferenceActivity::class.java, open).setup().get()
        click(settings, "pref_show_hidden_files")
        // The switch click must both store the setting and broadcast the refresh action to the
        // file lists.
        assertTrue(SharePreferenceUtil.isShowHiddenFiles(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "filemanager.refreshaction.broadcast" })
    }

    @Test
    fun aboutOpensFromSettingsAndShowsTheVersionsFirstThreeParts() {
        val app = RuntimeEnvironment.getApplication()
        // The version name has four dot-separated parts, and the about screen is expected to show
        // only the first three, 5.2.7.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "5.2.7.181203"
        val settings = Robolectric.buildActivity(FilemanagerPreferenceActivity::class.java).setup().get()
        click(settings, "pref_about_us")
        val open = shadowOf(settings).nextStartedActivity
        assertEquals(OPAboutActivity::class.java.name, open.component!!.className)

        val about = Robolectric.buildActivity(OPAboutActivity::class.java, open).setup().get()
        assertEquals("5.2.7", about.findViewById<TextView>(R.id.app_version).text.toString())
        // The user agreement link starts an activity by action rather than by class.
        about.findViewById<android.view.View>(R.id.user_agreement_tv).performClick()
        assertEquals("android.oem.intent.action.OP_LEGAL", shadowOf(about).nextStartedActivity.action)
    }

    @Test
    fun aboutShowsTheProgramsNameAndTheVersionItsManifestGives() {
        val settings = Robolectric.buildActivity(FilemanagerPreferenceActivity::class.java).setup().get()
        click(settings, "pref_about_us")
        val about = Robolectric.buildActivity(OPAboutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("About", about.actionBar!!.title)
        assertEquals("File Manager", about.findViewById<TextView>(R.id.app_name).text.toString())
        // Without an overridden package version, the shown value is the manifest's version, 1.0.0.
        assertEquals("1.0.0", about.findViewById<TextView>(R.id.app_version).text.toString())
    }
}
