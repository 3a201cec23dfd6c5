package com.oplus.filemanager.main.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixlalor.filemanager.MediaStoreDouble
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.R
import com.google.android.material.navigation.NavigationBarView
import com.oplus.filemanager.filelabel.list.LabelFileListActivity
import com.oplus.filemanager.main.view.SearchEntryView
import com.oplus.filemanager.recent.service.RecentDbRefreshService
import com.velvatra.common.utils.CommonUtils
import com.velvatra.setting.ui.SettingActivity
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The main screen from the launcher: each tab's page shows its content and leads on, by taps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MainStartTest {

    private val root get() = Environment.getExternalStorageDirectory()

    // Each test builds a new FileManagerApplication, which starts Koin; the JVM's Koin is global.
    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun recentPageListsTheFilesUnderTheirDateAndATapOpensOne() {
        val notes = File(root, "Documents/notes.txt").apply { parentFile!!.mkdirs(); writeText("meeting notes") }
        Robolectric.setupContentProvider(MediaStoreDouble::class.java, MediaStore.AUTHORITY)
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put("_data", notes.absolutePath); put("_display_name", notes.name); put("_size", notes.length())
            put("date_modified", notes.lastModified() / 1000); put("mime_type", "text/plain"); put("media_type", 6)
            put("relative_path", "Documents/"); put("volume_name", "external_primary"); put("format", 12288)
        })

        val main = launchMainScreen()
        awaitText(main, "notes.txt")
        val texts = visibleText(main.window.decorView)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(notes.lastModified()))
        assertTrue(texts.toString(), texts.indexOf(today) in 0 until texts.indexOf("notes.txt"))
        val shownTime = CommonUtils.formatDateTimeFull(main, notes.lastModified())
        assertTrue(texts.toString(), texts.any { it.endsWith(shownTime) })

        tapText(main, "notes.txt")
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(notes.absolutePath, opened.getStringExtra("File_Path"))
    }

    @Test
    fun recentDaysKeepTheirOwnFilesThroughTheRefreshAndTheSelectionBarActsOnThem() {
        Robolectric.setupContentProvider(MediaStoreDouble::class.java, MediaStore.AUTHORITY)
        val now = System.currentTimeMillis()
        val files = listOf("Documents/notes.txt" to 0, "Music/song1.mp3" to 6, "Download/old.txt" to 20).map { (path, days) ->
            File(root, path).apply { parentFile!!.mkdirs(); writeText(path); setLastModified(now - days * 86_400_000L) }.also { file ->
                RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                    put("_data", file.absolutePath); put("_display_name", file.name); put("_size", file.length())
                    put("date_modified", file.lastModified() / 1000); put("media_type", if (file.name.endsWith("mp3")) 2 else 6)
                    put("relative_path", path.substringBefore('/') + "/"); put("volume_name", "external_primary"); put("format", 12288)
                })
            }
        }
        val days = files.flatMap { listOf(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(it.lastModified())), it.name) }
        val main = launchMainScreen()
        awaitText(main, "old.txt")
        assertEquals(days, visibleText(main.window.decorView).filter { it in days })
        // The refresh the page started records the files as new: the page shown again lists them the same way.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .filter { it.component?.className == RecentDbRefreshService::class.java.name }
            .forEach { Robolectric.buildService(RecentDbRefreshService::class.java, it).create().startCommand(0, 1) }
        showTab(main, R.id.tab_browse)
        showTab(main, R.id.tab_recent)
        awaitText(main, "old.txt")
        assertEquals(days, visibleText(main.window.decorView).filter { it in days })

        tapText(main, "notes.txt", 800)
        val bar = main.findViewById<NavigationBarView>(R.id.navigation_tool_for_recent)
        assertTrue(visibleText(main.window.decorView).contains("1 selected") && bar.isShown)
        bar.menu.performIdentifierAction(R.id.navigation_detail, 0)
        settle()
        // The details show the file's own date, though the recent record keeps it in seconds.
        val details = visibleText(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(details.toString(), details.contains("notes.txt") && details.contains(CommonUtils.formatDateTimeFull(main, files[0].lastModified())))
    }

    @Test
    fun filesDeletedFromTheRecentPageStayAwayWhenItIsShownAgain() {
        Robolectric.setupContentProvider(MediaStoreDouble::class.java, MediaStore.AUTHORITY)
        // The recycle bin checks the volume's free room first.
        ShadowStatFs.registerStats(root, 16_000_000, 8_000_000, 8_000_000)
        listOf("Documents/gone.txt", "Download/kept.txt").forEach { path ->
            val file = File(root, path).apply { parentFile!!.mkdirs(); writeText(path) }
            RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put("_data", file.absolutePath); put("_display_name", file.name); put("_size", file.length())
                put("date_modified", file.lastModified() / 1000); put("media_type", 6)
                put("relative_path", path.substringBefore('/') + "/"); put("volume_name", "external_primary"); put("format", 12288)
            })
        }
        val main = launchMainScreen()
        awaitText(main, "gone.txt")
        // The refresh the page started records the files, so the page's cache holds them.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .filter { it.component?.className == RecentDbRefreshService::class.java.name }
            .forEach { Robolectric.buildService(RecentDbRefreshService::class.java, it).create().startCommand(0, 1) }

        tapText(main, "gone.txt", 800)
        main.findViewById<NavigationBarView>(R.id.navigation_tool_for_recent).menu.performIdentifierAction(R.id.navigation_delete, 0)
        settle()
        shownView(ShadowDialog.getLatestDialog().window!!.decorView, "Delete")!!.performClick()
        settle()
        assertFalse(File(root, "Documents/gone.txt").exists())
        showTab(main, R.id.tab_browse)
        showTab(main, R.id.tab_recent)
        awaitText(main, "kept.txt")
        val texts = visibleText(main.window.decorView)
        assertTrue(texts.toString(), texts.contains("kept.txt") && !texts.contains("gone.txt"))
    }

    @Test
    fun browsePageShowsTheCategoriesAndAllFilesListsTheStorage() {
        File(root, "Documents").mkdirs()
        File(root, "Documents/report.txt").writeText("hello")
        File(root, "holiday.jpg").writeBytes(ByteArray(16))

        val main = launchMainScreen()
        showTab(main, R.id.tab_browse)
        awaitText(main, "Recycle bin")
        val page = visibleText(main.window.decorView)
        assertTrue(page.toString(), page.containsAll(listOf("All files", "Photos", "Documents", "Recycle bin")))
        // No drag is going on, so the page's dialogs (new label, shortcut folder) are not refused.
        assertFalse(MainApi.isDragging(main))

        tapText(main, "All files")
        awaitText(main, "holiday.jpg")
        val texts = visibleText(main.window.decorView)
        assertTrue(texts.toString(), texts.contains("Documents") && texts.contains("holiday.jpg") && !texts.contains("Photos"))
    }

    @Test
    fun browseMenuOpensTheSettings() {
        val main = launchMainScreen()
        showTab(main, R.id.tab_browse)
        val toolbar = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.action_setting, 0)
        settle()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun labelsPageListsTheLabelsAndALabelOpensItsFiles() {
        val main = launchMainScreen()
        showTab(main, R.id.tab_label)
        awaitText(main, "Life")
        val texts = visibleText(main.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Important", "Work", "Study", "Life", "Tap a label to see its files")))
        // The page's hint goes with the page: the Browse page shows none.
        showTab(main, R.id.tab_browse)
        assertFalse(visibleText(main.window.decorView).contains("Tap a label to see its files"))

        showTab(main, R.id.tab_label)
        tapText(main, "Work")
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(LabelFileListActivity::class.java.name, opened.component?.className)
        assertEquals("Work", opened.getStringExtra("TITLE"))
    }

    /** The labels page's search bar shows its record icon when its attributes ask for it. */
    @Test
    fun theSearchBarShowsItsRecordIconWhenItsAttributesAskForIt() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.recordIcon, "@android:drawable/ic_btn_speak_now")
            .addAttribute(R.attr.showRecord, "true").build()
        val bar = SearchEntryView(Robolectric.buildActivity(Activity::class.java).setup().get(), attrs)
        assertEquals(View.VISIBLE, bar.recordImg?.visibility)
        assertTrue(bar.recordImg?.drawable != null)
    }
}

