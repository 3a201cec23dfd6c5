/*
 * Checks the shortcut-folder screen and its helpers. The activity, opened through FragmentBridge,
 * lists a folder. Its add button creates a subfolder through a name dialog. ShortcutFolderLoader
 * follows a changed path. DropShortFolderAction reacts to a hovering text drag and to a dropped
 * media uri. ShortcutFolderRecycleDBHelper deletes rows by path. The drag tests replace Koin with
 * a proxy FileOperations that records method names, and they stop Koin in finally. Database work
 * runs on a thread that is joined before the assert.
 */
package com.oplus.filemanager.shortcutfolder.ui

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.DragEvent
import app.files.recent.RecentFilesViewModelTest
import app.filemanager.ops.FileOperations
import app.shortcut.bridge.FragmentBridge
import com.coui.appcompat.edittext.COUIInputView
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.oplus.filemanager.provider.ShortcutFolderRecycleDBHelper
import com.oplus.filemanager.room.model.ShortcutFolderRecycleEntity
import com.oplus.filemanager.shortcutfolder.R
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.dragselection.action.DropShortFolderAction
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.view.FeedbackFloatingButton
import com.velvatra.fileoperate.rename.FileActionRenameTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class ShortcutFolderActivityTest {

    /** A shortcut folder opened through the shortcut API lists the folder's files and subfolders. */
    @Test
    fun aShortcutFolderListsItsFiles() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val dir = File(Environment.getExternalStorageDirectory(), "Receipts").apply { mkdirs() }
        File(dir, "2025").mkdirs()
        File(dir, "rent.pdf").writeText("rent")

        val shown = texts(waitForList(open(dir)))
        // The subfolder and the file must both be among the shown texts; the whole list is the
        // failure message.
        assertTrue(shown.toString(), shown.containsAll(listOf("2025", "rent.pdf")))
    }

    /** The floating add button asks for a name and makes that folder in the shortcut folder. */
    @Test
    fun theAddButtonMakesAFolder() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val dir = File(Environment.getExternalStorageDirectory(), "Trips").apply { mkdirs() }
        File(dir, "plan.txt").writeText("plan")
        val screen = open(dir)
        waitForList(screen)

        // The click goes to the FeedbackFloatingButton's mainFloatingButton.
        screen.findViewById<FeedbackFloatingButton>(R.id.add_folder_fab).mainFloatingButton.performClick()
        val dialog = FileActionRenameTest.awaitDialog()
        dialog.findViewById<COUIInputView>(ViewIdResIds.inputViewDialogFileName)!!.editText.setText("Rome")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds at
        // most, until Rome exists; once it does, the remaining rounds do nothing.
        repeat(500) { if (!File(dir, "Rome").isDirectory) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue(File(dir, "Rome").isDirectory)
    }

    /** A loader given a new folder checks that folder, not its first one, against Android/data. */
    @Test
    fun aLoaderGivenANewPathListsIt() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        val dir = File(Environment.getExternalStorageDirectory(), "Bills").apply { mkdirs() }
        File(dir, "gas.pdf").writeText("gas")
        // The loader starts with a path under androidDataPath; once loader.path is set to Bills,
        // the result holds exactly gas.pdf.
        val loader = ShortcutFolderLoader(RuntimeEnvironment.getApplication(), "${AndroidDataHelper.androidDataPath}/com.example")
        loader.path = dir.absolutePath
        assertEquals(listOf("gas.pdf"), loader.loadInBackground().resultList.map { it.displayName })
    }

    /**
     * A plain host activity asks FragmentBridge to start the screen; the shadow hands back that
     * intent, and the real ShortcutFolderActivity is built from it.
     */
    private fun open(dir: File): ShortcutFolderActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FragmentBridge().startShortcutFolderActivity(host, 7L, dir.name, dir.absolutePath, -1)
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ShortcutFolderActivity::class.java, intent).setup().get()
    }

    /** A text drag hovering over a shortcut folder gets its corner mark; only the drop shares it. */
    @Test
    fun hoveringATextDragSharesNothing() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        var shared = false
        // Dynamic proxy for FileOperations: every call returns null and only records whether
        // shareFile was called.
        val operations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FileOperations::class.java)) { _, method, _ ->
            shared = shared || method.name == "shareFile"
            null
        } as FileOperations
        stopKoin()
        // Koin restarts with the proxy as its only FileOperations, so code that resolves it
        // through Koin gets the recorder.
        startKoin { modules(module { single { operations } }) }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A location event, a hover rather than a drop, at 0,0 with a plain-text clip.
        val drag = DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, 0f, 0f, 0f, 0f, 0, null, null,
            ClipData.newPlainText("note", "milk"), null, null, false)
        try {
            assertEquals(1, DropShortFolderAction.getCornerMarkStateCode(drag, null, 4000000, host, false))
        } finally {
            stopKoin()
        }
        assertFalse(shared)
    }

    /** A photo dropped from the gallery onto a shortcut folder is moved there, and the drop counts as handled. */
    @Test
    fun aDroppedPhotoIsMovedAndHandled() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        var moved = false
        val operations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FileOperations::class.java)) { _, method, _ ->
            moved = moved || method.name == "cutMediaFile"
            null
        } as FileOperations
        stopKoin()
        startKoin { modules(module { single { operations } }) }
        // MediaFilesProvider answers at the media authority, so the insert below returns a row
        // uri.
        Robolectric.setupContentProvider(RecentFilesViewModelTest.MediaFilesProvider::class.java, MediaStore.AUTHORITY)
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }
        val uri = RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Files.getContentUri("external"),
            ContentValues().apply { put(MediaStore.Files.FileColumns.DATA, photo.absolutePath) })
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A drop event whose clip holds the inserted photo's uri.
        val drop = DragEvent.obtain(DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, null, null,
            ClipData.newRawUri("photo", uri), null, null, false)
        try {
            // true means the drop counted as handled; the proxy then shows whether cutMediaFile
            // ran.
            assertTrue(DropShortFolderAction.handleDropAction(drop, null, 4000000, host, false))
        } finally {
            stopKoin()
        }
        assertTrue(moved)
    }

    /** Deleting the recycle rows of a removed shortcut folder's path leaves none of them. */
    @Test
    fun deletingAPathsRecycleRowsRemovesThem() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        val path = File(Environment.getExternalStorageDirectory(), "Archive").absolutePath
        // -1 stays if the count never ran; the assert expects 0.
        var left = -1
        // Insert, delete and count run in that order on one thread; join makes left readable
        // afterwards.
        thread {
            ShortcutFolderRecycleDBHelper.insertEntity(ShortcutFolderRecycleEntity(filePath = path).apply { deleteFilePath = path })
            ShortcutFolderRecycleDBHelper.deleteByPath(path)
            left = ShortcutFolderRecycleDBHelper.getDao().countByPath(path)
        }.join()
        assertEquals(0, left)
    }
}
