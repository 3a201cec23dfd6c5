/*
 * Hosts the label card's settings panel. On creation it paints the window with a mask color,
 * adapts the navigation bar, and passes the card identity from the launching intent to the view
 * model. After the first layout pass it records which gesture opened it and shows the bottom
 * sheet. A JSON title in the intent takes priority as the widget code; otherwise the code is built
 * from card type, card id and host id. Each show puts a new LabelCardSettingPanelFragment into the
 * one lazily created sheet under the tag "settings".
 */
package com.oplus.filemanager.cardwidget.label

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cardres.CardColor
import cardres.CardDimen
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StatusBarUtils
import com.oplus.filemanager.cardwidget.label.dialog.LabelCardSettingPanelFragment
import com.oplus.filemanager.cardwidget.label.dialog.LabelCardSettingViewModel
import org.json.JSONException
import org.json.JSONObject
import color.ColorUtils
import com.velvatra.common.ColorRes

class LabelCardSettingActivity : AppCompatActivity() {
    /** 卡片设置面板，延迟创建并复用同一实例 */
    private val settingsPanel: COUIBottomSheetDialogFragment by lazy { COUIBottomSheetDialogFragment() }

    /**
     * Set in initViewModel during onCreate and null before that, so callers use safe calls.
     */
    var viewModel: LabelCardSettingViewModel? = null
    /**
     * Holds the TITLE value from the intent's JSON extra. It stays null when the extra is absent,
     * empty or not valid JSON, which selects the composed widget code and the long-press
     * statistics event.
     */
    var cardTitle: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(
            ColorDrawable(
                ColorUtils.getColor(
                    this,
                    ColorRes.couiColorMask
                )
            )
        )
        StatusBarUtils.adaptNavigationBarColor(
            this,
            CardColor.card_setting_bg_color
        )
        initViewModel()
        // Posted to the decor view so the panel is shown after the window is attached rather than
        // inside onCreate.
        window.decorView.post { showEditModeTip(this) }
    }

    private fun initViewModel() {
        val intent: Intent = this.intent
        val cardType: Int = IntentUtils.getIntExtra(intent, "cardType", 0)
        val cardId: Int = IntentUtils.getIntExtra(intent, "cardId", 0)
        // hostId defaults to -1 while the other two default to 0, and these defaults flow into the
        // composed code, e.g. "0&0&-1" when no extras are given.
        val hostId: Int = IntentUtils.getIntExtra(intent, "hostId", -1)
        FileManagerLog.errorWithTag(
            TAG,
            "initViewModel cardType:$cardType cardId:$cardId hostId:$hostId"
        )
        // Must run before the title check below, since it fills cardTitle.
        parseTitleFromParams()
        viewModel = ViewModelProvider(this).get(LabelCardSettingViewModel::class.java)
        if (!TextUtils.isEmpty(cardTitle)) {
            viewModel?.setWidgetCode(cardTitle!!)
        } else {
            viewModel?.setCardWidgetCode(cardType, cardId, hostId)
        }
    }

    private fun parseTitleFromParams() {
        val paramsFromLabelCard: String? =
            IntentUtils.getStringExtra(this.intent, "title_and_label_id")
        if (!TextUtils.isEmpty(paramsFromLabelCard)) {
            try {
                val paramsObj = JSONObject(paramsFromLabelCard!!)
                // getString throws JSONException when TITLE is missing, which the catch below
                // turns into a log line with cardTitle left unchanged.
                cardTitle = paramsObj.getString("TITLE")
            } catch (e: JSONException) {
                FileManagerLog.debugWithTag(TAG, "fromLabelCardData json $e")
            }
        }
        FileManagerLog.debugWithTag(
            TAG,
            "fromLabelCardData widgetCode:$cardTitle paramsFromLabelCard:$paramsFromLabelCard"
        )
    }

    fun showSettingsDialog() {
        val settingsPanelFirst: Fragment? =
            this.supportFragmentManager.findFragmentByTag("settings")
        val panel: COUIBottomSheetDialogFragment?
        panel = if (settingsPanelFirst is COUIBottomSheetDialogFragment) {
            settingsPanelFirst
        } else {
            null
        }
        // A visible panel already registered under the tag means the dialog is up, so a second
        // show is skipped.
        if (panel != null && panel.isVisible) {
            FileManagerLog.debugWithTag(TAG, "showSettingsDialog had exist")
            return
        }
        val content = LabelCardSettingPanelFragment()
        settingsPanel.setMainPanelFragment(content)
        settingsPanel.setIsShowInMaxHeight(false)
        settingsPanel.setHeight(resources.getDimensionPixelSize(CardDimen.card_label_dialog_height))
        // Showing after the instance state is saved would commit a fragment transaction too late,
        // so in that case the panel is not shown.
        if (!supportFragmentManager.isStateSaved) {
            settingsPanel.show(this.supportFragmentManager, "settings")
        }
    }

    companion object {
        private const val TAG = "LabelCardSettingActivity"

        private fun showEditModeTip(settingActivity: LabelCardSettingActivity) {
            // An empty title means the card was opened without the JSON extra and is counted as
            // the long-press path; a title is counted as the upper-left-corner click.
            if (TextUtils.isEmpty(settingActivity.cardTitle)) {
                StatisticsUtils.statisticsCommonEvent(
                    MyApplication.getContext(),
                    "long_press_card_to_enter_edit_mode"
                )
            } else {
                StatisticsUtils.statisticsCommonEvent(
                    MyApplication.getContext(),
                    "click_card_upper_left_corner_to_enter_edit_mode"
                )
            }
            settingActivity.showSettingsDialog()
        }
    }
}
