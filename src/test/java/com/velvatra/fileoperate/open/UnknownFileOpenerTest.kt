package com.velvatra.fileoperate.open

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.velvatra.common.MyApplication
import com.velvatra.fileoperate.rename.FileActionRenameTest.Companion.awaitDialog
import com.velvatra.fileoperate.rename.FileActionRenameTest.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UnknownFileOpenerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var activity: HostActivity

    @Before
    fun setUp() {
        MyApplication.instance = ApplicationProvider.getApplicationContext()
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /**
     * An open action whose file no app takes reports code 2 to its observer (FileActionOpen.openUnknownFile):
     * the observer asks what the file holds and opens it as the kind picked.
     */
    @Test
    fun fileNoAppTakesOpensAsTheKindPicked() {
        // Both the content and the extension are arbitrary, so only the row the user picks decides
        // the kind.
        val file = tmp.newFile("blob.qzx").apply { writeBytes(ByteArray(64) { (it * 37).toByte() }) }
        val uri = Uri.fromFile(file)

        // The callback must report the code as handled by returning true.
        assertTrue(OpenCallback(activity).onChanged(activity, 2 to OpenCallback.Params(file.path, uri, false, false)))
        val dialog = awaitDialog()
        assertEquals(4, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(uri, started.data)
        assertEquals("audio/*", started.type)
    }
}
