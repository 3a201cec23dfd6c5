// Stands in for the card host's click description (smart engine helper), which can't be had: the
// activity a tap on a card view starts, written as the JSON the host reads.
package com.oplus.smartenginehelper.entity

import org.json.JSONObject

class StartActivityClickEntity {
    private val json = JSONObject()
    private val params = JSONObject()
    private var flags = 0

    fun setPackageName(packageName: String) {
        json.put("packageName", packageName)
    }

    fun setAction(action: String) {
        json.put("action", action)
    }

    fun setCategory(category: String) {
        json.put("category", category)
    }

    fun setParams(key: String, value: String) {
        params.put(key, value)
    }

    fun addFlag(flag: Int) {
        flags = flags or flag
    }

    fun toJson(): JSONObject = JSONObject(json.toString()).put("params", params).put("flags", flags)
}
