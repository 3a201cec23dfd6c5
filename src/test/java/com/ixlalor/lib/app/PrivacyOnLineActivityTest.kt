/*
 * Opens the online privacy page with a url extra and checks that the web view loads it. It also
 * checks that the loading cover follows reported progress: hidden at 60 and shown again at 10.
 */
package com.ixlalor.lib.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import app.drawable.IdRes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyOnLineActivityTest {

    @Test
    fun theGivenPageLoadsInItsWebViewAndTheLoadingCoverHidesAsItProgresses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyOnLineActivity::class.java)
            .putExtra("url", "https://example.com/privacy")
        val controller = Robolectric.buildActivity(PrivacyOnLineActivity::class.java, intent).setup()
        val page = controller.get()
        // The web view is added at runtime as the container's first child.
        val web = page.findViewById<FrameLayout>(IdRes.web_view_container).getChildAt(0) as WebView
        val loading = page.findViewById<View>(IdRes.loading_layout)
        // The shadow records the last URL passed to loadUrl.
        assertEquals("https://example.com/privacy", shadowOf(web).lastLoadedUrl)

        // Progress is fed through the shadow straight into the WebChromeClient the activity
        // registered.
        shadowOf(web).webChromeClient.onProgressChanged(web, 60)
        assertEquals(View.GONE, loading.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 10)
        assertEquals(View.VISIBLE, loading.visibility)
        controller.destroy()
    }
}
