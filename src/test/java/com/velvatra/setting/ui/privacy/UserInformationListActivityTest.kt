/*
 * Opens UserInformationListActivity under Robolectric and checks its statement view. The text must
 * contain the list's heading wording and must not contain a literal h3 tag, which shows the HTML
 * was rendered rather than shown as source.
 */
package com.velvatra.setting.ui.privacy

import android.app.Application
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.velvatra.common.MyApplication
import com.velvatra.setting.R
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserInformationListActivityTest {

    @Before
    fun setUp() {
        MyApplication.init(ApplicationProvider.getApplicationContext(), "")
    }

    /** The page reads its HTML statement from the raw resource and shows it as text. */
    @Test
    fun showsTheInformationList() {
        val activity = Robolectric.buildActivity(UserInformationListActivity::class.java).setup().get()

        val text = activity.findViewById<TextView>(R.id.statement_text).text.toString()

        // The shown text doubles as the failure message, so a mismatch prints what the view
        // actually held.
        assertTrue(text, text.contains("Personal information collection list"))
        assertTrue(text, !text.contains("<h3>"))
    }
}
