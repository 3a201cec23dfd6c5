/*
 * Hosts the about screen: it sets up a toolbar with an up button, pads the app bar and fragment
 * container around the status bar and toolbar, and puts AboutFragment into the container.
 * Everything starts from initData. The container padding and the fragment replacement are posted
 * to the toolbar, so they run once the toolbar has been measured and its height is known. A UI
 * configuration change repeats the padding pass and the toolbar layout update, which replaces the
 * fragment again. On large-screen OS builds the ICP license view is not added.
 */
package com.velvatra.setting.ui.about

import app.screen.fold.ConfigEvent
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowUtils
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.flexiblewindow.FlexibleWindowManager
import app.compat.FeatureCompat
import license.LicenseApi
import setting.R
import com.velvatra.setting.helper.SettingUiHelper

class SettingAboutActivity : BaseVMActivity() {

    companion object {
        private const val TAG: String = "SettingAboutActivity"
        /**
         * Does nothing for a null activity; exceptions thrown while starting are logged, not
         * rethrown.
         */
        fun start(activity: Activity?) {
            try {
                activity?.apply {
                    val intent = Intent(activity, SettingAboutActivity::class.java)
                    SettingUiHelper.startActivitySafely(this, intent)
                }
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(TAG, "start: ${e.message}")
            }
        }
    }

    private lateinit var mToolbar: COUIToolbar
    private lateinit var mAppBarLayout: COUIDividerAppBarLayout
    private lateinit var mContainerView: View
    private lateinit var rootLayout: LinearLayout

    override fun initViewModel() {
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
        rootLayout = findViewById(R.id.activity_setting_ll)
        mToolbar.title = resources.getString(StringRes.about_file_manager)
        mToolbar.setIsTitleCenterStyle(false)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Must run after the lookups above, because it reads mToolbar, mContainerView and
        // mAppBarLayout.
        applyToolbarPadding()

        SettingUiHelper.updateToolbarLayout(
            mToolbar,
            mAppBarLayout,
            window.decorView,
            resources.configuration,
            this
        )

        SettingUiHelper.initDecorView(
            window.decorView,
            this
        )

        initICPLicense()
    }

    private fun applyToolbarPadding() {
        val context = MyApplication.getAppContext()

        val res: Resources = context.resources
        // Defaults to the status bar height; only a pad screen where the flexible window fits
        // replaces it with 16dp.
        var topPadding = StatusBarUtils.getStatusBarHeight()
        val isFlexibleWindowDevice = FeatureCompat.isFlexibleWindowSdk()
        if (isFlexibleWindowDevice) {
            if (WindowUtils.isPadScreen(this@SettingAboutActivity) &&
                FlexibleWindowManager.isFlexibleActivitySuitable(resources.configuration)
            ) {
                topPadding = res.getDimensionPixelOffset(DimenRes.dimen_16dp)
                // In the flexible window case the container sits below the toolbar height plus
                // 12dp, without adding the status bar height.
                mToolbar.post {
                    mContainerView.setPadding(
                        mContainerView.paddingLeft,
                        mToolbar.height + res.getDimensionPixelOffset(DimenRes.dimen_12dp),
                        mContainerView.paddingRight,
                        0
                    )
                    replaceAboutFragment()
                }
            } else {
                // Same offset as the non-flexible case: status bar height plus toolbar height.
                mToolbar.post {
                    mContainerView.setPadding(
                        mContainerView.paddingLeft,
                        calculateTopOffset(),
                        mContainerView.paddingRight,
                        0
                    )
                    replaceAboutFragment()
                }
            }
        } else {
            mToolbar.post {
                mContainerView.setPadding(
                    mContainerView.paddingLeft,
                    calculateTopOffset(),
                    mContainerView.paddingRight,
                    0
                )
                replaceAboutFragment()
            }
        }
        mAppBarLayout.setPadding(
            0, topPadding,
            0, 0
        )


    }

    /**
     * Called only inside posted runnables, since mToolbar.height is 0 before layout; for example,
     * a 24 px status bar and a 56 px toolbar give an offset of 80 px.
     */
    private fun calculateTopOffset(): Int {
        val statusBarHeight = StatusBarUtils.getStatusBarHeight()
        return statusBarHeight + mToolbar.height
    }

    private fun replaceAboutFragment() {
        // Reuses a fragment already registered under TAG, for example after recreation, so its
        // state is kept; otherwise it creates a new one.
        val fragment = supportFragmentManager.findFragmentByTag(TAG)
            ?.let { it as? AboutFragment }
            ?: AboutFragment()
        supportFragmentManager.beginTransaction().apply {

            replace(
                R.id.fragment_container,
                fragment,
                TAG
            )
            show(fragment)
            commit()
        }
    }

    override fun refreshCurrentPage(pageTag: String?, pageName: String?) {
        // No necessary operations are needed for this page.
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up button closes the activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        // Repeats the padding pass, which also posts another fragment replacement.
        applyToolbarPadding()

        SettingUiHelper.updateToolbarLayout(
            mToolbar,
            mAppBarLayout,
            window.decorView,
            resources.configuration,
            this
        )

    }

    /**
     * Skips the license on large-screen OS builds; if no LicenseApi factory is injected, nothing
     * is shown.
     */
    fun initICPLicense(){
        if (FeatureCompat.isLargeScreenOs()){
            return
        }
        Injector.injectFactory<LicenseApi>()?.showIcpLicense(rootLayout)
    }
}
