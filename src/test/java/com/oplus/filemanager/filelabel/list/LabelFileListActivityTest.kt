package com.oplus.filemanager.filelabel.list

import android.app.Activity
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabel
import entity.FileLabelMapping
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LabelFileListActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** A label's page, opened the way the main API opens it, lists the file mapped to the label. */
    @Test
    fun labelPageShowsItsMappedFile() {
        grantAllFilesAccess()
        val file = File(tmp.root, "trip-plan.pdf").apply { writeBytes(ByteArray(12)) }
        var labelId = 0L
        // Room refuses the main thread.
        thread {
            labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Trips"))
            FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = file.path, mimeType = "application/pdf"))
        }.join()

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainApi.startSubLabelListActivity(host, labelId, "Trips", false, false, -1)
        val intent = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(LabelFileListActivity::class.java, intent).setup()

        try {
            val shown = texts(waitForList(controller.get()))
            assertTrue(shown.toString(), shown.contains("trip-plan.pdf"))
        } finally {
            // The page listens to UI config changes; left alive it would answer later tests'.
            controller.destroy()
        }
    }
}
