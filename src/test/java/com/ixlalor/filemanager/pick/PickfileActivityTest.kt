package com.ixlalor.filemanager.pick

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.ListView
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.item.StorageVolume2
import com.ixlalor.filemanager.provider.FileManagerProvider
import com.ixlalor.filemanager.selection.LoadStateCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickfileActivityTest {

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /** Waits for the list to show an item that [match] accepts, and taps it. */
    private fun tap(activity: Activity, listId: Int, match: (Any?) -> Boolean) {
        for (i in 0 until 100) {
            idle()
            val list = activity.findViewById<ListView>(listId) ?: continue
            val adapter = list.adapter ?: continue
            val position = (0 until adapter.count).firstOrNull { match(adapter.getItem(it)) } ?: continue
            list.performItemClick(null, position, adapter.getItemId(position))
            return
        }
        throw AssertionError("nothing to tap in the list")
    }

    @Test
    fun anotherAppGetsTheFileItPicksFromTheStorageRoot() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val notes = File(storage, "notes.txt").apply { writeText("notes") }
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")

        val app = RuntimeEnvironment.getApplication()
        val ask = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(ask, 0)!!.activityInfo
        assertEquals(PickfileActivity::class.java.name, target.name)
        val activity = Robolectric.buildActivity(PickfileActivity::class.java, ask).setup().get()

        tap(activity, R.id.root_listview) { it is StorageVolume2 }
        tap(activity, R.id.directory_list_view) { it is FileItem && it.name == "notes.txt" }

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(FileManagerProvider.getUriForPath(notes.absolutePath), shadowOf(activity).resultIntent.data)
    }
}
