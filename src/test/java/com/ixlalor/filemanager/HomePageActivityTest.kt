/*
 * Drives the home screen under Robolectric as a user would: it lists storage through
 * PrimaryRootProvider, and it zips, renames, copies and moves files into the safe box, and shows
 * plugged-in volumes and favourites. Each test registers the roots provider (and MediaStoreDouble
 * where media rows matter) and invalidates LoadStateCache or CategoryCache first. Only then does
 * it build the activity, because those caches are shared statics that keep what an earlier load
 * found. homeOnStorage opens the storage tab and waits for a name, homeWithSelected long-presses
 * it, and pickFromActionBar taps an action bar item. Background work is awaited by bounded polling
 * loops over idle.
 */
package com.ixlalor.filemanager

import android.app.Activity
import android.content.pm.Signature
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.support.design.widget.BottomNavigationView
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.ixlalor.filemanager.classification.ClassificationActivity
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.item.StorageVolume2
import com.ixlalor.filemanager.safebox.SetPasswordActivity
import com.ixlalor.filemanager.safebox.storage.StorageLocations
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.zip.ZipFile
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomePageActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each round runs the main looper's queued tasks, then sleeps 50 ms so worker threads can post
     * results for the next round; idle(10) gives them about half a second.
     */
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
        // Registers the roots provider under the platform's external storage documents authority,
        // backed by the directory filled above.
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        // The roots the application looked up at its start (before the provider was there) are
        // dropped, so the storage tab asks again.
        idle(10)
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")

        val app = RuntimeEnvironment.getApplication()
        // Goes through the manifest's launcher intent rather than naming the class, so the
        // assertion checks which activity the launcher really opens.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        assertEquals(HomePageActivity::class.java, activity.javaClass)
        idle(5)
        // Setting the selected item runs the navigation listener just as a tap on the storage tab
        // would.
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_storage

        var names = emptySet<String>()
        // Polls at most 100 rounds, about five seconds of sleep, and stops as soon as all three
        // entries are listed; the assertion below fails if they never appear.
        for (i in 0 until 100) {
            idle()
            val adapter = activity.findViewById<ListView>(R.id.directory_list_view)?.adapter
            names = if (adapter == null) emptySet()
                else (0 until adapter.count).map { (adapter.getItem(it) as FileItem).name }.toSet()
            if (names.containsAll(setOf("Album", "notes.txt", "song.mp3"))) break
        }
        assertEquals(true, names.containsAll(setOf("Album", "notes.txt", "song.mp3")))
    }

    /**
     * Gives an empty list while there is no adapter yet, so polling loops can call it during
     * loading.
     */
    private fun names(list: ListView) =
        list.adapter?.let { a -> (0 until a.count).map { (a.getItem(it) as FileItem).name } } ?: emptyList()

    /** The home screen on its storage tab, once its folder list shows [name]. */
    private fun homeOnStorage(name: String): Pair<HomePageActivity, ListView> {
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, "com.android.externalstorage.documents")
        LoadStateCache.getInstance().invalidate("com.android.externalstorage.documents")
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_storage
        val list = home.findViewById<ListView>(R.id.directory_list_view)
        // Stops once name is listed or after 100 rounds; callers then look rows up by that name.
        for (i in 0 until 100) { idle(); if (name in names(list)) break }
        return home to list
    }

    /** The home screen on its storage tab, with [name] selected there by a long press. */
    private fun homeWithSelected(name: String) = homeOnStorage(name).also { (_, list) ->
        list.onItemLongClickListener.onItemLongClick(list, null, names(list).indexOf(name), 0)
    }

    /** Picks the item [id] of the home screen's action bar menu, as a tap on it does. */
    private fun pickFromActionBar(home: Activity, id: Int) {
        // Lets a pending menu refresh run first, so the bar reflects the current selection.
        idle()
        // The action bar is a platform Toolbar found by the framework's "action_bar" id in the
        // decor view.
        val bar = home.window.decorView.findViewById<android.widget.Toolbar>(
            home.resources.getIdentifier("action_bar", "id", "android"))
        // Requires the bar shown and the item visible, so the test fails when the screen would not
        // offer the action instead of running a hidden item.
        assertEquals(true, bar.isShown && bar.menu.findItem(id).isVisible)
        bar.menu.performIdentifierAction(id, 0)
    }

    @Test
    fun twoFilesSelectedOnTheStorageTabAreZippedFromTheActionBar() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // Registers block counts for the storage path, so StatFs queries on it report room for new
        // files.
        ShadowStatFs.registerStats(storage, 100_000, 100_000, 100_000)
        val docs = File(storage, "Docs").apply { mkdirs() }
        File(docs, "alpha.txt").writeText("alpha")
        File(docs, "beta.txt").writeText("beta")
        val (home, list) = homeOnStorage("Docs")
        // Tapping the folder row opens Docs in the same list.
        list.performItemClick(null, names(list).indexOf("Docs"), 0)
        for (i in 0 until 100) { idle(); if ("beta.txt" in names(list)) break }
        // A long press selects the first file, a tap the second; the action bar then offers the operations on them.
        list.onItemLongClickListener.onItemLongClick(list, null, names(list).indexOf("alpha.txt"), 0)
        list.performItemClick(null, names(list).indexOf("beta.txt"), 0)
        pickFromActionBar(home, R.id.actionbar_zip)
        // The archive is expected beside the files, named after their folder.
        val zip = File(docs, "Docs.zip")
        for (i in 0 until 100) { idle(); if ("Docs.zip" in names(list)) break }

        // The archive must hold exactly the two files, each at its top level.
        assertEquals(setOf("alpha.txt", "beta.txt"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
    }

    @Test
    fun twoFilesSelectedOnTheStorageTabGoIntoTheSafeBoxSetUpFromTheActionBar() {
        // The installed package is signed (the safe box salts its password hash with the signature).
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b0c"))
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val alpha = File(storage, "alpha.txt").apply { writeText("alpha") }
        val beta = File(storage, "beta.txt").apply { writeText("beta") }
        val (home, list) = homeWithSelected("alpha.txt")
        // A tap while a selection is active adds beta.txt to it.
        list.performItemClick(null, names(list).indexOf("beta.txt"), 0)
        pickFromActionBar(home, R.id.actionbar_addsafe)

        // No safe box yet: its password is set first, then the files go in.
        findByText(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(android.R.string.ok))!!.performClick()
        // The OK starts the password screen for a result; that screen is built from its intent so
        // the test can fill it in.
        val request = shadowOf(home).nextStartedActivityForResult
        val set = Robolectric.buildActivity(SetPasswordActivity::class.java, request.intent).setup().get()
        // The pin field is found by position, the second child of the content view's first layout.
        val pin = (set.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout)
            .getChildAt(1) as EditText
        // The same six digits go in twice, each ended by the done key, as the entry and its
        // confirmation.
        repeat(2) { pin.setText("258046"); pin.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // Hands the password screen's result code back to the home screen, with no data, as
        // finishing that screen would.
        shadowOf(home).receiveResult(request.intent, shadowOf(set).resultCode, null)
        for (i in 0 until 100) { idle(); if (!alpha.exists() && !beta.exists()) break }

        val box = StorageLocations.getCurrent().getSafeFilesDirectory(home)
        // Both originals are gone and their contents are intact in the safe box directory
        // StorageLocations gives.
        assertEquals(listOf(false, false, "alpha", "beta"),
            listOf(alpha.exists(), beta.exists(), File(box, "alpha.txt").readText(), File(box, "beta.txt").readText()))
    }

    @Test
    fun aFileRenamedToANameTheMediaStoreStillListsKeepsItsContents() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        ShadowStatFs.registerStats(storage, 100_000, 100_000, 100_000)
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        // The media store still lists a file of the new name that has since been deleted.
        media.scan(File(storage, "final.txt"), "text/plain")
        val draft = File(storage, "draft.txt").apply { writeText("draft") }
        val (home, _) = homeWithSelected("draft.txt")
        pickFromActionBar(home, R.id.actionbar_rename)
        // Advances the main looper clock 200 ms so delayed posts, such as showing the rename
        // dialog, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.file_name_editor).setText("final.txt")
        findByText(dialog.window!!.decorView, home.getString(android.R.string.ok))!!.performClick()
        val renamed = File(storage, "final.txt")
        // Treats the rename as finished once draft.txt is gone, final.txt has content and a toast
        // has appeared.
        for (i in 0 until 100) { idle(); if (!draft.exists() && renamed.length() > 0 && ShadowToast.getLatestToast() != null) break }

        // The stale media row must not cost the renamed file its contents.
        assertEquals(listOf(false, "draft"), listOf(draft.exists(), renamed.readText()))
    }

    @Test
    fun aVolumeTheStorageProviderReportsOnItsRootsIsListedOnTheStorageTab() {
        val usb = folder.newFolder("usb")
        File(Environment.getExternalStorageDirectory().apply { mkdirs() }, "notes.txt").writeText("notes")
        val (home, _) = homeOnStorage("notes.txt")
        val volumes = home.findViewById<ListView>(R.id.storagevolume_listview)
        fun titles() = volumes.adapter?.let { a -> (0 until a.count).map { (a.getItem(it) as StorageVolume2).title } } ?: emptyList()
        try {
            // A USB drive plugged in: the provider lists its root and says its roots changed.
            PrimaryRootProvider.volumes["USB drive"] = usb
            // Notifies observers of the provider's roots uri, the change the storage tab has to
            // pick up.
            home.contentResolver.notifyChange(DocumentsContract.buildRootsUri("com.android.externalstorage.documents"), null)
            for (i in 0 until 100) { idle(); if ("USB drive" in titles()) break }
        } finally {
            // volumes is a static map, so it is emptied even if the wait throws; otherwise the
            // drive would appear in later tests.
            PrimaryRootProvider.volumes.clear()
        }
        // The primary row comes first and volumes follow in insertion order, as the provider adds
        // its rows.
        assertEquals(listOf("Internal storage", "USB drive"), titles())
    }

    @Test
    fun aFavouriteAddedOnACategoryPageIsListedOnTheFavouritesPageTheHomeOpens() {
        val storage = folder.newFolder("storage")
        // Points external storage at a fresh temporary folder, so other tests' files stay out of
        // the documents category.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        media.scan(File(storage, "report.pdf").apply { writeText("report") }, "application/pdf")
        // Categories, selection and stored favourites are shared statics or preferences, each
        // reset so only this test's file can become a favourite.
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
        // Waits until the favourite reaches preferences, then advances the clock 20 × 500 ms, ten
        // seconds in all, so delayed refreshes run.
        for (i in 0 until 100) { idle(); if (SharePreferenceUtil.getFavorites(app).isNotEmpty()) break }
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); idle() }

        // The favourites tile sits in the home screen's BrowseFragment; its click starts the
        // favourites page, built from the intent the application recorded.
        val browse = home.get().supportFragmentManager.fragments.first { it is BrowseFragment }
        browse.view!!.findViewById<android.view.View>(R.id.favorite_container).performClick()
        val favourites = Robolectric.buildActivity(ClassificationActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        var names = emptyList<String>()
        for (i in 0 until 100) {
            idle()
            // No adapter yet means the page is still loading, so the round is skipped; the as?
            // cast drops rows that are not files.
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
        // Only the copy screen's answer is simulated and no file is copied, so the list shows
        // where the tab went.
        pickFromActionBar(home, R.id.actionbar_copy)

        // The copy screen answers with the folder the file was pasted into.
        val copy = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(copy.intent, Activity.RESULT_OK, android.content.Intent().putExtra("file_path", album.path))
        for (i in 0 until 100) { idle(); if ("photo.jpg" in names(list)) break }

        // Only photo.jpg is listed, so the tab now shows Album, not the storage root holding
        // notes.txt.
        assertEquals(listOf("photo.jpg"), names(list))
    }
}
