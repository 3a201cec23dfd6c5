package com.oplus.filemanager.category.albumset.ui

import android.app.Activity
import android.app.Application
import android.provider.MediaStore
import com.oplus.filemanager.category.albumset.CategoryAlbumSetApi
import com.oplus.filemanager.category.document.ui.DocumentLoaderTest
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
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
import privacy.PrivacyPolicyController
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumSetScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        Robolectric.setupContentProvider(DocumentLoaderTest.FilesProvider::class.java, MediaStore.AUTHORITY)
        DocumentLoaderTest.FilesProvider.rows.clear()
        grantAllFilesAccess()
        // What agreeing to the privacy statement stores: the screen loads once its permission check passes.
        PrivacyPolicyController.setShouldShowPrivacyPolicyAlert(false)
        PrivacyPolicyController.setRequestedAdditionalFunctions(true)
    }

    /** The albums screen, opened the way the main screen's photos category opens it on a phone, lists one album per folder of the store's images. */
    @Test
    fun opensWithTheStoresAlbums() {
        listOf("Trip", "Pets").forEachIndexed { i, album ->
            val image = File(folder.newFolder(album), "a$i.jpg").apply { writeBytes(ByteArray(10)) }
            // bucket id, data, relative path, bucket name, orientation, max(date_modified), max(datetaken)
            DocumentLoaderTest.FilesProvider.rows.add(arrayOf("${i + 1}", image.path, "Pictures/$album/", album, 0, 100L + i, null))
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CategoryAlbumSetApi.onActivityPaused(host)
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(AlbumSetActivity::class.java, intent).setup().get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.containsAll(listOf("Trip", "Pets")))
    }
}
