/*
 * Shows a settings screen that hosts SettingFunctionFragment below a COUI toolbar and app bar.
 * start builds the launch intent with an is_anim flag. On a flexible-window SDK, it may also store
 * a position computed from the caller's decor view before launching. initViews reads the flag back
 * and makes the toolbar the action bar. It then calls updatePadding, which pads the app bar at
 * once but posts the container padding and the fragment install until the toolbar has a height.
 * Each UI config change repeats the padding and toolbar layout, so the fragment is installed again
 * with fresh arguments.
 */
package com.velvatra.setting.ui.function

import app.screen.fold.ConfigEvent
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.compat.FeatureCompat
import app.setting.api.R
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.setting.helper.SettingUiHelper
import com.google.android.material.appbar.COUIDividerAppBarLayout
import com.oplus.flexiblewindow.FlexibleWindowManager

class SettingFunctionActivity: BaseVMActivity() {
    private lateinit var mAppBarLayout: COUIDividerAppBarLayout
    private lateinit var mToolbar: COUIToolbar
    private lateinit var mContainerView : View
    //处理进入动画
    private var isAnim = false

    companion object {
        private const val TAG = "SettingFunctionActivity"

        /**
         * A null activity does nothing; only ActivityNotFoundException is caught and logged, and
         * other failures propagate.
         */
        fun start(activity: Activity?, isAnim: Boolean = false) {
            try {
                activity?.apply {
                    val intent = Intent(this, SettingFunctionActivity::class.java).apply {
                        putExtra("is_anim", isAnim)
                    }
                    if (FeatureCompat.isFlexibleWindowSdk()) {
                        val flexibleWindowPosition = PreferenceUtils.getIntWithContext(key = "flexible_Window_Position")
                        // Only when the stored value is 0 is a position computed from the caller's
                        // window and saved; any other stored value is left as is.
                        if (flexibleWindowPosition == 0) {
                            val decorView = window.decorView
                            val option = SettingUiHelper.getFlexiblePosition(decorView as ViewGroup)
                            FileManagerLog.debugWithTag(TAG, "flexibleWindowPosition: $option")
                            PreferenceUtils.putValueWithContext(key = "flexible_Window_Position", value = option)
                        }
                    }
                    SettingUiHelper.startActivitySafely(this, intent)
                }
            } catch (e: ActivityNotFoundException) {
                FileManagerLog.warnWithTag(TAG, "start: ${e.message}")
            }
        }
    }

    /**
     * The app bar's top padding is the status bar height, or 16dp in a flexible window on a pad
     * screen where FlexibleWindowManager finds the configuration suitable.
     */
    private fun updatePadding() {
        val resources = MyApplication.getAppContext().resources
        var paddingTop = StatusBarUtils.getStatusBarHeight()
        if (FeatureCompat.isFlexibleWindowSdk() && WindowUtils.isPadScreen(this)
            && FlexibleWindowManager.isFlexibleActivitySuitable(getResources().configuration)
        ) {
            paddingTop =
                resources.getDimensionPixelOffset(com.velvatra.common.R.dimen.dimen_16dp)
            // Posted so that mToolbar.height is read after the toolbar has had a chance to lay
            // out; in this branch the container sits 12dp below the toolbar, with no status bar
            // height added.
            mToolbar.post {
                mContainerView.apply {
                    setPadding(
                        paddingLeft,
                        mToolbar.height + resources.getDimensionPixelOffset(com.velvatra.common.R.dimen.dimen_12dp),
                        paddingRight,
                        0
                    )
                }
                initFragment()
            }
        } else {
            // In both branches the fragment is installed only inside the posted block, after the
            // container padding is set.
            mToolbar.post {
                mContainerView.apply {
                    setPadding(paddingLeft, getContentTopOffset(), paddingRight, 0)
                }
                initFragment()
            }
        }
        mAppBarLayout.setPadding(0, paddingTop, 0, 0)
    }

    /**
     * The top offset of the content, based on the status bar's and the toolbar's height
     */
    private fun getContentTopOffset(): Int {
        return StatusBarUtils.getStatusBarHeight() + mToolbar.height
    }

    /**
     * Reuses the fragment already registered under TAG if there is one, otherwise creates one,
     * then puts it in the container with replace.
     */
    private fun initFragment(){
        var fragment=supportFragmentManager.findFragmentByTag(TAG)
        if(fragment!=null&&fragment is SettingFunctionFragment){
            fragment=fragment as SettingFunctionFragment
        }else{
            fragment=SettingFunctionFragment()
        }
        // Setting arguments or committing after the fragment's state is saved would throw
        // IllegalStateException, so the install is skipped until updatePadding next runs.
        if(fragment.isStateSaved){
            FileManagerLog.debugWithTag(TAG,"initFragment fragment isStateSaved")
            return
        }
        // A fresh Bundle replaces any earlier arguments, so the fragment sees the current isAnim
        // value.
        val argument=Bundle()
        argument.putBoolean("is_anim",isAnim)
        fragment.arguments=argument
        val transaction=supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container,fragment,TAG)
        transaction.show(fragment)
        transaction.commit()

    }
    override fun getLayoutId(): Int {
        return  R.layout.activity_setting_function
    }

    override fun initData() {
        FileManagerLog.debugWithTag(TAG,"initData")
    }

    override fun initViews() {
        // Must be read before updatePadding, whose posted initFragment passes isAnim to the
        // fragment.
        isAnim= IntentUtils.getBooleanExtra(intent, "is_anim", false)
        // Paired with unregisterVmChangedReceiver in onDestroy.
        registerVmChangedReceiver(null)
        mAppBarLayout = findViewById(R.id.appbar)
        mToolbar=findViewById(R.id.toolbar)
        mContainerView=findViewById(R.id.fragment_container)
        mToolbar.title =resources.getString(com.velvatra.common.R.string.settings_function)
        mToolbar.setIsTitleCenterStyle(false)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        updatePadding()
        SettingUiHelper.updateToolbarLayout(mToolbar,mAppBarLayout,window.decorView,resources.configuration,this)
        SettingUiHelper.initDecorView(window.decorView,this)
    }

    override fun refreshCurrentPage(changedStatus: String?, broadcastAction: String?) {
       FileManagerLog.debugWithTag(TAG,"refreshCurrentPage")
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterVmChangedReceiver()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Handles the up button enabled in initViews by finishing this screen.
            android.R.id.home->{
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Recomputes the padding and re-runs initFragment, since the flexible-window branch in
     * updatePadding can change with the configuration.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        updatePadding()
        SettingUiHelper.updateToolbarLayout(mToolbar,mAppBarLayout,window.decorView,resources.configuration,this)
    }

    override fun initViewModel() {
        FileManagerLog.debugWithTag(TAG,"startObserve")
    }
}
