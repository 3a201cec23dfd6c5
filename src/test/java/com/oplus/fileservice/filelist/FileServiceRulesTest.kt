/*
 * Binds the list services with sort orders, paths and page numbers outside what they list by, and
 * checks the code and data of the first reply. setUp fills a Docs folder in the external storage
 * with three text files. Each request uses a fresh ServiceClient. Koin is stopped after each test.
 */
package com.oplus.fileservice.filelist

import android.os.Bundle
import android.os.Environment
import com.oplus.fileservice.ServiceClient
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The rules the list services answer by: which sort orders they take, where an invalid folder
 * leads, and how a page past the end is served.
 */
@RunWith(RobolectricTestRunner::class)
class FileServiceRulesTest {
    private lateinit var storage: File
    private lateinit var docs: File

    @Before
    fun setUp() {
        storage = Environment.getExternalStorageDirectory()
        docs = File(storage, "Docs").apply { mkdirs() }
        listOf("a.txt", "b.txt", "c.txt").forEach { File(docs, it).writeText(it) }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun bundle(vararg pairs: Pair<String, Any>) = Bundle().apply {
        pairs.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v.toString()) }
    }

    private fun names(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it).getString("fileName") }

    @Test
    fun sortOrdersAServiceCannotSortByGetAnAnswerWithoutFiles() {
        // A category answers code 4 (sort not supported); the recycle bin has its own orders.
        val category = ServiceClient(CategoryFilesService::class.java, bundle("categoryId" to 2048, "sortOrder" to 99))
        assertEquals(4, category.request().getInt("code"))
        // The recycle bin (1001) answers 4 to order 2 but 0 to order 99, the same order that
        // category 2048 refused, so each takes a different set of orders.
        val bin = ServiceClient(CategoryFilesService::class.java, bundle("categoryId" to 1001, "sortOrder" to 2))
        assertEquals(4, bin.request().getInt("code"))
        val binByRecycleTime = ServiceClient(CategoryFilesService::class.java, bundle("categoryId" to 1001, "sortOrder" to 99))
        assertEquals(0, binByRecycleTime.request().getInt("code"))
        // A folder listing answers success with no data.
        val folder = ServiceClient(FilePathListsService::class.java, bundle("filePath" to docs.path, "sortOrder" to 99)).request()
        // A folder listing with order 99 answers code 0, where the category answered 4.
        assertEquals(0, folder.getInt("code"))
        assertFalse(folder.has("data"))
    }

    @Test
    fun aPathThatIsNoFolderListsTheInternalStorage() {
        val missing = File(storage, "missing").path
        // missing was never created, so the service lists the storage root in its place.
        val listed = ServiceClient(FilePathListsService::class.java, bundle("filePath" to missing)).request()
        assertEquals(storage.path, listed.getJSONObject("data").getString("path"))
        // A path to a file rather than a folder also falls back to the root. Only Docs is listed
        // there, because the select-path service keeps folders only.
        val folders = ServiceClient(FileSelectPathService::class.java, bundle("filePath" to File(docs, "a.txt").path)).request()
        val page = folders.getJSONObject("data")
        assertEquals(storage.path, page.getString("path"))
        assertEquals(listOf("Docs"), names(page.getJSONArray("items")))
    }

    @Test
    fun aPagePastTheEndServesTheLastPage() {
        // Asks for page 5 with size 2 over three files. Three files in pages of two give a last
        // page of 2, and that page is served in its place.
        val json = ServiceClient(
            FilePathListsService::class.java, bundle("filePath" to docs.path, "pageNo" to 5, "pageSize" to 2)
        ).request().getJSONObject("data")
        assertEquals(2, json.getInt("page"))
        assertEquals(3, json.getInt("total"))
        // Page 2 holds only the third name in order.
        assertEquals(listOf("c.txt"), names(json.getJSONArray("items")))
    }
}
