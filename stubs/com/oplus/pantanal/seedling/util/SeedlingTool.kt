// Stands in for the system card host's client (seedling), which can't be had: the host is not on
// this device, so a request is answered as refused, and each card's last posted data and page are
// kept here, where the host would read them.
package com.oplus.pantanal.seedling.util

import android.content.Context
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.bean.SeedlingIntent
import com.oplus.pantanal.seedling.intent.IIntentResultCallBack
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object SeedlingTool {
    private const val RESULT_NO_HOST = -1
    private val data = ConcurrentHashMap<String, JSONObject>()
    private val pages = ConcurrentHashMap<String, String>()

    fun sendSeedling(context: Context, intent: SeedlingIntent, callBack: IIntentResultCallBack? = null) {
        callBack?.onIntentResult(intent.action, intent.flag.flag, false)
        callBack?.onIntentResultCodeCallBack(intent.action, intent.flag.flag, RESULT_NO_HOST)
    }

    fun updateData(card: SeedlingCard, data: JSONObject, options: SeedlingCardOptions? = null) {
        this.data[card.seedlingCardId] = data
        options?.pageId?.let { pages[card.seedlingCardId] = it }
    }

    fun updateAllCardData(card: SeedlingCard, data: JSONObject, options: SeedlingCardOptions? = null) {
        updateData(card, data, options)
    }

    /** The card's data last posted (what the host reads). */
    fun getData(card: SeedlingCard): JSONObject? = data[card.seedlingCardId]

    /** The page the card shows now (what the host reads). */
    fun getPage(card: SeedlingCard): String? = pages[card.seedlingCardId]
}
