// Stands in for the system card host's client (seedling), which can't be had: the host is not on
// this device, so a request is answered as refused and card data goes nowhere.
package com.oplus.pantanal.seedling.util

import android.content.Context
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.bean.SeedlingIntent
import com.oplus.pantanal.seedling.intent.IIntentResultCallBack
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import org.json.JSONObject

object SeedlingTool {
    private const val RESULT_NO_HOST = -1

    fun sendSeedling(context: Context, intent: SeedlingIntent, callBack: IIntentResultCallBack? = null) {
        callBack?.onIntentResult(intent.action, intent.flag.flag, false)
        callBack?.onIntentResultCodeCallBack(intent.action, intent.flag.flag, RESULT_NO_HOST)
    }

    fun updateData(card: SeedlingCard, data: JSONObject, options: SeedlingCardOptions? = null) {}

    fun updateAllCardData(card: SeedlingCard, data: JSONObject, options: SeedlingCardOptions? = null) {}
}
