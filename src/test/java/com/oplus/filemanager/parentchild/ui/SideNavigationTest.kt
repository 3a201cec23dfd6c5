package com.oplus.filemanager.parentchild.ui

import android.content.Context
import android.os.Environment
import android.os.SystemClock
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.shortcut.bridge.FragmentBridge
import com.oplus.filemanager.R
import com.oplus.filemanager.main.ui.ExportMainActivity
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.QuickDocumentActivity
import com.oplus.filemanager.main.ui.category.MainCategoryViewModel
import com.oplus.filemanager.main.ui.uistate.CategoryUiState
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import com.oplus.fileservice.MediaStoreFiles
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CommonUtils
import entity.FileLabel
import entity.FileLabelMapping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import kotlin.concurrent.thread
import java.util.concurrent.TimeUnit

/**
 * The browse page's side list (MainParentFragment's list beside the detail pane): it lists the
 * file categories and the phone's storage, which the category view model fetches from the device's
 * volumes, the apps' folders and the shortcut folders; a row opens its files in the detail pane.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h800dp")
class SideNavigationTest {

    /** Earlier tests' activities stay attached; the first activity here must decide the screen mode again. */
    @Before
    fun forgetTheScreenOfEarlierTests() {
        UIConfigMonitor.getInstance().reset()
        UIConfigMonitor.getInstance().attachCount = 0
    }

    private var screen: ActivityController<ExportMainActivity>? = null

    /** The screen listens to the UI config and keeps loading; closed before the next test's. */
    @After
    fun closeTheScreenAndStopKoin() {
        screen?.pause()?.stop()?.destroy()
        stopKoin()
    }

    @Test
    fun sideListShowsThePhoneStorage() {
        val main = openBrowsePage()

        val list = sideList(main)
        // "All files" titles both the storage group and the phone storage's row in it; the group
        // shows only with a storage in it.
        val texts = visibleText(list)
        assertEquals(texts.toString(), 2, texts.count { it == "All files" })
    }

    @Test
    fun sideListShowsTheFileCategoriesAndAllFilesListsTheStorageFolder() {
        File(Environment.getExternalStorageDirectory(), "Holidays").mkdirs()
        val main = openBrowsePage()

        val list = sideList(main)
        val texts = visibleText(list)
        assertTrue(texts.toString(), texts.containsAll(listOf("Photos", "Videos", "Audio", "Documents")))
        // the phone storage's row under the "All files" group header
        list.children.first { it is ViewGroup && visibleText(it).contains("All files") }.performClick()
        settle()
        assertTrue(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).contains("Holidays"))
    }

    @Test
    fun aShortcutFolderIsListedAndOpensItsFiles() {
        val projects = File(Environment.getExternalStorageDirectory(), "Projects").apply { mkdirs() }
        File(projects, "plan.md").writeText("plan")
        // what the folder menu's "add to shortcut folders" stores, off the main thread as it does
        thread { FragmentBridge().addShortcutFolders(listOf(projects.absolutePath)) }.join()
        val main = openBrowsePage()

        val list = sideList(main)
        // the shortcut folders' group is last: scrolled to
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle()
        list.children.first { it is ViewGroup && visibleText(it).contains("Projects") }.performClick()
        settle()
        assertTrue(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).contains("plan.md"))
    }

    @Test
    fun anAppsEntryListsTheFilesInItsFolders() {
        File(Environment.getExternalStorageDirectory(), "Download").mkdirs()
        val manual = File(Environment.getExternalStorageDirectory(), "Download/manual.pdf").apply { writeText("manual") }
        File(Environment.getExternalStorageDirectory(), "Download/notes.txt").writeText("notes")
        val main = openBrowsePage()

        val list = sideList(main)
        // the apps' group, below the storages
        list.scrollToPosition(12)
        settle()
        list.children.first { it is ViewGroup && visibleText(it).contains("Download") }.performClick()
        settle()
        assertTrue(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).contains("manual.pdf"))
        // a tap hands the file to a viewer, a long press selects a file
        tapText(main.window.decorView, "manual.pdf")
        assertEquals(manual.absolutePath, shadowOf(main).nextStartedActivity?.getStringExtra("File_Path"))
        tapText(main.window.decorView, "notes.txt", 800)
        assertTrue(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).contains("1 selected"))
        // the next entry's page takes the place of this one
        list.children.first { it is ViewGroup && visibleText(it).contains("Bluetooth") }.performClick()
        settle()
        assertFalse(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).contains("manual.pdf"))
    }

    @Test
    fun theSideListStandsBesideThePageAndAFolderPickedIsListedAtOnce() {
        File(Environment.getExternalStorageDirectory(), "Projects/plan.md").apply { parentFile!!.mkdirs() }.writeText("plan")
        val main = openBrowsePage()
        val side = main.findViewById<View>(R.id.fragment_container_view_master)
        val page = main.findViewById<View>(R.id.fragment_container_view_detail_container)
        assertTrue("${side.right} > ${page.left}", page.left >= side.right && side.right > 0)

        val list = sideList(main)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle()
        tapText(main.window.decorView, "Add shortcut folder")
        val picker = main.supportFragmentManager.findFragmentByTag("SELECT_DIALOG_FRAGMENT_TAG") as DialogFragment
        tapText(picker.requireDialog().window!!.decorView, "Projects")
        // the tapped row's box is drawn ticked
        val row = picker.requireDialog().findViewById<RecyclerView>(R.id.selectdir_recycler_view).children.first { "Projects" in visibleText(it) }
        assertTrue(row.findViewById<CompoundButton>(R.id.listview_scrollchoice_checkbox).isChecked)
        picker.requireDialog().findViewById<View>(R.id.selectdir_confirm).performClick()
        settle()
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle()
        // beside the open list, the page's rows take taps
        tapText(main.window.decorView, "Projects")
        assertTrue(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).contains("plan.md"))
    }

    /** Photos lists the albums in the page; an album opens its pictures there, and back shows the albums again. */
    @Test
    fun anAlbumOpensItsPicturesInThePageAndBackShowsTheAlbums() {
        val store = MediaStoreFiles.install()
        for (path in listOf("Pictures/Trip/p1.jpg", "Pictures/Trip/p2.jpg", "DCIM/Camera/c1.jpg")) {
            File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs(); writeText(name) }.also { store.scan(it, "image/jpeg") }
        }
        val main = openBrowsePage()

        tapText(main.window.decorView, "Photos")
        tapText(main.window.decorView, "Trip")
        val pictures = main.window.decorView.findViewsById(R.id.file_grid_item_icon).count { it.isShown }
        assertEquals(visibleText(main.window.decorView).toString(), 2, pictures)
        main.onBackPressed()
        settle()
        assertTrue(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).containsAll(listOf("Trip", "Camera")))
    }

    private fun View.findViewsById(id: Int): List<View> =
        listOfNotNull(takeIf { it.id == id }) + ((this as? ViewGroup)?.children?.flatMap { it.findViewsById(id) }?.toList() ?: emptyList())

    /** On a wide screen the documents entry opens the main screen's browse page on the documents. */
    @Test
    fun theQuickDocumentEntryOpensTheMainScreenOnTheDocuments() {
        val entry = Robolectric.buildActivity(QuickDocumentActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(ExportMainActivity::class.java, shadowOf(entry).nextStartedActivity)
            .also { screen = it }.setup().get()
        settle()
        assertTrue(visibleText(main.window.decorView).toString(), visibleText(main.window.decorView).containsAll(listOf("Documents", "PDF")))
    }

    /** The labels page counts its grid's columns for its own pane: a labelled file's name is drawn on one line. */
    @Test
    fun theLabelsPaneDrawsALabelledFilesNameOnOneLine() {
        val song = File(Environment.getExternalStorageDirectory(), "Music/song1.mp3").apply { parentFile!!.mkdirs() }
        MediaStoreFiles.install().scan(song.apply { writeText("mp3") }, "audio/mpeg")
        thread {
            val labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Wide pane label"))
            FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = song.absolutePath, mimeType = "audio/mpeg"))
        }.join()
        val main = openBrowsePage()
        main.navigationTabView.selectedItemId = R.id.tab_label
        settle()
        // earlier tests' labels come first: the new one is last
        main.findViewById<RecyclerView>(R.id.label_recycle_view).run { scrollToPosition(adapter!!.itemCount - 1) }
        settle()
        val name = shown(main.window.decorView, "song1.mp3") ?: error(visibleText(main.window.decorView).toString())
        assertTrue(name.width.toString(), name.width >= 100)
    }

    /** The apps' and the shortcut folders' groups are headed by their names. */
    @Test
    fun theSideListsGroupsAreHeadedByTheirNames() {
        val main = openBrowsePage()

        val list = sideList(main)
        val seen = HashSet<String>()
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            settle()
            seen += visibleText(list)
        }
        assertTrue(seen.toString(), seen.containsAll(listOf("File source", "Shortcut folders")))
    }

    /** In edit mode a long press on a shortcut folder picks it up to move it; it asks for no removal. */
    @Test
    fun aLongPressOnAShortcutFolderInEditModeOffersNoRemoval() {
        val projects = File(Environment.getExternalStorageDirectory(), "Projects").apply { mkdirs() }
        thread { FragmentBridge().addShortcutFolders(listOf(projects.absolutePath)) }.join()
        val main = openBrowsePage()
        editSideList(main)

        val list = sideList(main)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle()
        tapText(main.window.decorView, "Projects", 800)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    /** In edit mode a file category dragged past the next two lands below both, and stays there when editing is done. */
    @Test
    fun aFileCategoryDraggedPastTwoOthersLandsBelowBoth() {
        val main = openBrowsePage()
        editSideList(main)

        val list = sideList(main)
        val before = rowOrder(list)
        dragRow(list, before[0], 2)
        sideParent(main).requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.finish_edit, 0)
        settle()
        assertEquals(listOf(before[1], before[2], before[0]), rowOrder(list).take(3))
    }

    /** In edit mode an app's entry dragged past two others lands below both. */
    @Test
    fun anAppsEntryDraggedPastTwoOthersLandsBelowBoth() {
        val main = openBrowsePage()
        editSideList(main)

        val list = sideList(main)
        list.scrollToPosition(12)
        settle()
        // the apps' rows at the top: a row dragged near the bottom edge would scroll the list
        val first = list.getChildAdapterPosition(list.children.first { shown(it, "Bluetooth") != null })
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(first - 1, 0)
        settle()
        val before = rowOrder(list)
        dragRow(list, "Bluetooth", 2)
        val after = rowOrder(list)
        val at = before.indexOf("Bluetooth")
        assertEquals(after.toString(), listOf(before[at + 1], before[at + 2], "Bluetooth"), after.subList(at, at + 3))
    }

    /** An OTG device change reaches the storage state's collectors (the side list's storage rows). */
    @Test
    fun anOtgChangeReachesTheStorageStateCollectors() {
        val model = MainCategoryViewModel()
        model._categoryUiState.value = CategoryUiState(listOf(StorageUiState.OtgState(listOf("/mnt/otg"), null, 2)))
        val seen = ArrayList<Int>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            model.categoryUiStateFlow.collect { seen += (it.items.single() as StorageUiState.OtgState).state }
        }
        model.updateOTGState(Dispatchers.Unconfined)
        ShadowLooper.idleMainLooper()
        collector.cancel()
        assertEquals(listOf(2, 1), seen)
    }

    /** A newer distributed-storage reading reaches the storage state's collectors. */
    @Test
    fun aNewerDfmReadingReachesTheStorageStateCollectors() {
        val model = MainCategoryViewModel()
        model._categoryUiState.value = CategoryUiState(listOf(StorageUiState.StorageInfo("pad", "/mnt/dfs/pad", 100, 50, 2, 1, 1, 1)))
        val seen = ArrayList<Long>()
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            model.categoryUiStateFlow.collect { seen += (it.items.single() as StorageUiState.StorageInfo).freeSpace }
        }
        model.updateDfmItem(StorageUiState.StorageInfo("pad", "/mnt/dfs/pad", 100, 20, 2, 1, 1, 2))
        collector.cancel()
        assertEquals(listOf(50L, 20L), seen)
    }

    private fun openBrowsePage(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val root = Environment.getExternalStorageDirectory()
        val volume = StorageVolumeBuilder("primary", root, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
            .setIsPrimary(true).setIsRemovable(false).build()
        shadowOf(context.getSystemService(Context.STORAGE_SERVICE) as StorageManager).addStorageVolume(volume)

        val main = Robolectric.buildActivity(ExportMainActivity::class.java).also { screen = it }.setup().get()
        main.navigationTabView.selectedItemId = R.id.tab_browse
        settle()
        return main
    }

    /** A touch down and up at the middle of the shown view with [text]. */
    private fun tapText(root: View, text: String, heldMillis: Long = 50) {
        val view = shown(root, text) ?: error("no view shows $text in ${visibleText(root)}")
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        ShadowLooper.idleMainLooper(heldMillis, TimeUnit.MILLISECONDS)
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    private fun shown(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> view.children.firstNotNullOfOrNull { shown(it, text) }
        else -> null
    }

    private fun settle() {
        repeat(10) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
    }

    private fun sideList(main: MainActivity): RecyclerView {
        val combine = main.getMainCombineFragment()!!
        val parent = combine.childFragmentManager.fragments.filterIsInstance<MainParentFragment>().first()
        return parent.requireView().findViewById(R.id.main_recycle_view)
    }

    private fun sideParent(main: MainActivity): MainParentFragment =
        main.getMainCombineFragment()!!.childFragmentManager.fragments.filterIsInstance<MainParentFragment>().first()

    /** The edit menu item of the side list's toolbar (the click throttle forgets earlier tests' taps, on a clock that starts again each test). */
    private fun editSideList(main: MainActivity) {
        (CommonUtils::class.java.getDeclaredField("lastClickTimes").apply { isAccessible = true }.get(CommonUtils) as MutableMap<*, *>).clear()
        val parent = sideParent(main)
        parent.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_edit, 0)
        settle()
        assertTrue(parent.isInEditMode())
    }

    /** The shown rows' texts, top to bottom. */
    private fun rowOrder(list: RecyclerView): List<String> =
        list.children.filter { it.isShown }.sortedBy { it.top }.mapNotNull { visibleText(it).firstOrNull() }.toList()

    /** A long press on the row showing [text], a drag down past [rows] rows (by half a row more), and the release. */
    private fun dragRow(list: RecyclerView, text: String, rows: Int) {
        val row = list.children.first { shown(it, text) != null }
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        val x = at[0] + row.width / 2f
        val y = at[1] + row.height / 2f
        val root = list.rootView
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        for (step in 1..rows * 4 + 2) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + row.height * step / 4f, 0))
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + row.height * (rows + 0.5f), 0))
        settle()
    }

    private fun visibleText(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.text?.toString()
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleText(g.getChildAt(it)) } }
        return listOfNotNull(own) + (children ?: emptyList())
    }
}
