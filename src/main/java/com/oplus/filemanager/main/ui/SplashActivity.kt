/*
 * Entry screen that either requests splash ads or moves straight on to ExportMainActivity.
 * onCreate sets up an edge-to-edge layout and then skips ads in three cases: the crash guard
 * blocks the ad SDK, isSwitchAndCloudConfigEnabled is false, or isSplashAdRemoved reports true.
 * Navigation goes through onNavigateNext, which forwards the launch intent's extras plus the
 * referrer and closes the splash with no transition.
 */
package com.oplus.filemanager.main.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.velvatra.common.crashhandler.SdkCrashCatchUtils
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.MainApplication
import com.oplus.filemanager.compat.brand.oppo.AdvertController
import com.oplus.filemanager.compat.brand.oppo.OpenAdvertCallbackDefaultImpl
import com.oplus.filemanager.utils.isSwitchAndCloudConfigEnabled
import advert.AdSwitch
import splash.SplashAdRemoveConfig
import resources2.IdResources
import resources2.LayoutResources

class SplashActivity : AppCompatActivity() {

    /**
     * Held as a function value, so goToNextActivity reaches startExportMain through this one
     * indirection.
     */
    val onNavigateNext: () -> Unit = { startExportMain() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(LayoutResources.activity_splash)

        // enableEdgeToEdge lets content draw under the system bars, so the root view is padded by
        // their insets, and the insets are passed on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(IdResources.main)!!) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        if (!SdkCrashCatchUtils.getCanCallSdk()) {
            LogUtils.info(
                "file_ad",
                "SplashActivity, ad sdk crashed 3 times,disable request ad"
            )
            goToNextActivity()
            return
        }
        val isEnable = isSwitchAndCloudConfigEnabled(true)
        val adSplashCode = "1004773" // 开机广告代码位
        val isRemoved = isSplashAdRemoved(adSplashCode)
        if (isEnable && !isRemoved) {
            loadSplashAd(adSplashCode)
        } else {
            goToNextActivity()
        }
    }

    fun loadSplashAd(adPositionId: String) {
        LogUtils.debugWithTag("file_ad", "go splashAd ")
        // If the controller reports that the ad SDK is uninitialized, the splash loader is
        // initialized again with the application context before any request is made.
        if (!AdvertController.isAdInit()) {
            LogUtils.info("file_ad", "The SDK has not been initialized, so now initialize it again")
            AdSwitch.initSplashAdLoader(MainApplication.appContext)
        }
        val advertController = AdvertController(AdCallback(adPositionId))
        // Both requests go through the same controller, whose callback was built with
        // adPositionId. The second request uses a fixed position and passes true for both flags.
        advertController.reqOpenAd(this, adPositionId, false)
        advertController.reqOpenAd(this, "1004860", true, true)
    }

    inner class AdCallback(posId: String) :
        OpenAdvertCallbackDefaultImpl(posId) {}

    fun goToNextActivity() {
        LogUtils.debugWithTag("file_ad", "go NextActivity ")
        onNavigateNext()
    }

    fun isSplashAdRemoved(posId: String): Boolean {
        InjectorUtils.injectFactory<SplashAdRemoveConfig>()
        LogUtils.debugWithTag("SplashActivity", "isSplashAdRemoved $posId -> true")
        // Returns true for every posId, so onCreate takes its goToNextActivity branch whenever the
        // crash guard allows the SDK.
        return true
    }

    fun startExportMain() {
        val callingActivityRefer = AppState.getActivityReferrer(this)
        val startIntent = Intent()
        startIntent.setClass(this, ExportMainActivity::class.java)
        // Copies all extras from the launching intent, then adds the referrer under launcher_pkg.
        startIntent.putExtras(getIntent())
        startIntent.putExtra("launcher_pkg", callingActivityRefer)
        startActivity(startIntent)
        finish()
        // Zero enter and exit animations make ExportMainActivity appear with no transition as the
        // splash finishes.
        overridePendingTransition(0, 0)
    }
}
