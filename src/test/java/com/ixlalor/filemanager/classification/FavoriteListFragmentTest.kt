/*
 * Robolectric tests drive the favourites page end to end: they store favourite paths through
 * SharePreferenceUtil, register the storage roots provider, open a ClassificationActivity and poll
 * its file_list_view adapter until rows appear. The first test opens the page from the home
 * screen's favourite tile. It checks that a favourite whose file was deleted is neither listed nor
 * kept in preferences, and that a refresh broadcast picks up a favourite added later. The second
 * test favourites a file on the documents page by long press and menu, then unfavourites it on the
 * favourites page. Both tests depend on idle() and bounded polling loops, because results appear
 * only after several looper turns.
 */
package com.ixlalor.filemanager.classification

import android.os.Environment
import android.os.Looper
import android.widget.ListView
import com.ixlalor.filemanager.BrowseFragment
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import com.ixlalor.filemanager.task.LoadRootsTask
import com.ixlalor.filemanager.MediaStoreDouble
import com.ixlalor.filemanager.selection.CategoryCache
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.util.MediaCategories
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FavoriteListFragmentTest {

    @get:Rule
    val folder = TemporaryFolder()


    /**
     * Runs every task due on the main looper, then sleeps 50 ms so work on other threads can post
     * its results. One call is not enough, so callers repeat it in bounded loops.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun favouritesTileListsTheFavouriteFilesThatStillExist() {
        // The directory Environment reports here is Robolectric's, and it may not exist yet, hence
        // mkdirs.
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val report = File(storage, "report.pdf").apply { writeText("report") }
        val gone = File(storage, "gone.pdf").apply { writeText("gone") }
        File(storage, "other.pdf").writeText("not a favourite")
        val app = RuntimeEnvironment.getApplication()
        // Both paths are stored while their files exist, and gone.pdf is deleted afterwards, so
        // the page meets a stored favourite with no file behind it. other.pdf exists but is never
        // favourited, so it must not be listed.
        SharePreferenceUtil.addFavorites(listOf(report.absolutePath, gone.absolutePath), app)
        gone.delete()
        // The provider is registered under the external storage authority, and any load state
        // cached for that authority is dropped so roots are looked up again with the provider
        // present.
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        idle()
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")

        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        // Twenty idles give the home screen at least a second of sleeps to load its tiles and
        // roots.
        repeat(20) { idle() }
        val browse = home.supportFragmentManager.fragments.first { it is BrowseFragment }
        // The click only requests ClassificationActivity; Robolectric records the intent instead
        // of launching it, so the test takes it with nextStartedActivity and builds the page from
        // it.
        browse.view!!.findViewById<android.view.View>(R.id.favorite_container).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ClassificationActivity::class.java.name, open.component!!.className)
        val page = Robolectric.buildActivity(ClassificationActivity::class.java, open).setup().get()

        var names = emptyList<String>()
        // Up to 100 polls, about 5 s of sleeps. The list or its adapter can still be missing,
        // hence continue, and rows that are not FileItem are dropped by mapNotNull. The loop stops
        // at the first non-empty list.
        for (i in 0 until 100) {
            idle()
            val adapter = page.findViewById<ListView>(R.id.file_list_view)?.adapter ?: continue
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            if (names.isNotEmpty()) break
        }
        assertEquals(listOf("report.pdf"), names)
        // Loading the page also removed the missing file's path from the stored favourites,
        // leaving only report.pdf.
        assertEquals(listOf(report.absolutePath), SharePreferenceUtil.getFavorites(app))

        // A favourite added elsewhere shows once the refresh broadcast (as settings send it) arrives.
        val plan = File(storage, "plan.pdf").apply { writeText("plan") }
        SharePreferenceUtil.addFavorites(listOf(plan.absolutePath), app)
        // The broadcast carries only the action string; the new favourite is read from preferences
        // when the page refreshes.
        app.sendBroadcast(android.content.Intent("filemanager.refreshaction.broadcast"))
        for (i in 0 until 100) {
            idle()
            val adapter = page.findViewById<ListView>(R.id.file_list_view).adapter
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            // More than one name means plan.pdf has joined report.pdf; the set comparison below
            // ignores order.
            if (names.size > 1) break
        }
        assertEquals(setOf("report.pdf", "plan.pdf"), names.toSet())
    }

    /**
     * Uses the same polling as above but stops once at least atLeast names are seen. If the time
     * runs out it returns the last names read, so the caller's assertion reports what was actually
     * listed.
     */
    private fun namesOn(page: ClassificationActivity, atLeast: Int): List<String> {
        var names = emptyList<String>()
        for (i in 0 until 100) {
            idle()
            val adapter = page.findViewById<ListView>(R.id.file_list_view)?.adapter ?: continue
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            if (names.size >= atLeast) break
        }
        return names
    }

    /**
     * Finds the row whose FileItem name matches (first throws if there is none) and calls the
     * list's long-click listener directly with a null view. This selects the row in the same way a
     * real long press would.
     */
    private fun longPress(page: ClassificationActivity, name: String) {
        val list = page.findViewById<ListView>(R.id.file_list_view)
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as FileItem).name == name }
        list.onItemLongClickListener.onItemLongClick(list, null, at, 0)
    }

    @Test
    fun aFileFavouritedOnItsCategoryPageIsListedInFavouritesUntilUnfavourited() {
        // The media store leaves out paths naming a cache: the storage is a folder of the test's.
        val storage = folder.newFolder("storage")
        // Documents are found through the media store, so the scanned files live under this test
        // folder rather than the default storage path.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // Registering each file with a MIME type of application/pdf is what places it in the
        // documents category.
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        val report = File(storage, "report.pdf").apply { writeText("report") }
        media.scan(report, "application/pdf")
        media.scan(File(storage, "other.pdf").apply { writeText("other") }, "application/pdf")
        // The category caches, the selection set and the stored favourites are singletons or
        // shared preferences that outlive a test in the same JVM, so they are emptied first.
        // Favourites are removed using a copy of the current list.
        CategoryCache.getInstance().invalidate(MediaCategories.Category.Doc)
        CategoryCache.getInstance().invalidate(MediaCategories.Category.Favorite)
        FileSelectionSet.getInstance().clear()
        val app = RuntimeEnvironment.getApplication()
        SharePreferenceUtil.removeFavorites(ArrayList(SharePreferenceUtil.getFavorites(app)), app)

        // The storage roots, which favourites must lie on.
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        // Loads the roots for the authority with a null second argument, and ten idles give the
        // load time to finish.
        LoadRootsTask(app, null, "com.android.externalstorage.documents").execute()
        repeat(10) { idle() }

        // The documents page: a long press selects the file, the menu's favourite adds it.
        val docs = Robolectric.buildActivity(ClassificationActivity::class.java,
            android.content.Intent().putExtra("flag", 5)).setup().get()
        // Both scanned PDFs must be listed before the long press, because longPress looks the row
        // up by name.
        assertEquals(2, namesOn(docs, 2).size)
        longPress(docs, "report.pdf")
        shadowOf(docs).clickMenuItem(R.id.actionbar_favorite)
        // Favouriting does not complete inside the click, so preferences are polled until the path
        // appears.
        for (i in 0 until 100) { idle(); if (SharePreferenceUtil.getFavorites(app).isNotEmpty()) break }
        assertEquals(listOf(report.absolutePath), SharePreferenceUtil.getFavorites(app))

        // The second page is built with the extra flag set to 8 and must list exactly the
        // favourited file.
        val favourites = Robolectric.buildActivity(ClassificationActivity::class.java,
            android.content.Intent().putExtra("flag", 8)).setup().get()
        assertEquals(listOf("report.pdf"), namesOn(favourites, 1))
        longPress(favourites, "report.pdf")
        shadowOf(favourites).clickMenuItem(R.id.actionbar_unfavorite)
        // names starts non-empty, so if the list never empties within the polls, the assertion
        // fails instead of passing on an untouched empty value.
        var names = listOf("report.pdf")
        for (i in 0 until 100) {
            idle()
            val adapter = favourites.findViewById<ListView>(R.id.file_list_view).adapter
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            if (names.isEmpty()) break
        }
        assertEquals(emptyList<String>(), names)
        // Unfavouriting also clears the path from preferences, not just from the list.
        assertEquals(emptyList<String>(), SharePreferenceUtil.getFavorites(app))
    }
}
