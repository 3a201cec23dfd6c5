/*
 * Hosts a bottom sheet panel for editing a recent-files card and records which card is being
 * edited. onCreate gets the CardSettingViewModel, then initCardId reads the card type and id from
 * the intent, joins them into a widget code, stores it and pushes it to the view model, and logs a
 * statistics event. The panel is shown from a post on the decor view, after onCreate returns. A
 * later intent to the running activity goes through initCardId again without reopening the panel.
 */
package com.oplus.filemanager.cardwidget.recent.setting

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import cardsetting.CardSettingViewModel
import cardwidget.R
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils

class RecentCardSettingActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "RecentCardSettingActivity"
    }

    private val settingsDialog by lazy {
        COUIBottomSheetDialogFragment()
    }

    private var viewModel: CardSettingViewModel? = null
    var widgetCode: String? = null

    private fun showSettingsDialog() {
        // Looking up the tag catches a panel that an earlier call left visible, so a second one is
        // not stacked on it.
        val dialog = supportFragmentManager.findFragmentByTag("recent_settings") as? COUIBottomSheetDialogFragment
        if (dialog?.isVisible == true) {
            LogUtils.debugWithTag(TAG, "showSettingsDialog had exist")
            return
        }
        val settingPanelFragment: RecentCardSettingPanelFragment = RecentCardSettingPanelFragment()
        settingsDialog.setMainPanelFragment(settingPanelFragment)
        settingsDialog.setIsShowInMaxHeight(true)
        LogUtils.debugWithTag(TAG, "showSettingsDialog -> stateSaved = " + supportFragmentManager.isStateSaved)
        // Showing after the state is saved would commit a fragment transaction too late, so the
        // panel is skipped then.
        if (!this.supportFragmentManager.isStateSaved) {
            settingsDialog.show(
                this.supportFragmentManager,
                "recent_settings"
            )
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this)[CardSettingViewModel::class.java]
        // Must run after the view model is assigned, since initCardId forwards the widget code to
        // it.
        initCardId(intent)

    }

    fun reportEntrance(fromEntrance: Boolean) {
        val map = LinkedHashMap<String, String>()
        // Value 1 means the intent carried an int cardType, and 2 means string extras or none.
        map["entrance"] = if (fromEntrance) "1" else "2"
        StatisticsUtils.statisticsMapEvent(
            MyApplication.getContext(),
            "recent_file_card_edit", map
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.drawable.card_label_setting_window_bg)
        initViewModel()
        window.decorView.post {
            showSettingsDialog()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        LogUtils.debugWithTag(TAG, "onNewIntent")
        super.onNewIntent(intent)
        initCardId(intent)
    }

    fun initCardId(intent: Intent?) {
        val serviceId = IntentExtras.getIntExtra(intent, "serviceId", 0)
        var cardType = IntentExtras.getIntExtra(intent, "cardType", 0)
        var cardId = IntentExtras.getIntExtra(intent, "cardId", 0)
        var fromEntrance = false
        // Without int extras, the card type and id are read from string extras
        if (cardType == 0) {
            cardType =
                IntentExtras.getStringExtra(intent, "cardType")?.toInt() ?: 0
            cardId = IntentExtras.getStringExtra(intent, "cardId")?.toInt() ?: 0
        } else {
            fromEntrance = true
        }

        reportEntrance(fromEntrance)

        // For example, type 12 and id 3 give "12&3".
        val widgetCodeValue = "$cardType&$cardId"
        widgetCode = widgetCodeValue
        LogUtils.debugWithTag(TAG, "initCardId -> widgetCode = $widgetCodeValue ; serviceId = $serviceId")
        viewModel?.updateWidgetCode(widgetCodeValue)
    }
}
