/*
 * Hosts SettingPrivacyFragment under a toolbar. initData wires the toolbar and calls
 * updatePadding. That method sets the app bar's top padding immediately and posts a task to the
 * toolbar. The task sets the fragment container's top padding from the toolbar height and then
 * shows the fragment. On flexible-window pad screens with a suitable configuration, the container
 * padding is the toolbar height plus 12dp. Otherwise it is the status bar height plus the toolbar
 * height. Every UI config change repeats this, so showFragment runs again and reuses the fragment
 * found by its tag.
 */
package com.velvatra.setting.ui.privacy

import app.screen.fold.ConfigEvent
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import app.compat.FeatureCompat
import app.setting.api.R
import com.velvatra.setting.helper.SettingUiHelper
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowUtils
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.flexiblewindow.FlexibleWindowManager

class SettingPrivacyActivity : BaseVMActivity() {

    companion object {
        fun start(activity: Activity?) {
            activity?.let {
                try {
                    val intent = Intent(it, SettingPrivacyActivity::class.java)
                    SettingUiHelper.startActivitySafely(activity, intent)
                } catch (e: Exception) {
                    FileManagerLog.warnWithTag(
                        "SettingPrivacyActivity",
                        "start: " + e.message
                    )
                }
            }
        }
        /**
         * With a 56px toolbar and 12dp equal to 36px at density 3, the container's top padding
         * becomes 92. Left and right padding are kept, and the bottom padding is forced to 0.
         */
        private fun applyToolbarPadding(activity: SettingPrivacyActivity, resources: Resources) {
            activity.containerView.setPadding(
                activity.containerView.paddingLeft,
                (activity.toolbar.height + resources.getDimensionPixelOffset(DimenRes.dimen_12dp)),
                activity.containerView.paddingRight,
                0
            )
            activity.showFragment()
        }

        /**
         * With a 24px status bar and a 56px toolbar, the container's top padding becomes 80. The
         * fragment is shown only after this padding is set.
         */
        private fun applyDefaultPadding(activity: SettingPrivacyActivity) {
            activity.containerView.setPadding(
                activity.containerView.paddingLeft,
                activity.getToolbarOffset(),
                activity.containerView.paddingRight,
                0
            )
            activity.showFragment()
        }
    }

    private lateinit var appBarLayout: COUIDividerAppBarLayout
    private lateinit var toolbar: COUIToolbar
    /**
     * This is assigned in initData before updatePadding, so the posted padding tasks can read it.
     */
    private lateinit var containerView: View

    override fun getLayoutId() = R.layout.activity_setting

    override fun initViews() {
    }

    override fun initData() {
        registerVmChangedReceiver(null)
        appBarLayout = findViewById(R.id.appbar)
        toolbar = findViewById(R.id.toolbar)
        containerView = findViewById(R.id.fragment_container)
        toolbar.title = this.resources.getString(StringRes.privacy_string)
        toolbar.setIsTitleCenterStyle(false)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        updatePadding()
        SettingUiHelper.updateToolbarLayout(toolbar, appBarLayout, window.decorView, resources.configuration, this)
        SettingUiHelper.initDecorView(window.decorView, this)
    }

    private fun updatePadding() {
        // These application-context resources supply both the 16dp app bar padding and the 12dp
        // offset passed to applyToolbarPadding.
        val resources = MyApplication.getAppContext().resources

        var top: Int = StatusBarUtils.getStatusBarHeight()
        // All three checks must hold for the flexible-window branch. A pad screen whose
        // configuration is not suitable falls back to the default padding.
        if (FeatureCompat.isFlexibleWindowSdk() && WindowUtils.isPadScreen(this) &&
            FlexibleWindowManager.isFlexibleActivitySuitable(this.resources.configuration)) {
            top = resources.getDimensionPixelOffset(DimenRes.dimen_16dp)
            // Posting defers the height-based padding until the toolbar has been laid out. Reading
            // toolbar.height synchronously in initData could give 0.
            toolbar.post {
                applyToolbarPadding(this, resources)
            }
        } else {
            toolbar.post {
                applyDefaultPadding(this)
            }
        }

        appBarLayout.setPadding(
            0,
            top,
            0,
            0
        )
    }

    /**
     * This is the offset for the default branch: the status bar height plus the toolbar's current
     * height.
     */
    private fun getToolbarOffset(): Int = StatusBarUtils.getStatusBarHeight() + toolbar.height
    override fun refreshCurrentPage(key: String?, value: String?) {
    }

    override fun initViewModel() {
    }

    /**
     * This releases the receiver registered at the start of initData.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each config change posts another padding pass, and each pass ends in a new fragment
     * transaction.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        updatePadding()
        SettingUiHelper.updateToolbarLayout(toolbar, appBarLayout, window.decorView, resources.configuration, this)
    }

    /**
     * The fragment is looked up by tag so that an existing instance is reused across repeated
     * calls. If the tag holds a fragment of another type, the safe cast yields null and a fresh
     * SettingPrivacyFragment replaces it. commit() schedules the transaction rather than running
     * it immediately.
     */
    private fun showFragment() {
        val fragment: Fragment = (supportFragmentManager.findFragmentByTag("SettingPrivacyActivity") as? SettingPrivacyFragment)
            ?: SettingPrivacyFragment()

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, fragment, "SettingPrivacyActivity")
            show(fragment)
        }.commit()
    }
}
