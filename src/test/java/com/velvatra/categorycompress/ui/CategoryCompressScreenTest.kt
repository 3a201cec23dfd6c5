/*
 * Opens the archives screen the way callers do and checks what it lists. setUp registers
 * DocumentLoaderTest's FilesProvider under the MediaStore authority, so the screen's store queries
 * are answered from that provider's rows list, which is emptied first. setUp also grants all-files
 * access. The test adds two archive rows and lets CategoryBelnoTo start the screen from a plain
 * host activity. It then builds the activity from the intent that the start call produced.
 */
package com.velvatra.categorycompress.ui

import android.app.Activity
import android.app.Application
import android.provider.MediaStore
import com.oplus.filemanager.category.document.ui.DocumentLoaderTest
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.categorycompress.CategoryBelnoTo
import com.velvatra.common.MyApplication
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryCompressScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        Robolectric.setupContentProvider(DocumentLoaderTest.FilesProvider::class.java, MediaStore.AUTHORITY)
        DocumentLoaderTest.FilesProvider.rows.clear()
        grantAllFilesAccess()
    }

    /** The archives screen, opened with the API's intent, lists the store's archives. */
    @Test
    fun opensWithTheStoresArchives() {
        listOf("photos.zip", "backup.rar").forEachIndexed { i, name ->
            val file = File(folder.root, name).apply { writeBytes(ByteArray(10 + i)) }
            // Row values are id, path, name, size, date, mime type and a last column of 0; the two
            // files are 10 and 11 bytes long.
            DocumentLoaderTest.FilesProvider.rows.add(arrayOf(i + 1, file.path, name, file.length(), 100L + i, "application/zip", 0))
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CategoryBelnoTo.startCategoryCompressActivity(host, "Archives")
        // Robolectric records the intent instead of starting the activity, so the screen is built
        // from it next.
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(CategoryCompressActivity::class.java, intent).setup().get()

        // Waits for the list to be shown and gathers its row texts; containsAll leaves their order
        // open.
        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.containsAll(listOf("photos.zip", "backup.rar")))
    }
}
