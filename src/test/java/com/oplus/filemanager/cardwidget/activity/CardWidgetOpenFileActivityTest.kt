package com.oplus.filemanager.cardwidget.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.filelist.FileItem2
import com.oplus.filemanager.cardwidget.provider.RecentFilesCardWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A tap on a recent files card's slot opens the file of that slot in a viewer. */
@RunWith(RobolectricTestRunner::class)
class CardWidgetOpenFileActivityTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun tappedSlotOpensItsFile() {
        val image = File(tmp.root, "photo.png")
        image.outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        RecentFilesCardWidgetProvider.mRecentFiles = listOf(FileItem2().apply {
            path = image.path
            displayName = image.name
            fileType = 4
            size = image.length()
        })
        val intent = Intent(ApplicationProvider.getApplicationContext(), CardWidgetOpenFileActivity::class.java)
            .putExtra("index", 0)
        val activity = Robolectric.buildActivity(CardWidgetOpenFileActivity::class.java, intent).setup().get()

        var started: Intent? = null
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            started = shadowOf(activity).nextStartedActivity
            if (started != null) break
            Thread.sleep(20)
        }
        assertNotNull(started)
        val view = if (started!!.action == Intent.ACTION_CHOOSER) started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else started
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertNotNull(view.data)
    }
}
