package com.oplus.filemanager.category.apk.ui

import android.app.Activity
import android.app.Application
import com.oplus.filemanager.category.apk.ApkCategoryTest
import com.oplus.filemanager.category.apk.CategoryApkApi
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApkActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** The apk screen, opened as the main page's category opens it, lists the store's packages. */
    @Test
    fun opensWithTheStoresPackages() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        Robolectric.setupContentProvider(ApkCategoryTest.MediaFiles::class.java, "media")
        ApkCategoryTest.MediaFiles.files.clear()
        for (name in listOf("game.apk", "notes.txt")) {
            ApkCategoryTest.MediaFiles.files.add(tmp.newFile(name).apply { writeText("not a real package: $name") })
        }
        grantAllFilesAccess()

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CategoryApkApi.startCategoryApkActivity(host, "APK")
        val controller = Robolectric.buildActivity(ApkActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.contains("game.apk"))
        assertFalse(shown.toString(), shown.contains("notes.txt"))
        controller.pause().stop().destroy()
    }
}
