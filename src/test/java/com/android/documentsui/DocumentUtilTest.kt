package com.android.documentsui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocumentUtilTest {
    /**
     * A folder under external storage opens in the documents viewer at that folder: the stack
     * holds the storage root and each folder down to it, ids growing by one segment (empty
     * segments skipped). The viewer
     * package tried first is missing here, so the other one is started.
     */
    @Test
    fun folderOpensInDocumentsViewerAtItsPath() {
        val app = RuntimeEnvironment.getApplication()
        val root = Environment.getExternalStorageDirectory()
        File(root, "DCIM/Camera").mkdirs()
        val viewer = ComponentName("com.android.documentsui", "com.android.documentsui.files.FilesActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType(DocumentsContract.Root.MIME_TYPE_ITEM)
        })
        shadowOf(app).checkActivities(true)

        DocumentUtil.startDocumentsUIIntent(app, DocumentUtil.getIntent("${root.path}/DCIM//Camera"))

        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.android.documentsui", started.`package`)
        val stack = started.getParcelableExtra<Parcelable>(DocumentUtil.EXTRA_STACK)!!
        val parcel = Parcel.obtain()
        stack.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val written = String(parcel.createByteArray()!!, Charsets.ISO_8859_1)
        parcel.recycle()
        val storage = written.indexOf("primary:")
        val dcim = written.indexOf("primary:DCIM")
        val camera = written.indexOf("primary:DCIM/Camera")
        assertTrue(storage in 0 until dcim)
        assertTrue(dcim < camera)
        assertEquals(-1, written.indexOf("primary:DCIM//"))
    }
}
