package com.oplus.filebrowser

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.coui.appcompat.checkbox.COUICheckBox
import com.google.android.material.shape.MaterialShapeDrawable
import com.oplus.encrypt.EncryptActivity
import com.oplus.encryption.EncryptionService
import com.oplus.filemanager.filelabel.list.LabelFileListActivity
import com.oplus.filemanager.main.ui.launchMainScreen
import com.velvatra.common.RecycleStore
import com.velvatra.common.controller.FileEncryptController
import com.velvatra.common.view.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/** The storage list from the launcher (Browse, All files), used by touches as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class FileBrowserTouchTest {

    private val root get() = Environment.getExternalStorageDirectory()

    @Before
    fun files() {
        File(root, "Documents").mkdirs()
        File(root, "Documents/notes.txt").writeText("meeting notes")
        File(root, "alpha.txt").writeText("alpha bytes")
        File(root, "beta.txt").writeText("beta")
        File(root, "Target").mkdirs()
        // Copies and the recycle bin check the volume's free room first.
        ShadowStatFs.registerStats(root, 16_000_000, 8_000_000, 8_000_000)
    }

    // Each launch builds a new FileManagerApplication, which starts Koin; the JVM's Koin is global.
    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun aFolderOpensBackGoesUpAndSortByNameReordersTheList() {
        val main = openAllFiles()
        tap("Documents")
        val inFolder = shownTexts()
        assertTrue(inFolder.toString(), "notes.txt" in inFolder && "alpha.txt" !in inFolder)
        // Rows carry the files' modified date, not the epoch.
        val today = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(File(root, "Documents/notes.txt").lastModified()))
        assertTrue(inFolder.toString(), inFolder.any { it.endsWith(today) })

        main.onBackPressed()
        settle()
        assertTrue("alpha.txt" in shownTexts())
        tap("Date modified")
        tap("Name")
        val rows = shownTexts().filter { it == "alpha.txt" || it == "beta.txt" }
        assertEquals(listOf("beta.txt", "alpha.txt"), rows)
    }

    @Test
    fun aSelectedFileIsCopiedIntoAFolderThenDeletedIntoTheRecycleBin() {
        openAllFiles()
        press("alpha.txt")
        tap("More")
        tap("Copy")
        tap("Target")
        tap("OK")
        assertEquals("alpha bytes", File(root, "Target/alpha.txt").readText())

        val before = recycled()
        press("beta.txt")
        tap("Delete")
        tap("Delete")
        assertFalse(File(root, "beta.txt").exists())
        assertEquals(listOf("beta"), (recycled() - before).map { it.readText() })
    }

    @Test
    fun aSelectedFileIsMovedAndRenamedAndANewFolderMadeWhileEmptyAndTakenNamesAreRefused() {
        openAllFiles()
        press("beta.txt")
        tap("Move")
        tap("Target")
        tap("OK")
        assertEquals("beta", File(root, "Target/beta.txt").readText())
        assertFalse(File(root, "beta.txt").exists())
        // The folder's row counts its new file.
        val rows = shownTexts()
        assertTrue(rows.toString(), rows[rows.indexOf("Target") + 1].startsWith("1 item"))

        press("alpha.txt")
        tap("More")
        tap("Rename")
        type("")
        tap("Confirm")
        assertTrue(File(root, "alpha.txt").exists())
        type("gamma.txt")
        tap("Confirm")
        assertEquals("alpha bytes", File(root, "gamma.txt").readText())
        settle()

        tap("New folder")
        type("Target")
        tap("Confirm")
        assertEquals("Could not create the folder (the name may be taken)", ShadowToast.getTextOfLatestToast())
        tap("New folder")
        type("Projects")
        tap("Confirm")
        assertTrue(File(root, "Projects").isDirectory)
        // The list reloads at once, as after a rename.
        assertTrue(shownTexts().toString(), "Projects" in shownTexts())
    }

    @Test
    fun twoSelectedFilesShowTickedBoxesAndTheSelectionBarDrawsEveryItemOnALightBar() {
        openAllFiles()
        press("alpha.txt")
        tap("beta.txt")
        val boxes = listOf("alpha.txt", "beta.txt").map { name ->
            views(shownView(name).parent as View).filterIsInstance<COUICheckBox>().single()
        }
        assertTrue(boxes.all { it.isShown && it.isChecked && it.alpha == 1f })
        val bar = views(windows().first()).filterIsInstance<NavigationView>().single { it.isShown }
        assertTrue(shownTexts().containsAll(listOf("Send", "Move", "Delete", "Label", "More")))
        // The bar is filled light (not left black), so its items' words and icons show on it.
        val fill = (bar.background as MaterialShapeDrawable).fillColor
        assertTrue("$fill", Color.luminance(fill!!.defaultColor) > 0.8f)
    }

    @Test
    fun selectedFilesAreCompressedAndTheArchivePreviewedAndDecompressed() {
        openAllFiles()
        press("alpha.txt")
        tap("beta.txt")
        tap("More")
        tap("Compress")
        tap("Confirm")
        // The archive takes a selected file's name.
        val archive = root.listFiles { file -> file.extension == "zip" }!!.single()
        ZipFile(archive).use { zip ->
            assertEquals(setOf("alpha.txt", "beta.txt"), zip.entries().toList().map { it.name }.toSet())
        }

        tap(archive.name)
        val preview = shownTexts()
        assertTrue(preview.toString(), preview.containsAll(listOf("alpha.txt", "beta.txt", "Decompress")) && "Target" !in preview)
        tap("Decompress")
        tap("Confirm")
        assertEquals("alpha bytes", File(root, archive.nameWithoutExtension + "/alpha.txt").readText())
    }

    @Test
    fun theRecycleBinListsDeletedFilesRestoresOneAndErasesTheOther() {
        val main = openAllFiles()
        val before = recycled()
        press("alpha.txt")
        tap("beta.txt")
        tap("Delete")
        tap("Delete")
        assertFalse(File(root, "alpha.txt").exists() || File(root, "beta.txt").exists())

        main.onBackPressed()
        settle()
        tap("Recycle bin")
        assertTrue(shownTexts().containsAll(listOf("alpha.txt", "beta.txt")))
        press("alpha.txt")
        tap("Restore")
        tap("Restore")
        assertEquals("alpha bytes", File(root, "alpha.txt").readText())

        press("beta.txt")
        tap("Delete forever")
        tap("Delete all")
        assertFalse(File(root, "beta.txt").exists())
        assertEquals(before, recycled())
    }

    @Test
    fun aFileGetsANewLabelFromTheSelectionBarAndTheLabelsPageMakesRenamesAndDeletesLabels() {
        val main = openAllFiles()
        press("alpha.txt")
        tap("Label")
        type("Travel")
        tap("OK")

        tap("Labels")
        val labels = shownTexts()
        // The label's cells show its file's name, not the label's.
        assertTrue(labels.toString(), "alpha.txt" in labels && labels.count { it == "Travel" } == 1)
        tap("Travel")
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(LabelFileListActivity::class.java.name, opened.component?.className)
        assertEquals("Travel", opened.getStringExtra("TITLE"))

        // Create's name field refuses an empty name and a taken one.
        tap("Create")
        // Its buttons are readable: not white text on the white dialog.
        assertNotEquals(Color.WHITE, (shownView("Confirm") as TextView).currentTextColor)
        type("")
        tap("Confirm")
        assertTrue("Confirm" in shownTexts())
        type("Work")
        tap("Confirm")
        assertTrue(shownTexts().contains("A label with this name already exists"))
        // A name that no other test gives a label: the label database outlives a test in this JVM.
        type("Hiking")
        tap("Confirm")
        assertEquals(1, shownTexts().count { it == "Work" })
        assertTrue("Hiking" in shownTexts())

        press("Hiking")
        tap("Rename")
        type("Journeys")
        tap("Confirm")
        press("Journeys")
        tap("Delete")
        tap("Delete")
        val left = shownTexts()
        assertTrue(left.toString(), "Journeys" !in left && "Hiking" !in left && "Travel" in left)
    }

    /** The host's part: a bind for the safe app's intent reaches its (stand-in) service. */
    private fun registerSafeService() = RuntimeEnvironment.getApplication().also { app ->
        val intent = Intent("com.oplus.encryption.EncyptionService").setPackage("com.oplus.encryption")
        val binder = Robolectric.setupService(EncryptionService::class.java).onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, EncryptionService::class.java), binder)
    }

    @Test
    fun aSelectedFileIsMovedIntoThePrivateSafeByTheSafeAppsService() {
        val app = registerSafeService()
        openAllFiles()
        press("alpha.txt")
        tap("More")
        tap("Move to private safe")
        val safe = File(app.filesDir, "encryption/alpha.txt")
        // The move runs through the bind and a worker: on a busy machine it can take longer than one settle.
        repeat(10) { if (!safe.exists() || "alpha.txt" in shownTexts()) settle() }
        assertEquals("alpha bytes", safe.readText())
        assertTrue(shownTexts().toString(), !File(root, "alpha.txt").exists() && "alpha.txt" !in shownTexts())
    }

    @Test
    fun aConnectorThatEncryptsAsSoonAsTheSafeIsBoundReachesItsService() {
        val app = registerSafeService()
        (launchMainScreen() as EncryptActivity).getFileEncryptController()!!.bindService(object : FileEncryptController.ServiceConnector {
            override fun onConnected(service: FileEncryptController.EncryptService?) {
                service?.encryptFiles(listOf(File(root, "beta.txt").path), intArrayOf(0), false, null)
            }
        })
        settle()
        assertEquals("beta", File(app.filesDir, "encryption/beta.txt").readText())
    }

    /** The launcher, its main screen's Browse page, and All files there. */
    private fun openAllFiles(): Activity {
        val main = launchMainScreen()
        tap("Browse")
        tap("All files")
        return main
    }

    // The recycle folder is found once a process, on the first test's storage, so a test sees what it adds to it.
    private fun recycled(): Set<File> = File(RecycleStore.ensureRecycleRootPath()!!).listFiles().orEmpty().toSet()

    /** Lists load and files are copied off the main thread; their results show a few frames later. */
    private fun settle() = repeat(25) { Thread.sleep(80); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

    private fun tap(text: String) = touch(text, 50)

    /** A long touch: the lists select a file with it. */
    private fun press(text: String) = touch(text, 800)

    /** A touch down and up at the middle of the view showing [text], in the top window that shows it. */
    private fun touch(text: String, heldMillis: Long) {
        val view = shownView(text)
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        ShadowLooper.idleMainLooper(heldMillis, TimeUnit.MILLISECONDS)
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** The top window's view showing [text] (or described by it); on a busy machine a list's rows come later than [settle] waits. */
    private fun shownView(text: String): View {
        repeat(20) {
            (windows().firstNotNullOfOrNull { shownView(it, text) }
                ?: windows().firstNotNullOfOrNull { shownView(it, text) { view -> view.contentDescription } })?.let { return it }
            settle()
        }
        error("no view shows $text: ${shownTexts()}")
    }

    /** The shown windows (activities, dialogs, popups), the top one first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        return views.filter { it.isShown }.reversed()
    }

    private fun shownView(view: View, text: String, label: (View) -> CharSequence? = { (it as? TextView)?.text }): View? {
        if (!view.isShown) return null
        if (label(view)?.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) shownView(view.getChildAt(i), text, label)?.let { return it }
        return null
    }

    /** Types [text] into the top window's first shown field (a name dialog's). */
    private fun type(text: String) {
        val field = windows().firstNotNullOfOrNull { window -> fields(window).firstOrNull() } ?: error("no field: ${shownTexts()}")
        field.setText(text)
        settle()
    }

    private fun fields(view: View): List<EditText> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun shownTexts(): List<String> = windows().flatMap { texts(it) }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
