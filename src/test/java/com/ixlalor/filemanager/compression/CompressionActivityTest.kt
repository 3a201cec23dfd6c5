/*
 * Robolectric tests drive CompressionActivity with zip files built during each test. They cover
 * listing an archive's top-level entries, extracting and opening a tapped entry, switching to a
 * second archive delivered by a new intent, deleting extracted files when the screen is left after
 * a background stay, and unzipping an archive into its own folder after a zip or a copy started on
 * the home screen. The activity is built from the file_path and file_name extras, and its list
 * adapter is then polled in bounded loops of looper idles and sleeps, since entries appear only
 * after later turns. The last two tests share notesOnTheStorageTab, which prepares storage and the
 * roots provider, and unzipNotesToItsFolder, which performs and checks the unzip.
 */
package com.ixlalor.filemanager.compression

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.widget.ListView
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.operation.CopyOrCropActivity
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.task.LoadRootsTask
import com.ixlalor.filemanager.util.FileOpener
import com.ixlalor.filemanager.util.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CompressionActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun anArchiveOpenedFromTheListShowsItsTopLevelEntries() {
        // One entry sits at the top and one inside docs/. A top-level listing therefore shows the
        // folder name "docs", not "docs/a.txt".
        val zip = folder.newFile("notes.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("readme.txt")); out.write("hi".toByteArray()); out.closeEntry()
            out.putNextEntry(ZipEntry("docs/a.txt")); out.write("a".toByteArray()); out.closeEntry()
        }
        // As FileOpener opens an archive: path and name.
        val intent = Intent(RuntimeEnvironment.getApplication(), CompressionActivity::class.java)
            .putExtra("file_path", zip.absolutePath).putExtra("file_name", zip.name)
        val activity = Robolectric.buildActivity(CompressionActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.compression_list_view)
        var names = emptyList<String>()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Sorting makes the comparison independent of the adapter's order. The sleep comes
            // after the check, so a ready list is read without waiting.
            names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as FileEntry).name }.sorted()
            if (names.isNotEmpty()) break
            Thread.sleep(50)
        }
        assertEquals(listOf("docs", "readme.txt"), names)

        // Tapping a file entry extracts it to the program's extraction folder (on the primary
        // volume, which must have room) and opens it.
        val volume = File(StorageUtil.externalRoot).apply { mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(volume.toPath())
        ShadowStatFs.registerStats(volume, 100_000, 100_000, 100_000)
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        // The roots are loaded with the activity as context, so the extraction folder can be
        // matched to a volume.
        LoadRootsTask(activity, null, "com.android.externalstorage.documents").execute()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            // The extraction starts only once the volume holding the extraction folder has room.
            if (StorageUtil.hasStorageRoom(activity, StorageUtil.compressionDir)) break
            Thread.sleep(50)
        }
        // Any readme.txt left by an earlier run is removed, so reading "hi" later proves that this
        // tap extracted it.
        val readme = File(StorageUtil.compressionDir + "readme.txt").apply { delete() }
        // FileOpener's rapid-click time outlives a test in the JVM
        FileOpener::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
        list.performItemClick(null, (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as FileEntry).name == "readme.txt" }, 0)
        var opened: Intent? = null
        // The open request appears only after extraction completes, so started activities are
        // polled; "hi" is the content written into readme.txt above.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            opened = shadowOf(activity).nextStartedActivity
            if (opened != null) break
            Thread.sleep(50)
        }
        assertEquals("hi", readme.readText())
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /**
     * Builds the same intent FileOpener sends: the archive's absolute path and its name.
     */
    private fun open(zip: File) = Intent(RuntimeEnvironment.getApplication(), CompressionActivity::class.java)
        .putExtra("file_path", zip.absolutePath).putExtra("file_name", zip.name)

    /**
     * Waits until the listing equals expected exactly, including order, and returns the last
     * listing read so a mismatch shows in the caller's assertion.
     */
    private fun entries(list: ListView, expected: List<String>): List<String> {
        var names = emptyList<String>()
        for (i in 0 until 100) {
            idle()
            names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as FileEntry).name }
            if (names == expected) break
        }
        return names
    }

    @Test
    fun aSecondArchiveSentToTheOpenScreenIsListedFromItsRoot() {
        val first = folder.newFile("first.zip")
        ZipOutputStream(first.outputStream()).use { it.putNextEntry(ZipEntry("docs/a.txt")); it.closeEntry() }
        val second = folder.newFile("second.zip")
        ZipOutputStream(second.outputStream()).use { it.putNextEntry(ZipEntry("b.txt")); it.closeEntry() }
        val controller = Robolectric.buildActivity(CompressionActivity::class.java, open(first)).setup()
        val list = controller.get().findViewById<ListView>(R.id.compression_list_view)
        assertEquals(listOf("docs"), entries(list, listOf("docs")))
        // Position 0 is the docs folder, and clicking it opens that folder, whose only entry is
        // a.txt.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("a.txt"), entries(list, listOf("a.txt")))

        // The activity is still inside docs/ of the first archive when the second arrives. The
        // list must switch to second.zip's root, not stay in a folder path that second.zip lacks.
        controller.newIntent(open(second))
        assertEquals(listOf("b.txt"), entries(list, listOf("b.txt")))
    }

    @Test
    fun leavingWithBackAfterABackgroundStayDeletesTheExtractedFiles() {
        val zip = folder.newFile("notes.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("readme.txt")); it.closeEntry() }
        // The extracted file is created beforehand in the extraction folder, as if an earlier tap
        // had extracted it.
        val extracted = File(StorageUtil.compressionDir + "readme.txt").apply { parentFile!!.mkdirs(); writeText("hi") }
        val controller = Robolectric.buildActivity(CompressionActivity::class.java, open(zip)).setup()
        // To the background, its state saved, and back; then left with back.
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume()
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        // Deletion is polled because it may finish after destroy returns.
        for (i in 0 until 100) { idle(); if (!extracted.exists()) break }
        assertFalse(extracted.exists())
    }

    /**
     * A missing list or adapter gives an empty list, so polls can start before the view is ready.
     */
    private fun names(list: ListView?) =
        list?.adapter?.let { a -> (0 until a.count).map { (a.getItem(it) as FileItem).name } } ?: emptyList()


    /** Notes holding c.txt and notes.zip (readme.txt, docs/a.txt), open on the home screen's storage tab. */
    private fun notesOnTheStorageTab(): Triple<File, HomePageActivity, ListView> {
        // Builds storage/Notes holding c.txt and notes.zip, plus an empty storage/Out that the
        // copy test uses as a target; the volume is given room through ShadowStatFs.
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        ShadowStatFs.registerStats(storage, 100_000, 100_000, 100_000)
        val notes = File(storage, "Notes").apply { mkdirs() }
        File(notes, "c.txt").writeText("third")
        File(storage, "Out").mkdirs()
        ZipOutputStream(File(notes, "notes.zip").outputStream()).use { out ->
            out.putNextEntry(ZipEntry("readme.txt")); out.write("hi".toByteArray()); out.closeEntry()
            out.putNextEntry(ZipEntry("docs/a.txt")); out.write("a".toByteArray()); out.closeEntry()
        }
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        // The roots the application looked up at its start (before the provider was there) are dropped.
        repeat(10) { idle() }
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        val start = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        // Opening the storage tab makes directory_list_view show the root of storage.
        start.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_storage
        val startList = start.findViewById<ListView>(R.id.directory_list_view)
        for (i in 0 until 100) { idle(); if ("Notes" in names(startList)) break }
        // The index is valid only because the poll above found Notes; without it, indexOf would
        // return -1.
        startList.performItemClick(null, names(startList).indexOf("Notes"), 0)
        for (i in 0 until 100) { idle(); if ("c.txt" in names(startList)) break }
        return Triple(notes, start, startList)
    }

    /** notes.zip opened, "Unzip", "to the current directory", then the home screen's Extract: Done, its entries written. */
    private fun unzipNotesToItsFolder(notes: File) {
        val intent = Intent(RuntimeEnvironment.getApplication(), CompressionActivity::class.java)
            .putExtra("file_path", File(notes, "notes.zip").absolutePath).putExtra("file_name", "notes.zip")
        val activity = Robolectric.buildActivity(CompressionActivity::class.java, intent).setup().get()
        // OK in the latest dialog accepts the dialog's choice. Extraction then continues on a
        // HomePageActivity started from this screen, which the test builds from the recorded
        // intent.
        shadowOf(activity).clickMenuItem(R.id.actionbar_unzip)
        findByText(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(android.R.string.ok))!!.performClick()
        val homeController = Robolectric.buildActivity(HomePageActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val home = homeController.get()
        val list = home.findViewById<ListView>(R.id.directory_list_view)
        for (i in 0 until 100) { idle(); if ("notes.zip" in names(list)) break }
        // Home's options menu is created into a RoboMenu so its unzip item can be selected
        // directly.
        val menu = RoboMenu(home).also { home.onCreateOptionsMenu(it) }
        home.onOptionsItemSelected(menu.findItem(R.id.actionbar_unzip))
        // docs/a.txt is the last entry written, so its appearance ends the wait; home is destroyed
        // before the assertions.
        for (i in 0 until 100) { idle(); if (File(notes, "docs/a.txt").exists()) break }
        homeController.destroy()

        // Both entries are checked by content, and the toast reports completion.
        assertEquals("Done", ShadowToast.getTextOfLatestToast())
        assertEquals("hi", File(notes, "readme.txt").readText())
        assertEquals("a", File(notes, "docs/a.txt").readText())
    }

    @Test
    fun anArchiveUnzippedAfterAZipFromTheHomeScreenWritesJustItsOwnEntries() {
        val (notes, start, startList) = notesOnTheStorageTab()
        // c.txt is zipped there first: a long press selects it, the menu's zip packs it.
        startList.onItemLongClickListener.onItemLongClick(startList, null, names(startList).indexOf("c.txt"), 0)
        start.onOptionsItemSelected(RoboMenu(start).also { start.onCreateOptionsMenu(it) }.findItem(R.id.actionbar_zip))
        // c.zip appearing in the list shows that the zip finished before the unzip starts.
        for (i in 0 until 100) { idle(); if ("c.zip" in names(startList)) break }
        unzipNotesToItsFolder(notes)
    }

    @Test
    fun anArchiveUnzippedAfterACopyFromTheHomeScreenWritesJustItsOwnEntries() {
        val (notes, start, startList) = notesOnTheStorageTab()
        // c.txt is copied into Out first: a long press selects it, the copy screen pastes it there.
        startList.onItemLongClickListener.onItemLongClick(startList, null, names(startList).indexOf("c.txt"), 0)
        start.onOptionsItemSelected(RoboMenu(start).also { start.onCreateOptionsMenu(it) }.findItem(R.id.actionbar_copy))
        // The copy action starts CopyOrCropActivity for a result; the test builds that activity
        // from the recorded request and uses it to choose a destination.
        val request = shadowOf(start).nextStartedActivityForResult
        val copy = Robolectric.buildActivity(CopyOrCropActivity::class.java, request.intent).setup().get()
        val roots = copy.findViewById<ListView>(R.id.storagevolume_listview)
        for (i in 0 until 100) { idle(); if ((roots.adapter?.count ?: 0) > 0) break }
        // The first root is opened, then the Out folder in it, and the paste action is issued
        // there.
        roots.performItemClick(null, 0, 0)
        val copyList = copy.findViewById<ListView>(R.id.directory_list_view)
        for (i in 0 until 100) { idle(); if ("Out" in names(copyList)) break }
        copyList.performItemClick(null, names(copyList).indexOf("Out"), 0)
        idle()
        shadowOf(copy).clickMenuItem(R.id.actionbar_paster)
        // Finishing marks the end of the paste; its result code and intent are then handed back to
        // the home screen as onActivityResult would receive them.
        for (i in 0 until 100) { idle(); if (copy.isFinishing) break }
        shadowOf(start).receiveResult(request.intent, shadowOf(copy).resultCode, shadowOf(copy).resultIntent)
        // c.txt was written "third", so this confirms the copy reached Out before the unzip runs.
        assertEquals("third", File(notes.parentFile, "Out/c.txt").readText())
        unzipNotesToItsFolder(notes)
    }
}
