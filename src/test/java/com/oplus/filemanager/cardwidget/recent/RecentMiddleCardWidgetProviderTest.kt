package com.oplus.filemanager.cardwidget.recent

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.oplus.fileservice.filelist.AlbumFilesServiceTest
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.util.SeedlingTool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import privacy.PrivacyPolicyController as PrivacyPrefs

/**
 * A placed recent files card asks for the privacy statement first; once agreed and granted it
 * shows the recent files the media store holds.
 */
@RunWith(RobolectricTestRunner::class)
class RecentMiddleCardWidgetProviderTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun placedCardShowsTheRecentFilesOnceAgreed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val card = SeedlingCard(31, 0)
        val provider = RecentMiddleCardWidgetProvider()
        provider.onSubscribed(app, card)

        PrivacyPrefs.setShouldShowPrivacyPolicyAlert(true)
        provider.onShow(app, card)
        assertEquals("pages/not_agree_privacy", SeedlingTool.getPage(card))

        Robolectric.setupContentProvider(AlbumFilesServiceTest.MediaProvider::class.java, MediaStore.AUTHORITY)
        val folder = File(Environment.getExternalStorageDirectory(), "Documents").apply { mkdirs() }
        AlbumFilesServiceTest.MediaProvider.pictures.clear()
        listOf("plan.pdf", "notes.txt").forEach {
            AlbumFilesServiceTest.MediaProvider.pictures.add(File(folder, it).apply { writeText(it) })
        }
        PrivacyPrefs.setRequestedAdditionalFunctions()
        PrivacyPrefs.setShouldShowPrivacyPolicyAlert(false)
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        provider.onUpdateData(app, card, Bundle())

        val deadline = System.currentTimeMillis() + 10_000
        while (SeedlingTool.getPage(card) != "pages/data" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals("pages/data", SeedlingTool.getPage(card))
        val data = SeedlingTool.getData(card)!!
        val items = data.getJSONArray("items")
        assertEquals(listOf("plan.pdf", "notes.txt"), (0 until 2).map { items.getJSONObject(it).getString("filePath").substringAfterLast('/') })
        assertFalse(data.getBoolean("showMore"))
    }
}
