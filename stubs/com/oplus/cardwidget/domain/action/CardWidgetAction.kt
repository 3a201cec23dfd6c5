// Stands in for the card widget SDK's command channel to the card host, which can't be had: the
// host is not on this device, so each card's current layout and last packed data are kept here,
// where the host would read them.
package com.oplus.cardwidget.domain.action

import android.content.Context
import com.oplus.cardwidget.domain.pack.BaseDataPack
import com.oplus.smartenginehelper.dsl.DSLCoder
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object CardWidgetAction {
    private val layouts = ConcurrentHashMap<String, String>()
    private val data = ConcurrentHashMap<String, JSONObject>()

    fun switchLayoutCommand(widgetCode: String, layoutName: String) {
        layouts[widgetCode] = layoutName
    }

    fun postUpdateCommand(context: Context, pack: BaseDataPack, widgetCode: String) {
        val coder = DSLCoder()
        if (pack.onPack(coder)) {
            data[widgetCode] = coder.toJson()
        }
    }

    fun postUpdateCommand(pack: BaseDataPack, widgetCode: String, layoutName: String) {
        switchLayoutCommand(widgetCode, layoutName)
        val coder = DSLCoder()
        if (pack.onPack(coder)) {
            data[widgetCode] = coder.toJson()
        }
    }

    /** The layout the card shows now (what the host reads). */
    fun getLayout(widgetCode: String): String? = layouts[widgetCode]

    /** The card's view values last posted (what the host reads). */
    fun getData(widgetCode: String): JSONObject? = data[widgetCode]
}
