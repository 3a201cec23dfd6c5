/*
 * Opens the privacy policy from the file picker's menu and checks four things: its title, that the
 * policy text is laid out with a height, that the action bar shows the up arrow, and that
 * selecting home finishes the screen.
 */
package com.ixlalor.filemanager.setting

import android.app.ActionBar
import android.content.Intent
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.operation.CopyOrCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyActivityTest {

    @Test
    fun thePolicyItemOfTheMenuOpensThePolicyWhoseUpArrowClosesIt() {
        val screen = Robolectric.buildActivity(CopyOrCropActivity::class.java, Intent().putExtra("mode", 4)).setup().get()
        shadowOf(screen).clickMenuItem(R.id.actionbar_policy)
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, open.component!!.className)

        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, open).setup().get()
        assertEquals("Privacy policy", policy.actionBar!!.title)
        // findByText searches the decor view for the policy string resource itself, so a changed
        // resource text still matches.
        val text = findByText(policy.window.decorView, policy.getString(R.string.privacy_policy_text))!!
        assertTrue(text.isShown && text.height > 0)
        // Bit test on the display options: a non-zero result means the home-as-up flag is set.
        assertTrue(policy.actionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertTrue(policy.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(policy.isFinishing)
    }
}
