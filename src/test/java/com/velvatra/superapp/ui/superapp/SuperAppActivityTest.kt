package com.velvatra.superapp.ui.superapp

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import com.velvatra.superappsource.helper.SuperAppHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** The source-app screen: an installed app's entry opens the files in the folders the app is known to write. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SuperAppActivityTest {

    @Test
    fun appEntryListsTheFileInTheAppsFolder() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.init(app, null)
        grantAllFilesAccess()
        val root = Environment.getExternalStorageDirectory()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", root, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsRemovable(false).build()
        )
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        // one of the folders the helper lists for the app
        val documents = File(root, "WhatsApp/Media/WhatsApp Documents").apply { mkdirs() }
        File(documents, "minutes.pdf").writeText("notes")

        val whatsApp = SuperAppHelper.getCategoryItems(app).first { it.packageName == "com.whatsapp" }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SuperAppApi.handleItem(host, whatsApp)
        val screen = Robolectric.buildActivity(SuperAppActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.contains("minutes.pdf"))
    }
}
