/*
 * Robolectric tests that drive the safe box from end to end. A file is moved in with AddSafeTask
 * through the selection set, SafeBoxActivity lists it, and tapping it opens a viewer through the
 * safe-files content provider. A screen-off broadcast closes the box, and "move out" hands control
 * to HomePageActivity to pick a destination folder. Moving files and loading lists can finish
 * after the main looper is idle, so each wait polls: it idles the looper, sleeps, and checks its
 * condition, stopping after 100 rounds and leaving the assertion that follows to report any
 * failure.
 */
package com.ixlalor.filemanager.safebox

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import android.support.design.widget.BottomNavigationView
import android.widget.ListView
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.operation.AddSafeTask
import com.ixlalor.filemanager.operation.OperationListener
import com.ixlalor.filemanager.operation.OperationListener.OperationType
import com.ixlalor.filemanager.safebox.storage.StorageLocations
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.selection.LoadStateCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SafeBoxActivityTest {

    /**
     * Runs every task now due on the main looper, then sleeps 50 ms so work on other threads can
     * post its results before the caller checks again; callers loop on it instead of calling it
     * once.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun aFileMovedIntoTheSafeBoxLeavesItsFolderAndIsListedInTheBox() {
        // The external storage directory may not exist in the test sandbox, so it is created
        // before the file is written into it.
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val secret = File(storage, "secret.jpg").apply { writeText("photo") }
        // A bare Activity is used only as the Context that the task needs; none of the app's
        // screens is involved in the move.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // AddSafeTask is given no file, so the file reaches it through this shared set, which is
        // cleared first so that nothing left by an earlier test is moved with it.
        FileSelectionSet.getInstance().clear()
        FileSelectionSet.getInstance().toggle(FileItem.fromFile(secret))
        var done = false
        AddSafeTask(host, object : OperationListener {
            override fun showMessageResId(messageResId: Int) {}
            override fun onOperationDone(destinationDir: String?, type: OperationType?) { done = true }
            override fun onOperationStart(destinationDir: String?, type: OperationType?) {}
        }).execute()
        // The loop waits at most 100 rounds of idle(); if onOperationDone never fires, it simply
        // ends and the assertions below fail.
        for (i in 0 until 100) { if (done) break; idle() }

        // The move is checked on both sides: the file is gone from storage and present under the
        // same name in the current location's safe files directory.
        assertFalse(secret.exists())
        assertTrue(File(StorageLocations.getCurrent().getSafeFilesDirectory(host), "secret.jpg").exists())
        val box = Robolectric.buildActivity(SafeBoxActivity::class.java).setup().get()
        var names = emptyList<String?>()
        val list = box.findViewById<ListView>(R.id.safe_list)
        for (i in 0 until 100) {
            idle()
            // The adapter stays null until the box has loaded, so the loop keeps polling instead
            // of failing on a missing adapter.
            val adapter = list.adapter ?: continue
            // A row that is not a SafeItemEntry maps to a null name, so a stray row fails the
            // equality check below instead of throwing a cast error.
            names = (0 until adapter.count).map { (adapter.getItem(it) as? SafeItemEntry)?.fileItem?.name }
            if (names.isNotEmpty()) break
        }
        assertEquals(listOf("secret.jpg"), names)

        // Tapping it opens it in a viewer, through a uri the viewer may read.
        list.performItemClick(null, 0, list.adapter.getItemId(0))
        // The box activity starts the viewer, so the intent is taken from the box's shadow and not
        // from the application's.
        val view = shadowOf(box).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.ixlalor.filemanager.safefiles", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Querying the uri checks that the provider answers the OpenableColumns a viewer reads:
        // the name, and a size of 5, the byte length of "photo".
        box.contentResolver.query(view.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("secret.jpg", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(5L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun theScreenGoingOffClosesTheOpenSafeBox() {
        val box = Robolectric.buildActivity(SafeBoxActivity::class.java).setup().get()
        // The broadcast is sent right after setup(), so the box must already have a receiver for
        // ACTION_SCREEN_OFF registered by then.
        box.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(box.isFinishing)
    }

    /**
     * Reads each row as a FileItem name. A missing list or adapter gives an empty list, so the
     * polling loops keep going; a row of any other type makes the cast throw.
     */
    private fun names(list: ListView?) =
        list?.adapter?.let { a -> (0 until a.count).map { (a.getItem(it) as FileItem).name } } ?: emptyList()

    @Test
    fun aSafeBoxFileMovedOutLandsInTheFolderChosenOnTheHomeScreen() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val album = File(storage, "Album").apply { mkdirs() }
        File(album, "keep.txt").writeText("keep")
        // Registers PrimaryRootProvider under the external storage documents authority so that the
        // home screen's storage tab can browse storage through it.
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        // Clears any load state cached for that authority, so that the listing is made from the
        // folder just created.
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        // The program is open: its home screen's storage tab has listed the storage.
        val start = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        // Switching the bottom navigation to the storage tab makes the home screen list storage;
        // the loop then waits until "Album" is shown.
        start.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_storage
        for (i in 0 until 100) { idle(); if ("Album" in names(start.findViewById(R.id.directory_list_view))) break }
        // The file is written straight into the safe files directory instead of going through
        // AddSafeTask; its parent is created because the directory may not exist yet.
        val secret = File(StorageLocations.getCurrent().getSafeFilesDirectory(start), "secret.jpg")
            .apply { parentFile!!.mkdirs(); writeText("photo") }
        val box = Robolectric.buildActivity(SafeBoxActivity::class.java).setup().get()
        val list = box.findViewById<ListView>(R.id.safe_list)
        // Waits for at least one row, because the long click below targets row 0.
        for (i in 0 until 100) { idle(); if ((list.adapter?.count ?: 0) > 0) break }
        // The listener is called directly with a null view and id 0 to select row 0, so that the
        // menu action applies to that file.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)

        // "Move out" opens the home screen to pick the folder; its menu moves the file there.
        shadowOf(box).clickMenuItem(R.id.actionbar_unsafe)
        // The box starts the home screen with a picking intent, and that same intent is used to
        // build the home activity, so it opens for choosing a folder.
        val pick = shadowOf(box).nextStartedActivity
        val home = Robolectric.buildActivity(HomePageActivity::class.java, pick).setup().get()
        val folders = home.findViewById<ListView>(R.id.directory_list_view)
        for (i in 0 until 100) { idle(); if ("Album" in names(folders)) break }
        // Opening "Album" is confirmed by waiting for its own file "keep.txt" to be listed before
        // the move is requested.
        folders.performItemClick(null, names(folders).indexOf("Album"), 0)
        for (i in 0 until 100) { idle(); if ("keep.txt" in names(folders)) break }
        // An options menu is built by the home screen's own onCreateOptionsMenu, so the move item
        // can be found in it and passed to onOptionsItemSelected.
        val menu = RoboMenu(home).also { home.onCreateOptionsMenu(it) }
        home.onOptionsItemSelected(menu.findItem(R.id.actionbar_movesafe))
        for (i in 0 until 100) { idle(); if (!secret.exists()) break }

        assertFalse(secret.exists())
        // Comparing the contents shows that the same bytes arrived in the chosen folder under the
        // original name.
        assertEquals("photo", File(album, "secret.jpg").readText())
    }
}
