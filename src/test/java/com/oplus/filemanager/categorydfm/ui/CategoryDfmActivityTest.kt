/*
 * Opens the DFM page the way the program does: startDfm is called from a plain host activity, the
 * activity it starts is read back and then built from that intent. The test then runs the main
 * looper every 20 ms, for up to 5 s, until the fragment tagged "dfmParentFragment" has a view.
 * Finally it checks that the sort entry view exists. The qualifiers give a 360 by 1000 dp screen.
 */
package com.oplus.filemanager.categorydfm.ui

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.oplus.filemanager.categorydfm.CategoryDFMApi
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class CategoryDfmActivityTest {

    /** Opened as the program opens it, the page inflates its layout (tabs, pager, type sort entry). */
    @Test
    fun pageOpensWithItsLayout() {
        // The application and the all-files grant must be set up before startDfm, which runs with
        // them in place.
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        CategoryDFMApi.startDfm(host, "PC", "/mnt/dfs/pc", false)
        // startDfm starts an activity instead of returning one, so its intent is taken from the
        // host's record of started activities.
        val started = shadowOf(host).nextStartedActivity
        assertEquals(CategoryDfmActivity::class.java.name, started.component?.className)

        val controller = Robolectric.buildActivity(CategoryDfmActivity::class.java, started).setup()
        val deadline = System.currentTimeMillis() + 5_000
        var parent: CategoryDfmParentFragment? = null
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The safe cast yields null while no fragment with that tag has been added, so the
            // loop keeps waiting instead of failing.
            parent = controller.get().supportFragmentManager.findFragmentByTag("dfmParentFragment") as? CategoryDfmParentFragment
            if (parent?.view != null) break
            Thread.sleep(20)
        }
        assertNotNull(parent?.view)
        assertNotNull(parent?.getSortEntryView())
        // The activity is taken through pause, stop and destroy so its work ends with the test.
        controller.pause().stop().destroy()
    }
}
