package com.velvatra.recyclebin.ui

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.recyclebin.api.RecycleBinApiImpl
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingRecycleDBHelper
import com.velvatra.common.MyApplication
import com.velvatra.fileoperate.detail.FileDetailAction
import com.velvatra.fileoperate.detail.FileDetailObserver
import com.velvatra.recyclebin.operation.BaseOperation
import entity.FileEntity
import entity.FileLabel
import entity.FileLabelEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import recyclebin.RecycleBinUtils
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class RecycleBinActivityTest {

    /** A file deleted to the recycle bin leaves its folder and is listed by the recycle bin screen. */
    @Test
    fun deletedFileIsListedInTheRecycleBin() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val file = File(Environment.getExternalStorageDirectory(), "Notes/old-list.txt")
        file.parentFile!!.mkdirs()
        file.writeText("milk")
        // The bin refuses to take files while the storage has under 200 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        RecycleBinUtils.showDeleteDialog(host, BaseOperation.ResultLists(null, arrayListOf(file.absolutePath), null), null, false, false, false)
        val deadline = System.currentTimeMillis() + 10_000
        while (file.exists() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertFalse(file.exists())

        RecycleBinApiImpl.initialize(host)
        // The list's rows read the display's rotation: the build gives activities display contexts.
        val screen = Robolectric.buildActivity(RecycleBinActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.contains("old-list.txt"))
    }

    /** The detail of a recycled file shows the labels it had at its origin path. */
    @Test
    fun detailOfARecycledFileShowsItsLabels() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        val origin = File(Environment.getExternalStorageDirectory(), "Notes/list.txt").absolutePath
        val recycled = FileEntity().apply { path = "/recycle/list.txt"; originPath = origin; mimeType = "text/plain" }
        val bean = FileDetailObserver.FileDetailBean().apply { directory = true; bindFileInfo(recycled) }
        val action = FileDetailAction(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get(), listOf(recycled), true)
        // The database is not read on the main thread; the action fills the labels on its own thread.
        thread {
            val labelId = FileLabelDbHelper.insertLabel(FileLabel(name = "Shopping"))!!
            FileLabelMappingRecycleDBHelper.insertEntity(FileLabelEntry(labelId = labelId, filePath = origin, mimeType = "text/plain", deleteFilePath = origin))
            action.fillChildInfo(bean)
        }.join()
        assertEquals(listOf("Shopping"), bean.childPaths)
    }
}
