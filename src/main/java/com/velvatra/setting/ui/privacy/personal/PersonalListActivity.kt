/*
 * Shows the main personal information collection list page, hosting PersonalListFragment under a
 * toolbar with a fixed title. It follows the same flow as the detail page. start builds the launch
 * intent with optional flexible-window extras. initData binds the views and runs setupToolbar then
 * updateAppBarLayout, and onUIConfigChanged repeats both. setupToolbar posts a padding step that
 * ends in attachFragment, so the fragment appears only after the container is padded below the
 * toolbar. Unlike the detail page, this page passes no extras to its fragment, and its flexible
 * layout also requires a flexible-activity-suitable configuration.
 */
package com.velvatra.setting.ui.privacy.personal

import app.screen.fold.ConfigEvent
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.compat.FeatureCompat
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowUtils
import com.google.android.material.appbar.AppBarLayout
import com.oplus.flexiblewindow.FlexibleWindowManager
import com.velvatra.setting.helper.SettingUiHelper

/**
 * 个人信息采集清单核心页
 */
class PersonalListActivity : BaseVMActivity() {

    private lateinit var appBarLayout: AppBarLayout

    private lateinit var toolbar: COUIToolbar

    private lateinit var containerView: View

    override fun getLayoutId(): Int {
        return app.setting.api.R.layout.activity_personal_list
    }

    override fun initViews() {
        //no need
    }

    override fun initData() {
        // Registered here and unregistered in onDestroy.
        registerVmChangedReceiver(null)

        appBarLayout = findViewById(app.setting.api.R.id.appbar_layout)
        toolbar = findViewById(app.setting.api.R.id.toolbar)
        containerView = findViewById(app.setting.api.R.id.fragment_container)

        // The lateinit views must be bound before these two calls read them.
        setupToolbar()
        updateAppBarLayout()
    }

    override fun initViewModel() {
        //no need
    }

    override fun refreshCurrentPage(tag: String?, msg: String?) {
        //no need
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar navigation icon, back arrow or cancel, is delivered as android.R.id.home
        // because up navigation is enabled in setupToolbar.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        FileManagerLog.debugWithTag(TAG, "onUIConfigChanged")
        // Recomputes icon and paddings for the new configuration; the repeated posted step relies
        // on attachFragment skipping an already-added fragment.
        setupToolbar()
        updateAppBarLayout()
    }


    private fun setupToolbar() {
        var drawableRes = app.setting.api.R.drawable.coui_back_arrow
        toolbar.title = resources.getString(StringRes.personal_information_collection_list)
        toolbar.setIsTitleCenterStyle(false)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val application = application
        val appResources = application.resources
        var offset = StatusBarUtils.getStatusBarHeight()

        // The flexible layout needs all four checks, including
        // FlexibleWindowManager.isFlexibleActivitySuitable for the current configuration. If any
        // check fails, the page falls back to the status bar offset and the back arrow.
        if (FeatureCompat.isFlexibleWindowSdk() && WindowUtils.isPadScreen(this) && !isInMultiWindowMode &&
            FlexibleWindowManager.isFlexibleActivitySuitable(resources.configuration)
        ) {
            drawableRes = couires.R.drawable.coui_menu_ic_cancel
            offset = appResources.getDimensionPixelOffset(DimenRes.dimen_16dp)
            // Posted so toolbar.height is read after layout instead of while it may still be 0;
            // the fragment is attached from this step.
            toolbar.post {
                applyContainerPaddingWithOffset(this@PersonalListActivity, appResources)
            }
        } else {
            toolbar.post {
                applyContainerPadding(this@PersonalListActivity)
            }
        }
        toolbar.setNavigationIcon(drawableRes)
        // In the flexible case the app bar gets 16dp above the toolbar; otherwise it gets the
        // status bar height, e.g. 72px.
        appBarLayout.setPadding(0, offset, 0, 0)
    }

    /**
     * Non-flexible container inset, e.g. a 72px status bar plus a 168px toolbar gives 240px.
     */
    private fun getToolbarOffset(): Int {
        val statusBarHeight = StatusBarUtils.getStatusBarHeight()
        return statusBarHeight + toolbar.height
    }

    /**
     * Posted calls repeated after configuration changes return early when the tagged
     * PersonalListFragment is already added. A missing or differently typed match gets a new
     * PersonalListFragment.
     */
    private fun attachFragment() {
        var fragment = supportFragmentManager.findFragmentByTag(TAG)
        if (fragment is PersonalListFragment && fragment.isAdded) {
            return
        }
        if (fragment == null || fragment !is PersonalListFragment) {
            fragment = PersonalListFragment()
        }
        // The fragment is added without arguments, under TAG so later calls can find it.
        supportFragmentManager.beginTransaction().add(
            app.setting.api.R.id.fragment_container, fragment, TAG // 设置根布局的id
        ).show(fragment).commit()
    }

    private fun updateAppBarLayout() {
        val decorView: View = window.decorView
        val newConfig = resources.configuration
        SettingUiHelper.updateToolbarLayout(toolbar, appBarLayout, decorView, newConfig, this)
    }

    companion object {

        private const val TAG = "PersonalListActivity"

        /**
         * Errors while building the intent or starting the page are logged and swallowed, so the
         * caller cannot tell whether the page opened.
         */
        fun start(activity: Activity) {
            try {
                val intent = Intent(activity, PersonalListActivity::class.java)
                intent.setPackage(activity.packageName)
                if (FeatureCompat.isFlexibleWindowSdk()) {
                    val extraBundle = Bundle()
                    // The caller's decor view must be a ViewGroup; it supplies the flexible
                    // position sent with the launch options.
                    val decorView = activity.window.decorView
                    extraBundle.putInt(
                        "androidx.activity.FlexiblePosition",
                        SettingUiHelper.getFlexiblePosition(decorView as ViewGroup)
                    )
                    extraBundle.putBoolean("androidx.activity.StartFlexibleActivity", true)
                    extraBundle.putBoolean("androidx.activity.FlexibleDescendant", true)
                    val option = ActivityOptions.makeBasic()
                    activity.startActivity(
                        intent, FlexibleWindowManager.getInstance().setExtraBundle(option, extraBundle)
                    )
                } else {
                    activity.startActivity(intent)
                }
            } catch (e: Throwable) {
                FileManagerLog.errorWithTag(TAG, "start personal list activity error, ${e.message}")
            }
        }

        /**
         * Top padding is the toolbar height plus 12dp, the bottom is 0 and the sides are kept; the
         * fragment is attached afterwards.
         */
        private fun applyContainerPaddingWithOffset(activity: PersonalListActivity, resources: Resources) {
            activity.containerView.setPadding(
                activity.containerView.paddingLeft,
                activity.toolbar.height + resources.getDimensionPixelOffset(DimenRes.dimen_12dp),
                activity.containerView.paddingRight,
                0
            )
            activity.attachFragment()
        }

        /**
         * Top padding is the status bar height plus the toolbar height, the bottom is 0 and the
         * sides are kept; the fragment is attached afterwards.
         */
        private fun applyContainerPadding(activity: PersonalListActivity) {
            activity.containerView.setPadding(
                activity.containerView.paddingLeft,
                activity.getToolbarOffset(),
                activity.containerView.paddingRight,
                0
            )
            activity.attachFragment()
        }
    }
}
