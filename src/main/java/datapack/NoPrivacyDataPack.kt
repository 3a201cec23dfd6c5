package datapack

import android.content.Context
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.smartenginehelper.dsl.DSLCoder
import com.velvatra.common.StringRes

/** The label card before the privacy statement is agreed: a tip and a button into the app. */
class NoPrivacyDataPack(private val context: Context) : BaseDataPack() {
    override fun onPack(coder: DSLCoder): Boolean {
        coder.setTextViewText("no_agree_privacy_tip_tv", context.getString(StringRes.card_agree_privacy))
        coder.setTextViewText("no_agree_privacy_btn", context.getString(StringRes.card_view))
        coder.setOnClick("no_agree_privacy_btn", enterAppClick())
        return true
    }
}
