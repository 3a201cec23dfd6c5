/*
 * Checks that FileLabelResult.fromJson builds a result from a JSON object holding a file path and
 * a labels array, drops a label entry that fails to parse, and returns null for the whole object
 * when the path is missing or a label is not an object.
 */
package ailabel

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileLabelResultTest {
    @Test
    fun parsesLabelsAndDropsABadEntry() {
        val json = JSONObject(
            """{"filepath":"/sdcard/a.jpg","labels":[{"label":"cat","score":0.75},{"label":"dog"}]}"""
        )
        // The dog entry has no score, so only cat is kept; the !! fails the test if fromJson
        // returns null.
        val result = FileLabelResult.fromJson(json)!!
        assertEquals(1, result.labels.size)
        assertEquals("cat", result.labels[0].getLabel())
        assertEquals(0.75f, result.labels[0].getScore())
    }

    @Test
    fun rejectsMissingPathOrNonObjectLabel() {
        assertNull(FileLabelResult.fromJson(JSONObject("""{"labels":[]}""")))
        // A number in the labels array is not dropped like the dog entry; it makes the whole
        // result null.
        assertNull(FileLabelResult.fromJson(JSONObject("""{"filepath":"/a","labels":[1]}""")))
    }
}
