// Stands in for the card host's data coder (smart engine helper), which can't be had: collects the
// values a data pack sets on the card layout's views, by view id, as the JSON the host renders.
package com.oplus.smartenginehelper.dsl

import com.oplus.smartenginehelper.entity.StartActivityClickEntity
import org.json.JSONObject

class DSLCoder {
    private val views = JSONObject()

    private fun view(id: String): JSONObject = views.optJSONObject(id) ?: JSONObject().also { views.put(id, it) }

    fun setTextViewText(id: String, text: String) {
        view(id).put("text", text)
    }

    fun setVisibility(id: String, visibility: Int) {
        view(id).put("visibility", visibility)
    }

    fun setImageViewResource(id: String, src: String) {
        view(id).put("src", src)
    }

    fun setBackground(id: String, background: String) {
        view(id).put("background", background)
    }

    fun setCustomData(id: String, key: String, value: String) {
        view(id).put(key, value)
    }

    fun setOnClick(id: String, entity: StartActivityClickEntity) {
        view(id).put("onClick", entity.toJson())
    }

    fun toJson(): JSONObject = views
}
