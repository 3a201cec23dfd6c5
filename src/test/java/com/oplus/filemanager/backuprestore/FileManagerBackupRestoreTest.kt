/*
 * Checks a backup and restore round trip. A label, its file mapping and a card's binding to that
 * label are written, and the backup plugin saves them. The three are then deleted, and the restore
 * plugin brings them back. Both plugins get one BREngineConfig that uses the temporary backup
 * folder for both paths, so the restore reads where the backup wrote. All database work runs on
 * worker threads, and each thread is joined before its results are checked.
 */
package com.oplus.filemanager.backuprestore

import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import app.labelcard.LabelCardWidgetCodeUtils
import com.oplus.backup.sdk.common.host.BREngineConfig
import com.oplus.backup.sdk.component.BRPluginHandler
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabel
import entity.FileLabelMapping
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FileManagerBackupRestoreTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /** A label, its file and the card showing it, backed up and then lost, come back through the restore plugin. */
    @Test
    fun labelsBackedUpComeBackOnRestore() {
        grantAllFilesAccess()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = File(tmp.root, "trip-plan.pdf").apply { writeBytes(ByteArray(12)) }
        val backupRoot = tmp.newFolder("backup").path
        // The same folder is passed as both arguments, so both plugins work on one place.
        val config = BREngineConfig(backupRoot, backupRoot)
        // Room refuses the main thread; the host runs the plugins off it too.
        thread {
            val label = FileLabel(name = "Backed-up trips")
            // The returned id is stored on the label so that the mapping and the card binding
            // refer to it; the !! stops the test if the insert gave no id.
            label.id = FileLabelDbHelper.insertLabel(label)!!
            FileLabelMappingDbHelper.insertFileLabelMappingEntity(FileLabelMapping(labelId = label.id, filePath = file.path, mimeType = "application/pdf"))
            LabelCardWidgetCodeUtils.instance.switchLabel("11&5&0", label.id)

            // onCreate with the shared config must come before onBackup; the empty Bundle carries
            // no options.
            FileManagerBackupPlugin().apply { onCreate(app, BRPluginHandler(), config) }.onBackup(Bundle())

            FileLabelMappingDbHelper.removeMappingByPath(file.path)
            FileLabelDbHelper.removeLabel(label)
            LabelCardWidgetCodeUtils.instance.clearAll()
            // Confirms the deletion took effect, so a label found after the restore can only have
            // come from the backup.
            assertNull(FileLabelDbHelper.getLabelByName("Backed-up trips"))

            FileManagerRestorePlugin().apply { onCreate(app, BRPluginHandler(), config) }.onRestore(Bundle())
        }.join()

        // Written on the reader thread and read only after its join, which makes the writes
        // visible here.
        var restored: FileLabel? = null
        var restoredPaths: List<String>? = null
        thread {
            restored = FileLabelDbHelper.getLabelByName("Backed-up trips")
            // If no label comes back, the paths stay null and the check below fails on both.
            restoredPaths = restored?.let { FileLabelMappingDbHelper.getFileListByLabelId(it.id) }?.map { it.filePath }
        }.join()
        assertNotNull(restored)
        assertEquals(listOf(file.path), restoredPaths)
        // The card cache must point at the restored label's id, which is compared rather than the
        // id from before the backup.
        assertEquals(restored?.id, LabelCardWidgetCodeUtils.instance.getCacheByWidgetCode("11&5&0")?.labelId)
    }
}
