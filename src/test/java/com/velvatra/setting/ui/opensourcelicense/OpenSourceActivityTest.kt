/*
 * Drives the about screen's open-source preference and follows the intent it starts into
 * OpenSourceActivity, all under Robolectric. The test finds the single preference fragment, calls
 * the entry's click listener directly, and takes the next started activity from the shadow. It
 * then builds the notice screen from that intent. The statement view is filled after setup, so the
 * test pumps the main looper until text appears and compares it with the raw resource read line by
 * line.
 */
package com.velvatra.setting.ui.opensourcelicense

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.test.core.app.ApplicationProvider
import app.setting.api.R
import com.velvatra.common.MyApplication
import com.velvatra.setting.ui.about.SettingAboutActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OpenSourceActivityTest {

    @Before
    fun setUp() {
        // Initialises MyApplication with the test application before each test, ahead of building
        // any activity.
        MyApplication.init(ApplicationProvider.getApplicationContext(), "")
    }

    /** The about screen's open-source entry opens the notice, which shows the raw statement text. */
    @Test
    fun aboutEntryOpensTheNoticeText() {
        val about = Robolectric.buildActivity(SettingAboutActivity::class.java).setup()
        // Drains posted work so the preference fragment is attached before the fragment manager is
        // queried; single() fails if there is none or more than one.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = about.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        val entry = fragment.findPreference<Preference>("setting_pref_open_source")!!
        // Calls the listener directly instead of simulating a tap; a missing listener fails the
        // test on the non-null assertion.
        entry.onPreferenceClickListener!!.onPreferenceClick(entry)
        val intent = shadowOf(about.get()).nextStartedActivity
        about.pause().stop().destroy()
        assertEquals(OpenSourceActivity::class.java.name, intent.component!!.className)

        val notice = Robolectric.buildActivity(OpenSourceActivity::class.java, intent).setup()
        val statement = notice.get().findViewById<TextView>(R.id.statement)
        // Polls up to 200 rounds, each idling the main looper and pausing 5 ms while the text is
        // still empty; once text is present, each remaining round only idles and skips the pause.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (statement.text.isNotEmpty()) return@repeat
            Thread.sleep(5)
        }
        val raw = notice.get().resources.openRawResource(R.raw.open_source_statement).bufferedReader().readLines()
        // readLines drops line endings, so each line gets a newline back: two lines "a" and "b"
        // become "a\nb\n", which must equal the view's text exactly, trailing newline included.
        assertEquals(raw.joinToString("") { it + "\n" }, statement.text.toString())
        notice.pause().stop().destroy()
    }
}
