/*
 * Routes toolbar-listener callbacks for the settings screens to activity launches and to
 * SettingUiHelper. Attaching opens SettingFunctionActivity, and detaching logs, then opens
 * SettingActivity. Configuration and decor-view events are passed straight to SettingUiHelper.
 */
package app.setting.api

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.toolbar.ToolbarLayoutListener
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.setting.ui.SettingActivity
import com.velvatra.setting.ui.function.SettingFunctionActivity
import com.velvatra.setting.helper.SettingUiHelper

/**
 * 设置API接口的具体实现
 * 实现ToolbarLayoutListener接口，提供设置页面的工具栏配置和Activity跳转功能。
 *
 * @see app.toolbar.ToolbarLayoutListener
 */
object SettingApiImpl : ToolbarLayoutListener {
    override fun onActivityAttached(activity: Activity) {
        SettingFunctionActivity.start(activity, true)
    }

    override fun onToolbarConfigChanged(
        toolbar: COUIToolbar,
        appBarLayout: View,
        decorView: View,
        configuration: Configuration,
        activity: AppCompatActivity
    ) {
        // All toolbar layout work on a configuration change is done by SettingUiHelper; this
        // object keeps no state of its own.
        SettingUiHelper.updateToolbarLayout(toolbar, appBarLayout, decorView, configuration, activity)
    }

    override fun onActivityDetached(activity: Activity?) {
        FileManagerLog.debugWithTag("SettingApi","startSettingActivity")
        // The activity may be null and is passed to SettingActivity.start unchanged.
        SettingActivity.start(activity)
    }

    override fun onContentViewReady(decorView: View, activity: Activity) {
        SettingUiHelper.initDecorView(decorView, activity)
    }
}
