/*
 * Checks how the download card follows a download. The provider gets onCardCreate, then two
 * onUpdateData calls on the same card, and each time SeedlingTool reads back the page and data the
 * provider stored on that card. Both updates use a Bundle from download() and differ only in
 * progress, 40 and then 100. So the move to the completed page and its subtitle can only come from
 * the progress value.
 */
package com.oplus.filemanager.cardwidget.download

import android.app.Application
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.oplus.filemanager.R
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.util.SeedlingTool
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * The download card shows the page and data of the download state the host posts: the progress
 * of a running download, then the completed page once it reaches 100.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadSeedlingCardProviderTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun cardFollowsTheDownloadFromProgressToDone() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Two real files are created, and both plural subtitles below expect this count of 2.
        val files = listOf(folder.newFile("a.pdf"), folder.newFile("b.txt")).map { it.absolutePath }
        val card = SeedlingCard(41, 0)
        val provider = DownloadSeedlingCardProvider()
        // The card is created once, and both updates go to this same provider and card object.
        provider.onCardCreate(app, card)

        provider.onUpdateData(app, card, download(progress = 40, files))
        assertEquals("pages/downloading", SeedlingTool.getPage(card))
        // The !! fails the test here if the provider stored no data for the card.
        var data = SeedlingTool.getData(card)!!
        assertEquals(40, data.getInt("progress"))
        assertEquals(app.getString(R.string.downloading_dialog_title), data.getString("title"))
        // The quantity and the format argument are both 2, matching the two paths sent in the
        // files list.
        assertEquals(app.resources.getQuantityString(R.plurals.download_file_count, 2, 2), data.getString("subTitle"))

        provider.onUpdateData(app, card, download(progress = 100, files))
        assertEquals("pages/download_completed", SeedlingTool.getPage(card))
        data = SeedlingTool.getData(card)!!
        assertEquals(100, data.getInt("progress"))
        // Only progress and subtitle are checked on the completed page; its title is not compared.
        assertEquals(app.resources.getQuantityString(R.plurals.downloaded_file_count, 2, 2), data.getString("subTitle"))
    }

    private fun download(progress: Int, files: List<String>) = Bundle().apply {
        // The status stays 1 in both updates, so only the progress changes between them.
        putInt("status", 1)
        putInt("progress", progress)
        // The paths are sent as one JSON array string, for example ["/tmp/a.pdf","/tmp/b.txt"],
        // rather than as a string list extra.
        putString("files", JSONArray(files).toString())
    }
}
