/*
 * Hosts the settings screen inside a toolbar, an app bar and a fragment container. Launcher.start
 * saves a flexible-window position to preferences on flexible-window devices and then launches the
 * activity. initData binds the views and sets up the toolbar, then calls updateLayoutPadding. That
 * method posts padding work to mToolbar, and the fragment is attached only after this work runs,
 * because it needs the measured toolbar height. onUIConfigChanged repeats the padding and toolbar
 * steps, so the fragment is replaced again after each UI config change.
 */
package com.velvatra.setting.ui

import app.screen.fold.ConfigEvent
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowUtils
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.flexiblewindow.FlexibleWindowManager
import app.compat.FeatureCompat
import setting.R
import com.velvatra.setting.helper.SettingUiHelper

class SettingActivity : BaseVMActivity() {
    /**
     * The three lateinit fields are assigned only in initData; they are read by
     * updateLayoutPadding, toolbarOffset and onUIConfigChanged.
     */
    lateinit var mAppBarLayout: COUIDividerAppBarLayout
    lateinit var mToolbar: COUIToolbar
    lateinit var mContainerView: View

    companion object Launcher {
        /**
         * A null activity is ignored, and any exception from finding the position or starting the
         * activity is logged as a warning and swallowed.
         */
        fun start(activity: Activity?) {
            if (activity == null) return
            try {
                val intent = Intent(activity, SettingActivity::class.java)
                if (FeatureCompat.isFlexibleWindowSdk()) {
                    val decorView = activity.window.decorView
                    val b = SettingUiHelper.getFlexiblePosition(decorView as ViewGroup)
                    FileManagerLog.debugWithTag("SettingActivity", "flexibleWindowPosition: $b")
                    PreferenceUtils.putValue(key = "flexible_Window_Position", value = b)
                }
                SettingUiHelper.startActivitySafely(activity, intent)
            } catch (e: Exception) {
                FileManagerLog.warnWithTag("SettingActivity", "start: ${e.message}")
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initViews() {

    }

    override fun initData() {
        // Paired with unregisterVmChangedReceiver in onDestroy.
        registerVmChangedReceiver(null)
        mAppBarLayout = findViewById(R.id.appbar)
        mToolbar = findViewById(R.id.toolbar)
        mContainerView = findViewById(R.id.fragment_container)

        mToolbar.title = resources.getString(StringRes.set_button_text)
        mToolbar.setIsTitleCenterStyle(false)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must come after the findViewById calls, since it reads mToolbar and mAppBarLayout.
        updateLayoutPadding()

        SettingUiHelper.updateToolbarLayout(
            mToolbar,
            mAppBarLayout,
            window.decorView,
            resources.configuration,
            this
        )

        SettingUiHelper.initDecorView(window.decorView, this)
    }

    override fun initViewModel() {}

    override fun refreshCurrentPage(pageId: String?, subPageId: String?) {}

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button shows the back arrow or, in flexible mode, the cancel icon, and either
        // one closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        FileManagerLog.debugWithTag(
            "SettingActivity",
            "onUIConfigChanged"
        )
        updateLayoutPadding()
        SettingUiHelper.updateToolbarLayout(
            mToolbar,
            mAppBarLayout,
            window.decorView,
            resources.configuration,
            this
        )
    }

    /**
     * Flexible mode needs all four checks to pass: the flexible SDK, a pad screen, not being in
     * multi-window mode, and a configuration the flexible window manager accepts. In that mode the
     * app bar's top padding is a fixed 16dp instead of the status bar height. Either branch posts
     * its container padding so that it runs after the current pass, once mToolbar.height has a
     * measured value.
     */
    private fun updateLayoutPadding() {
        // This local shadows the activity's resources with the application's; the shadowed copy is
        // the one passed to applyFlexiblePadding.
        val resources: Resources = MyApplication.getAppContext().resources
        var statusBarHeight = StatusBarUtils.getStatusBarHeight()
        var navIcon = R.drawable.coui_back_arrow
        if (FeatureCompat.isFlexibleWindowSdk() && WindowUtils.isPadScreen(this@SettingActivity) && !this.isInMultiWindowMode &&
            FlexibleWindowManager.isFlexibleActivitySuitable(
                getResources().configuration
            )
        ) {
            navIcon = couires.R.drawable.coui_menu_ic_cancel
            statusBarHeight = resources.getDimensionPixelOffset(DimenRes.dimen_16dp)
            mToolbar.post(Runnable {
                applyFlexiblePadding(
                    this@SettingActivity,
                    resources
                )
            })
        } else {
            mToolbar.post(Runnable { applyNormalPadding(this@SettingActivity) })
        }
        mToolbar.setNavigationIcon(navIcon)
        mAppBarLayout.setPadding(0, statusBarHeight, 0, 0)
    }

    private fun applyFlexiblePadding(activity: SettingActivity, resources: Resources) {
        // Top padding is the toolbar height plus 12dp, so a 168px toolbar with 12dp at 36px gives
        // 204px. The bottom padding is always reset to 0.
        activity.mContainerView.setPadding(
            activity.mContainerView.paddingLeft,
            activity.mToolbar.height + resources.getDimensionPixelOffset(DimenRes.dimen_12dp),
            activity.mContainerView.paddingRight,
            0
        )
        activity.replaceFragment()
    }

    private fun applyNormalPadding(activity: SettingActivity) {
        // Top padding is toolbarOffset, for example a 96px status bar plus a 168px toolbar gives
        // 264px.
        activity.mContainerView.setPadding(
            activity.mContainerView.paddingLeft,
            activity.toolbarOffset,
            activity.mContainerView.paddingRight,
            0
        )
        activity.replaceFragment()
    }

    val toolbarOffset: Int
        get() {
            val statusBarHeight = StatusBarUtils.getStatusBarHeight()
            return statusBarHeight + mToolbar.height
        }

    private fun replaceFragment() {
        // The fragment already found under the tag is reused, so calling this again on config
        // changes keeps its instance. A new SettingFragment is made only when none is found or the
        // tagged fragment has another type.
        var settingFragment = supportFragmentManager.findFragmentByTag("SettingActivity")
        if (settingFragment !is SettingFragment) {
            settingFragment = SettingFragment()
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, settingFragment, "SettingActivity")
        fragmentTransaction.show(settingFragment)
        fragmentTransaction.commit()
    }
}
