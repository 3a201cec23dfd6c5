/*
 * A Robolectric test that the documents screen, opened from the intent its API records, lists the
 * media store's documents. The file also holds helpers that the other screen tests import. They
 * start the app's Koin graph, grant the all-files app op, and wait for and read a screen's list.
 * waitForList idles the main looper until a shown RecyclerView has items, then lays it out at a
 * fixed size so its rows exist as views. texts gathers every TextView's text below a view, depth
 * first.
 */
package com.oplus.filemanager.category.document.ui

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.os.Process
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oplus.filemanager.category.document.CategoryDocumentApi
import com.oplus.filemanager.AppModules
import com.velvatra.common.MyApplication
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocumentScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        Robolectric.setupContentProvider(DocumentLoaderTest.FilesProvider::class.java, MediaStore.AUTHORITY)
        DocumentLoaderTest.FilesProvider.rows.clear()
        grantAllFilesAccess()
    }

    /** The list's thumbnails pick the document thumbnail loader once; the next test picks its own. */
    @After
    fun tearDown() {
        com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory.release()
    }

    /** The documents screen, opened with the API's intent, lists the store's documents. */
    @Test
    fun opensWithTheStoresDocuments() {
        listOf("report.pdf", "notes.txt").forEachIndexed { i, name ->
            val file = File(folder.root, name).apply { writeBytes(ByteArray(10 + i)) }
            // Six values, matching the document loader's projection; the sizes are 10 and 11
            // bytes.
            DocumentLoaderTest.FilesProvider.rows.add(arrayOf(i + 1, file.path, name, file.length(), 100L + i, "application/octet-stream"))
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CategoryDocumentApi.openDocumentActivity(host, null)
        // nextStartedActivity removes the recorded intent from the shadow's queue, so it can be
        // read only once.
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(DocumentActivity::class.java, intent).setup().get()

        val list = waitForList(screen)
        val shown = texts(list)
        assertTrue(shown.toString(), shown.containsAll(listOf("report.pdf", "notes.txt")))
    }
}

/** Starts the application's own Koin graph on the test application, as FileManagerApplication does. */
internal fun startAppKoin() {
    val app = RuntimeEnvironment.getApplication()
    MyApplication.init(app, null)
    // Stopping first lets this run after another test has started Koin, since startKoin fails if a
    // Koin application is already started.
    stopKoin()
    startKoin {
        androidContext(app)
        modules(AppModules.modules())
    }
}

/** The all-files access the screens check before they load. */
internal fun grantAllFilesAccess() {
    val app = RuntimeEnvironment.getApplication()
    // The op is named by its string and set to allowed for this process's uid and this package.
    shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode("android:manage_external_storage", Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
}

/** Idles the main looper until the screen's list has rows (loaders run off the main thread). */
internal fun waitForList(activity: Activity): RecyclerView {
    // Ten-second budget. Each pass idles the main looper so loader results are delivered, then
    // sleeps 20 ms so background work can move on.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = findList(activity.window.decorView)
        if (list != null && (list.adapter?.itemCount ?: 0) > 0) {
            // A RecyclerView creates row views only after measure and layout. Exact 1080 by 1920
            // pixel specs give it room, so texts() finds the rows' text.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return list
        }
        Thread.sleep(20)
    }
    // Reached only when no shown list with items appeared before the deadline.
    throw AssertionError("no rows shown")
}

private fun findList(view: View): RecyclerView? {
    // isShown skips lists whose ancestors are hidden. The first shown RecyclerView in depth-first
    // order wins.
    if (view is RecyclerView && view.isShown) return view
    // Returns from findList as soon as one child's subtree yields a list.
    if (view is ViewGroup) for (i in 0 until view.childCount) findList(view.getChildAt(i))?.let { return it }
    return null
}

/**
 * Each TextView, buttons included, gives one string, groups recurse in child order, and other
 * views give nothing. A row holding a name view and a size view yields both strings.
 */
internal fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
