package datapack

import android.content.Context
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.smartenginehelper.dsl.DSLCoder
import com.velvatra.common.StringRes

/** The label card when the user has no label yet: a tip, the tap opens the app to make one. */
class NoLabelDataPack(private val context: Context) : BaseDataPack() {
    override fun onPack(coder: DSLCoder): Boolean {
        coder.setTextViewText("label_tips_tv", context.getString(StringRes.no_labels))
        coder.setOnClick("label_tips_container", enterAppClick())
        return true
    }
}
