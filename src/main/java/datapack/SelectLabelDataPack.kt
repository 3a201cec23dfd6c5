package datapack

import android.content.Context
import android.content.Intent
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.cardwidget.util.getCardId
import com.oplus.cardwidget.util.getCardType
import com.oplus.smartenginehelper.dsl.DSLCoder
import com.oplus.smartenginehelper.entity.StartActivityClickEntity
import com.velvatra.common.StringRes

/**
 * The label card with no label chosen while labels exist: the tap opens the card's label setting
 * screen for this card (cardType and cardId as that screen reads them).
 */
class SelectLabelDataPack(private val context: Context, private val widgetCode: String) : BaseDataPack() {
    override fun onPack(coder: DSLCoder): Boolean {
        coder.setTextViewText("label_tips_tv", context.getString(StringRes.label_tips_enter_label))
        val click = StartActivityClickEntity().apply {
            setPackageName(context.packageName)
            setAction(ACTION_LABEL_CARD_SETTING)
            setCategory(Intent.CATEGORY_DEFAULT)
            setParams("cardType", getCardType(widgetCode).toString())
            setParams("cardId", getCardId(widgetCode).toString())
            addFlag(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        coder.setOnClick("label_tips_container", click)
        return true
    }

    companion object {
        const val ACTION_LABEL_CARD_SETTING = "com.oplus.filemanager.cardwidget.label.setting"
    }
}
