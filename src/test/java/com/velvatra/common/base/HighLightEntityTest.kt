/*
 * Parses a recall JSON with Gson into HighLightEntity and checks how its space-separated position
 * strings become title keywords and a content range.
 */
package com.velvatra.common.base

import android.app.Application
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HighLightEntityTest {
    @Test
    fun recallJsonGivesTitleKeysAndContentRange() {
        // Title positions 0 3 5 8 9 give "abc" for 0 to 3 and "fgh" for 5 to 8.
        val json = """{"title":{"content":"abcdefghi","position":"0 3 5 8 9"},
            "content":{"content":"some text","position":"2 5 7 9"}}"""
        val entity = Gson().fromJson(json, HighLightEntity::class.java)
        // Pairs are [start, end); the trailing unpaired index is ignored.
        assertEquals(listOf("abc", "fgh"), entity.getTitleKeyList())
        // Only the first content pair, 2 5, sets the range.
        assertEquals(2, entity.contentHighLightStart)
        assertEquals(5, entity.contentHighLightEnd)
        // An entity built with no title gives an empty list.
        assertEquals(emptyList<String>(), HighLightEntity().getTitleKeyList())
    }
}
