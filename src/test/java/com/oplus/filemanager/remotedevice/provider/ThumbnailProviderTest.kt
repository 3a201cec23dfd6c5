/*
 * Checks that the picture file RemotePreviewViewModel makes can be read back through
 * ThumbnailProvider. The model creates the file, the test writes text into it, and getPicUri turns
 * it into a content uri. The test asserts the uri's authority and what the resolver reads from it.
 * The provider is registered first so that the resolver can open the uri.
 */
package com.oplus.filemanager.remotedevice.provider

import android.app.Application
import com.oplus.filemanager.preview.remote.RemotePreviewViewModel
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThumbnailProviderTest {

    /** The remote preview writes the device's picture to its own file and hands it on under the manifest's authority. */
    @Test
    fun remotePictureIsServedUnderTheThumbnailAuthority() {
        val app = RuntimeEnvironment.getApplication()
        MyApplication.instance = app
        Robolectric.setupContentProvider(ThumbnailProvider::class.java)
        val model = RemotePreviewViewModel()
        val pic = model.createPicFile(app)
        pic.writeText("remote picture")

        val uri = model.getPicUri(app, pic)

        assertEquals("filemanager.thumbnail.provider", uri.authority)
        assertEquals("remote picture", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
