/*
 * Checks how DocThumbnailLoaderFactory picks a document thumbnail loader from two inputs: whether
 * the document app's package is installed and the global switch in ThumbnailManager.WpsDocConfigs.
 * The factory keeps its answer, a null one included, until release(). Every test therefore starts
 * and ends with release(), and teardown turns the switch back off. This keeps the tests
 * independent of one another and of earlier test classes.
 */
package com.velvatra.thumbnail.doc

import android.app.Application
import android.content.pm.PackageInfo
import com.velvatra.thumbnail.ThumbnailManager
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocThumbnailLoaderFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Screens that showed documents in earlier tests may have left a remembered answer. */
    @Before
    fun setUp() = DocThumbnailLoaderFactory.release()

    @After
    fun tearDown() {
        DocThumbnailLoaderFactory.release()
        ThumbnailManager.WpsDocConfigs.setEnableThumbnail(false)
    }

    private fun installWps() {
        // Registers an installed package with only its name; nothing else about it is set.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "cn.wps.moffice.lite" })
    }

    @Test
    fun enabledAndInstalledWpsGivesTheDocumentLoader() {
        installWps()
        ThumbnailManager.WpsDocConfigs.setEnableThumbnail(true)
        // Priority 200 is set along with enabling; the test then expects a supported loader and
        // isDocThumbnailSupported to agree with it.
        ThumbnailManager.WpsDocConfigs.setUsagePriority(200)

        val loader = DocThumbnailLoaderFactory.getInstance(context)
        assertNotNull(loader)
        assertTrue(loader!!.isSupported())
        assertTrue(ThumbnailManager.isDocThumbnailSupported(context))
    }

    @Test
    fun noLoaderIsRememberedUntilRelease() {
        installWps()
        // Switched off: no provider is supported.
        assertNull(DocThumbnailLoaderFactory.getInstance(context))
        ThumbnailManager.WpsDocConfigs.setEnableThumbnail(true)
        // The unsupported answer holds until release() ...
        assertNull(DocThumbnailLoaderFactory.getInstance(context))
        // isDocThumbnailSupported follows the remembered null, so it stays false although the
        // switch is now on.
        assertFalse(ThumbnailManager.isDocThumbnailSupported(context))
        DocThumbnailLoaderFactory.release()
        // ... after which the providers are asked again.
        assertNotNull(DocThumbnailLoaderFactory.getInstance(context))
    }

    @Test
    fun wpsNotInstalledGivesNoLoader() {
        ThumbnailManager.WpsDocConfigs.setEnableThumbnail(true)
        // Enabled but with nothing installed, no provider qualifies and the factory returns null.
        assertNull(DocThumbnailLoaderFactory.getInstance(context))
    }
}
