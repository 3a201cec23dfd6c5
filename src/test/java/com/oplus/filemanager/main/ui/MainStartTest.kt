package com.oplus.filemanager.main.ui

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.oplus.filemanager.R
import com.oplus.filemanager.parentchild.ui.MainCombineFragment
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.koin.core.context.stopKoin
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MainStartTest {

    // Each test builds a new FileManagerApplication, which starts Koin; the JVM's Koin is global.
    @After
    fun stopKoinOfThisApplication() = stopKoin()

    @Test
    fun launcherOpensMainScreenShowingTheStorageFolder() {
        val root = Environment.getExternalStorageDirectory()
        File(root, "Documents").mkdirs()
        File(root, "Documents/report.txt").writeText("hello")
        File(root, "holiday.jpg").writeBytes(ByteArray(16))

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(next.component?.className == ExportMainActivity::class.java.name)

        val main = Robolectric.buildActivity(ExportMainActivity::class.java, next).setup().get()
        main.navigationTabView.selectedItemId = R.id.tab_browse
        ShadowLooper.idleMainLooper()
        // What the browse page's "All files" entry (category 1006) opens: the storage folder.
        main.setCurrentChildFragment(1006, Bundle().apply { putString("CurrentDir", root.absolutePath) })
        assertTrue(main.getMainCombineFragment() is MainCombineFragment)
        // The folder is listed off the main thread; the list shows after a few frames.
        repeat(10) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

        val texts = visibleText(main.window.decorView)
        assertTrue(texts.toString(), texts.contains("Documents") && texts.contains("holiday.jpg"))
    }

    private fun visibleText(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.text?.toString()
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleText(g.getChildAt(it)) } }
        return listOfNotNull(own) + (children ?: emptyList())
    }
}
