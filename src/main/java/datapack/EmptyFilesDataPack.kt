package datapack

import android.content.Context
import carddata.LabelCardData2
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.smartenginehelper.dsl.DSLCoder
import com.velvatra.common.StringRes

/** The label card whose label holds no file (left on disk): its name and a tip. */
class EmptyFilesDataPack(private val context: Context, private val cardData: LabelCardData2) : BaseDataPack() {
    override fun onPack(coder: DSLCoder): Boolean {
        coder.setTextViewText("label_name_tv", cardData.labelName ?: "")
        coder.setTextViewText("label_tips_tv", context.getString(StringRes.label_has_no_mapping_file_tip_summary))
        coder.setOnClick("label_tips_container", enterAppClick())
        return true
    }
}
