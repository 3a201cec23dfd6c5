/*
 * Checks that PermissionDialogs opens the privacy statement screen, and that this screen styles
 * and links its text. In text3, exactly one StyleSpan ends where the bold string ends. In text6,
 * exactly one ClickableSpan starts an ACTION_VIEW intent whose data is the statement's address
 * string.
 */
package com.ixlalor.smart.ui.activity

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.widget.TextView
import com.ixlalor.filemanager.R
import com.ixlalor.smart.ui.util.PermissionDialogs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyStatementActivityTest {

    @Test
    fun opensFromThePermissionDialogsAndLinksTheStatement() {
        val app = RuntimeEnvironment.getApplication()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The helper only records its started intent on the host's shadow, and the statement
        // screen is built from that intent with whatever extras it carries.
        PermissionDialogs.openPrivacyStatement(host)
        val opened = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(PrivacyStatementActivity::class.java, opened).setup().get()

        val bold = app.getString(R.string.privacy_statement_text3_bold)
        val text3 = activity.findViewById<TextView>(R.id.text3)!!.text as Spanned
        // single() fails when text3 holds no StyleSpan or more than one, and the span must end
        // exactly at the bold string's length, e.g. 12 for a 12-character string.
        val style = text3.getSpans(0, text3.length, StyleSpan::class.java).single()
        assertEquals(bold.length, text3.getSpanEnd(style))

        val text6 = activity.findViewById<TextView>(R.id.text6)!!
        val spanned = text6.text as Spanned
        // The click is delivered straight to the span, with text6 as its view, so no touch
        // handling or link movement is needed.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java).single().onClick(text6)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(app.getString(R.string.privacy_statement_text6_2), view.data.toString())
    }
}
