/*
 * Checks SafeProvider's two ways of reading a row: by the id in the uri that insert returns, and
 * by position under the "pos" path. Two rows are inserted, the second without a size, and each
 * query must return exactly one row with the expected columns.
 */
package com.ixlalor.filemanager.safebox

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SafeProviderTest {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun safeProviderAnswersRowsByIdAndByPosition() {
        val files = Uri.parse("content://com.ixlalor.filemanager.safe/file")
        val resolver = app.contentResolver
        val first = resolver.insert(files, ContentValues().apply {
            put("file_name", "a.jpg"); put("safe_file_name", "s1"); put("file_size", 3L) })!!
        resolver.insert(files, ContentValues().apply { put("file_name", "b.txt"); put("safe_file_name", "s2") })

        // The id is parsed from the uri that insert returned and appended to the files uri to ask
        // for that one row.
        resolver.query(ContentUris.withAppendedId(files, ContentUris.parseId(first)), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("a.jpg", it.getString(it.getColumnIndexOrThrow("file_name")))
            assertEquals(3L, it.getLong(it.getColumnIndexOrThrow("file_size")))
        }
        // Position 1 answers here with the second inserted row, "b.txt", so positions start at
        // zero.
        resolver.query(Uri.parse("content://com.ixlalor.filemanager.safe/pos/1"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("b.txt", it.getString(it.getColumnIndexOrThrow("file_name")))
        }
    }
}
