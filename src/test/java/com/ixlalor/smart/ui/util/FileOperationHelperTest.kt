/*
 * Checks that FileOperationHelper.removeFile deletes a file under external storage and starts no
 * activity from its host.
 */
package com.ixlalor.smart.ui.util

import android.app.Activity
import android.os.Environment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileOperationHelperTest {

    @Test
    fun removingAFileDeletesItAndOpensNothing() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val photo = File(Environment.getExternalStorageDirectory(), "Pictures/old.png")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(500)) }
        FileOperationHelper.removeFile(host, photo)
        assertFalse(photo.exists())
        // nextStartedActivity is null only when the host recorded no started intent, so removing a
        // file must open no screen at all.
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