// The steps a user takes on the main screen, for the tests that start from the launcher.

/**
 * The launcher (the splash screen) and the main screen it hands on to, its first page loaded. A
 * launch starts a new process, whose click throttle remembers no earlier tap (in the test JVM the
 * earlier tests' taps, on a clock that starts again each test, would swallow this test's).
 */
internal fun launchMainScreen(): Activity {
    (CommonUtils::class.java.getDeclaredField("lastClickTimes").apply { isAccessible = true }.get(CommonUtils) as MutableMap<*, *>).clear()
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val next = shadowOf(splash).nextStartedActivity
    assertEquals(ExportMainActivity::class.java.name, next.component?.className)
    return Robolectric.buildActivity(ExportMainActivity::class.java, next).setup().get().also { settle() }
}

internal fun showTab(main: Activity, tab: Int) {
    (main as MainActivity).navigationTabView.selectedItemId = tab
    settle()
}

/** Pages load off the main thread; their rows show a few frames later. */
internal fun settle() = repeat(15) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

/** Taps the shown view with [text]: a touch down and up at its middle, which reaches its row or card (held long, a long press). */
internal fun tapText(activity: Activity, text: String, heldMillis: Long = 50) {
    awaitText(activity, text)
    val view = shownView(activity.window.decorView, text) ?: error("no view shows $text")
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val down = SystemClock.uptimeMillis()
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    ShadowLooper.idleMainLooper(heldMillis, TimeUnit.MILLISECONDS)
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    settle()
}

/** Settles until [text] shows: on a busy machine a page's rows come later than [settle] waits. */
internal fun awaitText(activity: Activity, text: String) {
    for (i in 0 until 20) if (shownView(activity.window.decorView, text) == null) settle() else return
}

private fun shownView(view: View, text: String): View? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shownView(view.getChildAt(it), text) }
    else -> null
}

internal fun visibleText(view: View): List<String> {
    if (!view.isShown) return emptyList()
    val own = (view as? TextView)?.text?.toString()
    val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleText(g.getChildAt(it)) } }
    return listOfNotNull(own) + (children ?: emptyList())
}
