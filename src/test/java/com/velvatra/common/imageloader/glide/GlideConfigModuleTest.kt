/*
 * Checks that Glide, started on the Robolectric application, can find a model loader for
 * AppIconThumbnail.
 */
package com.velvatra.common.imageloader.glide

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bumptech.glide.Glide
import com.velvatra.thumbnail.appicon.AppIconThumbnail
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlideConfigModuleTest {

    /**
     * Glide is a process-wide singleton, and tearDown drops it so the next Glide.get builds a
     * fresh one.
     */
    @After
    fun tearDown() = Glide.tearDown()

    /** Glide finds the app's module, so the thumbnail models it registers (an apk's icon) have a loader. */
    @Test
    fun glideLoadsTheAppsThumbnailModels() {
        // The first Glide.get builds the instance and applies the app's module while doing so.
        val glide = Glide.get(ApplicationProvider.getApplicationContext())

        // Only the loader lookup for the model is checked and nothing is loaded, so the apk path
        // need not exist.
        val loaders = glide.registry.getModelLoaders(AppIconThumbnail("/sdcard/app.apk"))

        assertTrue(loaders.isNotEmpty())
    }
}
