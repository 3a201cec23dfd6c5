package com.ixlalor.filemanager

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract.Root
import android.support.design.widget.BottomNavigationView
import android.widget.ListView
import com.ixlalor.filemanager.classification.ClassificationActivity
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.selection.CategoryCache
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.setting.SharePreferenceUtil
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
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration
import java.util.zip.ZipFile
import java.io.File

/** The storage roots provider of the device: one primary root, the external storage directory. */
class PrimaryRootProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE,
            Root.COLUMN_AVAILABLE_BYTES, Root.COLUMN_CAPACITY_BYTES)).apply {
            addRow(arrayOf<Any>("primary", "primary:", "Internal storage", 1L shl 30, 1L shl 32))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class HomePageActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun idle(times: Int = 1) = repeat(times) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    @Test
    fun launcherOpensHomeScreenAndItsStorageTabListsTheStorageFolder() {
        val storage = Environment.getExternalStorageDirectory()
        storage.mkdirs()
        File(storage, "song.mp3").writeText("la la")
        File(storage, "notes.txt").writeText("notes")
        File(storage, "Album").mkdir()
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        // The roots the application looked up at its start (before the provider was there) are
        // dropped, so the storage tab asks again.
        idle(10)
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")

        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        assertEquals(HomePageActivity::class.java, activity.javaClass)
        idle(5)
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_storage

        var names = emptySet<String>()
        for (i in 0 until 100) {
            idle()
            val adapter = activity.findViewById<ListView>(R.id.directory_list_view)?.adapter
            names = if (adapter == null) emptySet()
                else (0 until adapter.count).map { (adapter.getItem(it) as FileItem).name }.toSet()
            if (names.containsAll(setOf("Album", "notes.txt", "song.mp3"))) break
        }
        assertEquals(true, names.containsAll(setOf("Album", "notes.txt", "song.mp3")))
    }

    private fun names(list: ListView) =
        list.adapter?.let { a -> (0 until a.count).map { (a.getItem(it) as FileItem).name } } ?: emptyList()

    /** The home screen on its storage tab, with [name] selected there by a long press. */
    private fun homeWithSelected(name: String): Pair<HomePageActivity, ListView> {
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_storage
        val list = home.findViewById<ListView>(R.id.directory_list_view)
        for (i in 0 until 100) { idle(); if (name in names(list)) break }
        list.onItemLongClickListener.onItemLongClick(list, null, names(list).indexOf(name), 0)
        return home to list
    }

    @Test
    fun aFileSelectedOnTheStorageTabIsZippedFromTheMenu() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        ShadowStatFs.registerStats(storage, 100_000, 100_000, 100_000)
        File(storage, "notes.txt").writeText("notes")
        // A long press selects the file; the menu then offers the operations on it.
        val (home, _) = homeWithSelected("notes.txt")
        val menu = RoboMenu(home).also { home.onCreateOptionsMenu(it) }
        home.onOptionsItemSelected(menu.findItem(R.id.actionbar_zip))
        val zip = File(storage, "notes.zip")
        for (i in 0 until 100) { idle(); if (zip.length() > 0 && File(storage, "notes.txt").exists()) break }

        assertEquals(listOf("notes.txt"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })
    }

    @Test
    fun aFavouriteAddedOnACategoryPageIsListedOnTheFavouritesPageTheHomeOpens() {
        val storage = folder.newFolder("storage")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        media.scan(File(storage, "report.pdf").apply { writeText("report") }, "application/pdf")
        CategoryCache.getInstance().invalidate(MediaCategories.Category.Doc)
        CategoryCache.getInstance().invalidate(MediaCategories.Category.Favorite)
        FileSelectionSet.getInstance().clear()
        val app = RuntimeEnvironment.getApplication()
        SharePreferenceUtil.removeFavorites(ArrayList(SharePreferenceUtil.getFavorites(app)), app)
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        // The home loads its categories, the (empty) favourites among them.
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup()
        idle(20)

        // On the documents page a long press selects the file and the menu's favourite adds it.
        val docs = Robolectric.buildActivity(ClassificationActivity::class.java,
            android.content.Intent().putExtra("flag", 5)).setup().get()
        val docList = docs.findViewById<ListView>(R.id.file_list_view)
        for (i in 0 until 100) { idle(); if ((docList.adapter?.count ?: 0) > 0) break }
        docList.onItemLongClickListener.onItemLongClick(docList, null, 0, 0)
        shadowOf(docs).clickMenuItem(R.id.actionbar_favorite)
        for (i in 0 until 100) { idle(); if (SharePreferenceUtil.getFavorites(app).isNotEmpty()) break }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); idle() }

        val browse = home.get().supportFragmentManager.fragments.first { it is BrowseFragment }
        browse.view!!.findViewById<android.view.View>(R.id.favorite_container).performClick()
        val favourites = Robolectric.buildActivity(ClassificationActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        var names = emptyList<String>()
        for (i in 0 until 100) {
            idle()
            val adapter = favourites.findViewById<ListView>(R.id.file_list_view)?.adapter ?: continue
            names = (0 until adapter.count).mapNotNull { (adapter.getItem(it) as? FileItem)?.name }
            if (names.isNotEmpty()) break
        }
        assertEquals(listOf("report.pdf"), names)
        home.destroy()
    }

    @Test
    fun aFileCopiedFromTheStorageTabEndsWithTheTabOnTheFolderItWentTo() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        File(storage, "notes.txt").writeText("notes")
        val album = File(storage, "Album").apply { mkdirs() }
        File(album, "photo.jpg").writeText("photo")
        val (home, list) = homeWithSelected("notes.txt")
        val menu = RoboMenu(home).also { home.onCreateOptionsMenu(it) }
        home.onOptionsItemSelected(menu.findItem(R.id.actionbar_copy))

        // The copy screen answers with the folder the file was pasted into.
        val copy = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(copy.intent, Activity.RESULT_OK, android.content.Intent().putExtra("file_path", album.path))
        for (i in 0 until 100) { idle(); if ("photo.jpg" in names(list)) break }

        assertEquals(listOf("photo.jpg"), names(list))
    }
}
