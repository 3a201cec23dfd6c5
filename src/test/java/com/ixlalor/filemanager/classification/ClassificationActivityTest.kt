/*
 * Checks the category pages the home screen opens, with MediaStoreDouble holding the files' media
 * rows. The tests cover each tile's own files, the picture grid and its folder groups, the editor
 * menu's details, rename and delete, and adding to a safe box that needs a password first. Files
 * are written to a temporary folder and scanned before the category caches are invalidated and the
 * pages built, so the pages load these rows.
 */
package com.ixlalor.filemanager.classification

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.ixlalor.filemanager.BrowseFragment
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.classification.picture.PictureGridAdapter
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity
import com.ixlalor.filemanager.safebox.SafeBoxActivity
import com.ixlalor.filemanager.safebox.SetPasswordActivity
import com.ixlalor.filemanager.selection.CategoryCache
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.util.MediaCategories.Category
import com.ixlalor.filemanager.util.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClassificationActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Unlike the home test's idle, this one advances the main looper clock 100 ms a round, so
     * delayed posts also run.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }

    /**
     * Returns a set, so row order doesn't matter, and skips rows that are not FileItems.
     */
    private fun names(list: AdapterView<*>?): Set<String> =
        if (list?.adapter == null) emptySet()
        else (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as? FileItem)?.name }.toSet()

    @Test
    fun eachCategoryTileOfTheHomePageListsItsOwnFiles() {
        val storage = folder.newFolder("storage")
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        // Sizes each file with setLength without writing content and backdates it by daysOld days
        // of 86 400 000 ms; minutes.pdf, at 30 days, is 2 592 000 000 ms older.
        fun make(path: String, mime: String, size: Long = 64, daysOld: Int = 0) = File(storage, path).apply {
            parentFile!!.mkdirs()
            RandomAccessFile(this, "rw").use { it.setLength(size) }
            setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L)
            media.scan(this, mime)
        }
        make("Music/song.mp3", "audio/mpeg")
        make("Movies/clip.mp4", "video/mp4")
        make("Documents/notes.pdf", "application/pdf")
        make("Documents/minutes.pdf", "application/pdf", daysOld = 30)
        make("app.apk", "application/vnd.android.package-archive")
        make("pack.zip", "application/zip")
        // 11L shl 20 is 11 534 336 bytes, while the other files are 64 bytes or 40 KiB.
        make("backup.bin", "application/octet-stream", size = 11L shl 20)
        val camera = File(storage, "DCIM/Camera")
        make("DCIM/Camera/beach.jpg", "image/jpeg", size = 40 * 1024)
        make("Pictures/meme.png", "image/png", size = 40 * 1024)
        // setup.exe is never scanned, so the download tile is expected to list a file the media
        // store has no row for.
        File(StorageUtil.externalRoot, "Download/setup.exe").apply { parentFile!!.mkdirs(); writeText("exe") }
        Category.values().forEach { CategoryCache.getInstance().invalidate(it) }
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")

        val app = RuntimeEnvironment.getApplication()
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        repeat(20) { idle() }
        val panel = home.supportFragmentManager.fragments.first { it is BrowseFragment }.view!!

        // Taps a tile, checks it started ClassificationActivity, and builds that activity from the
        // same intent, so its extras choose the category.
        fun open(tile: Int): ClassificationActivity {
            panel.findViewById<View>(tile).performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(ClassificationActivity::class.java.name, intent.component!!.className)
            return Robolectric.buildActivity(ClassificationActivity::class.java, intent).setup().get()
        }

        // minutes.pdf is a document but not recent, and backup.bin appears only under large.
        val expected = mapOf(
            R.id.audio_container to setOf("song.mp3"),
            R.id.video_container to setOf("clip.mp4"),
            R.id.document_container to setOf("notes.pdf", "minutes.pdf"),
            R.id.apk_container to setOf("app.apk"),
            R.id.compression_container to setOf("pack.zip"),
            R.id.large_container to setOf("backup.bin"),
            R.id.download_container to setOf("setup.exe"),
            R.id.recent_container to setOf("song.mp3", "clip.mp4", "notes.pdf", "app.apk", "pack.zip",
                "beach.jpg", "meme.png"))
        // Each page is polled until it shows any rows; the message is the tile's resource entry
        // name, so a failure says which tile was wrong.
        for ((tile, files) in expected) {
            val page = open(tile)
            var shown = emptySet<String>()
            for (i in 0 until 100) {
                idle()
                shown = names(page.findViewById(R.id.file_list_view))
                if (shown.isNotEmpty()) break
            }
            assertEquals(page.resources.getResourceEntryName(tile), files, shown)
            if (tile == R.id.audio_container) {
                // Tapping a row opens the file in a player.
                page.findViewById<AdapterView<*>>(R.id.file_list_view).performItemClick(null, 0, 0)
                val play = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, play.action)
                assertEquals("audio/mpeg", play.type)
            }
            page.finish()
        }

        // Pictures: every picture on the grid tab, one row per folder on the group tab; a group
        // opens its detail page on that folder.
        val pictures = open(R.id.picture_container)
        var count = 0
        for (i in 0 until 100) {
            idle()
            count = (pictures.findViewById<RecyclerView>(R.id.image_grid_view).adapter as PictureGridAdapter).fileCount
            if (count > 0) break
        }
        assertEquals(2, count)
        val groups = pictures.findViewById<AdapterView<*>>(R.id.image_list_view)
        // The group list fills separately, so it gets its own wait; the two groups are DCIM/Camera
        // and Pictures.
        for (i in 0 until 100) { idle(); if (groups.adapter.count > 1) break }
        assertEquals(2, groups.adapter.count)
        // Each group row is a List of FileItems; the one holding beach.jpg is the camera folder's
        // group.
        val at = (0 until groups.adapter.count).first {
            (groups.adapter.getItem(it) as List<*>).any { f -> (f as FileItem).name == "beach.jpg" }
        }
        groups.performItemClick(null, at, 0)
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(PictureGoupDeitalActivity::class.java.name, detail.component!!.className)
        // The bucket id must equal the hash of camera.path, which MediaStoreDouble.scan stored for
        // beach.jpg.
        assertEquals(camera.path.hashCode().toLong(), detail.getLongExtra("bucket_id", 0))
    }


    @Test
    fun theEditorMenuRenamesAndDeletesTheSelectedFile() {
        val storage = folder.newFolder("storage")
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val draft = File(storage, "draft.pdf").apply { writeText("draft") }
        val old = File(storage, "old.pdf").apply { writeText("old") }
        media.scan(draft, "application/pdf")
        media.scan(old, "application/pdf")
        CategoryCache.getInstance().invalidate(Category.Doc)
        FileSelectionSet.getInstance().clear()
        val app = RuntimeEnvironment.getApplication()

        val page = Robolectric.buildActivity(ClassificationActivity::class.java, Intent().putExtra("flag", 5)).setup().get()
        val list = page.findViewById<AdapterView<*>>(R.id.file_list_view)
        for (i in 0 until 100) { idle(); if (names(list).size == 2) break }
        // Selects by name through the long-press listener, since row order is not fixed.
        fun select(name: String) = list.onItemLongClickListener.onItemLongClick(list, null,
            (0 until list.adapter.count).first { (list.adapter.getItem(it) as FileItem).name == name }, 0)

        // Details show the file and open its folder on the home page.
        select("draft.pdf")
        shadowOf(page).clickMenuItem(R.id.actionbar_details)
        val details = ShadowDialog.getLatestDialog()
        assertEquals("draft.pdf", details.findViewById<TextView>(R.id.file_detail_file_tile).text.toString())
        // Open directory on the details dialog starts the home screen with the file's folder as
        // file_path.
        findByText(details.window!!.decorView, app.getString(R.string.open_directory))!!.performClick()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomePageActivity::class.java.name, home.component!!.className)
        assertEquals(storage.path, home.getStringExtra("file_path"))
        repeat(3) { idle() }

        select("draft.pdf")
        shadowOf(page).clickMenuItem(R.id.actionbar_rename)
        idle()
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.file_name_editor).setText("final.pdf")
        findByText(rename.window!!.decorView, app.getString(android.R.string.ok))!!.performClick()
        val renamed = File(storage, "final.pdf")
        // Waits for final.pdf, then checks the content moved with the name and the old file is
        // gone.
        for (i in 0 until 100) { idle(); if (renamed.exists()) break }
        assertEquals("draft", renamed.readText())
        assertEquals(false, draft.exists())
        repeat(5) { idle() }

        select("old.pdf")
        shadowOf(page).clickMenuItem(R.id.actionbar_delete)
        findByText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(android.R.string.ok))!!.performClick()
        for (i in 0 until 100) { idle(); if (!old.exists()) break }
        assertEquals(false, old.exists())
    }

    @Test
    fun addingToTheSafeBoxRightAfterSettingItsPasswordOpensTheSafeBox() {
        val storage = folder.newFolder("storage")
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val secret = File(storage, "secret.pdf").apply { writeText("secret") }
        media.scan(secret, "application/pdf")
        CategoryCache.getInstance().invalidate(Category.Doc)
        FileSelectionSet.getInstance().clear()
        val app = RuntimeEnvironment.getApplication()

        val page = Robolectric.buildActivity(ClassificationActivity::class.java, Intent().putExtra("flag", 5)).setup().get()
        val list = page.findViewById<AdapterView<*>>(R.id.file_list_view)
        for (i in 0 until 100) { idle(); if (names(list).isNotEmpty()) break }
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)

        // No safe box yet: the menu offers to set its password first, then adds the file.
        shadowOf(page).clickMenuItem(R.id.actionbar_addsafe)
        findByText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(android.R.string.ok))!!.performClick()
        val setPassword = shadowOf(page).nextStartedActivityForResult
        assertEquals(SetPasswordActivity::class.java.name, setPassword.intent.component!!.className)
        // Reports success from the password screen without running it, with an empty data intent.
        shadowOf(page).receiveResult(setPassword.intent, Activity.RESULT_OK, Intent())

        var opened: Intent? = null
        // Started activities are read in order: password-screen starts are skipped, and the loop
        // stops at the first other one, which must be SafeBoxActivity.
        for (i in 0 until 100) {
            idle()
            opened = shadowOf(page).nextStartedActivity ?: continue
            if (opened.component!!.className != SetPasswordActivity::class.java.name) break
        }
        assertEquals(false, secret.exists())
        assertEquals(SafeBoxActivity::class.java.name, opened!!.component!!.className)
    }
}
