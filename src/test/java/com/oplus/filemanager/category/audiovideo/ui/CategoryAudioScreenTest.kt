/*
 * Robolectric tests for the audio category screen and for the grid thumbnail view. Setup points
 * the media store at the in-memory files provider from DocumentLoaderTest and grants all-files
 * access. The first test fills that provider's shared rows and opens the real screen from the
 * intent the API records on a host activity. It then reads the list's texts once rows appear. The
 * second test drives a thumbnail view directly and reads its alpha after the main looper has run
 * past the fade.
 */
package com.oplus.filemanager.category.audiovideo.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import com.oplus.filemanager.category.audiovideo.CategoryAudioVideoApi
import com.oplus.filemanager.category.document.ui.DocumentLoaderTest
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import com.velvatra.common.view.GridThumbView
import org.junit.Assert.assertEquals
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CategoryAudioScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        // The provider is registered under the media store authority, so the screen's queries
        // reach it. Its rows are cleared next because they live in a companion list that every
        // test class using the provider shares.
        Robolectric.setupContentProvider(DocumentLoaderTest.FilesProvider::class.java, MediaStore.AUTHORITY)
        DocumentLoaderTest.FilesProvider.rows.clear()
        grantAllFilesAccess()
    }

    /** The audio screen, opened with the API's intent, lists the store's audio files. */
    @Test
    fun opensWithTheStoresAudio() {
        listOf("song.mp3", "voice.m4a").forEachIndexed { i, name ->
            val file = File(folder.root, name).apply { writeBytes(ByteArray(10 + i)) }
            // Each row has seven values: the six document columns plus a 60,000 ms duration.
            // MatrixCursor pairs values with the projection by position, so the row length must
            // match the audio screen's projection or addRow throws. Here the ids are 1 and 2, the
            // sizes 10 and 11 bytes, and the times 100 and 101.
            DocumentLoaderTest.FilesProvider.rows.add(arrayOf(i + 1, file.path, name, file.length(), 100L + i, "audio/mpeg", 60_000L))
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CategoryAudioVideoApi.startCategoryAudioActivity(host)
        // The API only asks the host to start an activity. The recorded intent is taken from the
        // shadow and used to build the real screen.
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(CategoryAudioActivity::class.java, intent).setup().get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.containsAll(listOf("song.mp3", "voice.m4a")))
    }

    /** The video grid's thumbnail fades in only its check mark; a DRM thumbnail stays dimmed. */
    @Test
    fun checkMarkFadeKeepsTheDrmDimming() {
        val thumb = GridThumbView(RuntimeEnvironment.getApplication())
        thumb.setDrmState(true)
        thumb.updateThumbState(true)
        // Advancing a simulated second lets the check-mark fade finish before alpha is read. The
        // DRM dimming set before the fade must survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0.5f, thumb.alpha, 0f)
    }
}
