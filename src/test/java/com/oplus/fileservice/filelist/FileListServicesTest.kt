/*
 * Each test binds one list service through ServiceClient, with the request fields in the intent's
 * extras, and checks the JSON of the first reply. setUp makes a Docs folder in the external
 * storage holding two text files and a photos folder. Some tests also register files with
 * MediaStoreFiles so that the category and recent queries find them. The root list is read once
 * more to get the all-files entry's id, which is then passed to CategoryFilesService.
 */
package com.oplus.fileservice.filelist

import android.os.Bundle
import android.os.Environment
import app.helper.VolumeEnvironment
import com.oplus.fileservice.MediaStoreFiles
import com.oplus.fileservice.ServiceClient
import com.oplus.filemanager.recent.utils.RecentDataManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.velvatra.common.R
import java.io.File

/**
 * Clients bind the list services with the folder or category in the intent's extras and get the
 * page of entries as JSON.
 */
@RunWith(RobolectricTestRunner::class)
class FileListServicesTest {
    private lateinit var storage: File
    private lateinit var docs: File

    @Before
    fun setUp() {
        storage = Environment.getExternalStorageDirectory()
        docs = File(storage, "Docs").apply { mkdirs() }
        File(docs, "b.txt").writeText("bb")
        File(docs, "a.txt").writeText("a")
        File(docs, "photos").mkdir()
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun names(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it).getString("fileName") }

    private fun extras(vararg pairs: Pair<String, Any>) = Bundle().apply {
        // Ints go in as ints and anything else as its string, so categoryId reaches the service as
        // an int and paths arrive as strings.
        pairs.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v.toString()) }
    }

    @Test
    fun filePathListsServiceListsTheFolder() {
        // The folder answer puts photos before a.txt and b.txt: the folder first, then the files
        // by name.
        val json = ServiceClient(FilePathListsService::class.java, extras("filePath" to docs.path)).request()
        assertEquals(0, json.getInt("code"))
        val page = json.getJSONObject("data")
        assertEquals(docs.path, page.getString("path"))
        assertEquals(listOf("photos", "a.txt", "b.txt"), names(page.getJSONArray("items")))
    }

    @Test
    fun fileSelectPathServiceListsOnlyFolders() {
        // The same folder listed through the select-path service keeps only photos.
        val json = ServiceClient(FileSelectPathService::class.java, extras("filePath" to docs.path)).request()
        val page = json.getJSONObject("data")
        assertEquals(docs.path, page.getString("path"))
        assertEquals(listOf("photos"), names(page.getJSONArray("items")))
    }

    @Test
    fun rootFilesListsTheEntriesAndAllFilesOpensTheStorage() {
        val roots = ServiceClient(RootFilesService::class.java).request()
        val list = roots.getJSONArray("data")
        val entries = (0 until list.length()).map { list.getJSONObject(it) }
        // The recycle bin entry comes last, once its size is known.
        assertEquals(1001, entries.last().getInt("id"))
        // The entry is found by its shown name, read from the resources, so the test does not
        // depend on that entry's id.
        val allFilesName = RuntimeEnvironment.getApplication().getString(R.string.all_file)
        val allFiles = entries.first { it.getString("name") == allFilesName }
        val json = ServiceClient(
            CategoryFilesService::class.java, extras("categoryId" to allFiles.getInt("id"))
        ).request()
        val page = json.getJSONObject("data")
        // All files opens at the storage root, where setUp made only Docs.
        assertEquals(storage.path, page.getString("path"))
        assertEquals(listOf("Docs"), names(page.getJSONArray("items")))
    }

    /** The category entries count what the media store holds (the ignored-path database shipped in the assets). */
    @Test
    fun rootFilesCountsThePicturesAndDocumentsOfTheMediaStore() {
        val media = MediaStoreFiles.install()
        val pictures = File(storage, "Pictures").apply { mkdirs() }
        // Two jpeg files go into Pictures. Together with a.txt and plan.pdf as documents, this
        // gives two pictures and two documents.
        listOf("p1.jpg", "p2.jpg").forEach { media.scan(File(pictures, it).apply { writeText(it) }, "image/jpeg") }
        media.scan(File(docs, "a.txt"), "text/plain")
        media.scan(File(docs, "plan.pdf").apply { writeText("plan") }, "application/pdf")
        // The application copies that database out of its assets as it starts, off the main thread.
        val ignoredPaths = File(VolumeEnvironment.buildAppDataPath(RuntimeEnvironment.getApplication(), "databases", "ResourceFile"))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls until the copied database file has content, for at most ten seconds; after that
        // the test goes on and checks the counts anyway.
        while (ignoredPaths.length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(20)

        val list = ServiceClient(RootFilesService::class.java).request().getJSONArray("data")
        // Maps each entry's id to its count, so a category missing from the list reads null and
        // fails its assertion.
        val counts = (0 until list.length()).map { list.getJSONObject(it) }.associate { it.getInt("id") to it.getLong("count") }
        // The category entries' ids are the categories: 1 pictures, 3 documents, 4 videos.
        assertEquals(2L, counts[1])
        assertEquals(2L, counts[3])
        assertEquals(0L, counts[4])
    }

    @Test
    fun recentFilesCarryTheDayTheFileWasMade() {
        MediaStoreFiles.install().scan(File(docs, "a.txt"), "text/plain")
        // Category 2049 is the recent list in this test, fed by the media store entry scanned just
        // above.
        val page = ServiceClient(CategoryFilesService::class.java, extras("categoryId" to 2049)).request().getJSONObject("data")
        val item = page.getJSONArray("items").getJSONObject(0)
        assertEquals("a", item.getString("fileName"))
        // The media store's date_modified is in seconds; the answer gives the time in milliseconds.
        val made = File(docs, "a.txt").lastModified() / 1000 * 1000
        // Cutting to whole seconds matches what the store keeps: 1_700_000_123_456 ms becomes
        // 1_700_000_123_000, the value dataModified must equal.
        assertEquals(made, item.getLong("dataModified"))
        // %tF prints the date as year-month-day in the default time zone, which is compared with
        // the part of lastModifyDate before its space.
        assertEquals("%tF".format(made), item.getString("lastModifyDate").substringBefore(' '))
    }

    @Test
    fun destroyingTheServiceCancelsItsRecentScan() {
        val recent = RecentDataManager.getInstance()
        // Counted before the service exists, so the check after destroy shows the service left no
        // observer behind.
        val before = recent.countObservers()
        // The service is only created and bound, with no request sent, and is then destroyed
        // through the controller.
        ServiceClient(CategoryFilesService::class.java, extras("categoryId" to 2049)).controller.destroy()
        assertEquals(before, recent.countObservers())
    }
}
