/*
 * Shows a second-level page that hosts PersonalInfoDetailFragment under a toolbar. The toolbar
 * title resource and the "pref" string come from the launching intent. The companion start builds
 * that intent and, on flexible-window SDKs, adds flexible-window launch extras. initData reads the
 * extras, binds the views, then runs setupToolbar and updateAppBarLayout, and onUIConfigChanged
 * repeats both. setupToolbar posts a step that pads the fragment container below the toolbar and
 * then calls attachFragment, so the fragment is added only after that padding and each repeat must
 * not add it twice.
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
import app.privacy.collect.PersonalInfoDetailFragment
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowUtils
import com.google.android.material.appbar.AppBarLayout
import com.oplus.flexiblewindow.FlexibleWindowManager
import com.velvatra.setting.helper.SettingUiHelper

/**
 * 个人信息采集清单二级页
 */
class PersonalInfoDetailActivity : BaseVMActivity() {

    /**
     * Read from the "pref" extra in initData, empty when the extra is absent, and passed unchanged
     * into the fragment's arguments.
     */
    private var pref: String = ""
    /**
     * String resource for the toolbar title; it must be set before setupToolbar runs, since
     * setupToolbar resolves it with getString.
     */
    private var titleRes: Int = 0
    private lateinit var appBarLayout: AppBarLayout

    private lateinit var toolbar: COUIToolbar

    private lateinit var containerView: View

    override fun getLayoutId(): Int {
        return app.setting.api.R.layout.activity_personal_info_detail
    }

    override fun initViews() {
    }

    override fun initData() {
        pref = IntentUtils.getStringExtra(intent, "pref") ?: ""
        // Falls back to the personal information collection list title when the caller did not put
        // "title_res".
        titleRes = IntentUtils.getIntExtra(
            intent, "title_res", StringRes.personal_information_collection_list
        )
        FileManagerLog.debugWithTag(TAG, "initView $pref")
        // Paired with unregisterVmChangedReceiver in onDestroy.
        registerVmChangedReceiver(null)

        appBarLayout = findViewById(app.setting.api.R.id.appbar_layout)
        toolbar = findViewById(app.setting.api.R.id.toolbar)
        containerView = findViewById(app.setting.api.R.id.fragment_container)

        // The views must be bound first, because setupToolbar and updateAppBarLayout read the
        // lateinit fields and would throw if called earlier.
        setupToolbar()
        updateAppBarLayout()
    }

    override fun initViewModel() {
    }

    override fun refreshCurrentPage(tag: String?, msg: String?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With setDisplayHomeAsUpEnabled, a tap on the toolbar navigation icon, whether back arrow
        // or cancel, arrives as android.R.id.home and closes the page.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        FileManagerLog.debugWithTag(TAG, "onUIConfigChanged")
        // A configuration change can switch between the two toolbar modes, so icon and paddings
        // are recomputed; the posted attach step runs again, but attachFragment returns early when
        // the fragment is already added.
        setupToolbar()
        updateAppBarLayout()
    }

    private fun setupToolbar() {
        var drawableRes = app.setting.api.R.drawable.coui_back_arrow
        toolbar.title = resources.getString(titleRes)
        toolbar.setIsTitleCenterStyle(false)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val application = application
        val appResources = application.resources
        var offset = StatusBarUtils.getStatusBarHeight()

        // Flexible-window layout on a pad outside multi-window mode uses a cancel icon and a fixed
        // 16dp app bar top padding instead of the status bar height. Its container padding is the
        // toolbar height plus 12dp.
        if (FeatureCompat.isFlexibleWindowSdk() && WindowUtils.isPadScreen(this) && !isInMultiWindowMode) {
            drawableRes = couires.R.drawable.coui_menu_ic_cancel
            offset = appResources.getDimensionPixelOffset(DimenRes.dimen_16dp)
            // Posted so that toolbar.height is read after the toolbar has been laid out rather
            // than while it may still be 0; the fragment is attached from this same posted step.
            toolbar.post {
                applyContainerPaddingWithOffset(this@PersonalInfoDetailActivity, appResources)
            }
        } else {
            toolbar.post {
                applyContainerPadding(this@PersonalInfoDetailActivity)
            }
        }
        toolbar.setNavigationIcon(drawableRes)
        // Only top padding is applied; left, right and bottom are set to 0.
        appBarLayout.setPadding(0, offset, 0, 0)
    }

    /**
     * Top inset for the container outside the flexible case, e.g. a 72px status bar plus a 168px
     * toolbar gives 240px.
     */
    private fun getToolbarOffset(): Int {
        val statusBarHeight = StatusBarUtils.getStatusBarHeight()
        return statusBarHeight + toolbar.height
    }

    /**
     * Adds the fragment under TAG at most once. An already-added PersonalInfoDetailFragment ends
     * the call, and any other match or no match gets a fresh instance. Nothing is committed once
     * the fragment's state is saved.
     */
    private fun attachFragment() {
        var fragment = supportFragmentManager.findFragmentByTag(TAG)
        if (fragment == null || fragment !is PersonalInfoDetailFragment) {
            fragment = PersonalInfoDetailFragment()
        } else if (fragment.isAdded) {
            return
        }
        if (fragment.isStateSaved) {
            return
        }
        fragment.apply {
            // The fragment receives pref through its arguments under the same "pref" key.
            arguments = Bundle().apply {
                putString("pref", pref)
            }
            supportFragmentManager.beginTransaction().add(
                app.setting.api.R.id.fragment_container, this, TAG // 设置根布局的id
            ).show(this).commit()
        }
    }

    /**
     * Delegates toolbar and app bar layout to SettingUiHelper with the current configuration and
     * decor view.
     */
    fun updateAppBarLayout() {
        val decorView: View = window.decorView
        val newConfig = resources.configuration
        SettingUiHelper.updateToolbarLayout(toolbar, appBarLayout, decorView, newConfig, this)
    }

    companion object {
        private const val TAG = "PersonalInfoDetailActivity"

        /**
         * Any Throwable while building the intent or starting the page is logged and not rethrown,
         * so the caller gets no failure signal.
         */
        fun start(activity: Activity, perf: String, titleRes: Int) {
            FileManagerLog.debugWithTag(TAG, "start PersonalInfoDetailActivity $perf")
            try {
                val intent = Intent(activity, PersonalInfoDetailActivity::class.java)
                intent.setPackage(activity.packageName)
                // The perf value is stored under the "pref" key that initData reads back.
                intent.putExtra("pref", perf)
                intent.putExtra("title_res", titleRes)
                if (FeatureCompat.isFlexibleWindowSdk()) {
                    val extraBundle = Bundle()
                    // The caller's decor view is cast to ViewGroup to compute the flexible
                    // position passed along with the launch options.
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
                FileManagerLog.errorWithTag(TAG, "start personal info detail activity error, ${e.message}")
            }
        }

        /**
         * Flexible case: the top padding is the toolbar height plus 12dp, the bottom is 0 and the
         * sides are kept. The fragment is attached afterwards.
         */
        private fun applyContainerPaddingWithOffset(activity: PersonalInfoDetailActivity, resources: Resources) {
            activity.containerView.setPadding(
                activity.containerView.paddingLeft,
                activity.toolbar.height + resources.getDimensionPixelOffset(DimenRes.dimen_12dp),
                activity.containerView.paddingRight,
                0
            )
            activity.attachFragment()
        }

        /**
         * Non-flexible case: the top padding is the status bar height plus the toolbar height, the
         * bottom is 0 and the sides are kept. The fragment is attached afterwards.
         */
        private fun applyContainerPadding(activity: PersonalInfoDetailActivity) {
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
