package datapack

import android.content.Context
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.smartenginehelper.dsl.DSLCoder
import com.velvatra.common.StringRes

/** The label card without the storage permission: a tip and a button into the app to grant it. */
class NoPermissionDataPack(private val context: Context) : BaseDataPack() {
    override fun onPack(coder: DSLCoder): Boolean {
        coder.setTextViewText("no_permission_tip_tv", context.getString(StringRes.manage_files_permission_title))
        coder.setTextViewText("no_permission_btn", context.getString(StringRes.set_button_text))
        coder.setOnClick("no_permission_tip_container", enterAppClick())
        return true
    }
}
