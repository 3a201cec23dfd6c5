/*
 * Inserts a label row through a ContentResolver and queries it back by name under the label uri,
 * the way another app would. The row carries the name and sets the four count and time columns to
 * 0. stopKoin after each test ends any Koin context, so the next test can start its own.
 */
package com.oplus.filemanager.provider

import android.content.ContentValues
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Another app reaches the label tables through FileManagerProvider, under the authority the program builds. */
@RunWith(RobolectricTestRunner::class)
class FileManagerProviderTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun anotherAppAddsALabelAndFindsIt() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val labels = Uri.parse("content://com.ixlalor.filemanager.filemanagerprovider/volume_filemanager/file_label")
        resolver.insert(labels, ContentValues().apply {
            put("name", "Provider trips")
            listOf("view_count", "use_count", "pin_timestamp", "last_used_time").forEach { put(it, 0) }
        })
        // use closes the cursor once its count is read; a count of 1 means the name was stored
        // exactly once.
        val found = resolver.query(labels, arrayOf("name"), "name = ?", arrayOf("Provider trips"), null)!!.use { it.count }
        assertEquals(1, found)
    }
}
