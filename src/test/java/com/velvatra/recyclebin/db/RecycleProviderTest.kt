/*
 * Tests the inner recycle provider directly: two records are bulk-inserted into the internal file
 * table, read back from the recycle root sorted by _display_name with their ids and mime types,
 * and then one is deleted by id. MyApplication.init runs first with a null second argument. The
 * recycled files are real files written under RecycleStore's internal recycle path.
 */
package com.velvatra.recyclebin.db

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.MediaStore
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The inner recycle store takes several records at once, lists those lying at the top of the
 * recycle bin, and erases a record by its row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecycleProviderTest {

    @Test
    fun bulkRecordsAreListedAtTheRootAndErasedById() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The root may not exist yet in a fresh environment, so it is created before files are
        // written into it.
        val root = File(RecycleStore.getInternalRecyclePath()!!).apply { mkdirs() }
        val records = listOf("a.txt", "b.txt").map { name ->
            val recycled = File(root, name).apply { writeText(name) }
            ContentValues().apply {
                put("recycle_path", recycled.absolutePath)
                // Origins point to a Docs folder beside the recycle root; they are only recorded
                // and never created.
                put("origin_path", File(root.parentFile, "Docs/$name").absolutePath)
                put("_display_name", name)
            }
        }

        // bulkInsert returns the number of rows stored, so both records must succeed.
        assertEquals(2, resolver.bulkInsert(RecycleStore.RecycleUri.getInternalFileUri(), records.toTypedArray()))

        val rootUri = RecycleStore.RecycleUri.getRecycleRootUri(MediaStore.VOLUME_INTERNAL)
        // Sorting by _display_name puts a.txt first, so ids[0] is a.txt's row; mime_type was not
        // supplied, yet it must come back as text/plain.
        val ids = resolver.query(rootUri, arrayOf("_id", "_display_name", "mime_type"), null, null, "_display_name")!!.use { c ->
            assertEquals(2, c.count)
            c.moveToFirst()
            assertEquals("a.txt", c.getString(1))
            assertEquals("text/plain", c.getString(2))
            (0 until c.count).map { c.moveToPosition(it); c.getLong(0) }
        }

        // Deleting through the file Uri with the row id appended must report one row and leave
        // only b.txt at the root.
        val erased = resolver.delete(ContentUris.withAppendedId(RecycleStore.RecycleUri.getInternalFileUri(), ids[0]), null, null)
        assertEquals(1, erased)
        resolver.query(rootUri, arrayOf("_display_name"), null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("b.txt", c.getString(0))
        }
    }
}
