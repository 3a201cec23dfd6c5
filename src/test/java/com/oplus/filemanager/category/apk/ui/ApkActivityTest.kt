/*
 * Opens the apk category two ways and checks what its list shows, using ApkCategoryTest's shared
 * MediaFiles provider. The first test starts ApkActivity from the intent CategoryApkApi launches
 * and expects only the .apk file listed. The second adds the category's fragment to a host
 * activity with the URI and SQL arguments, scrolls a sixty row list to its end and expects
 * backToTop to bring the first row back into view. Rows appear only after an explicit measure and
 * layout, so both scroll checks lay the list out again.
 */
package com.oplus.filemanager.category.apk.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.oplus.filemanager.category.apk.ApkCategoryTest
import com.oplus.filemanager.category.apk.CategoryApkApi
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.UriHelper
import app.compat.MediaStoreCompat
import org.junit.Assert.assertEquals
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
import preview.factory.PreviewPagesTest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApkActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** The apk screen, opened as the main page's category opens it, lists the store's packages. */
    @Test
    fun opensWithTheStoresPackages() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        // The provider's file list is static, so it is cleared before this test's files are added.
        Robolectric.setupContentProvider(ApkCategoryTest.MediaFiles::class.java, "media")
        ApkCategoryTest.MediaFiles.files.clear()
        for (name in listOf("game.apk", "notes.txt")) {
            ApkCategoryTest.MediaFiles.files.add(tmp.newFile(name).apply { writeText("not a real package: $name") })
        }
        grantAllFilesAccess()

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The started intent is read from the host's shadow and used to build the real
        // ApkActivity.
        CategoryApkApi.startCategoryApkActivity(host, "APK")
        val controller = Robolectric.buildActivity(ApkActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.contains("game.apk"))
        // notes.txt is in the store but does not end in .apk, and it must not appear.
        assertFalse(shown.toString(), shown.contains("notes.txt"))
        // Runs the activity through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy()
    }

    /** The host's back to top on the apk page (as the main screen holds it) brings its list back to the first row. */
    @Test
    fun backToTopScrollsTheListToItsFirstRow() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        Robolectric.setupContentProvider(ApkCategoryTest.MediaFiles::class.java, "media")
        ApkCategoryTest.MediaFiles.files.clear()
        // Sixty apk rows are more than one 1920 px screen can show, so the list has to scroll.
        repeat(60) { ApkCategoryTest.MediaFiles.files.add(tmp.newFile("app$it.apk").apply { writeText("not a real package") }) }
        grantAllFilesAccess()

        val host = Robolectric.buildActivity(PreviewPagesTest.HostActivity::class.java).setup().get()
        val page = CategoryApkApi.getFragment(host)
        // The fragment's URI and SQL arguments are set before it is added, using the same 16 as
        // the model test.
        page.arguments = Bundle().apply { putString("URI", UriHelper.getMediaUri(16).toString()); putString("SQL", MediaStoreCompat.getMediaCountSql(16)) }
        // commitNow attaches the fragment synchronously, so waitForList can find its list.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val list = waitForList(host)
        val rows = list.layoutManager as LinearLayoutManager
        // RecyclerView applies a pending scroll only on its next layout, so every check is
        // preceded by an exact 1080 by 1920 measure and layout.
        val relayout = {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
        }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        relayout()
        // On failure, the message reports how many rows exist and how many are shown.
        assertTrue("rows ${list.adapter?.itemCount}, shown ${list.childCount}", rows.findFirstVisibleItemPosition() > 0)

        CategoryApkApi.backToTop(page)
        relayout()
        // After backToTop and another layout, the first visible position must be 0.
        assertEquals(0, rows.findFirstVisibleItemPosition())
    }
}
