/*
 * Tests the exported recycle provider through the app's ContentResolver, the way another app would
 * call it. An insert of recycle_path and origin_path must land as a row in RecycleStore's internal
 * file table, with _display_name filled in by the provider. With the recycledata=true query
 * parameter, the provider also moves the origin file to recycle_path. An insert without
 * origin_path returns null, and a query on the exported Uri returns null.
 */
package com.velvatra.recyclebin.db

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** Another app records a recycled file through the exported provider; the app's own store holds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExportedRecycleProviderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Addresses the internal volume's file table under the exported provider's authority.
     */
    private val exportedUri = Uri.parse("content://${ExportedRecycleProvider.AUTHORITY}/internal/file")

    /** What MainApplication.onCreate does first. */
    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), "export")
    }

    private fun recycledValues(): ContentValues {
        // The recycled file is actually written so the record points at a real file; its origin
        // under docs is never created.
        val recycled = File(tmp.newFolder("recycle"), "a.txt").apply { writeText("alpha") }
        return ContentValues().apply {
            put("recycle_path", recycled.absolutePath)
            put("origin_path", File(tmp.root, "docs/a.txt").absolutePath)
        }
    }

    @Test
    fun recordInsertedFromOutsideIsStored() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val values = recycledValues()

        // insert returns the new row's Uri, or null when the provider refuses the values.
        val inserted = resolver.insert(exportedUri, values)

        assertNotNull(inserted)
        resolver.query(RecycleStore.RecycleUri.getInternalFileUri(), arrayOf("origin_path", "_display_name"),
            null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            // _display_name was not supplied, yet the stored row holds a.txt, the file name both
            // paths end in.
            assertEquals(values.getAsString("origin_path"), c.getString(0))
            assertEquals("a.txt", c.getString(1))
        }
    }

    /** An app that leaves the move to the bin (recycledata=true) finds its file moved into the bin. */
    @Test
    fun recordWithRecycleDataMovesTheFileIntoTheBin() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val origin = File(tmp.newFolder("docs"), "b.txt").apply { writeText("beta") }
        // Only the bin folder exists here; b.txt inside it is created by the move.
        val recycled = File(tmp.newFolder("bin"), "b.txt")
        val values = ContentValues().apply {
            put("recycle_path", recycled.absolutePath)
            put("origin_path", origin.absolutePath)
        }

        assertNotNull(resolver.insert(exportedUri.buildUpon().appendQueryParameter("recycledata", "true").build(), values))

        // After the insert the origin is gone and its content sits at recycle_path.
        assertFalse(origin.exists())
        assertEquals("beta", recycled.readText())
    }

    @Test
    fun recordWithoutOriginIsRefusedAndQueryIsDenied() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val values = recycledValues().apply { remove("origin_path") }

        // origin_path is required: without it nothing is stored and null comes back.
        assertNull(resolver.insert(exportedUri, values))
        // Only insert, bulkInsert and call are open to other apps.
        assertNull(resolver.query(exportedUri, null, null, null, null))
    }
}
