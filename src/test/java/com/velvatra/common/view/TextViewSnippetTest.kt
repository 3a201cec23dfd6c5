/*
 * Checks keyword highlighting in TextViewSnippet by reading back the ForegroundColorSpan ranges on
 * its text.
 */
package com.velvatra.common.view

import android.app.Application
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextViewSnippetTest {
    /**
     * Spans are sorted by start, so the comparison does not depend on the order in which getSpans
     * returns them.
     */
    private fun spans(view: TextViewSnippet): List<Pair<Int, Int>> {
        val text = view.text as Spanned
        return text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { text.getSpanStart(it) to text.getSpanEnd(it) }
            .sortedBy { it.first }
    }

    @Test
    fun everyMatchIgnoringCaseIsHighlightedAndServiceKeywordsWin() {
        val view = TextViewSnippet(RuntimeEnvironment.getApplication())
        // In "Photo_photo.PNG", "PHOTO" matches "Photo" at 0 to 5 and "photo" at 6 to 11, end
        // exclusive.
        view.setTextWithKeyword("Photo_photo.PNG", "PHOTO")
        assertEquals(listOf(0 to 5, 6 to 11), spans(view))
        view.setDMPTitleList(listOf("png"))
        view.refreshDisplay()
        // Once a service title list is set and the display refreshed, only "PNG" at 12 to 15 is
        // highlighted, and the earlier keyword spans are gone.
        assertEquals(listOf(12 to 15), spans(view))
    }
}
