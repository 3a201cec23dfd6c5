package com.oplus.filemanager.cardwidget.newfiles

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import privacy.PrivacyPolicyController as PrivacyPrefs

/**
 * The new files card shows the empty state until the user agreed and granted storage access, then
 * the count of the files the media store has newly seen.
 */
@RunWith(RobolectricTestRunner::class)
class NewFilesSeedlingCardWidgetProviderTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun cardCountsTheNewFilesOnceAgreed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val card = SeedlingCard(21, 0)
        val provider = NewFilesSeedlingCardWidgetProvider()

        PrivacyPrefs.setShouldShowPrivacyPolicyAlert(true)
        provider.onUpdateData(app, card, Bundle())
        assertTrue(SeedlingTool.getData(card)!!.getBoolean("showEmpty"))

        Robolectric.setupContentProvider(AlbumFilesServiceTest.MediaProvider::class.java, MediaStore.AUTHORITY)
        val folder = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        AlbumFilesServiceTest.MediaProvider.pictures.clear()
        listOf("a.pdf", "b.txt").forEach {
            AlbumFilesServiceTest.MediaProvider.pictures.add(File(folder, it).apply { writeText(it) })
        }
        PrivacyPrefs.setRequestedAdditionalFunctions()
        PrivacyPrefs.setShouldShowPrivacyPolicyAlert(false)
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        provider.onUpdateData(app, card, Bundle())

        val deadline = System.currentTimeMillis() + 10_000
        while (SeedlingTool.getData(card)?.has("number_value") != true && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        val data = SeedlingTool.getData(card)!!
        assertEquals(false, data.getBoolean("showEmpty"))
        assertEquals(2, data.getInt("number_value"))
        assertTrue(data.getBoolean("showUnit"))
    }
}
