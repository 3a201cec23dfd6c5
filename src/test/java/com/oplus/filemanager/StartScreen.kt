package com.oplus.filemanager

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixlalor.filemanager.PrimaryRootProvider
import com.ixlalor.filemanager.selection.LoadStateCache
import org.robolectric.RuntimeEnvironment
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The main program's start command (see README): boots the application under Robolectric, starts
 * the launcher activity, or the activity / intent action named by -Dstart.activity /
 * -Dstart.action, follows the activities each one starts, prints the visible text of the last
 * screen and writes it as a PNG (-Dstart.png, default target/start-screen.png).
 * Skipped unless -Dstart is given, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {

    companion object {
        @JvmStatic
        @BeforeClass
        fun onlyWhenAsked() {
            // Checked before Robolectric builds the application, which a plain test run leaves alone.
            // -Dstart (Maven passes "true") or -Dstart=main starts the main program, -Dstart=second
            // the second one: each surefire execution names its program in the property "program".
            val wanted = System.getProperty("start")?.let { if (it == "true" || it.isEmpty()) "main" else it }
            assumeTrue(wanted != null && wanted == System.getProperty("program", "main"))
        }
    }

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        if (System.getProperty("program") == "second") registerStorageRoots()
        var intent = startIntent(context.packageName)
        var activity: Activity? = null
        // Follows at most a few hand-overs, such as the splash screen opening the main screen.
        repeat(5) {
            val next = intent ?: return@repeat
            val component = next.component ?: context.packageManager.resolveActivity(next, 0)
                ?.activityInfo?.let { ComponentName(it.packageName, it.name) } ?: return@repeat
            val cls = Class.forName(component.className).asSubclass(Activity::class.java)
            println("start: ${cls.name}")
            val started = Robolectric.buildActivity(cls, next.setComponent(component)).setup().get()
            ShadowLooper.idleMainLooper()
            activity = started
            intent = shadowOf(started).nextStartedActivity
        }
        val shown = activity ?: error("no activity started")
        ShadowLooper.idleMainLooper()
        val root = shown.window.decorView
        println("screen: ${shown.javaClass.name}")
        visibleText(root).forEach { println(it) }
        writePng(root, File(System.getProperty("start.png", "target/start-screen.png")))
    }

    /**
     * The host's part for the second program: a device's storage-documents provider, from which it
     * takes the storage roots, is missing under Robolectric; its stand-in lists the primary root at
     * the emulated storage, and the storage service is given that volume with its size. The roots
     * the application looked up at its start, before the stand-in was there, are dropped once that
     * lookup is done.
     */
    private fun registerStorageRoots() {
        val authority = "com.android.externalstorage.documents"
        Robolectric.setupContentProvider(PrimaryRootProvider::class.java, authority)
        PrimaryRootProvider.registerVolume(RuntimeEnvironment.getApplication())
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (LoadStateCache.getInstance().isLoaded(authority)) break
            Thread.sleep(50)
        }
        LoadStateCache.getInstance().invalidate(authority)
    }

    private fun startIntent(packageName: String): Intent? {
        System.getProperty("start.activity")?.let {
            return Intent().setComponent(ComponentName(packageName, it))
        }
        System.getProperty("start.action")?.let {
            return Intent(it).setPackage(packageName)
        }
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
    }

    private fun visibleText(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        val children = (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { visibleText(group.getChildAt(it)) }
        } ?: emptyList()
        return listOfNotNull(own) + children
    }

    private fun writePng(root: View, file: File) {
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 2400
        if (root.width == 0) {
            root.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            root.layout(0, 0, width, height)
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${file.absolutePath}")
    }
}
