package com.oplus.filemanager.cardwidget.label

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.labelcard.LabelCardWidgetCodeUtils
import com.oplus.cardwidget.domain.action.CardWidgetAction
import com.oplus.filemanager.cardwidget.waitForCard
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabel
import entity.FileLabelMapping
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread
import privacy.PrivacyPolicyController as PrivacyPrefs

/**
 * A label card shows what the user agreed to see: before the privacy statement only the tip, then
 * the chosen label (with the no-file tip when none of its files is left on disk).
 */
@RunWith(RobolectricTestRunner::class)
class LabelCardWidgetProviderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    private fun awaitData(widgetCode: String, key: String) {
        for (i in 0 until 200) {
            if (CardWidgetAction.getData(widgetCode)?.has(key) == true) return
            Thread.sleep(20)
        }
    }

    @Test
    fun cardShowsTheChosenLabelsFilesOnceAgreed() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val provider = LabelCardWidgetProvider()
        provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        val widgetCode = "0&11&0"
        provider.subscribed(app, widgetCode)

        // The card host calls back off the main thread, where the database may be read.
        PrivacyPrefs.setShouldShowPrivacyPolicyAlert(true)
        thread { provider.onResume(app, widgetCode) }.join()
        assertEquals("no_agree_privacy_layout.json", CardWidgetAction.getLayout(widgetCode))

        var mappedFiles: Int? = null
        var labelId = 0L
        thread {
            PrivacyPrefs.setRequestedAdditionalFunctions()
            PrivacyPrefs.setShouldShowPrivacyPolicyAlert(false)
            shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            labelId = FileLabelDbHelper.getDatabase().getFileLabelDao().insert(FileLabel(name = "Trips"))
            val gone = File(tmp.root, "old.pdf")
            FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = gone.path, mimeType = "application/pdf"))
            mappedFiles = FileLabelMappingDbHelper.getFileListByLabelId(labelId)?.size
            LabelCardWidgetCodeUtils.instance.switchLabel(widgetCode, labelId)

            provider.onResume(app, widgetCode)
        }.join()
        assertEquals(1, mappedFiles)
        awaitData(widgetCode, "label_name_tv")

        // The label's only file is gone from disk, so the card shows the label with the no-file tip.
        assertEquals("label_card_tips_with_action.json", CardWidgetAction.getLayout(widgetCode))
        val data = CardWidgetAction.getData(widgetCode)!!
        assertEquals("Trips", data.getJSONObject("label_name_tv").getString("text"))
        assertFalse(data.has("item_0_file_name_text"))

        // Files of the label on disk fill the card's slots, each with its type's icon.
        thread {
            listOf("alpha.txt" to "text/plain", "beta.pdf" to "application/pdf").forEach { (name, mime) ->
                val file = File(tmp.root, name).apply { writeText(name) }
                FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = labelId, filePath = file.path, mimeType = mime))
            }
            provider.onResume(app, widgetCode)
        }.join()
        waitForCard { CardWidgetAction.getData(widgetCode)?.has("item_1_file_icon") == true }
        val card = CardWidgetAction.getData(widgetCode)!!
        val icons = (0..1).associate {
            card.getJSONObject("item_${it}_file_name_text").getString("text") to card.getJSONObject("item_${it}_file_icon").getString("src")
        }
        assertEquals(mapOf("alpha.txt" to "@drawable/ic_file_txt", "beta.pdf" to "@drawable/ic_file_pdf"), icons)
    }
}
